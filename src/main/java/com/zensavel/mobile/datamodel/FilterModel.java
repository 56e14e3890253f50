/*
 * Read-only pair of filter id and name, with no setters or persistence.
 */
package com.zensavel.mobile.datamodel;

import java.io.Serializable;

public class FilterModel implements Serializable {

	private String filterID, filterName;

	public String getFilterID() {
		return filterID;
	}

	public String getFilterName() {
		return filterName;
	}
}
