/*
 * Application class that sets up app-wide services when a process starts and connects the RongIM
 * chat SDK to the app's own backend. initLocalProcess runs the setup in a fixed order and ends
 * with upDataUserInfo. That method registers a provider that RongIM calls for user ids it does not
 * know. The provider answers null at once and passes the id to getUserInfoForId, which fetches the
 * profile in the background and pushes it into RongIM's cache once parsed. loginIm connects RongIM
 * with the token stored on the current LoginUser and only logs the outcome.
 */
package com.cybetix;

import android.net.Uri;
import android.util.Log;

import com.baidu.mobstat.StatService;
import com.cybetix.beans.CityManager;
import com.cybetix.beans.LoginUser;
import com.cybetix.im.IMManager;
import com.bumptech.glide.request.target.ViewTarget;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.tencent.imsdk.R;

import io.rong.imkit.RongIM;
import io.rong.imlib.RongIMClient;
import io.rong.imlib.model.UserInfo;

import mylib.app.AndroidApp;
import mylib.app.BackTask;
import mylib.app.EventHandler;

import org.json.JSONObject;

public class TheApp extends AndroidApp {

    @Override
    public Class<? extends EventHandler> getEventHandlerClass() {
        return AppEventHandler.class;
    }

    @Override
    public int getAppNameRes() {
        return R.string.app_name;
    }

    @Override
    public int getAppIconRes() {
        return com.cybetix.android.bshd.R.drawable.ic_app;
    }

    /**
     * RongIM.init runs before upDataUserInfo, so the provider is registered on a client that is
     * already initialised. CityManager.get() already calls loadData, so the explicit loadData
     * after it returns early while that fetch is running or while the data is under a week old.
     */
    @Override
    protected void initLocalProcess(String process) {
        super.initLocalProcess(process);

        ImageLoader.getInstance().init(ImageLoaderConfiguration.createDefault(this));

        CityManager.get().loadData();

        IMManager.get();

        RongIM.init(this, "YOUR_RONG_APP_KEY");
        StatService.autoTrace(this);
        // Glide keeps its request under this id instead of the plain view tag, which the view
        // holders here fill with themselves through setTag.
        ViewTarget.setTagId(com.cybetix.android.bshd.R.id.glide_tag);
        upDataUserInfo();
    }

    public void loginIm() {
        LoginUser lu = LoginUser.get();
        RongIM.connect(lu.im_usig, new RongIMClient.ConnectCallback() {
            @Override
            public void onTokenIncorrect() {
                Log.i("TAG", "tokenError");
            }

            @Override
            public void onSuccess(String s) {
                Log.d("TAG", "--onSuccess" + s);
            }

            @Override
            public void onError(RongIMClient.ErrorCode errorCode) {
                Log.d("TAG", "--onSuccess" + errorCode);
            }
        });
    }

    private void upDataUserInfo() {
        RongIM.setUserInfoProvider(new RongIM.UserInfoProvider() {
            @Override
            public UserInfo getUserInfo(final String userId) {
                getUserInfoForId(userId);
                //从服务器要用户信息
                return null;
            }
        }, true);
    }

    public void getUserInfoForId(final String userId) {
        BackTask.post(new AppBackTask(null) {
            @Override
            public void parseJson(JSONObject j) throws Exception {
                if (j != null) {
                    //异步请求返回的值，这里得到
                    String nickName = j.getString("nick_name");
                    String profileUrl = j.getString("profile_url");
                    UserInfo info = new UserInfo(userId, nickName, Uri.parse(profileUrl));
                    RongIM.getInstance().refreshUserInfoCache(info);

                }
            }

            @Override
            public String getHttpMethod() {
                return "get";
            }

            @Override
            public String getURL() {
                // For userId 42 this sends a GET to rpc/forum/users/42/info, and parseJson reads
                // nick_name and profile_url from the reply.
                return "rpc/forum/users/" + userId + "/info";
            }

            @Override
            public void onError() {

            }

            @Override
            protected void onOk() {

            }
        });


    }
}
