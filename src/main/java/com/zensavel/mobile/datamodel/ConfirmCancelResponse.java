/*
 * Reply to a cancellation that adds, to status and message, the cancelled and adult seats, route
 * ids, journey date, contact details, a new PNR and a return amount, all as read-only strings.
 */
package com.zensavel.mobile.datamodel;

public class ConfirmCancelResponse extends ABBaseResponse {

	private String adult_Seats, cancelled_seats, destination_Id, is_already_cancelled, journey_Date, mobile;
	private String name, newPNR, return_amount, source_Id, ticket_num;

	public String getAdult_Seats() {
		return adult_Seats;
	}

	public String getCancelled_seats() {
		return cancelled_seats;
	}

	public String getDestination_Id() {
		return destination_Id;
	}

	/**
	 * is_already_cancelled is text, not a boolean, so callers compare its string value.
	 */
	public String getIs_already_cancelled() {
		return is_already_cancelled;
	}

	public String getJourney_Date() {
		return journey_Date;
	}

	public String getMobile() {
		return mobile;
	}

	public String getName() {
		return name;
	}

	public String getNewPNR() {
		return newPNR;
	}

	public String getReturn_amount() {
		return return_amount;
	}

	public String getSource_Id() {
		return source_Id;
	}

	public String getTicket_num() {
		return ticket_num;
	}
}
