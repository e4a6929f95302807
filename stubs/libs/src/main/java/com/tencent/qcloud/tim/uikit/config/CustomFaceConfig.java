package com.tencent.qcloud.tim.uikit.config;

// Stand-in for Tencent TUIKit's com.tencent.qcloud.tim.uikit.config.CustomFaceConfig (TUIKit can't be
// had). The app sets no custom faces.

public class CustomFaceConfig {
}
