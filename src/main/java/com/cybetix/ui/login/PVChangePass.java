/*
 * Reuses PVReg's page for changing a password. PVReg's instanceof checks send the reset-password
 * requests, so this class only relabels the title, button and password hint.
 */
package com.cybetix.ui.login;

import android.content.Context;

import mylib.app.BaseActivity;

public class PVChangePass extends PVReg {
    public PVChangePass(BaseActivity activity) {
        super(activity);
    }

    @Override
    protected void createMainView(Context ctx) {
        super.createMainView(ctx);
        tv_title.setText("修改密码");
        btn_ok.setText(android.R.string.ok);
        et_pass.setHint("设置新密码");
    }
}
