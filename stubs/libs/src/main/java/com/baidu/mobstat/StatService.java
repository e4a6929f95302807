package com.baidu.mobstat;

// Stand-in for Baidu Mobile Statistics' com.baidu.mobstat.StatService (the served mtj-sdk has no
// autoTrace): only logs.

import android.content.Context;
import android.util.Log;

public class StatService {
    public static void autoTrace(Context ctx) {
        Log.i("StatService", "autoTrace " + ctx.getPackageName());
    }
}
