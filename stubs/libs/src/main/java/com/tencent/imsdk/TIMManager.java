package com.tencent.imsdk;

// Stand-in for Tencent IM's com.tencent.imsdk.TIMManager: logging in checks the user sig with the
// backend stand-in (GET im/conversations, sig as bearer).
// The served com.tencent.imsdk:imsdk AAR has these names but does its work in libImSDK.so, an Android
// native library that a JVM host can't load; so this is a stand-in too.

import org.json.JSONObject;

import stubs.im.ImServer;

public class TIMManager {
    public static final int LOGGED_IN = 1;
    public static final int LOGGED_OUT = 0;
    private static final TIMManager sInst = new TIMManager();
    private int login_status = LOGGED_OUT;
    private String user_sig;

    public static TIMManager getInstance() {
        return sInst;
    }

    public int getLoginStatus() {
        return login_status;
    }

    /** the sig of the last login call (the bearer of every IM request) */
    public String getUserSig() {
        return user_sig;
    }

    /** ends the login (RongIM.logout calls it: both stand-ins share one session) */
    public void logout() {
        login_status = LOGGED_OUT;
        user_sig = null;
    }

    /** logged in when the server accepts the sig; the callback runs on the main thread */
    public void login(String id, final String sig, final TIMCallBack cb) {
        if (id == null || sig == null) {
            cb.onError(-1, "no user id or sig");
            return;
        }
        user_sig = sig;
        ImServer.users.put(sig, id);
        ImServer.conversations(sig, new ImServer.Callback() {
            @Override
            public void done(int code, JSONObject json) {
                // A logout or a later login in between makes this one void.
                if (ImServer.ok(code) && sig.equals(user_sig)) {
                    login_status = LOGGED_IN;
                    cb.onSuccess();
                } else {
                    cb.onError(code, json.optString("message"));
                }
            }
        });
    }
}
