/*
 * One payment option entry that can be stored as a row through Sugar ORM, because it extends
 * SugarRecord, and can also be passed around serialized. It holds display text (name, logo, title,
 * tag line, description), a sequence number, a type and two gateway codes. The five-argument
 * constructor sets the name, both codes, the logo and the type. seqno, Title, TagLine and
 * Description are filled only through their setters.
 */
package com.zensavel.mobile.datamodel;

import com.orm.SugarRecord;

import java.io.Serializable;

public class ABPaymentCardType extends SugarRecord<ABPaymentCardType> implements Serializable{
	/**
	 * Stored as text, so comparing two values as strings puts "10" before "9"; numeric ordering
	 * needs parsing first.
	 */
	private String seqno;

	private String PayTypeName, Citi_PG_Code, Hdfc_PG_Code;
	private String PayTypeLogo, type,Title,TagLine,Description;

	
	
	
	public String getTitle() {
		return Title;
	}

	public void setTitle(String title) {
		Title = title;
	}

	public String getTagLine() {
		return TagLine;
	}

	public void setTagLine(String tagLine) {
		TagLine = tagLine;
	}

	public String getDescription() {
		return Description;
	}

	public void setDescription(String description) {
		Description = description;
	}

	public String getSeqno() {
		return seqno;
	}

	public void setSeqno(String seqno) {
		this.seqno = seqno;
	}

	/**
	 * Sugar ORM needs this empty constructor to create instances when it loads rows; every field
	 * starts as null.
	 */
	public ABPaymentCardType() {

	}

	/**
	 * The parameter names match the field names exactly, so each assignment needs this. to reach
	 * the field instead of the parameter.
	 */
	public ABPaymentCardType(String PayTypeName,

	String Citi_PG_Code, String Hdfc_PG_Code, String PayTypeLogo,
			String type) {
		this.PayTypeName = PayTypeName;
		this.Citi_PG_Code = Citi_PG_Code;
		this.Hdfc_PG_Code = Hdfc_PG_Code;
		this.PayTypeLogo = PayTypeLogo;
		this.type = type;
	}

	
	public String getPayTypeName() {
		return PayTypeName;
	}

	public void setPayTypeName(String payTypeName) {
		PayTypeName = payTypeName;
	}

	public String getCiti_PG_Code() {
		return Citi_PG_Code;
	}

	public void setCiti_PG_Code(String citi_PG_Code) {
		Citi_PG_Code = citi_PG_Code;
	}

	public String getHdfc_PG_Code() {
		return Hdfc_PG_Code;
	}

	public void setHdfc_PG_Code(String hdfc_PG_Code) {
		Hdfc_PG_Code = hdfc_PG_Code;
	}

	public String getPayTypeLogo() {
		return PayTypeLogo;
	}

	public void setPayTypeLogo(String payTypeLogo) {
		PayTypeLogo = payTypeLogo;
	}

	public String getType() {
		return type;
	}

	public void setType(String type) {
		this.type = type;
	}

}
