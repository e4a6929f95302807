package com.cybetix.ui.msg;

import android.content.Context;
import android.net.Uri;
import android.support.v4.app.FragmentActivity;
import android.view.LayoutInflater;
import android.view.View;

import com.cybetix.android.bshd.R;
import com.cybetix.beans.UserBean;
import com.cybetix.ui.AbsPageView;

import io.rong.eventbus.EventBus;
import io.rong.imkit.RongIM;
import io.rong.imkit.fragment.ConversationListFragment;
import io.rong.imkit.model.UIConversation;
import io.rong.imkit.userInfoCache.RongUserInfoManager;
import io.rong.imlib.model.Conversation;
import io.rong.imlib.model.Message;
import io.rong.imlib.model.UserInfo;

import mylib.app.BaseActivity;

public class PVMessage extends AbsPageView {
    ConversationListFragment fragement;

    public PVMessage(BaseActivity a) {
        super(a);
    }

    @Override
    public void onAttach(boolean firstShow) {
        super.onAttach(firstShow);
        // Posts a UserInfo with that fixed id and null name and portrait to the default EventBus
        // on every attach.
        EventBus.getDefault().post(new UserInfo("-asdf", null, null));
    }

    public void onEventMainThread(Message message) {
    }

    @Override
    public void onDetach(boolean lastShow) {
        super.onDetach(lastShow);
    }

    @Override
    protected void createMainView(final Context ctx) {
        mMainView = LayoutInflater.from(ctx).inflate(R.layout.pv_message, null);
        // The fragment is looked up in the activity's support fragment manager, so ctx must be a
        // FragmentActivity whose layout has placed the conversationlist fragment; otherwise setUri
        // below fails on null.
        fragement = (ConversationListFragment) ((FragmentActivity) ctx).getSupportFragmentManager().findFragmentById(R.id.conversationlist);
        Uri uri = Uri.parse("rong://" + ctx.getApplicationInfo().packageName).buildUpon()
                .appendPath("conversationlist")
                .appendQueryParameter(Conversation.ConversationType.PRIVATE.getName(), "false")//设置私聊会话非聚合显示
                .appendQueryParameter(Conversation.ConversationType.GROUP.getName(), "false")//设置群组会话非聚合显示
                .appendQueryParameter(Conversation.ConversationType.PUBLIC_SERVICE.getName(), "false")//设置公共服务号会话非聚合显示
                .appendQueryParameter(Conversation.ConversationType.APP_PUBLIC_SERVICE.getName(), "false")//设置公众服务号会话非聚合显示
                .appendQueryParameter(Conversation.ConversationType.SYSTEM.getName(), "false")//设置系统会话非聚合显示
                .appendQueryParameter(Conversation.ConversationType.NONE.getName(), "false")
                .build();
        fragement.setUri(uri);
        int[] ids = {R.id.sysmsg_container, R.id.mymsg_container};
        for (int id : ids) {
            mMainView.findViewById(id).setOnClickListener(this);
        }
        // The listener is set through a static RongIM method, so each createMainView replaces any
        // listener set before.
        RongIM.setConversationListBehaviorListener(new RongIM.ConversationListBehaviorListener() {
            @Override
            public boolean onConversationPortraitClick(Context context, Conversation.ConversationType conversationType, String target_id) {
                RongIM.getInstance().getConversation(Conversation.ConversationType.PRIVATE, target_id);
                // User info is read from RongUserInfoManager; when it is null, name, portrait and
                // description stay null and only the id is set.
                UserInfo info = RongUserInfoManager.getInstance().getUserInfo(target_id);
                String name = info == null ? null : info.getName();
                UserBean bean = new UserBean();
                bean.id = target_id;
                bean.nick_name = name;
                // The portrait is turned into a string only when both the info and its portrait
                // URI exist.
                bean.profile_url = info == null || info.getPortraitUri() == null ? null : info.getPortraitUri().toString();
                bean.description = info == null ? null : info.getExtra();

                act.getPVC().push(new PVChatNew(act,bean));
                return true;
            }

            @Override
            public boolean onConversationPortraitLongClick(Context context, Conversation.ConversationType conversationType, String s) {
                return false;
            }

            @Override
            public boolean onConversationLongClick(Context context, View view, UIConversation uiConversation) {
                return false;
            }

            @Override
            public boolean onConversationClick(Context context, View view, UIConversation uiConversation) {
                // A conversation tap gives only the title and target id, so the bean passed to the
                // chat page has no portrait or description.
                String name = uiConversation.getUIConversationTitle();
                String id = uiConversation.getConversationTargetId();
                UserBean bean = new UserBean();
                bean.id = id;
                bean.nick_name = name;
                act.getPVC().push(new PVChatNew(act,bean));
                return true;
            }
        });
    }

    @Override
    protected void onClick(int id, View v) {
        // Both containers push a new page, so back returns to this list.
        if (id == R.id.sysmsg_container) {
            act.getPVC().push(new PVSysMessage(act));
        } else if (id == R.id.mymsg_container) {
            act.getPVC().push(new PVMyMessage(act));
        }
    }
}
