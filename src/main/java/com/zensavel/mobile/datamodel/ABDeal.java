/*
 * Holds one discount deal's texts, value, maximum discount and a list of terms, all as Strings. It
 * is Serializable so it can be written to a Java object stream.
 */
package com.zensavel.mobile.datamodel;

import java.io.Serializable;
import java.util.List;

public class ABDeal implements Serializable{
	private String deals_text;
	private String offer_title;
	private String deal_title;
	private String deal_value;
	private String max_discount;
	private List<String> terms;

    public ABDeal() {

    }

    /**
     * Sets every field except deals_text, which stays null until setDeals_text or deserialization
     * fills it.
     */
    public ABDeal(String offer_title, String deal_title, String deal_value, String max_discount, List<String> terms) {
        super();
        this.offer_title = offer_title;
        this.deal_title = deal_title;
        this.deal_value = deal_value;
        this.max_discount = max_discount;
        this.terms = terms;
    }

    public String getDeals_text() {
		return deals_text;
	}
	public void setDeals_text(String deals_text) {
		this.deals_text = deals_text;
	}
	public String getOffer_title() {
		return offer_title;
	}
	public void setOffer_title(String offer_title) {
		this.offer_title = offer_title;
	}
	/**
	 * Returns the stored list, not a copy; setTerms likewise keeps the caller's list, so later
	 * changes to it show through here.
	 */
	public List<String> getTerms() {
		return terms;
	}
	public void setTerms(List<String> terms) {
		this.terms = terms;
	}
	public String getDeal_title() {
		return deal_title;
	}
	public void setDeal_title(String deal_title) {
		this.deal_title = deal_title;
	}
	public String getDeal_value() {
		return deal_value;
	}
	public void setDeal_value(String deal_value) {
		this.deal_value = deal_value;
	}
	public String getMax_discount() {
		return max_discount;
	}
	public void setMax_discount(String max_discount) {
		this.max_discount = max_discount;
	}
	
	
}
