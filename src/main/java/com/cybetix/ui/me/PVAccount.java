/*
 * Shows the account page with two clickable rows. The first row only shows a coming-soon toast.
 * The second asks the user to confirm before logging out. On confirmation it logs out, switches to
 * the first bottom tab and hands a new PVMain to the page controller through clearAndPush.
 */
package com.cybetix.ui.me;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.LayoutInflater;
import android.view.View;

import com.cybetix.android.bshd.R;
import com.cybetix.beans.LoginUser;
import com.cybetix.ui.AbsPageView;
import com.cybetix.ui.MainActivity;
import com.cybetix.ui.PVMain;

import mylib.app.BaseActivity;
import mylib.utils.Utils;

public class PVAccount extends AbsPageView {
    public PVAccount(BaseActivity activity) {
        super(activity);
    }

    @Override
    protected void createMainView(Context ctx) {
        mMainView = LayoutInflater.from(ctx).inflate(R.layout.pv_me_account, null);

        // Both rows share this page as their click listener, and onClick tells them apart by view
        // id.
        for (int id :
                new int[]{R.id.more_container1, R.id.more_container2}) {
            mMainView.findViewById(id).setOnClickListener(this);
        }
    }

    @Override
    protected void onClick(int id, View v) {
        if (R.id.more_container1 == id) {
            Utils.toast("敬请期待！");
        } else if (R.id.more_container2 == id) {
            (new AlertDialog.Builder(act)).setTitle(R.string.app_name)
                    .setMessage("真的要退出当前登录账号？")
                    .setNegativeButton(android.R.string.cancel, null)
                    .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int i) {
                            // Logout runs first, so the new PVMain is built after the user has
                            // already been logged out.
                            LoginUser.get().logout();
                            // This cast only works while the page is hosted in MainActivity; any
                            // other host throws ClassCastException.
                            MainActivity activity = (MainActivity) act;
                            activity.switchBtmTab(0);
                            PVMain pv = new PVMain(activity);

                            activity.getPVC().clearAndPush(pv);
                        }
                    })
                    .show()
            ;
        }

    }
}
