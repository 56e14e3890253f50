/*
 * Saved passenger profile kept in the local database through SugarRecord. It holds full name, age,
 * gender, contact details, a passenger id and a sync status, all as strings with matching getters
 * and setters.
 */
package com.zensavel.mobile.datamodel;

import com.orm.SugarRecord;

import java.io.Serializable;

public class ABPassengerInfo extends SugarRecord<ABPassengerInfo> implements Serializable {

	/**
	 * passengerid is its own field, distinct from the row id that SugarRecord supplies, so the two
	 * values can differ.
	 */
	private String age, email, fullname, gender, mobilenumber, passengerid;
	/**
	 * sync_status is stored as free text; nothing here limits its values.
	 */
	private String sync_status;

	public String getAge() {
		return age;
	}

	public void setAge(String age) {
		this.age = age;
	}

	public String getEmail() {
		return email;
	}

	public void setEmail(String email) {
		this.email = email;
	}

	public String getFullname() {
		return fullname;
	}

	public void setFullname(String fullname) {
		this.fullname = fullname;
	}

	public String getGender() {
		return gender;
	}

	public void setGender(String gender) {
		this.gender = gender;
	}

	public String getMobilenumber() {
		return mobilenumber;
	}

	public void setMobilenumber(String mobilenumber) {
		this.mobilenumber = mobilenumber;
	}

	public String getPassengerid() {
		return passengerid;
	}

	public void setPassengerid(String passengerid) {
		this.passengerid = passengerid;
	}

	public String getSync_status() {
		return sync_status;
	}

	public void setSync_status(String sync_status) {
		this.sync_status = sync_status;
	}
}
