package com.tencent.qcloud.tim.uikit.modules.chat.base;

// Stand-in for Tencent TUIKit's com.tencent.qcloud.tim.uikit.modules.chat.base.ChatInfo (TUIKit can't
// be had): whom a ChatLayout talks to.

import com.tencent.imsdk.TIMConversationType;

public class ChatInfo {
    private TIMConversationType type;
    private String id;
    private String chat_name;

    public void setType(TIMConversationType type) {
        this.type = type;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getId() {
        return id;
    }

    public void setChatName(String name) {
        chat_name = name;
    }

    public String getChatName() {
        return chat_name;
    }
}
