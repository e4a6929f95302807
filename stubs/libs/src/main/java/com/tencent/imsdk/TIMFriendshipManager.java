package com.tencent.imsdk;

// Stand-in for Tencent IM's com.tencent.imsdk.TIMFriendshipManager: the own profile is kept in memory
// (the backend stand-in has no IM profiles).
// The served com.tencent.imsdk:imsdk AAR has these names but does its work in libImSDK.so, an Android
// native library that a JVM host can't load; so this is a stand-in too.

import android.os.Handler;
import android.os.Looper;

import java.util.HashMap;

public class TIMFriendshipManager {
    private static final TIMFriendshipManager sInst = new TIMFriendshipManager();
    private final HashMap<String, Object> self_profile = new HashMap<>();

    public static TIMFriendshipManager getInstance() {
        return sInst;
    }

    public void modifySelfProfile(HashMap<String, Object> profile, final TIMCallBack cb) {
        self_profile.putAll(profile);
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                cb.onSuccess();
            }
        });
    }
}
