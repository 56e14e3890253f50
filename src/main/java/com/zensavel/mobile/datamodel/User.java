/*
 * User profile persisted through SugarRecord, holding names, contact details, date of birth,
 * gender, an image URL, a key and a profile id, each readable and writable.
 */
package com.zensavel.mobile.datamodel;

import com.orm.SugarRecord;

import java.io.Serializable;

public class User extends SugarRecord<User> implements Serializable {

	/**
	 * name is stored apart from firstName and lastName and is not built from them, so setting the
	 * parts leaves name unchanged.
	 */
	private String displayImgeURL, dob, email, firstName, gender, key;
	private String lastName, mobileNumber, name, profileId;

	public String getDisplayImgeURL() {
		return displayImgeURL;
	}

	public void setDisplayImgeURL(String displayImgeURL) {
		this.displayImgeURL = displayImgeURL;
	}

	public String getDob() {
		return dob;
	}

	public void setDob(String dob) {
		this.dob = dob;
	}

	public String getEmail() {
		return email;
	}

	public void setEmail(String email) {
		this.email = email;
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

	/**
	 * Returns the stored key. ABBaseModel requests have no link to this class, so a caller must
	 * pass the key on through setKey.
	 */
	public String getKey() {
		return key;
	}

	public void setKey(String key) {
		this.key = key;
	}

	public String getLastName() {
		return lastName;
	}

	public void setLastName(String lastName) {
		this.lastName = lastName;
	}

	/**
	 * mobileNumber is a string, so leading zeros or a + prefix are kept exactly as given.
	 */
	public String getMobileNumber() {
		return mobileNumber;
	}

	public void setMobileNumber(String mobileNumber) {
		this.mobileNumber = mobileNumber;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getProfileId() {
		return profileId;
	}

	public void setProfileId(String profileId) {
		this.profileId = profileId;
	}
}
