/*
 * Runs phone registration with an SMS code and, through the PVForget and PVChangePass subclasses,
 * the password reset that uses the same form. One button asks the server to send a code and, on
 * success, starts a 60-second countdown that keeps it disabled. The submit button validates the
 * phone, password and code, then posts them. instanceof checks on the page choose the SMS type,
 * endpoint and request type, so subclasses only change labels. On success the page pops itself and
 * posts a UserLoginInfo on the EventBus, which PVLogin uses to log in.
 */
package com.cybetix.ui.login;

import android.content.Context;
import android.text.TextUtils;
import android.util.Base64;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.cybetix.AppBackTask;
import com.cybetix.android.bshd.R;
import com.cybetix.beans.UserLoginInfo;
import com.cybetix.ui.AbsPageView;
import com.cybetix.ui.PVPrivacy;
import com.cybetix.ui.me.PVMeMore;

import io.rong.eventbus.EventBus;

import mylib.app.AndroidApp;
import mylib.app.BackTask;
import mylib.app.BaseActivity;
import mylib.app.MyLog;
import mylib.utils.Utils;

import org.json.JSONObject;

public class PVReg extends AbsPageView {
    EditText et_phone, et_pass, et_checkcode;
    TextView tv_checkcode, tv_title, btn_ok;
    public PVReg(BaseActivity activity) {
        super(activity);
    }

    /**
     * Subclasses may return another layout, but it must hold the same ids that createMainView
     * looks up.
     */
    protected int getViewRes() {
        return R.layout.pv_reg;
    }

    @Override
    protected void createMainView(Context ctx) {
        LayoutInflater li = LayoutInflater.from(ctx);
        mMainView = li.inflate(getViewRes(), null);
        tv_title = (TextView) mMainView.findViewById(io.rong.imkit.R.id.tv_title);
        et_phone = (EditText) mMainView.findViewById(R.id.et_phone);
        et_pass = (EditText) mMainView.findViewById(R.id.et_pass);
        et_checkcode = (EditText) mMainView.findViewById(R.id.et_checkcode);
        tv_checkcode = (TextView)mMainView.findViewById(R.id.tv_checkcode);
        btn_ok = (TextView) mMainView.findViewById(R.id.btn_ok);
        btn_ok.setOnClickListener(this);
        tv_checkcode.setOnClickListener(this);
        for (int id : new int[] {
                R.id.tv_agree,
                R.id.tv_private,
                R.id.iv_back,
        }) mMainView.findViewById(id).setOnClickListener(this);
    }

    /**
     * Seconds left before another code can be requested; reset to 60 on every successful send.
     */
    private int count_down_sec = 60;
    // Ticks once per second on the verification-code button until it can be requested again
    private Runnable count_down_task = new Runnable() {
        @Override
        public void run() {
            // Clears any pending tick so only one chain runs, even if the task is posted again
            // while counting.
            AndroidApp.sHandler.removeCallbacks(count_down_task);
            tv_checkcode.setText(String.valueOf(count_down_sec)+"s");
            // Each tick shows the value and then decrements it. The tick that reaches 0 relabels
            // and re-enables the button, so the countdown ends after 60 ticks.
            count_down_sec--;
            if (count_down_sec <= 0) {
                tv_checkcode.setText("获取验证码");
                tv_checkcode.setEnabled(true);
            }
            else {
                AndroidApp.sHandler.postDelayed(this, 1000);
            }
        }
    };

