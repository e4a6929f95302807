package com.tencent.imsdk.session;

// Stand-in for Tencent IM's com.tencent.imsdk.session.SessionWrapper.
// The served com.tencent.imsdk:imsdk AAR has these names but does its work in libImSDK.so, an Android
// native library that a JVM host can't load; so this is a stand-in too.

import android.app.ActivityManager;
import android.content.Context;
import android.os.Process;

public class SessionWrapper {
    /** true when this process is the app's main one (named like the package) */
    public static boolean isMainProcess(Context ctx) {
        ActivityManager am = (ActivityManager) ctx.getSystemService(Context.ACTIVITY_SERVICE);
        for (ActivityManager.RunningAppProcessInfo p : am.getRunningAppProcesses()) {
            if (p.pid == Process.myPid()) {
                return ctx.getPackageName().equals(p.processName);
            }
        }
        return false;
    }
}
