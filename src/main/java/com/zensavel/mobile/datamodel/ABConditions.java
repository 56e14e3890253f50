/*
 * Pairs a cancellation condition text with its refund percentage, both as Strings, so a caller
 * must parse refundPercentage before computing a refund amount.
 */
package com.zensavel.mobile.datamodel;

import java.io.Serializable;

public class ABConditions implements Serializable {
	private String condition,refundPercentage;

    public ABConditions() {
    }

    public ABConditions(String condition, String refundPercentage) {
        this.condition = condition;
        this.refundPercentage = refundPercentage;
    }

    public String getCondition() {
		return condition;
	}
	public void setCondition(String condition) {
		this.condition = condition;
	}
	public String getRefundPercentage() {
		return refundPercentage;
	}
	public void setRefundPercentage(String refundPercentage) {
		this.refundPercentage = refundPercentage;
	}
}
