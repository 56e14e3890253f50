package com.zensavel.mobile.datamodel;

import java.io.Serializable;
import java.util.ArrayList;

/**
 * Trip-history reply. The trips, upcoming, cancelled and past lists are independent. Nothing here
 * keeps trips equal to the other three combined, and each list is stored by reference.
 */
public class ABTripResponse implements Serializable{

	private String status;
	private String message;
	private ArrayList<ABTripDetail> trips;
	private ArrayList<ABTripDetail> upcoming;
	private ArrayList<ABTripDetail> cancelled;
	private ArrayList<ABTripDetail> past;
	/**
	 * This is a String, not a boolean, so callers must compare its text.
	 */
	private String canLoadMore;

	public ABTripResponse() {
	}

	/**
	 * canLoadMore is not a parameter here, so an instance built by this constructor has it null
	 * until setCanLoadMore is called.
	 */
	public ABTripResponse(final String status, final String message, final ArrayList<ABTripDetail> trips,
			final ArrayList<ABTripDetail> upcoming, final ArrayList<ABTripDetail> cancelled,
			final ArrayList<ABTripDetail> past) {
		super();
		this.status = status;
		this.message = message;
		this.trips = trips;
		this.upcoming = upcoming;
		this.cancelled = cancelled;
		this.past = past;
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
	/**
	 * @return the upcoming
	 */
	public ArrayList<ABTripDetail> getUpcoming() {
		return upcoming;
	}
	/**
	 * @param upcoming the upcoming to set
	 */
	public void setUpcoming(final ArrayList<ABTripDetail> upcoming) {
		this.upcoming = upcoming;
	}
	/**
	 * @return the cancelled
	 */
	public ArrayList<ABTripDetail> getCancelled() {
		return cancelled;
	}
	/**
	 * @param cancelled the cancelled to set
	 */
	public void setCancelled(final ArrayList<ABTripDetail> cancelled) {
		this.cancelled = cancelled;
	}
	/**
	 * @return the past
	 */
	public ArrayList<ABTripDetail> getPast() {
		return past;
	}
	/**
	 * @param past the past to set
	 */
	public void setPast(final ArrayList<ABTripDetail> past) {
		this.past = past;
	}
	public ArrayList<ABTripDetail> getTrips() {
		return trips;
	}
	/**
	 * @param arrayList the trips to set
	 */
	public void setTrips(final ArrayList<ABTripDetail> arrayList) {
		this.trips = arrayList;
	}
	/**
	 * @return the canLoadMore
	 */
	public String getCanLoadMore() {
		return canLoadMore;
	}
	/**
	 * @param canLoadMore the canLoadMore to set
	 */
	public void setCanLoadMore(final String canLoadMore) {
		this.canLoadMore = canLoadMore;
	}

}
