package com.zensavel.mobile.utils;

import android.view.View;
import android.widget.AbsListView;

/**
 * Tells a ScrollListener whether a list moved up or down, comparing the first visible row and its
 * top edge with the previous scroll event.
 */
public class ScrollHelper implements AbsListView.OnScrollListener {

    public interface ScrollListener {
        void onScrollUp();

        void onScrollDown();
    }

    private final ScrollListener listener;
    private int lastFirstItem;
    private int lastTop;

    public ScrollHelper(ScrollListener listener) {
        this.listener = listener;
    }

    @Override
    public void onScrollStateChanged(AbsListView view, int scrollState) {
    }

    @Override
    public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
        View first = view.getChildAt(0);
        if (first == null) {
            return;
        }
        int top = first.getTop();
        if (firstVisibleItem < lastFirstItem || (firstVisibleItem == lastFirstItem && top > lastTop)) {
            listener.onScrollUp();
        } else if (firstVisibleItem > lastFirstItem || top < lastTop) {
            listener.onScrollDown();
        }
        lastFirstItem = firstVisibleItem;
        lastTop = top;
    }
}
