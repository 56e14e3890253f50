package com.zensavel.mobile.datamodel;

import java.io.Serializable;
import java.util.List;

/**
 * Search reply holding the status, the message, the service list and the filter option lists.
 * Every field stays null until set, so callers should treat a null list and an empty list alike.
 */
public class ABServiceListResponse implements Serializable{

	private String status;
	private String message;
	/**
	 * enable_pricedrop is a String flag, not a boolean, so callers must compare its text.
	 */
	private String enable_pricedrop;
	private String operatorSaleImgUrl;

	/**
	 * The setter stores the list passed in. Sorting or filtering that list afterwards changes what
	 * this response returns.
	 */
	private List<ABServiceDetails> serviceDetailsList;

	/**
	 * The property is spelled bordingPointList, and the accessors use the same spelling. Any
	 * rename must touch the field, getter and setter together.
	 */
	private List<FilterModel> bordingPointList;
	private List<FilterModel> droppingPointList;
	private List<FilterModel> busTypeList;
	private List<FilterModel> travelNamesList;
	private List<FilterModel> blockingList;

	public String getEnable_pricedrop() {
		return enable_pricedrop;
	}

	/**
	 * @param enable_pricedrop the enable_pricedrop to set
	 */
	public void setEnable_pricedrop(final String enable_pricedrop) {
		this.enable_pricedrop = enable_pricedrop;
	}

	/**
	 * @return the operatorSaleImgUrl
	 */
	public String getOperatorSaleImgUrl() {
		return operatorSaleImgUrl;
	}

	/**
	 * @param string the operatorSaleImgUrl to set
	 */
	public void setOperatorSaleImgUrl(final String string) {
		this.operatorSaleImgUrl = string;
	}

	/**
	 * @return the status
	 */
	public String getStatus() {
		return status;
	}

	/**
	 * @param status the status to set
	 */
	public void setStatus(final String status) {
		this.status = status;
	}

	/**
	 * @return the message
	 */
	public String getMessage() {
		return message;
	}

	/**
	 * @param message the message to set
	 */
	public void setMessage(final String message) {
		this.message = message;
	}

	/**
	 * @return the serviceDetailsList
	 */
	public List<ABServiceDetails> getServiceDetailsList() {
		return serviceDetailsList;
	}

	/**
	 * @param serviceDetailsList the serviceDetailsList to set
	 */
	public void setServiceDetailsList(
			final List<ABServiceDetails> serviceDetailsList) {
		this.serviceDetailsList = serviceDetailsList;
	}

	/**
	 * @return the bordingPointList
	 */
	public List<FilterModel> getBordingPointList() {
		return bordingPointList;
	}

	/**
	 * @param bordingPointList the bordingPointList to set
	 */
	public void setBordingPointList(final List<FilterModel> bordingPointList) {
		this.bordingPointList = bordingPointList;
	}

	/**
	 * @return the droppingPointList
	 */
	public List<FilterModel> getDroppingPointList() {
		return droppingPointList;
	}

	/**
	 * @param droppingPointList the droppingPointList to set
	 */
	public void setDroppingPointList(final List<FilterModel> droppingPointList) {
		this.droppingPointList = droppingPointList;
	}

	/**
	 * @return the busTypeList
	 */
	public List<FilterModel> getBusTypeList() {
		return busTypeList;
	}

	/**
	 * @param busTypeList the busTypeList to set
	 */
	public void setBusTypeList(final List<FilterModel> busTypeList) {
		this.busTypeList = busTypeList;
	}

	/**
	 * @return the travelNamesList
	 */
	public List<FilterModel> getTravelNamesList() {
		return travelNamesList;
	}

	/**
	 * @param travelNamesList the travelNamesList to set
	 */
	public void setTravelNamesList(final List<FilterModel> travelNamesList) {
		this.travelNamesList = travelNamesList;
	}

	/**
	 * @return the blockingList
	 */
	public List<FilterModel> getBlockingList() {
		return blockingList;
	}

	/**
	 * @param blockingList the blockingList to set
	 */
	public void setBlockingList(final List<FilterModel> blockingList) {
		this.blockingList = blockingList;
	}

}
