package com.cybetix.ui;

import android.content.Context;
import android.support.v4.widget.SwipeRefreshLayout;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ListView;

/**
 * The ListView of the pull-to-refresh pages. The SwipeRefreshLayout it is attached to starts a
 * pull only while the list is at its top, however deep the list sits inside it.
 */
public class PTRListView extends ListView {
    public PTRListView(Context context) {
        super(context);
    }

    public PTRListView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public PTRListView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public void attach(SwipeRefreshLayout swipe_refresh) {
        swipe_refresh.setOnChildScrollUpCallback(new SwipeRefreshLayout.OnChildScrollUpCallback() {
            @Override
            public boolean canChildScrollUp(SwipeRefreshLayout parent, View child) {
                return canScrollList(-1);
            }
        });
    }
}
