package com.cybetix.ui;

import android.content.Context;
import android.view.View;

import com.cybetix.TheApp;
import com.cybetix.android.bshd.R;
import com.cybetix.im.IMManager;

import io.rong.imkit.RongIM;
import io.rong.imlib.RongIMClient;

import mylib.app.BaseActivity;
import mylib.ui.BaseInOutAnimPageView;

abstract public class AbsPageView extends BaseInOutAnimPageView implements View.OnClickListener {
    public final BaseActivity act;

    public AbsPageView(BaseActivity activity) {
        act = activity;
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        if (R.id.iv_back == id) {
            act.getPVC().pop();
        } else {
            onClick(id, v);
        }
    }

    @Override
    public View getView(Context ctx) {
        View ret=super.getView(ctx);
        if(null!=ret) {
            View v = ret.findViewById(R.id.iv_back);
            if (null != v) {
                v.setOnClickListener(this);
            }
        }
        return ret;
    }

    protected abstract void onClick(int id, View v);

    @Override
    public void onAttach(boolean firstShow) {
        super.onAttach(firstShow);

        RongIMClient.ConnectionStatusListener.ConnectionStatus s=RongIM.getInstance().getCurrentConnectionStatus();
        if(s== RongIMClient.ConnectionStatusListener.ConnectionStatus.DISCONNECTED) {
            TheApp app=(TheApp)act.getApplication();
            app.loginIm();
        }

        IMManager.get().login();
    }
}
