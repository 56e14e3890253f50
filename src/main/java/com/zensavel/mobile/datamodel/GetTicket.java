/*
 * Read-only ticket record as listed in GetTicketResponse. It holds route ids, times, boarding
 * point, fare parts, seats, a PNR and a TripPassengers list, with all amounts kept as strings.
 */
package com.zensavel.mobile.datamodel;

import java.io.Serializable;
import java.util.ArrayList;

public class GetTicket implements Serializable {

	/**
	 * Names differ from ABTrip's fields (boarding_At, departure_Time, operator_Name, from and to),
	 * so any copy into an ABTrip has to map each field by hand.
	 */
	private String abhicash, boarding_At, custPhoneNumber, departure_Time, destinationid, discount;
	private String fare, from, history_id, insuranceAmt, journeyDate, landmark;
	/**
	 * passenger1 is a separate string from the passengerdetails list, and nothing keeps the two in
	 * step.
	 */
	private String layouttype, operator_Name, passenger1, PNR, reporting_Time, selectedSeats;
	private String serviceTaxAmt, sourceid, to;
	private ArrayList<TripPassengers> passengerdetails;

	public String getAbhicash() {
		return abhicash;
	}

	public String getBoarding_At() {
		return boarding_At;
	}

	public String getCustPhoneNumber() {
		return custPhoneNumber;
	}

	public String getDeparture_Time() {
		return departure_Time;
	}

	public String getDestinationid() {
		return destinationid;
	}

	public String getDiscount() {
		return discount;
	}

	public String getFare() {
		return fare;
	}

	public String getFrom() {
		return from;
	}

	public String getHistory_id() {
		return history_id;
	}

	public String getInsuranceAmt() {
		return insuranceAmt;
	}

	public String getJourneyDate() {
		return journeyDate;
	}

	public String getLandmark() {
		return landmark;
	}

	public String getLayouttype() {
		return layouttype;
	}

	public String getOperator_Name() {
		return operator_Name;
	}

	public String getPassenger1() {
		return passenger1;
	}

	/**
	 * Returns the stored list itself, not a copy, or null if none was set.
	 */
	public ArrayList<TripPassengers> getPassengerdetails() {
		return passengerdetails;
	}

	public String getPNR() {
		return PNR;
	}

	public String getReporting_Time() {
		return reporting_Time;
	}

	public String getSelectedSeats() {
		return selectedSeats;
	}

	public String getServiceTaxAmt() {
		return serviceTaxAmt;
	}

	public String getSourceid() {
		return sourceid;
	}

	public String getTo() {
		return to;
	}
}
