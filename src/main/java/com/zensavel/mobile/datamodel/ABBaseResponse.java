/*
 * Status and message shared by server replies; subclasses add their own read-only fields.
 */
package com.zensavel.mobile.datamodel;

import java.io.Serializable;

public class ABBaseResponse implements Serializable {

	private String message, status;

	public String getMessage() {
		return message;
	}

	public String getStatus() {
		return status;
	}
}
