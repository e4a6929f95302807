package com.tencent.qcloud.tim.uikit.base;

// Stand-in for Tencent TUIKit's com.tencent.qcloud.tim.uikit.base.IMEventListener (TUIKit can't be
// had). The app overrides none of its events, and the stand-ins send none.

public abstract class IMEventListener {
}
