/*
 * Serializable bag of login and profile values, all held as Strings and exposed through matching
 * getter and setter pairs with no checks or conversion. Being Serializable lets a filled instance
 * travel in an Intent extra or Bundle, and any field that was never set reads back as null.
 */
package com.zensavel.mobile.datamodel;

import java.io.Serializable;

public class LoginRequest implements Serializable {

    /**
     * Each field holds whatever text the caller sets; nothing here checks format, so profileDOB,
     * imei or loginType carry no enforced shape.
     */
    private String version;
    private String prd;
    private String imei;
    private String profileID;
    private String profileEmail;
    private String profileFirstName;
    private String profileLastName;
    private String profileDOB;
    private String profilGender;
    /**
     * LoginPassword and EmailID start with a capital letter, so their setters assign them without
     * this, while the getter and setter names still follow the usual bean pattern.
     */
    private String LoginPassword;
    private String EmailID;
    private String loginType;
    /**
     * parseDeviceToken is stored like the rest, as a String passed through untouched.
     */
    private String parseDeviceToken;

    public String getVersion() {
        return version;
    }

    public void setVersion(String version) {
        this.version = version;
    }

    public String getPrd() {
        return prd;
    }

    public void setPrd(String prd) {
        this.prd = prd;
    }

    public String getImei() {
        return imei;
    }

    public void setImei(String imei) {
        this.imei = imei;
    }

    public String getProfileID() {
        return profileID;
    }

    public void setProfileID(String profileID) {
        this.profileID = profileID;
    }

    public String getProfileEmail() {
        return profileEmail;
    }

    public void setProfileEmail(String profileEmail) {
        this.profileEmail = profileEmail;
    }

    public String getProfileFirstName() {
        return profileFirstName;
    }

    public void setProfileFirstName(String profileFirstName) {
        this.profileFirstName = profileFirstName;
    }

    public String getProfileLastName() {
        return profileLastName;
    }

    public void setProfileLastName(String profileLastName) {
        this.profileLastName = profileLastName;
    }

    public String getProfileDOB() {
        return profileDOB;
    }

    public void setProfileDOB(String profileDOB) {
        this.profileDOB = profileDOB;
    }

    public String getProfilGender() {
        return profilGender;
    }

    public void setProfilGender(String profilGender) {
        this.profilGender = profilGender;
    }

    public String getLoginPassword() {
        return LoginPassword;
    }

    /**
     * The parameter is lower-case and the field is not, so nothing is shadowed and a plain
     * assignment reaches the field.
     */
    public void setLoginPassword(String loginPassword) {
        LoginPassword = loginPassword;
    }

    public String getEmailID() {
        return EmailID;
    }

    public void setEmailID(String emailID) {
        EmailID = emailID;
    }

    public String getLoginType() {
        return loginType;
    }

    public void setLoginType(String loginType) {
        this.loginType = loginType;
    }

    public String getParseDeviceToken() {
        return parseDeviceToken;
    }

    public void setParseDeviceToken(String parseDeviceToken) {
        this.parseDeviceToken = parseDeviceToken;
    }
}
