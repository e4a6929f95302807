package mylib.utils;

import android.content.Context;
import android.content.SharedPreferences;

import mylib.app.AndroidApp;

/**
 * Key-value settings in the app's private preferences file. Each call goes to the current
 * AndroidApp.sInst, so nothing is held across application instances.
 */
public class SPUtils {
    private static final SPUtils sInst = new SPUtils();

    public static SPUtils get() {
        return sInst;
    }

    private SharedPreferences sp() {
        return AndroidApp.sInst.getSharedPreferences(AndroidApp.sInst.getPackageName() + "_preferences", Context.MODE_PRIVATE);
    }

    public int getInt(String key, int def) {
        return sp().getInt(key, def);
    }

    public void setInt(String key, int value) {
        sp().edit().putInt(key, value).apply();
    }

    /**
     * Null when the key was never set.
     */
    public String getString(String key) {
        return sp().getString(key, null);
    }

    public void setString(String key, String value) {
        sp().edit().putString(key, value).apply();
    }

    public boolean getBool(String key, boolean def) {
        return sp().getBoolean(key, def);
    }

    public void setBool(String key, boolean value) {
        sp().edit().putBoolean(key, value).apply();
    }
}
