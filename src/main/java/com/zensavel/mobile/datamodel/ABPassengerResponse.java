/*
 * Server reply with status, message and a list of ABPassengerRequest passenger entries.
 */
package com.zensavel.mobile.datamodel;

import java.util.ArrayList;

public class ABPassengerResponse extends ABBaseResponse {

	private ArrayList<ABPassengerRequest> passengers;

	public ArrayList<ABPassengerRequest> getPassengers() {
		return passengers;
	}
}
