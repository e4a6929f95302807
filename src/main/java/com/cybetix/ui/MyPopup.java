package com.cybetix.ui;

import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;

import mylib.utils.Utils;

/**
 * A small popup menu: one 40dp row per item. tag holds what the menu was opened for; a tap closes
 * the popup and calls onMenuClick with the item's index and text.
 */
public abstract class MyPopup {
    public Object tag;
    private PopupWindow pop;

    public void setMenu(Context ctx, String[] menu) {
        LinearLayout ll = new LinearLayout(ctx);
        ll.setOrientation(LinearLayout.VERTICAL);
        for (int i = 0; i < menu.length; i++) {
            final int idx = i;
            final String s = menu[i];
            TextView tv = new TextView(ctx);
            tv.setText(s);
            tv.setTextSize(15);
            tv.setTextColor(0xFF333333);
            tv.setGravity(Gravity.CENTER);
            tv.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    pop.dismiss();
                    onMenuClick(idx, s);
                }
            });
            ll.addView(tv, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, Utils.dip2px(40)));
        }
        pop = new PopupWindow(ll, Utils.dip2px(100), ViewGroup.LayoutParams.WRAP_CONTENT, true);
        // A background lets a touch outside the popup close it.
        pop.setBackgroundDrawable(new ColorDrawable(0xFFFFFFFF));
        pop.setOutsideTouchable(true);
    }

    public PopupWindow getPop() {
        return pop;
    }

    public abstract void onMenuClick(int idx, String menu);
}
