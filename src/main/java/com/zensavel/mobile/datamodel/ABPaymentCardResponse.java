/*
 * Groups payment options into seven lists of ABPaymentCardType, one each for credit cards, debit
 * cards, net banking, cash cards, wallets, special offers and UPI, plus one info overlay object.
 * The constructor fills only the seven lists. infoOverlay is set only through setInfoOverlay, so
 * it stays null until that call.
 */
package com.zensavel.mobile.datamodel;

import java.io.Serializable;
import java.util.ArrayList;

public class ABPaymentCardResponse implements Serializable {
	/**
	 * Any of these lists can be null, because neither the constructor nor the setters check their
	 * arguments; a screen listing every kind must guard each one separately.
	 */
	private ArrayList<ABPaymentCardType> CreditCards;
	private ArrayList<ABPaymentCardType> DebitCards;
	private ArrayList<ABPaymentCardType> NetBanking;
	private ArrayList<ABPaymentCardType> CashCards;
	private ArrayList<ABPaymentCardType> Wallets;
	private ArrayList<ABPaymentCardType> SpecialOffers;
	private ArrayList<ABPaymentCardType> UPI;
	
	/**
	 * Not a constructor parameter, so a freshly built response has no overlay until setInfoOverlay
	 * is called.
	 */
	private ABInfoOverlayResponse infoOverlay;

	
	
	/**
	 * All seven parameters share one type, so swapping two of them, such as wallets and cashCards,
	 * compiles and silently files options under the wrong kind; the last parameter, uPI, goes to
	 * the UPI field.
	 */
	public ABPaymentCardResponse(
			ArrayList<ABPaymentCardType> creditCards,
			ArrayList<ABPaymentCardType> debitCards,
			ArrayList<ABPaymentCardType> netBanking,
			ArrayList<ABPaymentCardType> cashCards,
			ArrayList<ABPaymentCardType> wallets,
			ArrayList<ABPaymentCardType> specialOffers,
			ArrayList<ABPaymentCardType> uPI) {
		super();
		CreditCards = creditCards;
		DebitCards = debitCards;
		NetBanking = netBanking;
		CashCards = cashCards;
		Wallets = wallets;
		SpecialOffers = specialOffers;
		UPI = uPI;
	}
	public ArrayList<ABPaymentCardType> getUPI() {
		return UPI;
	}
	public void setUPI(ArrayList<ABPaymentCardType> uPI) {
		UPI = uPI;
	}
	public ArrayList<ABPaymentCardType> getSpecialOffers() {
		return SpecialOffers;
	}
	public void setSpecialOffers(ArrayList<ABPaymentCardType> specialOffers) {
		SpecialOffers = specialOffers;
	}
	public ArrayList<ABPaymentCardType> getCreditCards() {
		return CreditCards;
	}
	public void setCreditCards(ArrayList<ABPaymentCardType> creditCards) {
		CreditCards = creditCards;
	}
	public ArrayList<ABPaymentCardType> getDebitCards() {
		return DebitCards;
	}
	public void setDebitCards(ArrayList<ABPaymentCardType> debitCards) {
		DebitCards = debitCards;
	}
	public ArrayList<ABPaymentCardType> getNetBanking() {
		return NetBanking;
	}
	public void setNetBanking(ArrayList<ABPaymentCardType> netBanking) {
		NetBanking = netBanking;
	}
	public ArrayList<ABPaymentCardType> getCashCards() {
		return CashCards;
	}
	public void setCashCards(ArrayList<ABPaymentCardType> cashCards) {
		CashCards = cashCards;
	}
	public ArrayList<ABPaymentCardType> getWallets() {
		return Wallets;
	}
	public void setWallets(ArrayList<ABPaymentCardType> wallets) {
		Wallets = wallets;
	}
	public ABInfoOverlayResponse getInfoOverlay() {
		return infoOverlay;
	}
	public void setInfoOverlay(ABInfoOverlayResponse infoOverlay) {
		this.infoOverlay = infoOverlay;
	}	

	
}
