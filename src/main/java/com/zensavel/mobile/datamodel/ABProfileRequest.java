/*
 * Carries one profile request: a key, a method string, password-change fields (ch_ prefix),
 * profile fields (pr_ prefix) and device and app identifiers. It extends SugarRecord, so it can
 * also be stored through Sugar ORM. Values go in through the 17-argument constructor or the
 * setters; none are validated or converted here.
 */
package com.zensavel.mobile.datamodel;

import com.orm.SugarRecord;

public class ABProfileRequest extends SugarRecord<ABProfileRequest> {

	/**
	 * All plain strings, so the date of birth, gender and phone number are kept in whatever text
	 * form the caller supplies, and the three password values are held as given.
	 */
	private String key, method, ch_currentPwd, ch_newPwd, ch_confPwd, pr_FName,
			pr_LName, pr_DOB, pr_Gender, pr_Phone;
	private String imei;

	private String version;
	private String prd;

	public String getVersion() {
		return version;
	}

	public void setVersion(String version) {
		this.version = version;
	}

	public String getPrd() {
		return prd;
	}

	public void setPrd(String prd) {
		this.prd = prd;
	}

	public String getImei() {
		return imei;
	}

	public void setImei(String imei) {
		this.imei = imei;
	}

	/**
	 * Sugar ORM needs this empty constructor to create instances from stored rows; every field
	 * starts as null.
	 */
	public ABProfileRequest() {

	}

	/**
	 * The parameters extra1 to extra4 sit between pr_Phone and imei, so imei is the 15th argument,
	 * version the 16th and prd the 17th. Putting the device values in the wrong slot still
	 * compiles, because every parameter is a String.
	 */
	public ABProfileRequest(String key, String method, String ch_currentPwd,
			String ch_newPwd, String ch_confPwd, String pr_FName,
			String pr_LName, String pr_DOB, String pr_Gender, String pr_Phone,
			String extra1, String extra2, String extra3, String extra4, String imei, String version
			, String prd) {

		this.key = key;
		this.method = method;
		this.ch_currentPwd = ch_currentPwd;
		this.ch_newPwd = ch_newPwd;
		this.ch_confPwd = ch_confPwd;
		this.pr_FName = pr_FName;
		this.pr_LName = pr_LName;
		this.pr_DOB = pr_DOB;
		this.pr_Gender = pr_Gender;
		this.pr_Phone = pr_Phone;
		this.imei = imei;
		this.version=version;
		this.prd=prd;
	}

	public String getCh_currentPwd() {
		return ch_currentPwd;
	}

	public void setCh_currentPwd(String ch_currentPwd) {
		this.ch_currentPwd = ch_currentPwd;
	}

	public String getCh_newPwd() {
		return ch_newPwd;
	}

	public void setCh_newPwd(String ch_newPwd) {
		this.ch_newPwd = ch_newPwd;
	}

	public String getCh_confPwd() {
		return ch_confPwd;
	}

	public void setCh_confPwd(String ch_confPwd) {
		this.ch_confPwd = ch_confPwd;
	}

	public String getPr_Phone() {
		return pr_Phone;
	}

	public void setPr_Phone(String pr_Phone) {
		this.pr_Phone = pr_Phone;
	}

	public String getPr_Gender() {
		return pr_Gender;
	}

	public void setPr_Gender(String pr_Gender) {
		this.pr_Gender = pr_Gender;
	}

	public String getPr_DOB() {
		return pr_DOB;
	}

	public void setPr_DOB(String pr_DOB) {
		this.pr_DOB = pr_DOB;
	}

	public String getPr_LName() {
		return pr_LName;
	}

	public void setPr_LName(String pr_LName) {
		this.pr_LName = pr_LName;
	}

	public String getPr_FName() {
		return pr_FName;
	}

	public void setPr_FName(String pr_FName) {
		this.pr_FName = pr_FName;
	}

	public String getMethod() {
		return method;
	}

	public void setMethod(String method) {
		this.method = method;
	}

	public String getKey() {
		return key;
	}

	public void setKey(String key) {
		this.key = key;
	}

}
