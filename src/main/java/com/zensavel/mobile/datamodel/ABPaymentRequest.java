/*
 * Collects everything sent for one booking payment: contact details, card details and payment
 * mode, seat and boarding choices, route and journey date, coupon, wallet and insurance flags, the
 * passenger list, and device and app identifiers. An object can be built empty and filled through
 * setters, or filled at once through the 30-argument constructor. Every value except the passenger
 * list is a string, so numbers, flags and multi-seat selections arrive in whatever text form the
 * caller builds. The class is Serializable and declares no transient fields, so every field, card
 * number and CVV included, is part of its serialized form.
 */
package com.zensavel.mobile.datamodel;

import java.io.Serializable;
import java.util.ArrayList;

public class ABPaymentRequest implements Serializable {

	/**
	 * Declares 25 string fields at once. selectedSeats, seatTemplateIds and selectedSeatFares each
	 * carry a whole multi-seat selection as one string, so their format is fixed entirely by
	 * whoever fills them.
	 */
	private String key, EmailID, mobileNo, noOfPassengers, couponCode,
			cardtype, cardNumber, expdate, cvv, nameOnCard, paymentMode,
			boardingPointId, selectedSeats, selectedSeatType, seatTemplateIds,
			selectedSeatFares, catcardno, walletcheck, serviceId,
			seatLayoutUniqueId, service_taxes,Source_ID,Destination_ID,
			Insurancecheck,jdate;
	
	/**
	 * Stored by reference without copying, so later edits to the caller's list change this request
	 * too.
	 */
	private ArrayList<PassengerRequestModel> passengers;
    private String imei;
    private String parseDeviceToken;
    private String version;
	private String prd;
	/**
	 * offerName, virtualAddress and operator_discount are not constructor parameters, so after the
	 * long constructor they stay null until their setters are called.
	 */
	private String offerName;
	private String virtualAddress;

	private String operator_discount;

	public String getVirtualAddress() {
		return virtualAddress;
	}

	public void setVirtualAddress(String virtualAddress) {
		this.virtualAddress = virtualAddress;
	}

	public String getOfferName() {
		return offerName;
	}

	public void setOfferName(String offerName) {
		this.offerName = offerName;
	}

	public String getVersion() {
		return version;
	}

	public void setVersion(String version) {
		this.version = version;
	}

	public String getPrd() {
		return prd;
	}

	public void setPrd(String prd) {
		this.prd = prd;
	}

	/**
	 * Leaves every field null; callers must set each value the receiving side expects before
	 * sending the request.
	 */
	public ABPaymentRequest() {

	}

	public String getImei() {
		return imei;
	}

	public void setImei(String imei) {
		this.imei = imei;
	}

	public String getParseDeviceToken() {
		return parseDeviceToken;
	}

	public void setParseDeviceToken(String parseDeviceToken) {
		this.parseDeviceToken = parseDeviceToken;
	}

	public String getJdate() {
		return jdate;
	}

	public void setJdate(String jdate) {
		this.jdate = jdate;
	}

	public String getSource_ID() {
		return Source_ID;
	}

	public void setSource_ID(String source_ID) {
		Source_ID = source_ID;
	}

	public String getDestination_ID() {
		return Destination_ID;
	}

	public void setDestination_ID(String destination_ID) {
		Destination_ID = destination_ID;
	}

	public String getInsurancecheck() {
		return Insurancecheck;
	}

	public void setInsurancecheck(String insurancecheck) {
		Insurancecheck = insurancecheck;
	}

	public ArrayList<PassengerRequestModel> getPassengers() {
		return passengers;
	}

	public void setPassengers(ArrayList<PassengerRequestModel> passengers) {
		this.passengers = passengers;
	}

	public String getKey() {
		return key;
	}

	public void setKey(String key) {
		this.key = key;
	}

	public String getEmailID() {
		return EmailID;
	}

	public void setEmailID(String emailID) {
		EmailID = emailID;
	}

	public String getMobileNo() {
		return mobileNo;
	}

	public void setMobileNo(String mobileNo) {
		this.mobileNo = mobileNo;
	}

	public String getNoOfPassengers() {
		return noOfPassengers;
	}

	public void setNoOfPassengers(String noOfPassengers) {
		this.noOfPassengers = noOfPassengers;
	}

	/**
	 * The accessor is spelled getCouponcode while the field is couponCode, so JavaBeans-style
	 * introspection reports the property as "couponcode", while field-based tools see
	 * "couponCode".
	 */
	public String getCouponcode() {
		return couponCode;
	}

	public void setCouponcode(String couponcode) {
		this.couponCode = couponcode;
	}

	public String getCardtype() {
		return cardtype;
	}

	public void setCardtype(String cardtype) {
		this.cardtype = cardtype;
	}

	public String getCardNumber() {
		return cardNumber;
	}

	public void setCardNumber(String cardNumber) {
		this.cardNumber = cardNumber;
	}

