package com.tencent.imsdk;

// Stand-in for Tencent IM's com.tencent.imsdk.TIMCallBack.
// The served com.tencent.imsdk:imsdk AAR has these names but does its work in libImSDK.so, an Android
// native library that a JVM host can't load; so this is a stand-in too.

public interface TIMCallBack {
    /** code is the HTTP status of the backend stand-in, or -1 when it could not be reached */
    void onError(int code, String desc);

    void onSuccess();
}
