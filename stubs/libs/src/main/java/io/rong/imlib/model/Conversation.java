package io.rong.imlib.model;

// Stand-in for Rong IM's io.rong.imlib.model.Conversation (Rong IM can't be had): one entry of the
// backend stand-in's im/conversations list.

import java.util.Locale;

public class Conversation {
    /**
     * Unlike Rong IM's ConversationType, this enum has no DISCUSSION, CHATROOM or CUSTOMER_SERVICE
     * value and no getValue().
     */
    public enum ConversationType {
        NONE, PRIVATE, GROUP, PUBLIC_SERVICE, APP_PUBLIC_SERVICE, SYSTEM;

        public String getName() {
            return name().toLowerCase(Locale.ROOT);
        }
    }

    private final ConversationType type;
    private final String target_id;
    private final String last_text;
    private final int unread;

    public Conversation(ConversationType type, String targetId, String lastText, int unread) {
        this.type = type;
        this.target_id = targetId;
        this.last_text = lastText;
        this.unread = unread;
    }

    public ConversationType getConversationType() {
        return type;
    }

    public String getTargetId() {
        return target_id;
    }

    public String getLastText() {
        return last_text;
    }

    public int getUnreadCount() {
        return unread;
    }
}
