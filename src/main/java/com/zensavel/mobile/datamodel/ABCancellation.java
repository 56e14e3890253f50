/*
 * Describes whether a ticket can be cancelled, fully or partly, along with the refund conditions
 * and the amount returned. The flags are kept as Strings rather than booleans, so compare them as
 * text.
 */
package com.zensavel.mobile.datamodel;

import java.io.Serializable;
import java.util.List;

public class ABCancellation implements Serializable{
	
	private String isCancellable;
	private List<ABConditions> conditions;
	private String isPartialCancellable;
	private String return_amount;

    public ABCancellation() {
    }

    public ABCancellation(String isCancellable, List<ABConditions> conditions, String isPartialCancellable, String return_amount,String desc) {
        this.isCancellable = isCancellable;
        this.conditions = conditions;
        this.isPartialCancellable = isPartialCancellable;
        this.return_amount = return_amount;
    }

    public String getIsCancellable() {
		return isCancellable;
	}
	public void setIsCancellable(String isCancellable) {
		this.isCancellable = isCancellable;
	}
	/**
	 * Returns the stored list itself, so edits by a caller change this object's conditions too.
	 */
	public List<ABConditions> getConditions() {
		return conditions;
	}
	public String getIsPartialCancellable() {
		return isPartialCancellable;
	}
	public String getReturn_amount() {
		return return_amount;
	}
	
	
}
