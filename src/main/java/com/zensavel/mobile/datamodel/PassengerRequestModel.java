/*
 * Serializable holder for one passenger's first name, last name, age and gender, each kept as a
 * String with plain accessors, so callers parse the age themselves.
 */
package com.zensavel.mobile.datamodel;

import java.io.Serializable;

public class PassengerRequestModel implements Serializable{
    private String adultname;
    private String lastname;
    /**
     * No range or numeric check is made on adultage.
     */
    private String adultage;
    private String gender;
    public String getAdultname() {
        return adultname;
    }
    public void setAdultname(String adultname) {
        this.adultname = adultname;
    }
    public String getLastname() {
        return lastname;
    }
    public void setLastname(String lastname) {
        this.lastname = lastname;
    }
    public String getAdultage() {
        return adultage;
    }
    public void setAdultage(String adultage) {
        this.adultage = adultage;
    }
    public String getGender() {
        return gender;
    }
    public void setGender(String gender) {
        this.gender = gender;
    }
}
