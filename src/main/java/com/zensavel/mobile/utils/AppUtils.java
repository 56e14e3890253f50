package com.zensavel.mobile.utils;

import com.zensavel.mobile.connection.ABConnectionManager;

/**
 * Fixed values shared by the payment screens.
 */
public class AppUtils {

    /**
     * Page the payment gateway redirects to after a successful booking payment.
     */
    public static final String successUrl = ABConnectionManager.secureBaseUrl + "/success";
}
