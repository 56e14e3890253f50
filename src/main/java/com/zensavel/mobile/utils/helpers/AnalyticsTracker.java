package com.zensavel.mobile.utils.helpers;

/**
 * Per-screen analytics holder. The calendar screen creates one but sends its events through
 * AppHelper.
 */
public class AnalyticsTracker {
}
