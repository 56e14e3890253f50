/*
 * Search filter option saved locally through SugarRecord, with an id, a name, a type and a status
 * kept as text. FilterModel carries the same id and name but is not a database record and has no
 * setters.
 */
package com.zensavel.mobile.datamodel;

import com.orm.SugarRecord;

import java.io.Serializable;

public class ABSearchFilter extends SugarRecord<ABSearchFilter> implements Serializable {

	private String filterID, filterName, filterStatus, filterType;

	public String getFilterID() {
		return filterID;
	}

	public void setFilterID(String filterID) {
		this.filterID = filterID;
	}

	public String getFilterName() {
		return filterName;
	}

	public void setFilterName(String filterName) {
		this.filterName = filterName;
	}

	public String getFilterStatus() {
		return filterStatus;
	}

	public void setFilterStatus(String filterStatus) {
		this.filterStatus = filterStatus;
	}

	public String getFilterType() {
		return filterType;
	}

	public void setFilterType(String filterType) {
		this.filterType = filterType;
	}
}
