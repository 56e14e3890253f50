/*
 * Ticket lookup request that adds api, order_id, an email and a phone number to ABBaseModel's
 * common fields; only order_id can be read back.
 */
package com.zensavel.mobile.datamodel;

public class GetTicketRequest extends ABBaseModel {

	private String api, emailid, order_id, phonenum;

	public void setApi(String api) {
		this.api = api;
	}

	public void setEmailid(String emailid) {
		this.emailid = emailid;
	}

	public String getOrder_id() {
		return order_id;
	}

	public void setOrder_id(String order_id) {
		this.order_id = order_id;
	}

	public void setPhonenum(String phonenum) {
		this.phonenum = phonenum;
	}
}
