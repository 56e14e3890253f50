/*
 * Insurance name and detail stored through SugarRecord; both are read-only here, with no setters.
 */
package com.zensavel.mobile.datamodel;

import com.orm.SugarRecord;

import java.io.Serializable;

public class AbInsurance extends SugarRecord<AbInsurance> implements Serializable {

	private String detail, name;

	public String getDetail() {
		return detail;
	}

	public String getName() {
		return name;
	}
}
