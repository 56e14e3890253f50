/*
 * Holds the parameters any call may send, on top of ABBaseModel's device, version, platform and
 * key fields. A caller fills only the setters it needs and every other field stays null. Most
 * fields are write-only; only cancel_seats, email, mobile, rating and reg_LoginPassword can be
 * read back.
 */
package com.zensavel.mobile.datamodel;

import java.util.ArrayList;

/**
 * The one request body of most server calls; each call sets only the fields it needs.
 */
public class ABRequest extends ABBaseModel {

	/**
	 * All values are strings, amounts and counts included (amount, baseFare, noofseats, totalAmt).
	 * This class does no parsing or range checks, so each value is held exactly as set.
	 */
	private String add_to_wallet, age, amount, baseFare, cancel_seats, cnf_password;
	/**
	 * comment and comments are two different fields; setting one leaves the other null.
	 */
	private String comment, comments, conf_LoginPassword, couponcode, customer_name, data;
	private String doFormatDate, email, email_id, first_name, gender, isOldMobileNoOTP;
	/**
	 * mobile, mobile_no, phonenum and reg_Mobile are four separate fields. Fill the one the target
	 * call expects, because none of them copies into another.
	 */
	private String last_name, method, mobile, mobile_no, mode, new_password;
	private String newEmail, newMobileNo, noofseats, otp, passenger_id, phonenum;
	private String rating, reference, reg_EmailID, reg_FName, reg_LName, reg_LoginPassword;
	/**
	 * serviceid and serviceId differ only in case, yet they are distinct fields with distinct
	 * setters; calling the wrong setter leaves the intended field null.
	 */
	private String reg_Mobile, seatsSelected, send_to_email, send_to_mobile, serviceid, serviceId;
	/**
	 * ticket_no and ticket_num are likewise separate fields, as are session_id here and the key
	 * inherited from ABBaseModel.
	 */
	private String session_id, subject, ticket_no, ticket_num, ticketFare, totalAmt;
	/**
	 * totalfare and totalAmt are separate too, and ticketFare and baseFare hold their own values
	 * with no link to either.
	 */
	private String totalfare, transaction_id, tripUniqueId, type, voucher_number;
	/**
	 * The setter stores the list object passed in, not a copy, so changes the caller makes to that
	 * list afterwards are seen here.
	 */
	private ArrayList<ABPassengerRequest> passengers_list;

	public void setAdd_to_wallet(String add_to_wallet) {
		this.add_to_wallet = add_to_wallet;
	}

	public void setAge(String age) {
		this.age = age;
	}

	public void setAmount(String amount) {
		this.amount = amount;
	}

	public void setBaseFare(String baseFare) {
		this.baseFare = baseFare;
	}

	public String getCancel_seats() {
		return cancel_seats;
	}

	public void setCancel_seats(String cancel_seats) {
		this.cancel_seats = cancel_seats;
	}

	/**
	 * cnf_password, conf_LoginPassword and new_password are distinct fields, and nothing here
	 * checks that a confirm value matches its password.
	 */
	public void setCnf_password(String cnf_password) {
		this.cnf_password = cnf_password;
	}

	public void setComment(String comment) {
		this.comment = comment;
	}

	public void setComments(String comments) {
		this.comments = comments;
	}

	public void setConf_LoginPassword(String conf_LoginPassword) {
		this.conf_LoginPassword = conf_LoginPassword;
	}

	public void setCouponcode(String couponcode) {
		this.couponcode = couponcode;
	}

	public void setCustomer_name(String customer_name) {
		this.customer_name = customer_name;
	}

	public void setData(String data) {
		this.data = data;
	}

	public void setDoFormatDate(String doFormatDate) {
		this.doFormatDate = doFormatDate;
	}

	public String getEmail() {
		return email;
	}

	public void setEmail(String email) {
		this.email = email;
	}

	public void setEmail_id(String email_id) {
		this.email_id = email_id;
	}

	public void setFirst_name(String first_name) {
		this.first_name = first_name;
	}

