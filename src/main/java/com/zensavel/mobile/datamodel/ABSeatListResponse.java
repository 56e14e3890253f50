package com.zensavel.mobile.datamodel;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * Holds one seat-layout reply. Every count, id and flag is kept as a String exactly as set, so
 * nothing here parses values or checks ranges, and callers must handle null or non-numeric text.
 * Java serialization of an instance also serializes each non-null referenced object, and each of
 * those must itself be Serializable.
 */
public class ABSeatListResponse implements Serializable{

	private ABInfoOverlayResponse infoOverlay;

	/**
	 * These fields start with a capital letter, but their accessors use lower-case property names,
	 * so getSourceStationID reads SourceStationID. Rename a field and its accessor pair together.
	 */
	private String SourceStationID;
	private String DestinationStationID;
	private String Route;
	private String JourneyDate;
	private String ServiceID;
	private String SeatLayoutID;
	/**
	 * Row, column and divider values for both decks are text. A value such as "10" must be parsed
	 * before use, and Integer.parseInt throws NumberFormatException on null or blank.
	 */
	private String upperTotalRows;
	private String upperTotalColumns;
	private String lowerTotalRows;
	private String lowerTotalColumns;
	private String lowerDividerRow;
	private String upperDividerRow;
	private String maxNumberOfSeats;
	private String maxNumberOfSeatsCatCard;
	private String tentativeSeats;
	/**
	 * Seat numbers for both decks sit in this one nested object, which stays null until set. Check
	 * it before reading either deck's list.
	 */
	private ABSeatResponse TotalSeatList;
	private String seatLayoutUniqueId;
	private String isAcSeat;
	private String minAge;

	private String seatLayoutMessage;
	private String insuranceText;

	/**
	 * This is declared as the List interface, so serializing succeeds only if the list passed in
	 * is itself Serializable. The titles field below is an ArrayList, which always is.
	 */
	private List<ABBoardingOrDroppingInfo> boardingPoints;

	private ArrayList<String> titles;

	/**
	 * @return the infoOverlay
	 */
	public ABInfoOverlayResponse getInfoOverlay() {
		return infoOverlay;
	}
	/**
	 * @param infoOverlay the infoOverlay to set
	 */
	public void setInfoOverlay(final ABInfoOverlayResponse infoOverlay) {
		this.infoOverlay = infoOverlay;
	}
	/**
	 * @return the insuranceText
	 */
	public String getInsuranceText() {
		return insuranceText;
	}
	/**
	 * @param string the insuranceText to set
	 */
	public void setInsuranceText(final String string) {
		this.insuranceText = string;
	}
	/**
	 * @return the seatLayoutMessage
	 */
	public String getSeatLayoutMessage() {
		return seatLayoutMessage;
	}
	/**
	 * @param seatLayoutMessage the seatLayoutMessage to set
	 */
	public void setSeatLayoutMessage(final String seatLayoutMessage) {
		this.seatLayoutMessage = seatLayoutMessage;
	}
	public ArrayList<String> getTitles() {
		return titles;
	}
	/**
	 * This stores the caller's list, not a copy, so later changes through either reference show in
	 * both. Every list setter in this class behaves the same way.
	 */
	public void setTitles(final ArrayList<String> titles) {
		this.titles = titles;
	}
	public String getMaxNumberOfSeatsCatCard() {
		return maxNumberOfSeatsCatCard;
	}
	public void setMaxNumberOfSeatsCatCard(final String maxNumberOfSeatsCatCard) {
		this.maxNumberOfSeatsCatCard = maxNumberOfSeatsCatCard;
	}
	/**
	 * @return the sourceStationID
	 */
	public String getSourceStationID() {
		return SourceStationID;
	}
	/**
	 * @param sourceStationID the sourceStationID to set
	 */
	public void setSourceStationID(final String sourceStationID) {
		SourceStationID = sourceStationID;
	}
	/**
	 * @return the destinationStationID
	 */
	public String getDestinationStationID() {
		return DestinationStationID;
	}
	/**
	 * @param destinationStationID the destinationStationID to set
	 */
	public void setDestinationStationID(final String destinationStationID) {
		DestinationStationID = destinationStationID;
	}
	/**
	 * @return the route
	 */
	public String getRoute() {
		return Route;
	}
	/**
	 * @param route the route to set
	 */
	public void setRoute(final String route) {
		Route = route;
	}
	/**
	 * @return the journeyDate
	 */
	public String getJourneyDate() {
		return JourneyDate;
	}
	/**
	 * @param journeyDate the journeyDate to set
	 */
	public void setJourneyDate(final String journeyDate) {
		JourneyDate = journeyDate;
	}
	/**
	 * @return the serviceID
	 */
	public String getServiceID() {
		return ServiceID;
	}
	/**
	 * @param serviceID the serviceID to set
	 */
	public void setServiceID(final String serviceID) {
		ServiceID = serviceID;
	}
	/**
	 * @return the seatLayoutID
	 */
	public String getSeatLayoutID() {
		return SeatLayoutID;
	}
	/**
	 * @param seatLayoutID the seatLayoutID to set
	 */
	public void setSeatLayoutID(final String seatLayoutID) {
		SeatLayoutID = seatLayoutID;
	}
	/**
	 * @return the upperTotalRows
	 */
	public String getUpperTotalRows() {
		return upperTotalRows;
	}
	/**
	 * @param upperTotalRows the upperTotalRows to set
	 */
	public void setUpperTotalRows(final String upperTotalRows) {
		this.upperTotalRows = upperTotalRows;
	}
	/**
	 * @return the upperTotalColumns
	 */
	public String getUpperTotalColumns() {
		return upperTotalColumns;
	}
	/**
	 * @param upperTotalColumns the upperTotalColumns to set
	 */
	public void setUpperTotalColumns(final String upperTotalColumns) {
		this.upperTotalColumns = upperTotalColumns;
	}
	/**
	 * @return the lowerTotalRows
	 */
	public String getLowerTotalRows() {
		return lowerTotalRows;
	}
	/**
	 * @param lowerTotalRows the lowerTotalRows to set
	 */
	public void setLowerTotalRows(final String lowerTotalRows) {
		this.lowerTotalRows = lowerTotalRows;
	}
	/**
	 * @return the lowerTotalColumns
	 */
	public String getLowerTotalColumns() {
		return lowerTotalColumns;
	}
	/**
	 * @param lowerTotalColumns the lowerTotalColumns to set
	 */
	public void setLowerTotalColumns(final String lowerTotalColumns) {
		this.lowerTotalColumns = lowerTotalColumns;
	}

