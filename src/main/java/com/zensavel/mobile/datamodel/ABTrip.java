/*
 * Trip record persisted locally through SugarRecord, one row per saved trip, holding route,
 * timing, seat, fare and contact details as strings. Every field has a getter and a setter.
 * ABTripDetail carries the same data without the login flag but with a passenger list. Sugar ORM
 * derives column names from field names, so renaming a field changes its stored column.
 */
package com.zensavel.mobile.datamodel;

import com.orm.SugarRecord;

import java.io.Serializable;

public class ABTrip extends SugarRecord<ABTrip> implements Serializable {

	/**
	 * abhicash, discountAmt, insuranceAmt, serviceTaxAmount and totalAmount are amounts stored as
	 * text. Nothing here relates them, so totalAmount is not computed from the others and any sum
	 * is left to the caller.
	 */
	private String abhicash, boardingPlace, boardingTime, busType, destination, destinationid;
	/**
	 * history_id is a separate value from the row id inherited from SugarRecord.
	 */
	private String discountAmt, history_id, insuranceAmt, islogin, journeyDate, landmark;
	private String name, operatorName, phone_number, reportingTime, selectedSeats, serviceTaxAmount;
	/**
	 * source/destination and sourceid/destinationid are separate fields set independently, so a
	 * record can hold one of a pair without the other.
	 */
	private String source, sourceid, startTime, ticketNo, totalAmount, type;

	public String getAbhicash() {
		return abhicash;
	}

	public void setAbhicash(String abhicash) {
		this.abhicash = abhicash;
	}

	public String getBoardingPlace() {
		return boardingPlace;
	}

	public void setBoardingPlace(String boardingPlace) {
		this.boardingPlace = boardingPlace;
	}

	public String getBoardingTime() {
		return boardingTime;
	}

	public void setBoardingTime(String boardingTime) {
		this.boardingTime = boardingTime;
	}

	public String getBusType() {
		return busType;
	}

	public void setBusType(String busType) {
		this.busType = busType;
	}

	public String getDestination() {
		return destination;
	}

	public void setDestination(String destination) {
		this.destination = destination;
	}

	public String getDestinationid() {
		return destinationid;
	}

	public void setDestinationid(String destinationid) {
		this.destinationid = destinationid;
	}

	public String getDiscountAmt() {
		return discountAmt;
	}

	public void setDiscountAmt(String discountAmt) {
		this.discountAmt = discountAmt;
	}

	public String getHistory_id() {
		return history_id;
	}

	public void setHistory_id(String history_id) {
		this.history_id = history_id;
	}

	public String getInsuranceAmt() {
		return insuranceAmt;
	}

	public void setInsuranceAmt(String insuranceAmt) {
		this.insuranceAmt = insuranceAmt;
	}

	/**
	 * The accessor name differs from the field: getIsloggedIn and setIsloggedIn read and write
	 * islogin, and the stored column follows the field name islogin.
	 */
	public String getIsloggedIn() {
		return islogin;
	}

	public void setIsloggedIn(String islogin) {
		this.islogin = islogin;
	}

	public String getJourneyDate() {
		return journeyDate;
	}

	public void setJourneyDate(String journeyDate) {
		this.journeyDate = journeyDate;
	}

	public String getLandmark() {
		return landmark;
	}

	public void setLandmark(String landmark) {
		this.landmark = landmark;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getOperatorName() {
		return operatorName;
	}

	public void setOperatorName(String operatorName) {
		this.operatorName = operatorName;
	}

	public String getPhone_number() {
		return phone_number;
	}

	public void setPhone_number(String phone_number) {
		this.phone_number = phone_number;
	}

	public String getReportingTime() {
		return reportingTime;
	}

	public void setReportingTime(String reportingTime) {
		this.reportingTime = reportingTime;
	}

	public String getSelectedSeats() {
		return selectedSeats;
	}

	/**
	 * selectedSeats is a single string, so a trip with several seats keeps them in whatever joined
	 * form the caller supplies.
	 */
	public void setSelectedSeats(String selectedSeats) {
		this.selectedSeats = selectedSeats;
	}

	public String getServiceTaxAmount() {
		return serviceTaxAmount;
	}

	public void setServiceTaxAmount(String serviceTaxAmount) {
		this.serviceTaxAmount = serviceTaxAmount;
	}

	public String getSource() {
		return source;
	}

	public void setSource(String source) {
		this.source = source;
	}

	public String getSourceid() {
		return sourceid;
	}

	public void setSourceid(String sourceid) {
		this.sourceid = sourceid;
	}

	public String getStartTime() {
		return startTime;
	}

	public void setStartTime(String startTime) {
		this.startTime = startTime;
	}

	public String getTicketNo() {
		return ticketNo;
	}

	public void setTicketNo(String ticketNo) {
		this.ticketNo = ticketNo;
	}

	public String getTotalAmount() {
		return totalAmount;
	}

	public void setTotalAmount(String totalAmount) {
		this.totalAmount = totalAmount;
	}

	public String getType() {
		return type;
	}

	public void setType(String type) {
		this.type = type;
	}
}
