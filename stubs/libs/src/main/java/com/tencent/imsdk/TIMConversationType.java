package com.tencent.imsdk;

// Stand-in for Tencent IM's com.tencent.imsdk.TIMConversationType.
// The served com.tencent.imsdk:imsdk AAR has these names but does its work in libImSDK.so, an Android
// native library that a JVM host can't load; so this is a stand-in too.

public enum TIMConversationType {
    /** one-to-one chat */
    C2C
}
