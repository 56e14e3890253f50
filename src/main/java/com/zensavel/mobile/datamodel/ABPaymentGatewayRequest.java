/*
 * Write-only request for a gateway payment. It inherits ABBaseModel's device, version, platform
 * and key fields and adds card details, order and reference ids, payment mode, an email and a
 * device token.
 */
package com.zensavel.mobile.datamodel;

public class ABPaymentGatewayRequest extends ABBaseModel {

	/**
	 * Card number, cvv and expiry are held as plain strings with no format check, and this class
	 * has no getters for any of its fields.
	 */
	private String cardtype, cvv, emailID, expdate, name_on_card, number;
	private String order_id, parseDeviceToken, payment_mode, refapi, reference;

	public void setCardtype(String cardtype) {
		this.cardtype = cardtype;
	}

	public void setCvv(String cvv) {
		this.cvv = cvv;
	}

	public void setEmailID(String emailID) {
		this.emailID = emailID;
	}

	public void setExpdate(String expdate) {
		this.expdate = expdate;
	}

	public void setName_on_card(String name_on_card) {
		this.name_on_card = name_on_card;
	}

	public void setNumber(String number) {
		this.number = number;
	}

	public void setOrder_id(String order_id) {
		this.order_id = order_id;
	}

	public void setParseDeviceToken(String parseDeviceToken) {
		this.parseDeviceToken = parseDeviceToken;
	}

	public void setPayment_mode(String payment_mode) {
		this.payment_mode = payment_mode;
	}

	public void setRefapi(String refapi) {
		this.refapi = refapi;
	}

	public void setReference(String reference) {
		this.reference = reference;
	}
}
