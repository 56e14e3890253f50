/*
 * Profile record holding date of birth, email, first and last name, gender and phone, persisted
 * through Sugar ORM's SugarRecord so each instance maps to a local table row. Email and phone have
 * getters only, so nothing in this class changes them.
 */
package com.zensavel.mobile.datamodel;

import com.orm.SugarRecord;

import java.io.Serializable;

public class ABAccount extends SugarRecord<ABAccount> implements Serializable {

	private String DOB, emailId, firstName, gender, lastName, phone;

	public String getDOB() {
		return DOB;
	}

	public void setDOB(String DOB) {
		this.DOB = DOB;
	}

	public String getEmailId() {
		return emailId;
	}

	public String getFirstName() {
		return firstName;
	}

	public void setFirstName(String firstName) {
		this.firstName = firstName;
	}

	public String getGender() {
		return gender;
	}

	public void setGender(String gender) {
		this.gender = gender;
	}

	public String getLastName() {
		return lastName;
	}

	public void setLastName(String lastName) {
		this.lastName = lastName;
	}

	public String getPhone() {
		return phone;
	}
}
