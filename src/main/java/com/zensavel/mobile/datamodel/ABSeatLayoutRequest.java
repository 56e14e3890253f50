/*
 * Write-only seat layout request made of ABBaseModel's common fields plus source and destination
 * ids, the journey date, a service key and the isCatCardChecked flag, all strings with no format
 * check.
 */
package com.zensavel.mobile.datamodel;

public class ABSeatLayoutRequest extends ABBaseModel {

	private String destinationid, isCatCardChecked, jdate, serviceKey, sourceid;

	public void setDestinationid(String destinationid) {
		this.destinationid = destinationid;
	}

	public void setIsCatCardChecked(String isCatCardChecked) {
		this.isCatCardChecked = isCatCardChecked;
	}

	public void setJdate(String jdate) {
		this.jdate = jdate;
	}

	public void setServiceKey(String serviceKey) {
		this.serviceKey = serviceKey;
	}

	public void setSourceid(String sourceid) {
		this.sourceid = sourceid;
	}
}