    @Override
    protected void onClick(int id, View v) {
        if (R.id.tv_private == id) {
            act.getPVC().push(new PVPrivacy(act, "http://www.campus-app.example/yszc.html",act.getString(R.string.tip_private), PVMeMore.getPrivate()));
        }else if (R.id.tv_agree == id) {
            act.getPVC().push(new PVPrivacy(act, "http://www.campus-app.example/yhxy.html",act.getString(R.string.tip_agree), PVMeMore.getUserText()));
        }
        else if (R.id.iv_back == id) {
            act.getPVC().pop();
        }
        else if (R.id.tv_checkcode == id) {
            String phone = et_phone.getText().toString().trim();
            if (TextUtils.isEmpty(phone)) {
                Utils.toast("手机号不符合规范");
                et_phone.requestFocus();
            }else {
                // The code is requested for the prefixed number, the same form the submit request
                // later sends as key.
                if (! phone.startsWith("+86-")) {
                    phone = "+86-" + phone;
                }
                final String fphone = phone;
                act.showProgress();

                BackTask.post(new AppBackTask(act) {
                    @Override
                    public String getURL() {
                        // Both reset subclasses share the reset-password SMS type; plain PVReg
                        // asks for a registration code.
                        boolean is_forget = (PVReg.this instanceof PVForget);
                        boolean is_change_pass = (PVReg.this instanceof PVChangePass);
                        String type = (is_forget || is_change_pass) ? "SMS_CODE_RESET_PASS" : "SMS_CODE_REGISTER";

                        return "/rpc/sms/send/" + fphone + "?lang=LANG_ZH_CN&type=" + type;
                    }

                    @Override
                    public String getHttpMethod() {
                        return "get";
                    }


                    @Override
                    protected void onOk() {
                        Utils.toast("验证码已发送");
                        tv_checkcode.setEnabled(false);
                        count_down_sec = 60;
                        // Removing first stops any running countdown, so the restart from 60 never
                        // runs two chains.
                        AndroidApp.sHandler.removeCallbacks(count_down_task);
                        AndroidApp.sHandler.post(count_down_task);
                    }
                    @Override
                    public void parseJson(JSONObject json)  {

                    }
                });
            }
        }
        else if (R.id.btn_ok == id) {

            String phone = et_phone.getText().toString().trim();
            if (TextUtils.isEmpty(phone)) {
                Utils.toast("手机号不符合规范");
                et_phone.requestFocus();
            }
            else {
                if (! phone.startsWith("+86-")) {
                    phone = "+86-" + phone;
                }

                String plain_pass = et_pass.getText().toString().trim();
                // The same five-character floor as login applies, so a password needs at least six
                // characters after trimming.
                if (plain_pass.length() <= 5) {
                    Utils.toast("请设置密码");
                    et_pass.requestFocus();
                }
                else {
                    // Encoded the same way as in PVLogin, so the secret matches what login later
                    // sends.
                    final String pass = Base64.encodeToString(plain_pass.getBytes(), Base64.DEFAULT);
                    final String code = et_checkcode.getText().toString().trim();

                    // Codes of four characters or fewer are rejected, so at least five are
                    // required.
                    if (code.length() <= 4) {
                        Utils.toast("请输入验证码");
                        et_checkcode.requestFocus();
                    }
                    else {
                        final String  fphone = phone;
                        act.showProgress();
                        BackTask.post(new AppBackTask(act) {
                            @Override
                            public String getURL() {
                                boolean is_forget = (PVReg.this instanceof PVForget);
                                boolean is_change_pass = (PVReg.this instanceof PVChangePass);

                                // Register and reset use different endpoints, and the body's type
                                // field below follows the same subclass test.
                                return (is_forget || is_change_pass) ? "rpc/auth/reset-password" : "/rpc/auth/register";
                            }

                            @Override
                            protected void onOk() {
                                Utils.toast("成功！");
                                // The page pops before posting. A PVLogin registered on the
                                // EventBus receives the info and logs in with it.
                                act.getPVC().pop();
                                UserLoginInfo info = new UserLoginInfo();
                                info.setPhone(fphone);
                                // The trimmed plain password is passed on, not the Base64 form,
                                // because PVLogin.login encodes it again.
                                info.setPassword(plain_pass);
                                EventBus.getDefault().post(info);
                            }

                            @Override
                            public String getParam() throws Exception {
                                JSONObject json = new JSONObject();
                                boolean is_forget = (PVReg.this instanceof PVForget);
                                boolean is_change_pass = (PVReg.this instanceof PVChangePass);

                                json.put("type",(is_forget || is_change_pass) ?  "RESET_PASS_TYPE_PHONE_CODE" : "REGISTER_TYPE_PHONE_PASS_CODE");
                                json.put("key", fphone);
                                json.put("secret", pass);
                                json.put("code", code);
                                return json.toString();
                            }

                            @Override
                            public void parseJson(JSONObject json) {
                                // The response body is only logged; all success handling happens
                                // in onOk.
                                MyLog.LOGD(json.toString());
                            }
                        });
                    }
                }
            }
        }
    }
}
