/*
 * Shows a "more" page for a chat partner with three tappable containers. The first replaces the
 * current page with the partner's profile. The second asks for confirmation and then sends a block
 * request for the partner in the background. The third replaces the page with a report form aimed
 * at the same user. The user bean passed to the constructor is the only state, and all three
 * actions share it.
 */
package com.cybetix.ui.msg;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.LayoutInflater;
import android.view.View;

import com.cybetix.AppBackTask;
import com.cybetix.AppNetUtils;
import com.cybetix.android.bshd.R;
import com.cybetix.beans.UserBean;
import com.cybetix.ui.AbsPageView;
import com.cybetix.ui.me.PVUserInfo;

import mylib.app.BackTask;
import mylib.app.BaseActivity;
import mylib.utils.Utils;

import org.json.JSONObject;

public class PVChatMore extends AbsPageView {
    /**
     * Chat partner whose id drives the block request; the same bean is handed to the profile and
     * report pages.
     */
    final UserBean ub;

    public PVChatMore(BaseActivity act, UserBean ub) {
        super(act);
        this.ub = ub;
    }

    @Override
    protected void createMainView(Context ctx) {
        mMainView = LayoutInflater.from(ctx).inflate(R.layout.pv_chat_more, null);
        // Each container listed here sends taps to onClick(int, View) through this page as
        // listener; a container in the layout but missing from this array gets no handler.
        final int ids[] = {R.id.more_container1, R.id.more_container2, R.id.more_container3};
        for (int id : ids) {
            mMainView.findViewById(id).setOnClickListener(this);
        }
    }

    @Override
    protected void onClick(int id, View v) {
        if (R.id.more_container1 == id) {
            // replace rather than push, so the profile takes this page's place instead of stacking
            // above it.
            act.getPVC().replace(new PVUserInfo(act, ub));
        } else if (R.id.more_container2 == id) {
            new AlertDialog.Builder(act).setTitle(com.tencent.imsdk.R.string.app_name)
                    .setMessage("是否要将他/她屏蔽拉黑？")
                    .setNegativeButton(android.R.string.cancel, null)
                    .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                            act.showProgress();
                            // The response body is ignored, since parseJson is empty; only success
                            // or failure of the call matters.
                            BackTask.post(new AppBackTask(act) {

                                @Override
                                public void parseJson(JSONObject j) throws Exception {

                                }

                                @Override
                                public String getURL() {
                                    // The partner's id fills the %s, e.g. id "42" gives
                                    // "rpc/forum/users/42/block".
                                    return String.format("rpc/forum/users/%s/block", ub.id);
                                }

                                @Override
                                public String getHttpMethod() {
                                    return "get";
                                }

                                @Override
                                public void onError() {
                                    // a 409 response is treated as success
                                    if (err instanceof AppNetUtils.NetErr) {
                                        AppNetUtils.NetErr net_err = (AppNetUtils.NetErr) err;
                                        if (net_err.code == 409) {
                                            onOk();
                                            return;
                                        }
                                    }
                                    // Any other status, or an error that is not a NetErr, falls
                                    // through to the base class's error handling.
                                    super.onError();
                                }

                                @Override
                                protected void onOk() {
                                    // The same confirmation toast is shown for a normal success
                                    // and for the rerouted 409.
                                    Utils.toast("已屏蔽拉黑");
                                }
                            });
                        }
                    }).show();
        } else if (R.id.more_container3 == id) {
            // Uses the UserBean constructor of the report page, so the report is filed against
            // this user rather than a post or reply.
            act.getPVC().replace(new PVJuBao(act, ub));
        }
    }
}
