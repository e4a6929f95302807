package com.tencent.qcloud.tim.uikit.config;

// Stand-in for Tencent TUIKit's com.tencent.qcloud.tim.uikit.config.TUIKitConfigs (TUIKit can't be
// had): holds the configs the app sets.

import com.tencent.imsdk.TIMSdkConfig;

public class TUIKitConfigs {
    private TIMSdkConfig sdk_config;
    private CustomFaceConfig custom_face_config;
    private GeneralConfig general_config;

    public void setSdkConfig(TIMSdkConfig c) {
        sdk_config = c;
    }

    public void setCustomFaceConfig(CustomFaceConfig c) {
        custom_face_config = c;
    }

    public void setGeneralConfig(GeneralConfig c) {
        general_config = c;
    }
}
