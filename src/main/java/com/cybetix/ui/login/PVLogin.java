/*
 * Handles phone-and-password login, plus the links from the login page to registration, password
 * reset and the two policy pages. login validates the input, then posts a background task. Its
 * parseJson trades the credentials for a refresh token, builds the stored LoginUser from the
 * profile call and saves it. Its onOk then moves on to PVRegDetail or MainActivity. The page also
 * listens on the EventBus for a UserLoginInfo posted after a successful registration or reset,
 * fills the form from it and logs in at once.
 */
package com.cybetix.ui.login;

import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;
import android.util.Base64;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;

import com.cybetix.AppBackTask;
import com.cybetix.AppEventHandler;
import com.cybetix.AppNetUtils;
import com.cybetix.Constant;
import com.cybetix.TheApp;
import com.cybetix.android.bshd.R;
import com.cybetix.beans.LoginUser;
import com.cybetix.beans.UserLoginInfo;
import com.cybetix.ui.AbsPageView;
import com.cybetix.ui.MainActivity;
import com.cybetix.ui.PVPrivacy;
import com.cybetix.ui.me.PVMeMore;

import io.rong.eventbus.EventBus;

import mylib.app.BackTask;
import mylib.app.BaseActivity;
import mylib.app.EventHandler;
import mylib.app.MyLog;
import mylib.utils.Utils;

import org.json.JSONObject;

public class PVLogin extends AbsPageView {
    EditText et_phone, et_pass;
    public PVLogin(BaseActivity activity) {
        super(activity);
    }

    @Override
    protected void createMainView(Context ctx) {
        mMainView = LayoutInflater.from(ctx).inflate(R.layout.pv_login, null);
        // Every id here needs a branch in onClick; an id without one is ignored.
        for (int id : new int[] {
                R.id.tv_forget,
                R.id.btn_ok,
                R.id.tv_reg,
                R.id.tv_private,
                R.id.tv_agree,
        }) mMainView.findViewById(id).setOnClickListener(this);

        et_phone  = (EditText) mMainView.findViewById(R.id.et_phone);
        et_pass = (EditText) mMainView.findViewById(R.id.et_pass);
    }

    @Override
    protected void onClick(int id, View v) {
        if (R.id.tv_private == id) {
            act.getPVC().push(new PVPrivacy(act, "http://www.campus-app.example/yszc.html",act.getString(R.string.tip_private), PVMeMore.getPrivate()));
        }else if (R.id.tv_agree == id) {
            act.getPVC().push(new PVPrivacy(act, "http://www.campus-app.example/yhxy.html",act.getString(R.string.tip_agree), PVMeMore.getUserText()));
        }
        else if (R.id.tv_reg == id) {
            act.getPVC().push(new PVReg(act));
        }
        else if (R.id.tv_forget == id) {
            act.getPVC().push(new PVForget(act));
        }
        else if (R.id.btn_ok == id) {
            String phone = et_phone.getText().toString().trim();
            String plain_pass = et_pass.getText().toString().trim();

            login(phone, plain_pass);
        }

    }

    private void login(String phone, String plain_pass) {
        if (TextUtils.isEmpty(phone)) {
            Utils.toast("手机号不符合规范");
            et_phone.requestFocus();
        }
        else {
            // Numbers are sent with a "+86-" prefix, and input that already carries it is left as
            // is, so "+86-123" and "123" send the same key.
            if (! phone.startsWith("+86-")) {
                phone = "+86-" + phone;
            }
            // Passwords of five characters or fewer after trimming are rejected, so six is the
            // minimum.
            if (plain_pass.length() <= 5) {
                Utils.toast("请输入密码");
                et_pass.requestFocus();
            }else {
                // The secret field carries the Base64 text of the trimmed password.
                final String pass = Base64.encodeToString(plain_pass.getBytes(), Base64.DEFAULT);
                final String  fphone = phone;
                act.showProgress();
                BackTask.post(new AppBackTask(act) {
                    @Override
                    public String getURL() {
                        return "/rpc/auth/login";
                    }

                    @Override
                    protected void onOk() {
                        LoginUser lu = LoginUser.get();
                        // Only a valid LoginUser moves the flow on. Otherwise the form stays on
                        // screen and this method shows no message.
                        if (lu.valid()) {
                            EventHandler.notifyEvent(AppEventHandler.AppEvent.onLoginUserChanged);
                            Utils.toast("登录成功！");
                            final TheApp app = (TheApp) act.getApplication();
                            // The IM login starts whether or not the signature fetch in parseJson
                            // succeeded.
                            app.loginIm();
                            if (lu.needDetail()) {
                                act.getPVC().replace(new PVRegDetail(act));
                            }
                            else{
                                act.startActivity(new Intent(act, MainActivity.class));
                                act.finish();
                            }
                        }
                    }

                    @Override
                    public String getParam() throws Exception {
                        JSONObject json = new JSONObject();
                        json.put("type", "LOGIN_TYPE_PHONE_PASS");
                        json.put("key", fphone);
                        json.put("secret", pass);
                        return json.toString();
                    }

                    @Override
                    public void parseJson(JSONObject json) throws Exception {

                        // A missing refresh_token or user.id throws out of parseJson before
                        // anything is saved.
                        String token = json.getString("refresh_token");

                        LoginUser lu = LoginUser.get();
                        String id =json.getJSONObject("user").getString("id");
                        lu.id = id;
                        lu.refresh_token = token;
                        JSONObject juinfo = AppNetUtils.doGet("rpc/forum/me/info");

                        // 保存刚登录所用的手机号
                        lu = Constant.gson.fromJson(juinfo.toString(), LoginUser.class);
                        // The profile JSON builds a new LoginUser, so the token from the login
                        // response must be copied over again.
                        lu.refresh_token = token;
                        lu.phone = fphone;

                        // Falls back to the login response's user id when the profile carries
                        // none.
                        if (TextUtils.isEmpty(lu.id)) {
                            lu.id = id;
                        }
                        lu.getExtraData(juinfo);

                        // Kept in its own try, so a failed IM signature fetch only logs a warning
                        // and the user is still saved, just without im_usig.
                        try {
                            JSONObject jsig = AppNetUtils.doGet("rpc/forum/im/user-sig");
                            lu.im_usig = jsig.optString("sig");
                        }
                        catch (Throwable e) {
                            MyLog.LOGW(e);
                        }
                        lu.save();
                    }
                });
            }
        }
    }

    @Override
    public void onAttach(boolean firstShow) {
        super.onAttach(firstShow);
        // Registered on first show and unregistered on last detach, so the page still receives
        // events while PVReg or PVForget is pushed over it.
        if (firstShow) {
            EventBus.getDefault().register(this);
        }
    }

    @Override
    public void onDetach(boolean lastShow) {
        super.onDetach(lastShow);
        if (lastShow) {
            EventBus.getDefault().unregister(this);
        }
    }

    public void onEventMainThread(UserLoginInfo userLoginInfo) {
        String phone = userLoginInfo.getPhone();
        // PVReg posts the phone with its "+86-" prefix, so dropping the first four characters
        // leaves the bare number for the form; login adds the prefix back.
        String newPhone = phone.substring(4, phone.length());
        et_phone.setText(newPhone);
        et_pass.setText(userLoginInfo.getPassword());
        // Logs in immediately with the password that was just registered or reset.
        login(newPhone, userLoginInfo.getPassword());
    }
}
