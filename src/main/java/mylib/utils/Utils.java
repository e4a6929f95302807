package mylib.utils;

import android.app.Activity;
import android.content.Context;
import android.os.Looper;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.Toast;

import mylib.app.AndroidApp;

public class Utils {
    /**
     * Shows a short toast. Callable from any thread; off the main thread it is posted there.
     */
    public static void toast(final String msg) {
        if (Looper.myLooper() == Looper.getMainLooper()) {
            Toast.makeText(AndroidApp.sInst, msg, Toast.LENGTH_SHORT).show();
        } else {
            AndroidApp.sHandler.post(new Runnable() {
                @Override
                public void run() {
                    Toast.makeText(AndroidApp.sInst, msg, Toast.LENGTH_SHORT).show();
                }
            });
        }
    }

    /**
     * Density-independent pixels to pixels, rounded.
     */
    public static int dip2px(float dip) {
        float density = AndroidApp.sInst.getResources().getDisplayMetrics().density;
        return (int) (dip * density + 0.5f);
    }

    /**
     * Focuses the field and opens the soft keyboard for it.
     */
    public static void showIME(EditText et) {
        et.requestFocus();
        InputMethodManager imm = (InputMethodManager) et.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.showSoftInput(et, InputMethodManager.SHOW_IMPLICIT);
    }

    /**
     * Closes the soft keyboard of the activity's window.
     */
    public static void hideIME(Activity act) {
        View v = act.getCurrentFocus();
        if (v == null) {
            v = act.getWindow().getDecorView();
        }
        InputMethodManager imm = (InputMethodManager) act.getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
    }
}
