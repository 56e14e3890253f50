/*
 * Offer or notification entry stored with Sugar ORM (SugarRecord) and also carried in
 * ABOfferResponse's offers list. Its fields are read-only here, and expDate and isHome stay plain
 * strings with no date or boolean parsing.
 */
package com.zensavel.mobile.datamodel;

import com.orm.SugarRecord;

import java.io.Serializable;

public class ABNotification extends SugarRecord<ABNotification> implements Serializable {

	private String description, expDate, imageUrl, isHome, notificationId, notificationType;
	private String subTitle, title;

	public String getDescription() {
		return description;
	}

	public String getExpDate() {
		return expDate;
	}

	public String getImageUrl() {
		return imageUrl;
	}

	public String getIsHome() {
		return isHome;
	}

	public String getNotificationId() {
		return notificationId;
	}

	public String getNotificationType() {
		return notificationType;
	}

	public String getSubTitle() {
		return subTitle;
	}

	public String getTitle() {
		return title;
	}
}
