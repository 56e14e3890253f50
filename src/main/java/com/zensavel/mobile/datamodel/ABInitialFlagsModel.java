/*
 * Holds one response of startup flags: status and message text, two update flags kept as strings,
 * lists of stations, notifications and insurance details, and two booking-window values also kept
 * as strings. The nine-argument constructor fills every field, and setters can replace any of them
 * later. Getters hand back the stored list references themselves, so a change made through a
 * returned list is seen by every holder of this object.
 */
package com.zensavel.mobile.datamodel;

import java.io.Serializable;
import java.util.ArrayList;

public class ABInitialFlagsModel implements Serializable {
	/**
	 * Kept as raw text with no parsing here, so callers decide what a successful status looks like
	 * by comparing strings.
	 */
	private String status;
	
	private String requiredPaymentDetailsUpdate;
	/**
	 * May be null or empty, since neither the constructor nor the setter checks it; code that
	 * iterates over it needs a null guard.
	 */
	private ArrayList<ABStation> requiredStationsUpdate;
	private String requiredForceUpdate;
	private ArrayList<ABNotification> notification;
	private ArrayList<AbInsurance> insuranceDetails;
	private String message;
	/**
	 * Both booking-window values are strings, so any day arithmetic needs the caller to parse
	 * them, and that parse fails on non-digit text such as an empty string.
	 */
	private String futureBookingDays;
	private String allowBookingBefore;
	
	/**
	 * Assigns each argument as given, with no null checks or copies, so lists passed in stay
	 * shared with the caller. Six of the nine parameters are String, so passing two of them in the
	 * wrong order, such as futureBookingDays and allowBookingBefore, still compiles and silently
	 * stores the wrong values.
	 */
	public ABInitialFlagsModel(String status, String requiredPaymentDetailsUpdate,
			ArrayList<ABStation> requiredStationsUpdate, String requiredForceUpdate,
			ArrayList<ABNotification> notification, ArrayList<AbInsurance> insuranceDetails, 
			String message, String futureBookingDays,String allowBookingBefore) {
		super();
		this.status = status;
		this.requiredPaymentDetailsUpdate = requiredPaymentDetailsUpdate;
		this.requiredStationsUpdate = requiredStationsUpdate;
		this.requiredForceUpdate = requiredForceUpdate;
		this.notification = notification;
		this.insuranceDetails = insuranceDetails;
		this.message = message;		
		this.futureBookingDays=futureBookingDays;
		this.allowBookingBefore=allowBookingBefore ;
	}

	public String getFutureBookingDays() {
		return futureBookingDays;
	}

	public void setFutureBookingDays(String futureBookingDays) {
		this.futureBookingDays = futureBookingDays;
	}

	public String getAllowBookingBefore() {
		return allowBookingBefore;
	}

	public void setAllowBookingBefore(String allowBookingBefore) {
		this.allowBookingBefore = allowBookingBefore;
	}

	public String getMessage() {
		return message;
	}

	public void setMessage(String message) {
		this.message = message;
	}

	public String getStatus() {
		return status;
	}

	public void setStatus(String status) {
		this.status = status;
	}

	public String getRequiredForceUpdate() {
		return requiredForceUpdate;
	}

	public void setRequiredForceUpdate(String requiredForceUpdate) {
		this.requiredForceUpdate = requiredForceUpdate;
	}

	public ArrayList<ABNotification> getNotification() {
		return notification;
	}

	public void setNotification(ArrayList<ABNotification> notification) {
		this.notification = notification;
	}

	public ArrayList<ABStation> getRequiredStationsUpdate() {
		return requiredStationsUpdate;
	}

	public void setRequiredStationsUpdate(
			ArrayList<ABStation> requiredStationsUpdate) {
		this.requiredStationsUpdate = requiredStationsUpdate;
	}

	public ArrayList<AbInsurance> getInsuranceDetails() {
		return insuranceDetails;
	}

	public void setInsuranceDetails(ArrayList<AbInsurance> insuranceDetails) {
		this.insuranceDetails = insuranceDetails;
	}

	public String getRequiredPaymentDetailsUpdate() {
		return requiredPaymentDetailsUpdate;
	}

	public void setRequiredPaymentDetailsUpdate(String requiredPaymentDetailsUpdate) {
		this.requiredPaymentDetailsUpdate = requiredPaymentDetailsUpdate;
	}

	
}
