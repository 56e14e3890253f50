/*
 * Passenger entry with first and last name, age, gender and id, used both inside ABRequest's
 * passengers_list and in ABPassengerResponse's passengers list.
 */
package com.zensavel.mobile.datamodel;

import java.io.Serializable;

public class ABPassengerRequest implements Serializable {

	private String age, first_name, gender, id, last_name;

	public String getAge() {
		return age;
	}

	public void setAge(String age) {
		this.age = age;
	}

	public String getFirst_name() {
		return first_name;
	}

	public void setFirst_name(String first_name) {
		this.first_name = first_name;
	}

	public String getGender() {
		return gender;
	}

	public void setGender(String gender) {
		this.gender = gender;
	}

	/**
	 * id has no setter, so an entry built in code leaves it null unless it is filled from outside
	 * this class.
	 */
	public String getId() {
		return id;
	}

	public String getLast_name() {
		return last_name;
	}

	public void setLast_name(String last_name) {
		this.last_name = last_name;
	}
}
