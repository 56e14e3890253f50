/*
 * Pair of seat type and title fixed at construction, plus a comparator for seat strings.
 */
package com.zensavel.mobile.datamodel;

import java.util.Comparator;

public class Item {

	private String seattype, title;

	public Item(String seattype, String title) {
		this.seattype = seattype;
		this.title = title;
	}

	public String getSeattype() {
		return seattype;
	}

	public String getTitle() {
		return title;
	}

	/**
	 * Orders seat records ("seatNo,row,column,...") by column, then by row.
	 */
	public static final Comparator<String> coloumnwiseComparator = new Comparator<String>() {
		@Override
		public int compare(String a, String b) {
			// Spaces are stripped first; a string with fewer than three parts, or with non-numeric
			// parts, throws.
			String[] x = a.replace(" ", "").split(","), y = b.replace(" ", "").split(",");
			int c = Integer.valueOf(x[2]).compareTo(Integer.valueOf(y[2]));
			// Example: "A,2,3" against "B,1,3" tie on column 3, then row 2 against row 1 gives a
			// positive result, so B sorts first.
			return c != 0 ? c : Integer.valueOf(x[1]).compareTo(Integer.valueOf(y[1]));
		}
	};
}
