/*
 * Plain holder for a sync date kept as a String and a Boolean sync status that stays null until it
 * is set.
 */
package com.zensavel.mobile.datamodel;

public class LoadDetails {

    private String syncDate;
    private Boolean syncStatus;

    public String getSyncDate() {
        return syncDate;
    }

    public void setSyncDate(String syncDate) {
        this.syncDate = syncDate;
    }

    public Boolean getSyncStatus() {
        return syncStatus;
    }

    public void setSyncStatus(Boolean syncStatus) {
        this.syncStatus = syncStatus;
    }
}
