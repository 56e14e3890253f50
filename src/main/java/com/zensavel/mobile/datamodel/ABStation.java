/*
 * Read-only pair of station id and name, listed in AbStationsResponse's stationsList.
 */
package com.zensavel.mobile.datamodel;

import java.io.Serializable;

public class ABStation implements Serializable {

	private String stationId, stationName;

	public String getStationId() {
		return stationId;
	}

	public String getStationName() {
		return stationName;
	}
}
