package com.tencent.qcloud.tim.uikit;

// Stand-in for Tencent TUIKit's com.tencent.qcloud.tim.uikit.TUIKit (TUIKit can't be had; it runs on
// the Tencent IM SDK, whose work is done in a native library a JVM host can't load).

import android.content.Context;

import com.tencent.qcloud.tim.uikit.base.IMEventListener;
import com.tencent.qcloud.tim.uikit.config.TUIKitConfigs;

import java.util.ArrayList;
import java.util.List;

import stubs.im.ImServer;

public class TUIKit {
    private static final TUIKitConfigs configs = new TUIKitConfigs();
    private static final List<IMEventListener> listeners = new ArrayList<>();
    private static int app_id;

    public static TUIKitConfigs getConfigs() {
        return configs;
    }

    /** the context finds the server (its server_url string) for the IM stand-ins */
    public static void init(Context ctx, int appId, TUIKitConfigs c) {
        app_id = appId;
        ImServer.init(ctx);
    }

    public static void addIMEventListener(IMEventListener l) {
        listeners.add(l);
    }
}
