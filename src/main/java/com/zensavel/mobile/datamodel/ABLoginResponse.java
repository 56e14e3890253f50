/*
 * Read-only reply to a login call that extends ABBaseResponse with account, wallet, promo and
 * mobile-change fields. No setters exist, so each field keeps whatever value was put there from
 * outside this class, or null if it was absent.
 */
package com.zensavel.mobile.datamodel;

public class ABLoginResponse extends ABBaseResponse {

	/**
	 * Every field is a String, including amounts such as discount and the balances and flags such
	 * as isOldMobileNoOTP, verified and wallet_check, so callers must parse or compare the text
	 * themselves.
	 */
	private String discount, eligible_balance, isOldMobileNoOTP, key, mobile, name;
	private String newEmail, newMobileNo, nonpromo_balance, nonpromo_title, oldMobileNo, operator_discount;
	private String promo_balance, promo_enabled, promo_message, promo_title, reference, required;
	private String session_id, username, verified, wallet_balance, wallet_check;

	public String getDiscount() {
		return discount;
	}

	public String getEligible_balance() {
		return eligible_balance;
	}

	public String getIsOldMobileNoOTP() {
		return isOldMobileNoOTP;
	}

	/**
	 * This key is only read here; requests carry their own copy through ABBaseModel.setKey, which
	 * nothing in this class calls.
	 */
	public String getKey() {
		return key;
	}

	public String getMobile() {
		return mobile;
	}

	public String getName() {
		return name;
	}

	public String getNewEmail() {
		return newEmail;
	}

	public String getNewMobileNo() {
		return newMobileNo;
	}

	public String getNonpromo_balance() {
		return nonpromo_balance;
	}

	public String getNonpromo_title() {
		return nonpromo_title;
	}

	public String getOldMobileNo() {
		return oldMobileNo;
	}

	public String getOperator_discount() {
		return operator_discount;
	}

	public String getPromo_balance() {
		return promo_balance;
	}

	public String getPromo_enabled() {
		return promo_enabled;
	}

	public String getPromo_message() {
		return promo_message;
	}

	public String getPromo_title() {
		return promo_title;
	}

	public String getReference() {
		return reference;
	}

	public String getRequired() {
		return required;
	}

	public String getSession_id() {
		return session_id;
	}

	public String getUsername() {
		return username;
	}

	public String getVerified() {
		return verified;
	}

	public String getWallet_balance() {
		return wallet_balance;
	}

	public String getWallet_check() {
		return wallet_check;
	}
}