	public void setGender(String gender) {
		this.gender = gender;
	}

	/**
	 * isOldMobileNoOTP is sent as text; ABLoginResponse returns a field with the same name.
	 */
	public void setIsOldMobileNoOTP(String isOldMobileNoOTP) {
		this.isOldMobileNoOTP = isOldMobileNoOTP;
	}

	public void setLast_name(String last_name) {
		this.last_name = last_name;
	}

	public void setMethod(String method) {
		this.method = method;
	}

	public String getMobile() {
		return mobile;
	}

	public void setMobile(String mobile) {
		this.mobile = mobile;
	}

	public void setMobile_no(String mobile_no) {
		this.mobile_no = mobile_no;
	}

	public void setMode(String mode) {
		this.mode = mode;
	}

	public void setNew_password(String new_password) {
		this.new_password = new_password;
	}

	public void setNewEmail(String newEmail) {
		this.newEmail = newEmail;
	}

	public void setNewMobileNo(String newMobileNo) {
		this.newMobileNo = newMobileNo;
	}

	public void setNoofseats(String noofseats) {
		this.noofseats = noofseats;
	}

	public void setOtp(String otp) {
		this.otp = otp;
	}

	public void setPassenger_id(String passenger_id) {
		this.passenger_id = passenger_id;
	}

	public void setPassengers_list(ArrayList<ABPassengerRequest> passengers_list) {
		this.passengers_list = passengers_list;
	}

	public void setPhonenum(String phonenum) {
		this.phonenum = phonenum;
	}

	public String getRating() {
		return rating;
	}

	public void setRating(String rating) {
		this.rating = rating;
	}

	public void setReference(String reference) {
		this.reference = reference;
	}

	public void setReg_EmailID(String reg_EmailID) {
		this.reg_EmailID = reg_EmailID;
	}

	public void setReg_FName(String reg_FName) {
		this.reg_FName = reg_FName;
	}

	public void setReg_LName(String reg_LName) {
		this.reg_LName = reg_LName;
	}

	public String getReg_LoginPassword() {
		return reg_LoginPassword;
	}

	/**
	 * The password is stored as given, with no hashing in this class, and getReg_LoginPassword
	 * returns the same text.
	 */
	public void setReg_LoginPassword(String reg_LoginPassword) {
		this.reg_LoginPassword = reg_LoginPassword;
	}

	public void setReg_Mobile(String reg_Mobile) {
		this.reg_Mobile = reg_Mobile;
	}

	public void setSeatsSelected(String seatsSelected) {
		this.seatsSelected = seatsSelected;
	}

	public void setSend_to_email(String send_to_email) {
		this.send_to_email = send_to_email;
	}

	public void setSend_to_mobile(String send_to_mobile) {
		this.send_to_mobile = send_to_mobile;
	}

	public void setServiceid(String serviceid) {
		this.serviceid = serviceid;
	}

	/**
	 * Writes serviceId, not serviceid; setServiceid above writes the other field.
	 */
	public void setServiceId(String serviceId) {
		this.serviceId = serviceId;
	}

	public void setSession_id(String session_id) {
		this.session_id = session_id;
	}

	public void setSubject(String subject) {
		this.subject = subject;
	}

	public void setTicket_no(String ticket_no) {
		this.ticket_no = ticket_no;
	}

	public void setTicket_num(String ticket_num) {
		this.ticket_num = ticket_num;
	}

	public void setTicketFare(String ticketFare) {
		this.ticketFare = ticketFare;
	}

	public void setTotalAmt(String totalAmt) {
		this.totalAmt = totalAmt;
	}

	public void setTotalfare(String totalfare) {
		this.totalfare = totalfare;
	}

	public void setTransaction_id(String transaction_id) {
		this.transaction_id = transaction_id;
	}

	public void setTripUniqueId(String tripUniqueId) {
		this.tripUniqueId = tripUniqueId;
	}

	public void setType(String type) {
		this.type = type;
	}

	public void setVoucher_number(String voucher_number) {
		this.voucher_number = voucher_number;
	}
}
