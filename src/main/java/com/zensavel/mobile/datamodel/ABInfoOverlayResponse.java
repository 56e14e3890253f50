/*
 * Holds the title, description and list of lines for an info overlay as plain Strings. getInfoList
 * returns the stored list itself, so edits by a caller change this object too.
 */
package com.zensavel.mobile.datamodel;

import java.io.Serializable;
import java.util.ArrayList;

public class ABInfoOverlayResponse implements Serializable{
	private String infoTilte;
	private String infoDesc;
	private ArrayList<String> infoList;
	
	public String getInfoTilte() {
		return infoTilte;
	}
	public void setInfoTilte(String infoTilte) {
		this.infoTilte = infoTilte;
	}
	public String getInfoDesc() {
		return infoDesc;
	}
	public void setInfoDesc(String infoDesc) {
		this.infoDesc = infoDesc;
	}
	public ArrayList<String> getInfoList() {
		return infoList;
	}
	public void setInfoList(ArrayList<String> infoList) {
		this.infoList = infoList;
	}
	
	
}
