package com.tencent.imsdk;

// Stand-in for Tencent IM's com.tencent.imsdk.TIMSdkConfig.
// The served com.tencent.imsdk:imsdk AAR has these names but does its work in libImSDK.so, an Android
// native library that a JVM host can't load; so this is a stand-in too.

public class TIMSdkConfig {
    private final int app_id;
    private int log_level;
    private boolean log_print = true;

    public TIMSdkConfig(int appId) {
        this.app_id = appId;
    }

    public void setLogLevel(int level) {
        log_level = level;
    }

    public void enableLogPrint(boolean enable) {
        log_print = enable;
    }
}
