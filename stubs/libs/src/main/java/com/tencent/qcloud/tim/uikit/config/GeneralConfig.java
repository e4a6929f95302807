package com.tencent.qcloud.tim.uikit.config;

// Stand-in for Tencent TUIKit's com.tencent.qcloud.tim.uikit.config.GeneralConfig (TUIKit can't be
// had). The app changes none of its settings.

public class GeneralConfig {
}
