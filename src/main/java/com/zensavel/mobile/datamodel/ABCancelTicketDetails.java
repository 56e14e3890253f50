/*
 * Carries the details of a booked ticket for cancellation: charges, amounts, times, route,
 * operator, passenger and boarding place. Every value is a String. The class is Serializable, so
 * the whole object can travel in a Java object stream such as an Android Bundle. No
 * serialVersionUID is declared, so the runtime derives one from the class shape; adding or
 * removing a field makes earlier serialized forms unreadable.
 */
package com.zensavel.mobile.datamodel;

import java.io.Serializable;

public class ABCancelTicketDetails implements Serializable {
	
	/**
	 * One declaration holds all twenty-four fields. Amounts such as Collect_amt and Discount_Amt,
	 * and times such as Bus_Start_Time, are text, so arithmetic or sorting needs parsing first,
	 * and a blank or malformed value must be handled where it is parsed.
	 */
	private String abhibuscharges,cancellationcharges,Ticket_key,boarding_time,Bus_Start_Time,Adult_Seats,Collect_amt,Discount_Amt,
					Original_Amount,Service_Tax_Amount,Journey_Date,operatorname,
					ticketnumber,Name,GenderType,	
					source_name,dest_name,layouttype,
					Boarding_Place_Name,landmark,
					api_Key,insuranceAmt,abhicash,reportingTime;

    public ABCancelTicketDetails() {
    }

    /**
     * Parameters follow the field declaration order exactly; since all are Strings, swapping two
     * arguments compiles silently and just stores values in the wrong fields.
     */
    public ABCancelTicketDetails(String abhibuscharges, String cancellationcharges, String ticket_key, String boarding_time, String bus_Start_Time, String adult_Seats, String collect_amt, String discount_Amt, String original_Amount, String service_Tax_Amount, String journey_Date, String operatorname, String ticketnumber, String name, String genderType, String source_name, String dest_name, String layouttype, String boarding_Place_Name, String landmark, String api_Key, String insuranceAmt, String abhicash, String reportingTime) {
        this.abhibuscharges = abhibuscharges;
        this.cancellationcharges = cancellationcharges;
        // Assignment needs no this. because the parameter name differs from the field in case;
        // renaming a parameter to match its field exactly would turn this into a self-assignment
        // and leave the field null.
        Ticket_key = ticket_key;
        this.boarding_time = boarding_time;
        Bus_Start_Time = bus_Start_Time;
        Adult_Seats = adult_Seats;
        Collect_amt = collect_amt;
        Discount_Amt = discount_Amt;
        Original_Amount = original_Amount;
        Service_Tax_Amount = service_Tax_Amount;
        Journey_Date = journey_Date;
        this.operatorname = operatorname;
        this.ticketnumber = ticketnumber;
        Name = name;
        GenderType = genderType;
        this.source_name = source_name;
        this.dest_name = dest_name;
        this.layouttype = layouttype;
        Boarding_Place_Name = boarding_Place_Name;
        this.landmark = landmark;
        // api_Key has no getter or setter, so after construction only reflection-based code or
        // serialization can read it.
        this.api_Key = api_Key;
        this.insuranceAmt = insuranceAmt;
        this.abhicash = abhicash;
        this.reportingTime = reportingTime;
    }

    public String getAbhibuscharges() {
		return abhibuscharges;
	}

	public void setAbhibuscharges(String abhibuscharges) {
		this.abhibuscharges = abhibuscharges;
	}

	public String getCancellationcharges() {
		return cancellationcharges;
	}

	public void setCancellationcharges(String cancellationcharges) {
		this.cancellationcharges = cancellationcharges;
	}

	public String getTicket_key() {
		return Ticket_key;
	}

	public void setTicket_key(String ticket_key) {
		Ticket_key = ticket_key;
	}

	public String getBoarding_time() {
		return boarding_time;
	}

	public void setBoarding_time(String boarding_time) {
		this.boarding_time = boarding_time;
	}

	public String getBus_Start_Time() {
		return Bus_Start_Time;
	}

	public void setBus_Start_Time(String bus_Start_Time) {
		Bus_Start_Time = bus_Start_Time;
	}

	public String getAdult_Seats() {
		return Adult_Seats;
	}

	public void setAdult_Seats(String adult_Seats) {
		Adult_Seats = adult_Seats;
	}

	public String getCollect_amt() {
		return Collect_amt;
	}

	public void setCollect_amt(String collect_amt) {
		Collect_amt = collect_amt;
	}

	public String getDiscount_Amt() {
		return Discount_Amt;
	}

	public void setDiscount_Amt(String discount_Amt) {
		Discount_Amt = discount_Amt;
	}

	/**
	 * Original_Amount, Service_Tax_Amount and Collect_amt are stored independently; nothing here
	 * checks that they agree with one another.
	 */
	public String getOriginal_Amount() {
		return Original_Amount;
	}

	public void setOriginal_Amount(String original_Amount) {
		Original_Amount = original_Amount;
	}

	public String getService_Tax_Amount() {
		return Service_Tax_Amount;
	}

	public void setService_Tax_Amount(String service_Tax_Amount) {
		Service_Tax_Amount = service_Tax_Amount;
	}

	/**
	 * Journey_Date is returned exactly as received; no date format is parsed or checked here.
	 */
	public String getJourney_Date() {
		return Journey_Date;
	}

	public void setJourney_Date(String journey_Date) {
		Journey_Date = journey_Date;
	}

	public String getOperatorname() {
		return operatorname;
	}

	public void setOperatorname(String operatorname) {
		this.operatorname = operatorname;
	}

	public String getTicketnumber() {
		return ticketnumber;
	}

	public void setTicketnumber(String ticketnumber) {
		this.ticketnumber = ticketnumber;
	}

	public String getName() {
		return Name;
	}

	public void setName(String name) {
		Name = name;
	}

	public String getGenderType() {
		return GenderType;
	}

	public void setGenderType(String genderType) {
		GenderType = genderType;
	}

	public String getSource_name() {
		return source_name;
	}

	public void setSource_name(String source_name) {
		this.source_name = source_name;
	}

	public String getDest_name() {
		return dest_name;
	}

	public void setDest_name(String dest_name) {
		this.dest_name = dest_name;
	}

	public String getLayouttype() {
		return layouttype;
	}

	public void setLayouttype(String layouttype) {
		this.layouttype = layouttype;
	}

	public String getBoarding_Place_Name() {
		return Boarding_Place_Name;
	}

	public void setBoarding_Place_Name(String boarding_Place_Name) {
		Boarding_Place_Name = boarding_Place_Name;
	}

	public String getLandmark() {
		return landmark;
	}

	public void setLandmark(String landmark) {
		this.landmark = landmark;
	}

	public String getInsuranceAmt() {
		return insuranceAmt;
	}

	public void setInsuranceAmt(String insuranceAmt) {
		this.insuranceAmt = insuranceAmt;
	}

	public String getAbhicash() {
		return abhicash;
	}

	public void setAbhicash(String abhicash) {
		this.abhicash = abhicash;
	}

	/**
	 * reportingTime is kept apart from boarding_time and Bus_Start_Time; each getter returns only
	 * its own stored text.
	 */
	public String getReportingTime() {
		return reportingTime;
	}

	public void setReportingTime(String reportingTime) {
		this.reportingTime = reportingTime;
	}

	
	
}
