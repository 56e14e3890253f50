/*
 * Read-only trip details with the same fields as ABTrip except islogin, plus passengerdetails, a
 * list of TripPassengers. There are no setters, and because it is not a SugarRecord, Sugar ORM
 * does not persist it.
 */
package com.zensavel.mobile.datamodel;

import java.io.Serializable;
import java.util.ArrayList;

public class ABTripDetail implements Serializable {

	/**
	 * Amounts and times stay strings as in ABTrip, so moving values between the two types needs no
	 * conversion.
	 */
	private String abhicash, boardingPlace, boardingTime, busType, destination, destinationid;
	private String discountAmt, history_id, insuranceAmt, journeyDate, landmark, name;
	private String operatorName, phone_number, reportingTime, selectedSeats, serviceTaxAmount, source;
	private String sourceid, startTime, ticketNo, totalAmount, type;
	/**
	 * getPassengerdetails returns this list itself, not a copy, so a caller that changes the list
	 * changes this object's data; it is null when no list was set.
	 */
	private ArrayList<TripPassengers> passengerdetails;

	public String getAbhicash() {
		return abhicash;
	}

	public String getBoardingPlace() {
		return boardingPlace;
	}

	public String getBoardingTime() {
		return boardingTime;
	}

	public String getBusType() {
		return busType;
	}

	public String getDestination() {
		return destination;
	}

	public String getDestinationid() {
		return destinationid;
	}

	public String getDiscountAmt() {
		return discountAmt;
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

	public String getName() {
		return name;
	}

	public String getOperatorName() {
		return operatorName;
	}

	public ArrayList<TripPassengers> getPassengerdetails() {
		return passengerdetails;
	}

	public String getPhone_number() {
		return phone_number;
	}

	public String getReportingTime() {
		return reportingTime;
	}

	public String getSelectedSeats() {
		return selectedSeats;
	}

	public String getServiceTaxAmount() {
		return serviceTaxAmount;
	}

	public String getSource() {
		return source;
	}

	public String getSourceid() {
		return sourceid;
	}

	public String getStartTime() {
		return startTime;
	}

	public String getTicketNo() {
		return ticketNo;
	}

	public String getTotalAmount() {
		return totalAmount;
	}

	public String getType() {
		return type;
	}
}
