/*
 * Singleton for the signed-in user, restored from the file login_user or created empty, and
 * written back by save. valid needs both an id and a refresh token. logout clears both, saves,
 * removes the school info and logs out of RongIM.
 */
package com.cybetix.beans;

import android.text.TextUtils;

import com.cybetix.AppEventHandler;

import io.rong.imkit.RongIM;

import mylib.app.EventHandler;
import mylib.utils.FileUtils;

/**
 * 当前登录用户
 */
public class LoginUser extends UserBean {
    public String refresh_token;
    public String phone;
    public String im_usig;

    private LoginUser() {

    }

    public boolean save() {
        return save(true);
    }

    /**
     * Returns true when this is already the singleton. Otherwise this becomes the singleton, the
     * change is announced if notifiy is set, and the method returns false.
     */
    public boolean save(boolean notifiy) {
        FileUtils.saveObject(sFile, this);
        if (this != sInst) {
            sInst = this;
            if (notifiy) {
                EventHandler.notifyEvent(AppEventHandler.AppEvent.onLoginUserChanged);
            }
            return false;
        }
        return true;
    }

    private static final String sFile = "login_user";

    public boolean needDetail(){
        return TextUtils.isEmpty(nick_name);
    }

    private static LoginUser sInst;

    public static LoginUser get() {
        if (null == sInst) {
            sInst = FileUtils.getObject(sFile, LoginUser.class);
            if (null == sInst) {
                sInst = new LoginUser();
            }
        }
        return sInst;
    }

    public boolean valid() {
        return !TextUtils.isEmpty(id) && !TextUtils.isEmpty(refresh_token);
    }

    public void logout() {
        id = null;
        refresh_token = null;
        // save() returns true when this is the current instance, so the change event is raised
        // here; otherwise save has already raised it.
        if (save()) {
            EventHandler.notifyEvent(AppEventHandler.AppEvent.onLoginUserChanged);
        }
        MySchoolInfo.get().remove();
        RongIM.getInstance().logout();
    }

    /**
     * Returns false for every argument, itself included.
     */
    public boolean equals(Object o) {
        return false;
    }
}