	/**
	 * @return the lowerDividerRow
	 */
	public String getLowerDividerRow() {
		return lowerDividerRow;
	}
	/**
	 * @param lowerdividerRow the lowerDividerRow to set
	 */
	public void setLowerDividerRow(final String lowerdividerRow) {
		this.lowerDividerRow = lowerdividerRow;
	}
	/**
	 * @return the upperDividerRow
	 */
	public String getUpperDividerRow() {
		return upperDividerRow;
	}
	/**
	 * @param upperdividerRow the upperDividerRow to set
	 */
	public void setUpperDividerRow(final String upperdividerRow) {
		this.upperDividerRow = upperdividerRow;
	}
	public String getMaxNumberOfSeats() {
		return maxNumberOfSeats;
	}
	public void setMaxNumberOfSeats(final String maxNumberOfSeats) {
		this.maxNumberOfSeats = maxNumberOfSeats;
	}
	public String getTentativeSeats() {
		return tentativeSeats;
	}
	public void setTentativeSeats(final String tentativeSeats) {
		this.tentativeSeats = tentativeSeats;
	}
	/**
	 * @return the totalSeatList
	 */
	public ABSeatResponse getTotalSeatList() {
		return TotalSeatList;
	}
	/**
	 * @param totalSeatList the totalSeatList to set
	 */
	public void setTotalSeatList(final ABSeatResponse totalSeatList) {
		TotalSeatList = totalSeatList;
	}
	/**
	 * @return the seatLayoutUniqueId
	 */
	public String getSeatLayoutUniqueId() {
		return seatLayoutUniqueId;
	}
	/**
	 * @param seatLayoutUniqueId the seatLayoutUniqueId to set
	 */
	public void setSeatLayoutUniqueId(final String seatLayoutUniqueId) {
		this.seatLayoutUniqueId = seatLayoutUniqueId;
	}
	/**
	 * @return the isAcSeat
	 */
	public String getIsAcSeat() {
		return isAcSeat;
	}
	/**
	 * @param isAcSeat the isAcSeat to set
	 */
	public void setIsAcSeat(final String isAcSeat) {
		this.isAcSeat = isAcSeat;
	}
	/**
	 * @return the minAge
	 */
	public String getMinAge() {
		return minAge;
	}
	/**
	 * @param minAge the minAge to set
	 */
	public void setMinAge(final String minAge) {
		this.minAge = minAge;
	}
	public List<ABBoardingOrDroppingInfo> getBoardingPoints() {
		return boardingPoints;
	}
	public void setBoardingPoints(
			final List<ABBoardingOrDroppingInfo> boardingPoints) {
		this.boardingPoints = boardingPoints;
	}

	
}
