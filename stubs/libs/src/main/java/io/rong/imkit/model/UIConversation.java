package io.rong.imkit.model;

// Stand-in for Rong IM's io.rong.imkit.model.UIConversation (Rong IM can't be had): a row of
// ConversationListFragment.

public class UIConversation {
    private final String title;
    private final String target_id;

    public UIConversation(String title, String targetId) {
        this.title = title;
        this.target_id = targetId;
    }

    public String getUIConversationTitle() {
        return title;
    }

    public String getConversationTargetId() {
        return target_id;
    }
}
