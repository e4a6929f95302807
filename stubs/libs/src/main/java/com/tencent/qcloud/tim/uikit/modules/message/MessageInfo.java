package com.tencent.qcloud.tim.uikit.modules.message;

// Stand-in for Tencent TUIKit's com.tencent.qcloud.tim.uikit.modules.message.MessageInfo (TUIKit can't
// be had): one text message as the backend stand-in's im/messages lists it.

public class MessageInfo {
    private final String from_user;
    private final String text;
    private final boolean self;

    public MessageInfo(String fromUser, String text, boolean self) {
        this.from_user = fromUser;
        this.text = text;
        this.self = self;
    }

    public String getFromUser() {
        return from_user;
    }

    public String getText() {
        return text;
    }

    /** sent by the logged-in user */
    public boolean isSelf() {
        return self;
    }
}
