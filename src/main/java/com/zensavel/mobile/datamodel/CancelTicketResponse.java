package com.zensavel.mobile.datamodel;

import java.io.Serializable;
import java.util.List;

/**
 * Reply to a ticket cancellation, holding the ticket, per-passenger and cancellation details plus
 * status, message and addon. Each field stays null until set.
 */
public class CancelTicketResponse implements Serializable{

	private ABCancelTicketDetails ticketdetails;
	private List<ABCancelPassengerDetails> passengerdetails;
	/**
	 * The field name is capitalized, but the accessors are getCancellationdetails and
	 * setCancellationdetails. Keep the field and accessors in step when renaming.
	 */
	private ABCancellation Cancellationdetails;
	private String status;
	private String message;
	private String addon;

	public CancelTicketResponse() {
		super();
	}

	/**
	 * status, message and addon are the last three parameters and all Strings, so the compiler
	 * does not check their order. The passenger list is stored as given, not copied.
	 */
	public CancelTicketResponse(final ABCancelTicketDetails ticketdetails,
			final List<ABCancelPassengerDetails> passengerdetails, final ABCancellation cancellationdetails,
			final String status, final String message, final String addon) {
		super();
		this.ticketdetails = ticketdetails;
		this.passengerdetails = passengerdetails;
		Cancellationdetails = cancellationdetails;
		this.status = status;
		this.message = message;
		this.addon = addon;
	}
	/**
	 * @return the addon
	 */
	public String getAddon() {
		return addon;
	}

	/**
	 * @param addon the addon to set
	 */
	public void setAddon(final String addon) {
		this.addon = addon;
	}

	/**
	 * @return the ticketdetails
	 */
	public ABCancelTicketDetails getTicketdetails() {
		return ticketdetails;
	}
	/**
	 * @param ticketdetails the ticketdetails to set
	 */
	public void setTicketdetails(final ABCancelTicketDetails ticketdetails) {
		this.ticketdetails = ticketdetails;
	}
	/**
	 * @return the passengerdetails
	 */
	public List<ABCancelPassengerDetails> getPassengerdetails() {
		return passengerdetails;
	}
	/**
	 * @param passengerdetails the passengerdetails to set
	 */
	public void setPassengerdetails(final List<ABCancelPassengerDetails> passengerdetails) {
		this.passengerdetails = passengerdetails;
	}
	/**
	 * @return the cancellationdetails
	 */
	public ABCancellation getCancellationdetails() {
		return Cancellationdetails;
	}
	/**
	 * @param cancellationdetails the cancellationdetails to set
	 */
	public void setCancellationdetails(final ABCancellation cancellationdetails) {
		Cancellationdetails = cancellationdetails;
	}
	/**
	 * @return the status
	 */
	public String getStatus() {
		return status;
	}
	/**
	 * @param status the status to set
	 */
	public void setStatus(final String status) {
		this.status = status;
	}
	/**
	 * @return the message
	 */
	public String getMessage() {
		return message;
	}
	/**
	 * @param message the message to set
	 */
	public void setMessage(final String message) {
		this.message = message;
	}

}
