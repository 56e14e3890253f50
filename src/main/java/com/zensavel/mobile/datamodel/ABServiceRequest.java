/*
 * Request for services between a source and a destination id on jdate, with a filters string. Only
 * jdate can be read back, and no format check is made.
 */
package com.zensavel.mobile.datamodel;

public class ABServiceRequest extends ABBaseModel {

	private String destinationid, filters, jdate, sourceid;

	public void setDestinationid(String destinationid) {
		this.destinationid = destinationid;
	}

	public void setFilters(String filters) {
		this.filters = filters;
	}

	public String getJdate() {
		return jdate;
	}

	public void setJdate(String jdate) {
		this.jdate = jdate;
	}

	public void setSourceid(String sourceid) {
		this.sourceid = sourceid;
	}
}
