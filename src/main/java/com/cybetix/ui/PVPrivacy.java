/*
 * Shows a title and a block of text in a page whose layout comes from getres, and pops the page
 * when an optional back view is tapped.
 */
package com.cybetix.ui;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import com.cybetix.android.bshd.R;

import mylib.app.BaseActivity;

public class PVPrivacy extends AbsPageView {

    final String url;
    final String title;
    final String content;

    public PVPrivacy(BaseActivity activity, String url, String title, String content) {
        super(activity);
        this.url= url;
        this.title= title;
        this.content= content;
    }

    /**
     * Layout hook; createMainView inflates whatever this returns, so a subclass can swap the
     * layout while keeping the same view ids.
     */
    protected int getres() {
        return R.layout.pv_privcy_txt;
    }

    @Override
    protected void createMainView(Context context) {
        LayoutInflater li= LayoutInflater.from(context);
        mMainView= li.inflate(getres(), null);
        View v= mMainView.findViewById(R.id.iv_back);
        // The back view may be missing from the layout; when present it pops the page directly.
        if (v != null) {
            v.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    act.getPVC().pop();
                }
            });
        }
        // The title view uses another library's resource id and must exist in the layout, since
        // setText is called on it unchecked.
        TextView tv= mMainView.findViewById(io.rong.imkit.R.id.tv_title);
        tv.setText(title);
        TextView contentView= mMainView.findViewById(R.id.tv_content);
        contentView.setText(content);
    }

    @Override
    protected void onClick(int id, View v) {

    }

    @Override
    public void onDetach(boolean lastShow) {
        super.onDetach(lastShow);
    }
}
