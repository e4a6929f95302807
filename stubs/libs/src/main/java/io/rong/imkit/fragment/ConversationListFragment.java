package io.rong.imkit.fragment;

// Stand-in for Rong IM's io.rong.imkit.fragment.ConversationListFragment (Rong IM can't be had): one
// row per conversation read from the backend stand-in (portrait letter, name, last text, unread count),
// built in code; clicks go to RongIM's ConversationListBehaviorListener.

import android.content.Context;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import io.rong.eventbus.EventBus;
import io.rong.imkit.RongIM;
import io.rong.imkit.model.UIConversation;
import io.rong.imkit.userInfoCache.RongUserInfoManager;
import io.rong.imlib.RongIMClient.ConnectionStatusListener.ConnectionStatus;
import io.rong.imlib.model.Conversation;
import io.rong.imlib.model.UserInfo;

public class ConversationListFragment extends Fragment {
    private LinearLayout list;
    private Uri uri;

    /** kept only: every conversation is shown on its own row */
    public void setUri(Uri uri) {
        this.uri = uri;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        ScrollView sv = new ScrollView(inflater.getContext());
        list = new LinearLayout(inflater.getContext());
        list.setOrientation(LinearLayout.VERTICAL);
        sv.addView(list);
        return sv;
    }

    @Override
    public void onResume() {
        super.onResume();
        EventBus.getDefault().register(this);
        load();
    }

    @Override
    public void onPause() {
        EventBus.getDefault().unregister(this);
        super.onPause();
    }

    public void onEventMainThread(ConnectionStatus status) {
        load();
    }

    /** posted by refreshUserInfoCache, maybe from inside show() (the provider's answer): show again later */
    public void onEventMainThread(UserInfo info) {
        list.post(new Runnable() {
            @Override
            public void run() {
                show();
            }
        });
    }

    private void load() {
        RongIM.getInstance().loadConversations(new Runnable() {
            @Override
            public void run() {
                show();
            }
        });
    }

    private void show() {
        if (list == null || !isAdded()) return;
        final Context ctx = getActivity();
        list.removeAllViews();
        for (Conversation c : RongIM.getInstance().getConversationList()) {
            final String target_id = c.getTargetId();
            UserInfo info = RongUserInfoManager.getInstance().getUserInfo(target_id);
            final String name = info == null || TextUtils.isEmpty(info.getName()) ? target_id : info.getName();

            LinearLayout row = new LinearLayout(ctx);
            row.setGravity(Gravity.CENTER_VERTICAL);
            row.setPadding(24, 16, 24, 16);
            TextView portrait = new TextView(ctx);
            // Rong IM's list shows each user's portrait image; this stub shows only the first
            // letter of the name on grey and never reads getPortraitUri.
            portrait.setText(name.substring(0, 1));
            portrait.setGravity(Gravity.CENTER);
            portrait.setBackgroundColor(Color.LTGRAY);
            row.addView(portrait, new LinearLayout.LayoutParams(96, 96));

            LinearLayout texts = new LinearLayout(ctx);
            texts.setOrientation(LinearLayout.VERTICAL);
            texts.setPadding(24, 0, 24, 0);
            TextView tv_name = new TextView(ctx);
            tv_name.setText(name);
            tv_name.setTextColor(Color.BLACK);
            TextView tv_last = new TextView(ctx);
            tv_last.setText(c.getLastText());
            tv_last.setSingleLine(true);
            texts.addView(tv_name);
            texts.addView(tv_last);
            row.addView(texts, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));

            if (c.getUnreadCount() > 0) {
                TextView tv_unread = new TextView(ctx);
                tv_unread.setText(String.valueOf(c.getUnreadCount()));
                tv_unread.setTextColor(Color.WHITE);
                tv_unread.setBackgroundColor(Color.RED);
                tv_unread.setPadding(12, 0, 12, 0);
                row.addView(tv_unread);
            }

            row.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    RongIM.ConversationListBehaviorListener l = RongIM.getConversationListBehaviorListener();
                    // Rong IM opens the conversation itself when onConversationClick returns
                    // false; this stub ignores the returned value and wires no long clicks, so
                    // onConversationLongClick and onConversationPortraitLongClick are never
                    // called.
                    if (l != null) l.onConversationClick(ctx, v, new UIConversation(name, target_id));
                }
            });
            portrait.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    RongIM.ConversationListBehaviorListener l = RongIM.getConversationListBehaviorListener();
                    if (l != null) l.onConversationPortraitClick(ctx, Conversation.ConversationType.PRIVATE, target_id);
                }
            });
            list.addView(row);
        }
    }
}
