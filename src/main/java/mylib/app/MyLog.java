package mylib.app;

import android.util.Log;

/**
 * Thin wrapper over android.util.Log under one tag. A null message is logged as "null".
 */
public class MyLog {
    public final static String TAG = "mylib";

    public static void LOGD(String msg) {
        Log.d(TAG, String.valueOf(msg));
    }

    public static void LOGW(String msg) {
        Log.w(TAG, String.valueOf(msg));
    }

    public static void LOGW(Throwable t) {
        Log.w(TAG, t);
    }

    public static void LOGE(String msg) {
        Log.e(TAG, String.valueOf(msg));
    }

    public static void LOGE(Throwable t) {
        Log.e(TAG, String.valueOf(t), t);
    }
}
