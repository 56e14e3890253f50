/*
 * Bolds today's cell in the calendar and tints it with a colour resource that is read once when
 * the decorator is built. The calendar library asks shouldDecorate about each day it draws, and
 * applies decorate only to the days that return true.
 */
package com.zensavel.mobile.utils.helpers;

import android.content.Context;
import android.graphics.Typeface;
import android.support.v4.content.ContextCompat;
import android.text.style.ForegroundColorSpan;
import android.text.style.StyleSpan;

import com.app.abhibus.R;
import com.prolificinteractive.materialcalendarview.CalendarDay;
import com.prolificinteractive.materialcalendarview.DayViewDecorator;
import com.prolificinteractive.materialcalendarview.DayViewFacade;

/**
 * Marks today on the calendar in bold, in the theme colour.
 */
public class CalendarDecorator implements DayViewDecorator {
    /**
     * Fixed when the decorator is built, so the decorator keeps marking the day it was created on.
     */
    private final CalendarDay today = CalendarDay.today();
    private final int color;

    public CalendarDecorator(Context context) {
        // Resolved once here, so each decorate call reuses the same int for its span.
        color = ContextCompat.getColor(context, R.color.maintheme_color);
    }

    @Override
    public boolean shouldDecorate(CalendarDay day) {
        return today.equals(day);
    }

    @Override
    public void decorate(DayViewFacade view) {
        view.addSpan(new StyleSpan(Typeface.BOLD));
        view.addSpan(new ForegroundColorSpan(color));
    }
}
