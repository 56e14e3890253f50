/*
 * Wraps a stationsList of ABStation entries; unlike the other replies, it has no status or
 * message.
 */
package com.zensavel.mobile.datamodel;

import java.io.Serializable;
import java.util.ArrayList;

public class AbStationsResponse implements Serializable {

	private ArrayList<ABStation> stationsList;

	public ArrayList<ABStation> getStationsList() {
		return stationsList;
	}
}
