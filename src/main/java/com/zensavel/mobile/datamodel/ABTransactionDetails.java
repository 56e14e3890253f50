/*
 * Holds a wallet snapshot as a Sugar ORM record: promotional and non-promotional balances with
 * their show flags and titles, a total wallet balance, a transfer value, and add-money settings.
 * Every value is kept as a String exactly as given, and the class parses or checks none of them,
 * so callers own any conversion. Instances come from the eleven-argument constructor or from the
 * empty one plus setters.
 */
package com.zensavel.mobile.datamodel;

import com.orm.SugarRecord;

/**
 * Extending SugarRecord makes each instance field below a column of this entity's table, with
 * column names taken from the field names, so renaming a field changes what is stored.
 */
public class ABTransactionDetails extends SugarRecord<ABTransactionDetails>{

	private String promotional_balance;
	private String promotional_show;
	private String nonpromotional_balance;
	private String nonpromotional_show;
	private String wallet_balance;
	private String transfer;
	private String promotional_title;
	private String nonpromotional_title;
	private String enable_AddMoney;
	private String min_AddValue;
	private String max_AddValue;

	/**
	 * Sugar ORM creates records through a no-argument constructor when it reads rows back, so this
	 * one must stay even though it sets nothing; every field then starts null.
	 */
	public ABTransactionDetails() {}


	/**
	 * All eleven parameters are Strings assigned by position, so swapping two arguments still
	 * compiles and stores values in the wrong fields; passing max before min, for example, makes
	 * getMin_AddValue return the maximum.
	 */
	public ABTransactionDetails(final String promotional_balance, final String promotional_show,
			final String nonpromotional_balance, final String nonpromotional_show,
			final String wallet_balance, final String transfer, final String promotional_title,
			final String nonpromotional_title, final String enable_AddMoney,
			final String min_AddValue, final String max_AddValue) {
		super();
		this.promotional_balance = promotional_balance;
		this.promotional_show = promotional_show;
		this.nonpromotional_balance = nonpromotional_balance;
		this.nonpromotional_show = nonpromotional_show;
		this.wallet_balance = wallet_balance;
		this.transfer = transfer;
		this.promotional_title = promotional_title;
		this.nonpromotional_title = nonpromotional_title;
		this.enable_AddMoney = enable_AddMoney;
		this.min_AddValue = min_AddValue;
		this.max_AddValue = max_AddValue;
	}

	/**
	 * Returns the stored text unparsed: a value such as "100" must be converted by the caller, and
	 * null comes back if neither the constructor nor the setter supplied one.
	 */
	public String getMin_AddValue() {
		return min_AddValue;
	}
	public void setMin_AddValue(final String min_AddValue) {
		this.min_AddValue = min_AddValue;
	}
	public String getMax_AddValue() {
		return max_AddValue;
	}
	public void setMax_AddValue(final String max_AddValue) {
		this.max_AddValue = max_AddValue;
	}
	/**
	 * The flag is a String, not a boolean, so callers compare its text themselves; this class
	 * gives no meaning to any value.
	 */
	public String getEnable_AddMoney() {
		return enable_AddMoney;
	}
	public void setEnable_AddMoney(final String enable_AddMoney) {
		this.enable_AddMoney = enable_AddMoney;
	}
	/**
	 * @return the nonpromotional_title
	 */
	public String getNonpromotional_title() {
		return nonpromotional_title;
	}
	/**
	 * @param nonpromotional_title the nonpromotional_title to set
	 */
	public void setNonpromotional_title(final String nonpromotional_title) {
		this.nonpromotional_title = nonpromotional_title;
	}
	/**
	 * @return the promotional_title
	 */
	public String getPromotional_title() {
		return promotional_title;
	}
	/**
	 * @param promotional_title the promotional_title to set
	 */
	public void setPromotional_title(final String promotional_title) {
		this.promotional_title = promotional_title;
	}
	/**
	 * @return the promotional_balance
	 */
	public String getPromotional_balance() {
		return promotional_balance;
	}
	/**
	 * @param promotional_balance the promotional_balance to set
	 */
	public void setPromotional_balance(final String promotional_balance) {
		this.promotional_balance = promotional_balance;
	}
	/**
	 * @return the promotional_show
	 */
	public String getPromotional_show() {
		return promotional_show;
	}
	/**
	 * @param promotional_show the promotional_show to set
	 */
	public void setPromotional_show(final String promotional_show) {
		this.promotional_show = promotional_show;
	}
	/**
	 * @return the nonpromotional_balance
	 */
	public String getNonpromotional_balance() {
		return nonpromotional_balance;
	}
	/**
	 * @param nonpromotional_balance the nonpromotional_balance to set
	 */
	public void setNonpromotional_balance(final String nonpromotional_balance) {
		this.nonpromotional_balance = nonpromotional_balance;
	}
	/**
	 * @return the nonpromotional_show
	 */
	public String getNonpromotional_show() {
		return nonpromotional_show;
	}
	/**
	 * @param nonpromotional_show the nonpromotional_show to set
	 */
	public void setNonpromotional_show(final String nonpromotional_show) {
		this.nonpromotional_show = nonpromotional_show;
	}
	/**
	 * @return the wallet_balance
	 */
	public String getWallet_balance() {
		// Nothing here keeps this total in step with the promotional and non-promotional balances;
		// each is set on its own.
		return wallet_balance;
	}
	/**
	 * @param wallet_balance the wallet_balance to set
	 */
	public void setWallet_balance(final String wallet_balance) {
		this.wallet_balance = wallet_balance;
	}
	/**
	 * @return the transfer
	 */
	public String getTransfer() {
		return transfer;
	}
	/**
	 * @param transfer the transfer to set
	 */
	public void setTransfer(final String transfer) {
		this.transfer = transfer;
	}

}
