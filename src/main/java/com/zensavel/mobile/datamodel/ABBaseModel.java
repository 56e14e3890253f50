package com.zensavel.mobile.datamodel;

import java.io.Serializable;

/**
 * Fields every request carries: the device id (imei), the app version, the platform code (prd) and the session key.
 */
public class ABBaseModel implements Serializable {

	private String imei, key, prd, version;

	public void setImei(String imei) {
		this.imei = imei;
	}

	public void setKey(String key) {
		this.key = key;
	}

	public void setPrd(String prd) {
		this.prd = prd;
	}

	public void setVersion(String version) {
		this.version = version;
	}
}
