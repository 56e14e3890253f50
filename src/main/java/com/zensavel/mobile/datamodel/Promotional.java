/*
 * Read-only balance, show flag and title, with the flag and the balance kept as strings.
 */
package com.zensavel.mobile.datamodel;

import java.io.Serializable;

public class Promotional implements Serializable {

	private String balance, show, title;

	public String getBalance() {
		return balance;
	}

	public String getShow() {
		return show;
	}

	public String getTitle() {
		return title;
	}
}
