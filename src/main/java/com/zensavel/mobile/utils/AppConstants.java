package com.zensavel.mobile.utils;

/**
 * App-wide values set at run time.
 */
public class AppConstants {

    /**
     * How the user last logged in: "Facebook", "Google" or "abhibus". Empty until a login.
     */
    public static String fbFlag = "";
}
