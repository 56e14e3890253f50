/*
 * Payment reply that adds amount, api, order_id and reference, all strings, to the base status and
 * message.
 */
package com.zensavel.mobile.datamodel;

public class ABPaymentResponse extends ABBaseResponse {

	private String amount, api, order_id, reference;

	public String getAmount() {
		return amount;
	}

	public String getApi() {
		return api;
	}

	public String getOrder_id() {
		return order_id;
	}

	public String getReference() {
		return reference;
	}
}
