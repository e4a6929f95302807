/*
 * Opens a one-to-one chat with the given user using the IM UI kit's chat layout, set up as a C2C
 * conversation keyed by the user's id and titled with the nickname. Title bar taps come back to
 * onClick: the right "more" icon pushes the chat-more page, and the left side pops this page.
 * Tapping the avatar on a message from someone other than the logged-in user pushes the partner's
 * profile.
 */
package com.cybetix.ui.msg;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;

import com.cybetix.android.bshd.R;
import com.cybetix.beans.LoginUser;
import com.cybetix.beans.UserBean;
import com.cybetix.ui.AbsPageView;
import com.cybetix.ui.me.PVUserInfo;
import com.tencent.imsdk.TIMConversationType;
import com.tencent.qcloud.tim.uikit.modules.chat.ChatLayout;
import com.tencent.qcloud.tim.uikit.modules.chat.base.ChatInfo;
import com.tencent.qcloud.tim.uikit.modules.chat.layout.message.MessageLayout;
import com.tencent.qcloud.tim.uikit.modules.message.MessageInfo;

import mylib.app.BaseActivity;

public class PVChatNew extends AbsPageView implements MessageLayout.OnItemClickListener {
    ChatLayout chat_layout;
    /**
     * The chat partner; its id is the conversation id, and the bean is passed on to the more page
     * and the profile page.
     */
    final UserBean cur_user;
    MessageLayout msg_layout;

    public PVChatNew(BaseActivity act, UserBean cur_user) {
        super(act);
        this.cur_user = cur_user;
    }

    @Override
    protected void createMainView(Context ctx) {
        mMainView = LayoutInflater.from(ctx).inflate(R.layout.pv_chat, null);
        chat_layout = (ChatLayout) mMainView.findViewById(R.id.chat_layout);
        chat_layout.initDefault();
        ChatInfo chatInfo = new ChatInfo();
        chatInfo.setType(TIMConversationType.C2C);
        chatInfo.setId(cur_user.id);
        chatInfo.setChatName(cur_user.nick_name);
        chat_layout.setChatInfo(chatInfo);
        chat_layout.getTitleBar().setRightIcon(R.drawable.ic_more);
        chat_layout.getTitleBar().setOnRightClickListener(this);
        chat_layout.getTitleBar().setOnLeftClickListener(this);
        // The same ChatInfo object is given to both the layout and its chat manager, so both refer
        // to this one conversation.
        chat_layout.getChatManager().setCurrentChatInfo(chatInfo);
        msg_layout = chat_layout.getMessageLayout();
        msg_layout.setOnItemClickListener(this);
    }

    @Override
    protected void onClick(int id, View v) {
        // Views are matched by identity against the title bar groups, because both title listeners
        // are this page and no id is compared.
        if (v == chat_layout.getTitleBar().getRightGroup()) {
            act.getPVC().push(new PVChatMore(act, cur_user));
        } else if (v == chat_layout.getTitleBar().getLeftGroup()) {
            act.getPVC().pop();
        }
    }


    @Override
    public void onMessageLongClick(View view, int position, MessageInfo messageInfo) {

    }

    @Override
    public void onUserIconClick(View view, int position, MessageInfo messageInfo) {
        // Avatars on the logged-in user's own messages are ignored. In this one-to-one chat, any
        // other sender is the partner, so cur_user's profile is opened.
        if (!messageInfo.getFromUser().equals(LoginUser.get().id)) {
            act.getPVC().push(new PVUserInfo(act,cur_user));
        }
    }
}
