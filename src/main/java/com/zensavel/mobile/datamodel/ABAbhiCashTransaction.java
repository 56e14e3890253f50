/*
 * Holds one wallet transaction row. It extends Sugar ORM's SugarRecord, so instances can be saved
 * to and loaded from a local SQLite table. The same object can also be filled from a
 * wallet-history reply, since ABAbhiCashTransactionResponse keeps a list of them. Every value,
 * amounts and dates included, is kept as a String, so callers must parse before doing arithmetic
 * or comparing dates.
 */
package com.zensavel.mobile.datamodel;

import com.orm.SugarRecord;

public class ABAbhiCashTransaction extends SugarRecord<ABAbhiCashTransaction> {
	/**
	 * Field names double as column names for Sugar ORM and as keys for name-based JSON mapping, so
	 * renaming one changes both the stored schema and which reply value fills it.
	 */
	private String transaction_mode;
	private String description;
	private String amount;
	private String transaction_type;
	private String reference;
	private String create_date;
	private String status;
	private String type;
	private String wallet_balance;
	private String transaction_id;
	private String mainBalance,promoBalance,expiry,wtCreatedDt;


	/**
	 * Sugar ORM needs this no-argument constructor to build instances when it reads rows back.
	 */
	public ABAbhiCashTransaction() {
	}
	/**
	 * Takes thirteen String values by position; because every parameter is a String, swapping two
	 * arguments compiles without warning and silently stores values in the wrong fields.
	 */
	public ABAbhiCashTransaction(String transaction_mode, String description,
			String amount, String transaction_type, String reference,
			String create_date, String status,String type,String transaction_id,
			String mainBalance,String promoBalance, String expiry, String wtCreatedDt) {
		super();
		this.transaction_mode = transaction_mode;
		this.description = description;
		this.amount = amount;
		this.transaction_type = transaction_type;
		this.reference = reference;
		this.create_date = create_date;
		this.status = status;
		this.type = type;
		this.wallet_balance = wallet_balance;
		this.transaction_id = transaction_id;
		this.mainBalance = mainBalance;
		this.promoBalance = promoBalance;
		this.expiry = expiry;
		this.wtCreatedDt = wtCreatedDt;
	}

	public String getWallet_balance() {
		return wallet_balance;
	}

	public void setWallet_balance(String wallet_balance) {
		this.wallet_balance = wallet_balance;
	}

	/**
	 * mainBalance and promoBalance are separate text values; nothing here checks that they add up
	 * to any other balance.
	 */
	public String getMainBalance() {
		return mainBalance;
	}

	public void setMainBalance(String mainBalance) {
		this.mainBalance = mainBalance;
	}

	public String getPromoBalance() {
		return promoBalance;
	}

	public void setPromoBalance(String promoBalance) {
		this.promoBalance = promoBalance;
	}

	public String getExpiry() {
		return expiry;
	}

	public void setExpiry(String expiry) {
		this.expiry = expiry;
	}

	public String getWtCreatedDt() {
		return wtCreatedDt;
	}

	public void setWtCreatedDt(String wtCreatedDt) {
		this.wtCreatedDt = wtCreatedDt;
	}

	public String getTransaction_id() {
		return transaction_id;
	}
	public void setTransaction_id(String transaction_id) {
		this.transaction_id = transaction_id;
	}
	public String getType() {
		return type;
	}
	
	public void setType(String type) {
		this.type = type;
	}
	public String getTransaction_mode() {
		return transaction_mode;
	}
	public void setTransaction_mode(String transaction_mode) {
		this.transaction_mode = transaction_mode;
	}
	public String getDescription() {
		return description;
	}
	public void setDescription(String description) {
		this.description = description;
	}
	public String getAmount() {
		return amount;
	}
	public void setAmount(String amount) {
		this.amount = amount;
	}
	public String getTransaction_type() {
		return transaction_type;
	}
	public void setTransaction_type(String transaction_type) {
		this.transaction_type = transaction_type;
	}
	public String getReference() {
		return reference;
	}
	public void setReference(String reference) {
		this.reference = reference;
	}
	public String getCreate_date() {
		return create_date;
	}
	public void setCreate_date(String create_date) {
		this.create_date = create_date;
	}
	public String getStatus() {
		return status;
	}
	public void setStatus(String status) {
		this.status = status;
	}
}
