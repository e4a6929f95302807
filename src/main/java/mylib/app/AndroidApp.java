package mylib.app;

import android.app.ActivityManager;
import android.app.Application;
import android.os.Build;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Process;

import mylib.utils.Global;

/**
 * Application base. onCreate publishes the instance and a main-thread handler, then runs
 * initLocalProcess with the name of the process it runs in.
 */
public abstract class AndroidApp extends Application {
    public static AndroidApp sInst;
    /**
     * Posts to the main thread.
     */
    public static Handler sHandler;

    private Handler mBackHandler;

    /**
     * The app's EventHandler subclass, which declares one method per event.
     */
    public abstract Class<? extends EventHandler> getEventHandlerClass();

    public abstract int getAppNameRes();

    public abstract int getAppIconRes();

    @Override
    public void onCreate() {
        super.onCreate();
        sInst = this;
        sHandler = new Handler(Looper.getMainLooper());
        initLocalProcess(processName(this));
    }

    /**
     * The library's own setup. Subclasses call it first.
     */
    protected void initLocalProcess(String process) {
        Global.sWidth = getResources().getDisplayMetrics().widthPixels;
    }

    /**
     * A handler on one background thread, started on first use. Posted jobs run one at a time.
     */
    public synchronized Handler getBackHandler() {
        if (mBackHandler == null) {
            HandlerThread t = new HandlerThread("back");
            t.start();
            mBackHandler = new Handler(t.getLooper());
        }
        return mBackHandler;
    }

    private static String processName(Application app) {
        if (Build.VERSION.SDK_INT >= 28) {
            return Application.getProcessName();
        }
        ActivityManager am = (ActivityManager) app.getSystemService(ACTIVITY_SERVICE);
        for (ActivityManager.RunningAppProcessInfo pi : am.getRunningAppProcesses()) {
            if (pi.pid == Process.myPid()) {
                return pi.processName;
            }
        }
        return app.getPackageName();
    }
}
