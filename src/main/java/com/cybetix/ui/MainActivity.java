package com.cybetix.ui;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;

import com.cybetix.AppBackTask;
import com.cybetix.UpdateInfo;
import com.cybetix.android.bshd.R;
import com.cybetix.beans.LoginUser;
import com.cybetix.ui.login.LoginActivity;
import com.cybetix.ui.me.PVUserInfo;
import com.cybetix.ui.msg.PVMessage;

import mylib.app.BackTask;
import mylib.app.BaseActivity;
import mylib.ui.PageViewContainer;
import mylib.utils.SPUtils;
import mylib.utils.Utils;

import org.json.JSONObject;

/**
 * The launcher: a page container above a bottom bar of three tabs, 0 校园 (PVMain), 1 消息
 * (PVMessage) and 2 我的 (the login user's PVUserInfo). Each tab is one page at the bottom of the
 * stack; tabs 1 and 2 need a login.
 */
public class MainActivity extends BaseActivity implements UpdateInfo, View.OnClickListener {
    /**
     * The whole screen; panels such as the fast reply are added to it.
     */
    public ViewGroup root_container;
    /**
     * The dot on 我的, shown while PVUserInfo counts new visitors, fans or follows.
     */
    public View red_dot;
    private MainPVC main_pvc;
    private View[] btm_tabs;
    private int cur_tab = -1;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        root_container = (ViewGroup) findViewById(R.id.root_container);
        red_dot = findViewById(R.id.red_dot);
        red_dot.setVisibility(SPUtils.get().getBool("red_dot", false) ? View.VISIBLE : View.GONE);
        main_pvc = new MainPVC(this);
        ((ViewGroup) findViewById(R.id.pvc_container)).addView(main_pvc);
        btm_tabs = new View[]{findViewById(R.id.tab_xiaoyuan), findViewById(R.id.tab_msg), findViewById(R.id.tab_me)};
        for (View v : btm_tabs) {
            v.setOnClickListener(this);
        }
        switchBtmTab(0);
    }

    /**
     * Runs at the start and whenever the activity is back in front (e.g. from LoginActivity), so
     * PVMain reloads the user's schools and the university list.
     */
    @Override
    protected void onResume() {
        super.onResume();
        PVMain pv = (PVMain) main_pvc.findPV(PVMain.class);
        if (pv != null) {
            pv.refreshData();
        }
    }

    @Override
    public PageViewContainer getPVC() {
        return main_pvc;
    }

    @Override
    public void onClick(View v) {
        for (int i = 0; i < btm_tabs.length; i++) {
            if (v == btm_tabs[i]) {
                switchBtmTab(i);
            }
        }
    }

    /**
     * Shows a fresh page of the tab as the only page; a tab that is already shown alone stays.
     * Without a login, tabs 1 and 2 open LoginActivity instead.
     */
    public void switchBtmTab(int idx) {
        if (idx != 0 && !LoginUser.get().valid()) {
            startActivity(new Intent(this, LoginActivity.class));
            return;
        }
        if (idx == cur_tab && main_pvc.getViewCount() == 1) {
            return;
        }
        if (cur_tab >= 0) {
            btm_tabs[cur_tab].setSelected(false);
        }
        cur_tab = idx;
        btm_tabs[idx].setSelected(true);
        if (idx == 0) {
            main_pvc.clearAndPush(new PVMain(this));
        } else if (idx == 1) {
            main_pvc.clearAndPush(new PVMessage(this));
        } else {
            main_pvc.clearAndPush(new PVUserInfo(this, LoginUser.get()));
        }
    }

    @Override
    public void checkUpdate() {
        showProgress();
        BackTask.post(new AppBackTask(this) {
            Update update;

            @Override
            public String getURL() {
                return "rpc/app/version";
            }

            @Override
            public String getHttpMethod() {
                return "get";
            }

            @Override
            public void parseJson(JSONObject j) throws Exception {
                update = new Update(j.optString("msg"), j.optInt("new_ver"), j.optString("url"));
            }

            @Override
            protected void onOk() {
                onUpdate(update);
            }
        });
    }

    /**
     * Offers the new version's message and link when its number is above this app's version code.
     */
    @Override
    public void onUpdate(final Update ui) {
        int ver;
        try {
            ver = getPackageManager().getPackageInfo(getPackageName(), 0).versionCode;
        } catch (Exception e) {
            ver = 0;
        }
        if (ui.new_ver > ver) {
            new AlertDialog.Builder(this).setTitle(R.string.app_name)
                    .setMessage(ui.msg + "\n" + ui.url)
                    .setNegativeButton(android.R.string.cancel, null)
                    .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(ui.url)));
                        }
                    })
                    .show();
        } else {
            Utils.toast("已是最新版本");
        }
    }
}
