/*
 * Card payment request for an amount, carrying ABBaseModel's common fields plus amount, card
 * details and payment mode. Unlike ABPaymentGatewayRequest, it exposes getters for the card
 * fields.
 */
package com.zensavel.mobile.datamodel;

public class ABPaymentRequestAddMoney extends ABBaseModel {

	/**
	 * amount is write-only and kept as a string, so it holds whatever text the caller passes; no
	 * check is done.
	 */
	private String amount, cardtype, cvv, expdate, name_on_card, number;
	private String payment_mode;

	public void setAmount(String amount) {
		this.amount = amount;
	}

	public String getCardtype() {
		return cardtype;
	}

	public void setCardtype(String cardtype) {
		this.cardtype = cardtype;
	}

	public String getCvv() {
		return cvv;
	}

	public void setCvv(String cvv) {
		this.cvv = cvv;
	}

	public String getExpdate() {
		return expdate;
	}

	public void setExpdate(String expdate) {
		this.expdate = expdate;
	}

	public String getName_on_card() {
		return name_on_card;
	}

	public void setName_on_card(String name_on_card) {
		this.name_on_card = name_on_card;
	}

	public String getNumber() {
		return number;
	}

	public void setNumber(String number) {
		this.number = number;
	}

	public String getPayment_mode() {
		return payment_mode;
	}

	public void setPayment_mode(String payment_mode) {
		this.payment_mode = payment_mode;
	}
}
