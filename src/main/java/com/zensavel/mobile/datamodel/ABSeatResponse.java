package com.zensavel.mobile.datamodel;

import java.io.Serializable;
import java.util.List;

/**
 * Holds lower-deck and upper-deck seat numbers as two independent text lists. Either may be null
 * if never set, and each setter keeps the given list rather than a copy.
 */
public class ABSeatResponse implements Serializable{
	private List<String> lowerdeck_seat_nos;
	private List<String> upperdeck_seat_nos;
	/**
	 * @return the lowerdeckSeatNos
	 */
	public List<String> getLowerdeck_seat_nos() {
		return lowerdeck_seat_nos;
	}
	/**
	 * @param lowerdeckSeatNos the lowerdeckSeatNos to set
	 */
	public void setLowerdeck_seat_nos(final List<String> lowerdeckSeatNos) {
		lowerdeck_seat_nos = lowerdeckSeatNos;
	}
	/**
	 * @return the upperdeckSeatNos
	 */
	public List<String> getUpperdeck_seat_nos() {
		return upperdeck_seat_nos;
	}
	/**
	 * @param upperdeckSeatNos the upperdeckSeatNos to set
	 */
	public void setUpperdeck_seat_nos(final List<String> upperdeckSeatNos) {
		upperdeck_seat_nos = upperdeckSeatNos;
	}

}
