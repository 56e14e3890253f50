/*
 * Reply with status, message and a ticketList of GetTicket entries.
 */
package com.zensavel.mobile.datamodel;

import java.util.ArrayList;

public class GetTicketResponse extends ABBaseResponse {

	private ArrayList<GetTicket> ticketList;

	public ArrayList<GetTicket> getTicketList() {
		return ticketList;
	}
}
