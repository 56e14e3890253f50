/*
 * A ListView that, when not given an exact height, sizes itself to its rows, so it can show them
 * all inside a scrolling parent instead of scrolling itself. onMeasure builds up to 99 rows from
 * the adapter and measures each with the list's own specs. It sums their heights plus dividers and
 * caps the total at the parent's limit only under AT_MOST.
 */
package com.zensavel.mobile.utils;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.ListAdapter;
import android.widget.ListView;

public class NestedListView extends ListView {
    public NestedListView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {

        super.onMeasure(widthMeasureSpec, heightMeasureSpec);

        int heightMode = MeasureSpec.getMode(heightMeasureSpec);
        int heightSize = MeasureSpec.getSize(heightMeasureSpec);

        //initialize to parameterized value
        int desiredHeight = heightSize;

        // With EXACTLY, the size the superclass measured is kept.
        if (heightMode != MeasureSpec.EXACTLY) {

            ListAdapter adapter = getAdapter();

            int totalHeight = 0;
            if (adapter != null && !adapter.isEmpty()) {

                int totalItemsToMeasure = adapter.getCount();
                //limiting adapter to 99 items to save processing
                //break point in case of very large datasets
                int maxItemsToBeMeasured = 99;
                int i;
                for (i = 0; i < totalItemsToMeasure && i < maxItemsToBeMeasured; i++) {
                    // A null convertView makes the adapter build a fresh row each time; these rows
                    // serve only for measuring and are not added to the list.
                    View listItem = adapter.getView(i, null, this);

                    if (listItem instanceof ViewGroup) {
                        listItem.setLayoutParams(new AbsListView.LayoutParams(
                                AbsListView.LayoutParams.WRAP_CONTENT,
                                AbsListView.LayoutParams.WRAP_CONTENT));
                    }

                    // Under UNSPECIFIED, as a ScrollView passes to its child, rows measure at
                    // their full natural height.
                    listItem.measure(widthMeasureSpec, heightMeasureSpec);

                    totalHeight += listItem.getMeasuredHeight();
                }

                // i is the number of rows measured, so one divider is added between each pair of
                // rows. For example, 3 rows with 2px dividers add 4px.
                totalHeight += ((i - 1) * getDividerHeight());
            }

            // Example: 3 rows of 40px with 2px dividers give 124; under AT_MOST 100 the height is
            // 100, under UNSPECIFIED it is 124. An empty or null adapter gives height 0.
            if (heightMode == MeasureSpec.AT_MOST && totalHeight > heightSize && totalHeight > heightSize) {
                desiredHeight = heightSize;
            } else {
                desiredHeight = totalHeight;
            }

        } else {
            desiredHeight = getMeasuredHeight();
        }

        setMeasuredDimension(getMeasuredWidth(), desiredHeight);
    }
}
