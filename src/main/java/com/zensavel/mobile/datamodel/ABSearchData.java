/*
 * Keeps the choices made during one search: source and destination ids and names, journey date,
 * boarding and dropping point ids, names and times, coupon and card codes with their discounts,
 * and an insurance amount and flag. It extends SugarRecord and is Serializable, so it can be
 * stored or handed between components. There is no declared constructor, so the default one leaves
 * every string null and the insurance flag false. Some accessor names differ from their fields:
 * getStartTime reads starttime, getInsuranceamount reads insurance_amount and isInsuranceCheck
 * reads insurance_Check.
 */
package com.zensavel.mobile.datamodel;

import com.orm.SugarRecord;

import java.io.Serializable;

public class ABSearchData extends SugarRecord<ABSearchData> implements Serializable{
	
	/**
	 * Every value here is a string, discounts and times included, so totals such as coupondiscount
	 * plus catcarddiscount need parsing first, and that parse fails on null or empty text.
	 */
	private String dropingmapid, boardingmapid ,boardingname, dropingname, boardingTime,
	endTime,catcardno,couponCode,sourceid,destinationid,jdate,sourcename,destinationname,coupondiscount,catcarddiscount,starttime;
	private String insurance_amount;
	/**
	 * A primitive boolean, so a new object reports no insurance until setInsuranceCheck(true) is
	 * called, and it can never be null.
	 */
	private boolean insurance_Check;
	
	/**
	 * Field-based tools see the name "starttime", while JavaBeans introspection of this accessor
	 * sees "startTime"; code mapping by name must pick one of them consistently.
	 */
	public String getStartTime() {
		return starttime;
	}

	public void setStartTime(String starttime) {
		this.starttime = starttime;
	}

	/**
	 * Reads insurance_amount even though the accessor name suggests "insuranceamount"; the amount
	 * is text, not a number.
	 */
	public String getInsuranceamount() {
		return insurance_amount;
	}

	public void setInsuranceamount(String insurance_amount) {
		this.insurance_amount = insurance_amount;
	}

	public String getCatcarddiscount() {
		return catcarddiscount;
	}

	public void setCatcarddiscount(String catcarddiscount) {
		this.catcarddiscount = catcarddiscount;
	}

	public String getCoupondiscount() {
		return coupondiscount;
	}

	public void setCoupondiscount(String coupondiscount) {
		this.coupondiscount = coupondiscount;
	}

	public boolean isInsuranceCheck() {
		return insurance_Check;
	}

	public void setInsuranceCheck(boolean insurance_Check) {
		this.insurance_Check = insurance_Check;
	}

	public String getCouponcode() {
		return couponCode;
	}

	public void setCouponcode(String couponCode) {
		this.couponCode = couponCode;
	}

	public String getCatcardno() {
		return catcardno;
	}

	public void setCatcardno(String catcardno) {
		this.catcardno = catcardno;
	}

	public String getEndTime() {
		return endTime;
	}
	
	public void setEndTime(String endTime) {
		this.endTime = endTime;
	}
	
	public String getBoardingTime() {
		return boardingTime;
	}
	
	public void setBoardingTime(String boardingTime) {
		this.boardingTime = boardingTime;
	}
	
	public String getDropingname() {
		return dropingname;
	}
	
	public void setDropingname(String dropingname) {
		this.dropingname = dropingname;
	}
	
	public String getBoardingname() {
		return boardingname;
	}
	
	public void setBoardingname(String boardingname) {
		this.boardingname = boardingname;
	}
	
	public String getDropingmapid() {
		return dropingmapid;
	}
	
	public void setDropingmapid(String dropingmapid) {
		this.dropingmapid = dropingmapid;
	}
	
	public String getBoardingmapid() {
		return boardingmapid;
	}
	
	public void setBoardingmapid(String boardingmapid) {
		this.boardingmapid = boardingmapid;
	}

	public String getSourceid() {
		return sourceid;
	}

	public void setSourceid(String sourceid) {
		this.sourceid = sourceid;
	}

	public String getDestinationid() {
		return destinationid;
	}

	public void setDestinationid(String destinationid) {
		this.destinationid = destinationid;
	}

	public String getJdate() {
		return jdate;
	}

	public void setJdate(String jdate) {
		this.jdate = jdate;
	}

	public String getSourcename() {
		return sourcename;
	}

	public void setSourcename(String sourcename) {
		this.sourcename = sourcename;
	}

	public String getDestinationname() {
		return destinationname;
	}

	public void setDestinationname(String destinationname) {
		this.destinationname = destinationname;
	}
	
}
