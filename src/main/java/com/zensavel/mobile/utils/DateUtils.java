package com.zensavel.mobile.utils;

import java.util.Calendar;
import java.util.Date;

public class DateUtils {

    /**
     * Returns the date moved by the given number of days, which may be negative; month and year
     * ends roll over.
     */
    public static Date addDays(Date date, int days) {
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(date);
        calendar.add(Calendar.DAY_OF_MONTH, days);
        return calendar.getTime();
    }
}
