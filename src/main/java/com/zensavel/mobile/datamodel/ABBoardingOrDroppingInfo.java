/*
 * Describes one boarding or dropping point through getters only. With no setters or constructor
 * arguments, its fields can be filled only by reflection-based deserialization or Java
 * serialization.
 */
package com.zensavel.mobile.datamodel;

import java.io.Serializable;

public class ABBoardingOrDroppingInfo implements Serializable{
	private String placeName;
	private String placeTime;
	private String placeId;
	private String mapID;
	private String landMark;
	
	public String getPlaceName() {
		return placeName;
	}
	public String getPlaceTime() {
		return placeTime;
	}
	public String getPlaceId() {
		return placeId;
	}
	public String getMapID() {
		return mapID;
	}
	public String getLandMark() {
		return landMark;
	}
	
	
}
