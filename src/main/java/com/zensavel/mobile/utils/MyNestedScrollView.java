/*
 * A NestedScrollView that lets mostly horizontal drags go to its children. onInterceptTouchEvent
 * adds up absolute x and y movement since the last ACTION_DOWN and returns false on any move where
 * the horizontal total is larger. Otherwise it defers to NestedScrollView, and also intercepts
 * whenever two pointers are down.
 */
package com.zensavel.mobile.utils;

import android.content.Context;
import android.support.v4.widget.NestedScrollView;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.ViewConfiguration;

public class MyNestedScrollView extends NestedScrollView {
    private float lastX;
    private float lastY;
    private int edgeSlop;
    private float totalDx;
    private float totalDy;

    private void initEdgeSlop(Context context) {
        ViewConfiguration vc = ViewConfiguration.get(context);
        edgeSlop = vc.getScaledEdgeSlop();
    }

    public MyNestedScrollView(Context context) {
        super(context);
        initEdgeSlop(context);
    }

    public MyNestedScrollView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initEdgeSlop(context);
    }

    public MyNestedScrollView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initEdgeSlop(context);
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent e) {

        float x = e.getX();
        float y = e.getY();
        switch (e.getAction()) {
            case MotionEvent.ACTION_DOWN:
                // Reset at each new gesture so totals never carry over from an earlier one.
                totalDy = 0;
                totalDx = 0;
                lastX = e.getX();
                lastY = e.getY();
                break;
            case MotionEvent.ACTION_MOVE:
                float curX = e.getX();
                float curY = e.getY();
                // Steps add as absolute values, so back-and-forth motion counts in full: moves of
                // (+5, +2) then (-5, +2) give totalDx 10 and totalDy 4, leaving the gesture to
                // children.
                totalDx += Math.abs(curX - lastX);
                totalDy += Math.abs(curY - lastY);
                lastX = curX;
                lastY = curY;
                // Mostly horizontal movement: leave the event to the children
                if (totalDx > totalDy) {
                    return false;
                }
                break;
        }
        // With exactly two pointers the view intercepts even when NestedScrollView would not.
        return super.onInterceptTouchEvent(e) || (e.getPointerCount() == 2);
    }

}
