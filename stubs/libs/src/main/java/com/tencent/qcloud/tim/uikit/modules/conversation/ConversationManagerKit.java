package com.tencent.qcloud.tim.uikit.modules.conversation;

// Stand-in for Tencent TUIKit's com.tencent.qcloud.tim.uikit.modules.conversation.ConversationManagerKit
// (TUIKit can't be had): the watchers are told the total unread count each time an IM stand-in has
// read the conversations from the backend stand-in.

import java.util.ArrayList;
import java.util.List;

public class ConversationManagerKit {
    public interface MessageUnreadWatcher {
        void updateUnread(int count);
    }

    private static final ConversationManagerKit sInst = new ConversationManagerKit();
    private final List<MessageUnreadWatcher> watchers = new ArrayList<>();

    public static ConversationManagerKit getInstance() {
        return sInst;
    }

    public void addUnreadWatcher(MessageUnreadWatcher w) {
        watchers.add(w);
    }

    /** called on the main thread */
    public void notifyUnread(int count) {
        for (MessageUnreadWatcher w : watchers) {
            w.updateUnread(count);
        }
    }
}
