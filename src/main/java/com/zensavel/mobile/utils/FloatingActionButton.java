package com.zensavel.mobile.utils;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.AbsListView;
import android.widget.ImageButton;

/**
 * Round action button floating over a list. Scrolling the attached list is reported to the given
 * listener, which decides whether the button shows; visibility set elsewhere is left alone.
 */
public class FloatingActionButton extends ImageButton {

    public FloatingActionButton(Context context) {
        super(context);
    }

    public FloatingActionButton(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public FloatingActionButton(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    /**
     * Replaces the list's scroll listener, so with several buttons on one list the last one
     * attached reports the scrolling.
     */
    public void attachToListView(AbsListView listView, ScrollHelper.ScrollListener listener) {
        listView.setOnScrollListener(new ScrollHelper(listener));
    }

    /**
     * Brings the button back to its place if it was moved off, sliding when animate is true.
     */
    public void show(boolean animate) {
        if (animate) {
            animate().translationY(0).setDuration(200);
        } else {
            setTranslationY(0);
        }
    }
}
