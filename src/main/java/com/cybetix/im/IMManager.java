package com.cybetix.im;

import android.content.Context;
import android.os.Vibrator;
import android.text.TextUtils;

import com.cybetix.TheApp;
import com.cybetix.beans.LoginUser;
import com.tencent.imsdk.TIMCallBack;
import com.tencent.imsdk.TIMFriendshipManager;
import com.tencent.imsdk.TIMManager;
import com.tencent.imsdk.TIMSdkConfig;
import com.tencent.imsdk.session.SessionWrapper;
import com.tencent.qcloud.tim.uikit.TUIKit;
import com.tencent.qcloud.tim.uikit.base.IMEventListener;
import com.tencent.qcloud.tim.uikit.config.CustomFaceConfig;
import com.tencent.qcloud.tim.uikit.config.GeneralConfig;
import com.tencent.qcloud.tim.uikit.config.TUIKitConfigs;
import com.tencent.qcloud.tim.uikit.modules.conversation.ConversationManagerKit;

import java.util.HashMap;

import mylib.app.AndroidApp;
import mylib.utils.SPUtils;

public class IMManager extends IMEventListener{
    private static IMManager sInst;
    public final TIMManager tim_manager;

    /**
     *  未读消息数
     */
    public final static String key_unread_cnt="key_unread_cnt";

    public static IMManager get(){
        if(null==sInst){
            sInst=new IMManager();
        }
        return sInst;
    }

    private void init(){
        if(SessionWrapper.isMainProcess(AndroidApp.sInst)){
            TUIKitConfigs configs = TUIKit.getConfigs();
            TIMSdkConfig config = new TIMSdkConfig(1400300513);
            configs.setSdkConfig(config);
            config.setLogLevel(0);
            config.enableLogPrint(false);
            configs.setCustomFaceConfig(new CustomFaceConfig());
            GeneralConfig gconfig = new GeneralConfig();
            configs.setGeneralConfig(gconfig);
            TUIKit.init(TheApp.sInst,1400300513,configs);
            TUIKit.addIMEventListener(this);


            ConversationManagerKit.getInstance().addUnreadWatcher(new ConversationManagerKit.MessageUnreadWatcher() {
                @Override
                public void updateUnread(int count) {
                    int old_cnt=SPUtils.get().getInt(key_unread_cnt,-1);
                    if(count!=old_cnt){
                        if(count>old_cnt) {
                            Vibrator vibrator=(Vibrator)AndroidApp.sInst.getSystemService(Context.VIBRATOR_SERVICE);
                            if(null!=vibrator) vibrator.vibrate(100);
                        }
                        SPUtils.get().setInt(key_unread_cnt,count);
                    }
                }
            });
        }
    }
    private IMManager() {
        tim_manager=TIMManager.getInstance();
        init();
    }

    public void updateMyProfile(){
        HashMap<String, Object> hashMap=new HashMap<>();
        String mIconUrl= LoginUser.get().profile_url;
        if(!TextUtils.isEmpty(mIconUrl)) {
            hashMap.put("Tag_Profile_IM_Image", mIconUrl);
        }
        TIMFriendshipManager.getInstance().modifySelfProfile(hashMap, new TIMCallBack() {
            @Override
            public void onError(int i, String s) {
            }

            @Override
            public void onSuccess() {
            }
        });
    }

    public void login(){
        if(tim_manager.getLoginStatus()!= 1) {
            LoginUser lu=LoginUser.get();
            tim_manager.login(lu.id, lu.im_usig, new TIMCallBack() {
                @Override
                public void onError(int i, String s) {
                }

                @Override
                public void onSuccess() {
                    updateMyProfile();
                }
            });
        }
    }
}
