/*
 * Lays out a two-wheel picker panel for subclasses and controls whether it is visible. A subclass
 * calls createBottom() after it has set mMainView. That call finds the panel, the wheels, the
 * titles and the ok/cancel buttons, and starts with the panel hidden. A subclass fills adapter1
 * and adapter2 and opens the panel with showBottom(true, ...). The cancel button and any touch on
 * the panel close it again.
 */
package com.cybetix.ui.me;

import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import com.cybetix.android.bshd.R;
import com.cybetix.ui.AbsPageView;
import com.cybetix.ui.login.PVRegDetail;
import com.contrarywind.view.WheelView;

import mylib.app.BaseActivity;

public abstract class AbsPVButtomSelector extends AbsPageView {
    /**
     * Each adapter is created once with the page and keeps the same instance, so a subclass can
     * refill it and both wheels keep using it.
     */
    protected final PVRegDetail.BaseWheelAdapter adapter1 = new PVRegDetail.BaseWheelAdapter();
    protected final PVRegDetail.BaseWheelAdapter adapter2 = new PVRegDetail.BaseWheelAdapter();
    protected View bottom_content;
    protected WheelView wheel1;
    protected WheelView wheel2;
    protected View ok_cancel_container;
    protected View sel_cancel;
    protected View sel_ok;


    protected TextView tv_title1;
    protected TextView tv_title2;

    public AbsPVButtomSelector(BaseActivity activity) {
        super(activity);
    }

    /**
     * Must run after mMainView is set, because every lookup starts from it; called earlier, the
     * first findViewById fails on null.
     */
    protected void createBottom() {
        bottom_content = mMainView.findViewById(R.id.bottom_content);
        ok_cancel_container = bottom_content.findViewById(R.id.ok_cancel_container);
        sel_cancel = ok_cancel_container.findViewById(R.id.btn_cancel);
        sel_ok = ok_cancel_container.findViewById(R.id.btn_ok);
        // Only cancel is wired here, and it is handled by onClick below.
        sel_cancel.setOnClickListener(this);

        bottom_content.setVisibility(View.GONE);
        // Returning true consumes the touch, so touches that reach the panel itself go no further
        // and only close it.
        bottom_content.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {
                showBottom(false, null, null);
                return true;
            }
        });


        wheel1 = (WheelView) bottom_content.findViewById(R.id.wheel1);
        wheel2 = (WheelView) bottom_content.findViewById(R.id.wheel2);

        wheel1.setCyclic(false);
        wheel2.setCyclic(false);


        // Both wheels show 4 rows at text size 17.
        int vis_cnt = 4;
        wheel1.setItemsVisibleCount(vis_cnt);
        wheel2.setItemsVisibleCount(vis_cnt);
        float txt_size = 17;
        wheel1.setTextSize(txt_size);
        wheel2.setTextSize(txt_size);

        wheel1.setAdapter(adapter1);
        wheel2.setAdapter(adapter2);

        tv_title1 = (TextView) mMainView.findViewById(R.id.tv_title1);
        tv_title2 = (TextView) mMainView.findViewById(R.id.tv_title2);
    }

    @Override
    protected void onClick(int id, View v) {
        if (v == sel_cancel) {
            showBottom(false, null, null);
        }
    }


    /**
     * Hiding ignores t1 and t2, and a null title leaves that label's earlier text in place.
     */
    protected void showBottom(boolean show, String t1, String t2) {
        if (show) {
            bottom_content.setVisibility(View.VISIBLE);
            if (t1 != null) tv_title1.setText(t1);
            if (t2 != null) tv_title2.setText(t2);
        } else {
            bottom_content.setVisibility(View.GONE);
        }
    }
}
