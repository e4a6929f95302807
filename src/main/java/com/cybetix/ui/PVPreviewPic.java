/*
 * Previews an image path with Glide and reports the user's choice through the callback: the ok
 * button pops the page and calls onOk, and the back button calls onErr.
 */
package com.cybetix.ui;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;

import com.cybetix.ResultCallback;
import com.cybetix.android.bshd.R;
import com.bumptech.glide.Glide;

import mylib.app.BaseActivity;

public class PVPreviewPic extends AbsPageView {

    final String path;
    final ResultCallback callback;

    public PVPreviewPic(BaseActivity activity, String path, ResultCallback callback) {
        super(activity);
        this.path= path;
        this.callback= callback;
    }

    @Override
    protected void createMainView(Context context) {
        mMainView= LayoutInflater.from(context).inflate(R.layout.pv_preivew_pic, null);

        mMainView.findViewById(R.id.btn_ok).setOnClickListener(this);

        ImageView iv_logo= mMainView.findViewById(R.id.iv_logo);
        Glide.with(act)
                .load(path)
                .into(iv_logo);
    }


    @Override
    public void onClick(View v) {
        super.onClick(v);

        // super.onClick has already popped the page for iv_back.
        if (v.getId() == R.id.iv_back) {
            // Back reports onErr, so the caller knows the picture was not accepted.
            callback.onErr();
        }
    }


    @Override
    protected void onClick(int id, View v) {
        if (id == R.id.btn_ok) {
            // The page is popped before onOk, so the callback runs with this page already removed.
            act.getPVC().pop();
            callback.onOk();
        }
    }
}
