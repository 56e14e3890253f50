/*
 * Holds one profile response: an account object, status and message strings, and a list of
 * ABPassengerRequest entries. It extends SugarRecord, so the empty constructor serves Sugar ORM
 * loading and the four-argument one builds the object directly.
 */
package com.zensavel.mobile.datamodel;

import com.orm.SugarRecord;

import java.util.ArrayList;

public class ABProfileResponse extends SugarRecord<ABProfileResponse> {
	
	private ABAccount account;
	private String status;
	private String message;
	private ArrayList<ABPassengerRequest> passengers;

	public ABProfileResponse() {

	}

	/**
	 * Stores each reference as given, without copies or null checks, so the passenger list is
	 * shared with the caller.
	 */
	public ABProfileResponse(ABAccount account, String status, String message,
			ArrayList<ABPassengerRequest> passengers) {
		this.account = account;
		this.status = status;
		this.message = message;
		this.passengers = passengers;
	}

	public ABAccount getAccount() {
		return account;
	}

	public void setAccount(ABAccount account) {
		this.account = account;
	}

	public String getStatus() {
		return status;
	}

	public void setStatus(String status) {
		this.status = status;
	}

	public String getMessage() {
		return message;
	}

	public void setMessage(String message) {
		this.message = message;
	}

	public ArrayList<ABPassengerRequest> getPassengers() {
		return passengers;
	}

	public void setPassengers(ArrayList<ABPassengerRequest> passengers) {
		this.passengers = passengers;
	}

}
