package com.zensavel.mobile.datamodel;

import android.content.Context;

import java.io.Serializable;
import java.util.List;

/**
 * One bus service in a search result. Amounts, times, seat counts and yes/no flags are all kept as
 * Strings as set. Any arithmetic or comparison needs parsing first, and any field not set is null.
 */
public class ABServiceDetails implements Serializable {

	/**
	 * android.content.Context does not implement Serializable, so Java-serializing an instance
	 * while this field is non-null throws NotSerializableException. Only the Context-taking
	 * constructor sets it here, but as a public field any caller can set it too.
	 */
	public Context context;
	private String cashBackAmount;
	private String cashBackText;
	private String isTopOperatorSaleOn;
	private String offer_price;
	private ABCancellation cancellationInfo;
	//RTC Fields
	private String isRTC;
	//Catcard Fields
	private String isCATAvail;
	private String catcardDiscount;
    /**
     * The is_deal_avail flag and the deals object are set independently. A flag saying a deal
     * exists does not guarantee that deals is non-null.
     */
    private String is_track_avail;
    private String is_deal_avail ;
    private ABDeal deals;

	/**
	 * The boarding and dropping lists are stored by reference. If the same list is passed to both
	 * setters, an edit to one shows in the other.
	 */
	private List<ABBoardingOrDroppingInfo> boardingInfoList;
	private List<ABBoardingOrDroppingInfo> droppingInfoList;
	/**
	 * This format field is held apart from startTime, and neither setter updates the other. A
	 * caller changing the start time must set both.
	 */
	private String startTimeDateFormat;

	private String insuranceAmount;
	private String travelerAgentName;
	private String busTypeName;
	private String serviceKey;
	private String startTime;
	private String arriveTime;
	private String travelTime;
	private String availableSeats;
	/**
	 * fare, offer_price, cashBackAmount and insuranceAmount are separate texts. Nothing here
	 * derives one price from another or keeps them consistent.
	 */
	private String fare;
	private String journeyDate;
	/**
	 * busStartDate and journeyDate are independent fields. Nothing here keeps them equal or
	 * ordered.
	 */
	private String busStartDate;
	private String api;
	private String travelPartnerKey;
	private String busType;
	private String travelsGroup;
	private String serviceName;
	/**
	 * The two MapID fields are independent of the names beside them. Setting travelerAgentName or
	 * busTypeName leaves the matching MapID unchanged.
	 */
	private String travelerAgentNameMapID;
	private String busTypeMapID;

	/**
	 * Leaves context null, which is the form to use for instances that will be serialized.
	 */
	public ABServiceDetails() {
		super();
	}

	/**
	 * The Context is stored by reference, so whatever it refers to stays reachable for as long as
	 * this object is.
	 */
	public ABServiceDetails(final Context context) {
		super();
		this.context = context;
	}

	public String getCashBackAmount() {
		return cashBackAmount;
	}

	public void setCashBackAmount(final String cashBackAmount) {
		this.cashBackAmount = cashBackAmount;
	}

	/**
	 * @return the cashBackText
	 */
	public String getCashBackText() {
		return cashBackText;
	}

	/**
	 * @param cashBackText the cashBackText to set
	 */
	public void setCashBackText(final String cashBackText) {
		this.cashBackText = cashBackText;
	}

	/**
	 * @return the isTopOperatorSaleOn
	 */
	public String getIsTopOperatorSaleOn() {
		return isTopOperatorSaleOn;
	}

	/**
	 * @param isTopOperatorSaleOn the isTopOperatorSaleOn to set
	 */
	public void setIsTopOperatorSaleOn(final String isTopOperatorSaleOn) {
		this.isTopOperatorSaleOn = isTopOperatorSaleOn;
	}
	/**
	 * @return the catcardDiscount
	 */
	public String getCatcardDiscount() {
		return catcardDiscount;
	}

	/**
	 * @param catcardDiscount the catcardDiscount to set
	 */
	public void setCatcardDiscount(final String catcardDiscount) {
		this.catcardDiscount = catcardDiscount;
	}
	/**
	 * @return the insuranceAmount
	 */
	public String getInsuranceAmount() {
		return insuranceAmount;
	}

	/**
	 * @param insuranceAmount the insuranceAmount to set
	 */
	public void setInsuranceAmount(final String insuranceAmount) {
		this.insuranceAmount = insuranceAmount;
	}

	/**
	 * @return the travelerAgentName
	 */
	public String getTravelerAgentName() {
		return travelerAgentName;
	}
	/**
	 * @param travelerAgentName the travelerAgentName to set
	 */
	public void setTravelerAgentName(final String travelerAgentName) {
		this.travelerAgentName = travelerAgentName;
	}
	/**
	 * @return the busTypeName
	 */
	public String getBusTypeName() {
		return busTypeName;
	}
	/**
	 * @param busTypeName the busTypeName to set
	 */
	public void setBusTypeName(final String busTypeName) {
		this.busTypeName = busTypeName;
	}
	/**
	 * @return the serviceKey
	 */
	public String getServiceKey() {
		return serviceKey;
	}

	/**
	 * @param serviceKey the serviceKey to set
	 */
	public void setServiceKey(final String serviceKey) {
		this.serviceKey = serviceKey;
	}

	/**
	 * @return the startTime
	 */
	public String getStartTime() {
		return startTime;
	}

	/**
	 * @param startTime the startTime to set
	 */
	public void setStartTime(final String startTime) {
		this.startTime = startTime;
	}

	public String getStartTimeDateFormat() {
		return startTimeDateFormat;
	}

	public void setStartTimeDateFormat(final String startTimeDateFormat) {
		this.startTimeDateFormat = startTimeDateFormat;
	}

