/*
 * Carries the reply of the wallet-history call in ABConnectionAPI. It holds status text, the
 * wallet balance, a list of ABAbhiCashTransaction entries, and the limits and flags that govern
 * adding money. Values stay as Strings, and any field not set stays null.
 */
package com.zensavel.mobile.datamodel;

import java.util.ArrayList;

public class ABAbhiCashTransactionResponse{
	private String status;
	private String message;
	private String wallet_balance;
	private ArrayList<ABAbhiCashTransaction> history;
	private Promotional non_promotional,promotional;
	/**
	 * Limits and flags are text, not numbers or booleans; parse or compare them before enforcing
	 * an add-money amount.
	 */
	private String transfer,canLoadMore,max_AddValue,min_AddValue,enable_AddMoney;
	
	

	public String getMin_AddValue() {
		return min_AddValue;
	}
	public void setMin_AddValue(String min_AddValue) {
		this.min_AddValue = min_AddValue;
	}
	public String getMax_AddValue() {
		return max_AddValue;
	}
	public void setMax_AddValue(String max_AddValue) {
		this.max_AddValue = max_AddValue;
	}
	public String getEnable_AddMoney() {
		return enable_AddMoney;
	}
	public void setEnable_AddMoney(String enable_AddMoney) {
		this.enable_AddMoney = enable_AddMoney;
	}
	/**
	 * Lets a deserializer or caller create an empty instance and fill its fields afterwards.
	 */
	public ABAbhiCashTransactionResponse() {
	}
	/**
	 * Leaves min_AddValue, max_AddValue and enable_AddMoney unset; those are filled only through
	 * their setters or by deserialization.
	 */
	public ABAbhiCashTransactionResponse(String status, String message,
			String wallet_balance, Promotional non_promotional, Promotional promotional,
			String transfer, String canLoadMore, ArrayList<ABAbhiCashTransaction> history) {
		super();
		this.status = status;
		this.message = message;
		this.wallet_balance = wallet_balance;
		this.non_promotional = non_promotional;
		this. promotional = promotional;
		this.transfer = transfer;
		this.canLoadMore = canLoadMore;
		this.history = history;
	}
	public String getCanLoadMore() {
		return canLoadMore;
	}
	public void setCanLoadMore(String canLoadMore) {
		this.canLoadMore = canLoadMore;
	}
	public String getTransfer() {
		return transfer;
	}
	public void setTransfer(String transfer) {
		this.transfer = transfer;
	}
	public Promotional getPromotional() {
		return promotional;
	}
	public void setPromotional(Promotional promotional) {
		this. promotional = promotional;
	}
	public Promotional getNon_promotional() {
		return non_promotional;
	}
	public void setNon_promotional(Promotional non_promotional) {
		this.non_promotional = non_promotional;
	}
	public String getStatus() {
		return status;
	}
	public void setStatus(String status) {
		this.status = status;
	}
	public String getMessage() {
		return message;
	}
	public void setMessage(String message) {
		this.message = message;
	}
	public String getWallet_balance() {
		return wallet_balance;
	}
	public void setWallet_balance(String wallet_balance) {
		this.wallet_balance = wallet_balance;
	}
	/**
	 * Returns the stored list itself, not a copy, so changes a caller makes are visible to every
	 * holder of this response; it is null until set.
	 */
	public ArrayList<ABAbhiCashTransaction> getHistory() {
		return history;
	}
	public void setHistory(ArrayList<ABAbhiCashTransaction> history) {
		this.history = history;
	}
	
}