	public String getExpdate() {
		return expdate;
	}

	public void setExpdate(String expdate) {
		this.expdate = expdate;
	}

	public String getCvv() {
		return cvv;
	}

	public void setCvv(String cvv) {
		this.cvv = cvv;
	}

	public String getNameOnCard() {
		return nameOnCard;
	}

	public void setNameOnCard(String nameOnCard) {
		this.nameOnCard = nameOnCard;
	}

	public String getPaymentMode() {
		return paymentMode;
	}

	public void setPaymentMode(String paymentMode) {
		this.paymentMode = paymentMode;
	}

	public String getBoardingPointId() {
		return boardingPointId;
	}

	public void setBoardingPointId(String boardingPointId) {
		this.boardingPointId = boardingPointId;
	}

	public String getSelectedSeats() {
		return selectedSeats;
	}

	public void setSelectedSeats(String selectedSeats) {
		this.selectedSeats = selectedSeats;
	}

	public String getSelectedSeatType() {
		return selectedSeatType;
	}

	public void setSelectedSeatType(String selectedSeatType) {
		this.selectedSeatType = selectedSeatType;
	}

	public String getSeatTemplateIds() {
		return seatTemplateIds;
	}

	public void setSeatTemplateIds(String seatTemplateIds) {
		this.seatTemplateIds = seatTemplateIds;
	}

	public String getSelectedSeatFares() {
		return selectedSeatFares;
	}

	public void setSelectedSeatFares(String selectedSeatFares) {
		this.selectedSeatFares = selectedSeatFares;
	}

	public String getCatcardno() {
		return catcardno;
	}

	public void setCatcardno(String catcardno) {
		this.catcardno = catcardno;
	}

	public String getWalletcheck() {
		return walletcheck;
	}

	public void setWalletcheck(String walletcheck) {
		this.walletcheck = walletcheck;
	}

	public String getServiceId() {
		return serviceId;
	}

	public void setServiceId(String serviceId) {
		this.serviceId = serviceId;
	}

	public String getSeatLayoutUniqueId() {
		return seatLayoutUniqueId;
	}

	public void setSeatLayoutUniqueId(String seatLayoutUniqueId) {
		this.seatLayoutUniqueId = seatLayoutUniqueId;
	}

	public String getService_taxes() {
		return service_taxes;
	}

	public void setService_taxes(String service_taxes) {
		this.service_taxes = service_taxes;
	}

	public String getOperator_discount() {
		return operator_discount;
	}

	public void setOperator_discount(String operator_discount) {
		this.operator_discount = operator_discount;
	}

	/**
	 * Takes 30 parameters in a fixed order, and 29 of them are String, so shifting or swapping
	 * arguments (for example Source_ID and Destination_ID, or expdate and cvv) compiles and
	 * silently stores wrong values. passengers is the 26th argument, and imei, parseDeviceToken,
	 * version and prd follow it.
	 */
	public ABPaymentRequest(String key, String emailID, String mobileNo,
			String noOfPassengers, String couponcode, String cardtype,
			String cardNumber, String expdate, String cvv, String nameOnCard,
			String paymentMode, String boardingPointId, String selectedSeats,
			String selectedSeatType, String seatTemplateIds,
			String selectedSeatFares, String catcardno, String walletcheck,
			String serviceId, String seatLayoutUniqueId, String service_taxes,
			String Source_ID,String Destination_ID,
			String Insurancecheck,String jdate,ArrayList<PassengerRequestModel> passengers,String imei
			,String parseDeviceToken,String version,String prd) {
		this.key = key;
		// Needs no this. here, because the parameter emailID differs in case from the field
		// EmailID.
		EmailID = emailID;
		this.mobileNo = mobileNo;
		this.noOfPassengers = noOfPassengers;
		this.couponCode = couponcode;
		this.cardtype = cardtype;
		this.cardNumber = cardNumber;
		this.expdate = expdate;
		this.cvv = cvv;
		this.nameOnCard = nameOnCard;
		this.paymentMode = paymentMode;
		this.boardingPointId = boardingPointId;
		this.selectedSeats = selectedSeats;
		this.selectedSeatType = selectedSeatType;
		this.seatTemplateIds = seatTemplateIds;
		this.selectedSeatFares = selectedSeatFares;
		this.catcardno = catcardno;
		this.walletcheck = walletcheck;
		this.serviceId = serviceId;
		this.seatLayoutUniqueId = seatLayoutUniqueId;
		this.service_taxes = service_taxes;
		// These parameters have the same names as their fields, so this. is required; without it
		// each line would assign the parameter to itself and leave the field null.
		this.Source_ID=Source_ID;
		this.Destination_ID=Destination_ID;
		this.Insurancecheck=Insurancecheck;
		this.jdate=jdate;
		this.passengers=passengers;
		this.imei=imei;
		this.parseDeviceToken=parseDeviceToken;
		this.version=version;
		this.prd=prd;
	}

}