	/**
	 * @return the arriveTime
	 */
	public String getArriveTime() {
		return arriveTime;
	}

	/**
	 * @param arriveTime the arriveTime to set
	 */
	public void setArriveTime(final String arriveTime) {
		this.arriveTime = arriveTime;
	}

	/**
	 * @return the travelTime
	 */
	public String getTravelTime() {
		return travelTime;
	}

	/**
	 * @param travelTime the travelTime to set
	 */
	public void setTravelTime(final String travelTime) {
		this.travelTime = travelTime;
	}

	/**
	 * @return the availableSeats
	 */
	public String getAvailableSeats() {
		return availableSeats;
	}

	/**
	 * @param availableSeats the availableSeats to set
	 */
	public void setAvailableSeats(final String availableSeats) {
		this.availableSeats = availableSeats;
	}

	/**
	 * @return the fare
	 */
	public String getFare() {
		return fare;
	}

	/**
	 * @param fare the fare to set
	 */
	public void setFare(final String fare) {
		this.fare = fare;
	}

	/**
	 * @return the journeyDate
	 */
	public String getJourneyDate() {
		return journeyDate;
	}

	/**
	 * @param journeyDate the journeyDate to set
	 */
	public void setJourneyDate(final String journeyDate) {
		this.journeyDate = journeyDate;
	}

	public String getBusStartDate() {
		return busStartDate;
	}

	public void setBusStartDate(final String busStartDate) {
		this.busStartDate = busStartDate;
	}

	/**
	 * @return the api
	 */
	public String getApi() {
		return api;
	}

	/**
	 * @param api the api to set
	 */
	public void setApi(final String api) {
		this.api = api;
	}

	/**
	 * @return the travelPartnerKey
	 */
	public String getTravelPartnerKey() {
		return travelPartnerKey;
	}

	/**
	 * @param travelPartnerKey the travelPartnerKey to set
	 */
	public void setTravelPartnerKey(final String travelPartnerKey) {
		this.travelPartnerKey = travelPartnerKey;
	}

	/**
	 * @return the busType
	 */
	public String getBusType() {
		return busType;
	}

	/**
	 * @param busType the busType to set
	 */
	public void setBusType(final String busType) {
		this.busType = busType;
	}

	/**
	 * @return the travelsGroup
	 */
	public String getTravelsGroup() {
		return travelsGroup;
	}

	/**
	 * @param travelsGroup the travelsGroup to set
	 */
	public void setTravelsGroup(final String travelsGroup) {
		this.travelsGroup = travelsGroup;
	}

	public String getServiceName() {
		return this.serviceName;
	}

	/**
	 * @param serviceName the serviceName to set
	 */
	public void setServiceName(final String serviceName) {
		this.serviceName = serviceName;
	}

	/**
	 * @return the busTypeMapID
	 */
	public String getBusTypeMapID() {
		return busTypeMapID;
	}

	/**
	 * @param busTypeMapID the busTypeMapID to set
	 */
	public void setBusTypeMapID(final String busTypeMapID) {
		this.busTypeMapID = busTypeMapID;
	}

	/**
	 * @return the travelerAgentNameMapID
	 */
	public String getTravelerAgentNameMapID() {
		return travelerAgentNameMapID;
	}

	/**
	 * @param travelerAgentNameMapID the travelerAgentNameMapID to set
	 */
	public void setTravelerAgentNameMapID(final String travelerAgentNameMapID) {
		this.travelerAgentNameMapID = travelerAgentNameMapID;
	}

	public List<ABBoardingOrDroppingInfo> getBoardingInfoList() {
		return boardingInfoList;
	}

	public void setBoardingInfoList(
			final List<ABBoardingOrDroppingInfo> boardingInfoList) {
		this.boardingInfoList = boardingInfoList;
	}
	public List<ABBoardingOrDroppingInfo> getDroppingInfoList() {
		return droppingInfoList;
	}

	/**
	 * @param droppingInfoList the droppingInfoList to set
	 */
	public void setDroppingInfoList(
			final List<ABBoardingOrDroppingInfo> droppingInfoList) {
		this.droppingInfoList = droppingInfoList;
	}

	/**
	 * @return the cancellationInfo
	 */
	public ABCancellation getCancellationInfo() {
		return cancellationInfo;
	}
	/**
	 * @param cancellationInfo the cancellationInfo to set
	 */
	public void setCancellationInfo(final ABCancellation cancellationInfo) {
		this.cancellationInfo = cancellationInfo;
	}
	/**
	 * @return the isRTC
	 */
	public String getIsRTC() {
		return isRTC;
	}
	/**
	 * @param string the isRTC to set
	 */
	public void setIsRTC(final String string) {
		this.isRTC = string;
	}
	/**
	 * @return the isCATAvail
	 */
	public String getIsCATAvail() {
		return isCATAvail;
	}
	/**
	 * @param isCATAvail the isCATAvail to set
	 */
	public void setIsCATAvail(final String isCATAvail) {
		this.isCATAvail = isCATAvail;
	}
	public String getIs_track_avail() {
		return is_track_avail;
	}

	public void setIs_track_avail(final String is_track_avail) {
		this.is_track_avail = is_track_avail;
	}

	public String getIs_deal_avail() {
		return is_deal_avail;
	}

	public void setIs_deal_avail(final String is_deal_avail) {
		this.is_deal_avail = is_deal_avail;
	}

	public ABDeal getDeals() {
		return deals;
	}

	public void setDeals(final ABDeal deals) {
		this.deals = deals;
	}

	/**
	 * @return the offer_price
	 */
	public String getOffer_price() {
		return offer_price;
	}
	/**
	 * @param string the offer_price to set
	 */
	public void setOffer_price(final String string) {
		this.offer_price = string;
	}
}
