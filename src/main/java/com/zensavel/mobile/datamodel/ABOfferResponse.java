/*
 * Server reply carrying status, message and a list of ABNotification offers.
 */
package com.zensavel.mobile.datamodel;

import java.util.ArrayList;

public class ABOfferResponse extends ABBaseResponse {

	private ArrayList<ABNotification> offers;

	public ArrayList<ABNotification> getOffers() {
		return offers;
	}
}
