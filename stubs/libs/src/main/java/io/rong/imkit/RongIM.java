package io.rong.imkit;

// Stand-in for Rong IM's io.rong.imkit.RongIM (Rong IM can't be had). Connecting checks the token with
// the backend stand-in (GET im/conversations, token as bearer); the conversations come from there too.

import android.content.Context;
import android.text.TextUtils;
import android.view.View;

import com.tencent.imsdk.TIMManager;

import io.rong.eventbus.EventBus;
import io.rong.imkit.model.UIConversation;
import io.rong.imkit.userInfoCache.RongUserInfoManager;
import io.rong.imlib.RongIMClient;
import io.rong.imlib.RongIMClient.ConnectionStatusListener.ConnectionStatus;
import io.rong.imlib.model.Conversation;
import io.rong.imlib.model.UserInfo;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import stubs.im.ImServer;

public class RongIM {
    public interface UserInfoProvider {
        /** null when not known yet; the app may hand it later to refreshUserInfoCache */
        UserInfo getUserInfo(String userId);
    }

    /** each method returns true when it handled the click */
    public interface ConversationListBehaviorListener {
        boolean onConversationPortraitClick(Context context, Conversation.ConversationType conversationType, String targetId);

        boolean onConversationPortraitLongClick(Context context, Conversation.ConversationType conversationType, String targetId);

        boolean onConversationLongClick(Context context, View view, UIConversation uiConversation);

        boolean onConversationClick(Context context, View view, UIConversation uiConversation);
    }

    private static final RongIM sInst = new RongIM();
    private static ConversationListBehaviorListener behavior_listener;
    private String token;
    private ConnectionStatus status = ConnectionStatus.DISCONNECTED;
    /** the token of the last connect call, until a logout */
    private String connecting;
    // target id -> conversation, newest first, as last read from the server
    private final Map<String, Conversation> conversations = new LinkedHashMap<>();

    public static RongIM getInstance() {
        return sInst;
    }

    public static void init(Context ctx, String appKey) {
        ImServer.init(ctx);
    }

    /**
     * Connected when the server accepts the token; the callback runs on the main thread, and the new
     * status is posted on the EventBus.
     */
    public static void connect(final String token, final RongIMClient.ConnectCallback cb) {
        if (TextUtils.isEmpty(token)) {
            cb.onTokenIncorrect();
            return;
        }
        sInst.connecting = token;
        ImServer.conversations(token, new ImServer.Callback() {
            @Override
            public void done(int code, JSONObject json) {
                if (!token.equals(sInst.connecting)) {
                    // A logout came in between: this connect is void.
                    return;
                }
                if (ImServer.ok(code)) {
                    sInst.token = token;
                    sInst.status = ConnectionStatus.CONNECTED;
                    cb.onSuccess(ImServer.users.get(token));
                    EventBus.getDefault().post(ConnectionStatus.CONNECTED);
                } else if (code == -1 || code >= 500) {
                    cb.onError(RongIMClient.ErrorCode.SERVER_UNAVAILABLE);
                } else {
                    cb.onTokenIncorrect();
                }
            }
        });
    }

    /** user infos are always cached here, whatever isCacheUserInfo says */
    public static void setUserInfoProvider(UserInfoProvider provider, boolean isCacheUserInfo) {
        RongUserInfoManager.getInstance().setProvider(provider);
    }

    public static void setConversationListBehaviorListener(ConversationListBehaviorListener listener) {
        behavior_listener = listener;
    }

    public static ConversationListBehaviorListener getConversationListBehaviorListener() {
        return behavior_listener;
    }

    /** caches the info and posts it on the EventBus, so that shown lists update the name */
    public void refreshUserInfoCache(UserInfo info) {
        RongUserInfoManager.getInstance().put(info);
        EventBus.getDefault().post(info);
    }

    public ConnectionStatus getCurrentConnectionStatus() {
        return status;
    }

    public void logout() {
        token = null;
        connecting = null;
        status = ConnectionStatus.DISCONNECTED;
        conversations.clear();
        // Both IM stand-ins share the one session with the backend stand-in, so this ends the
        // Tencent IM login too; the next user then logs in afresh.
        TIMManager.getInstance().logout();
        EventBus.getDefault().post(ConnectionStatus.DISCONNECTED);
    }

    /** the conversation with targetId as last read, or null */
    public Conversation getConversation(Conversation.ConversationType type, String targetId) {
        return conversations.get(targetId);
    }

    public List<Conversation> getConversationList() {
        return new ArrayList<>(conversations.values());
    }

    /** reads the conversations from the server while connected, then runs done on the main thread */
    public void loadConversations(final Runnable done) {
        if (status != ConnectionStatus.CONNECTED) {
            done.run();
            return;
        }
        ImServer.conversations(token, new ImServer.Callback() {
            @Override
            public void done(int code, JSONObject json) {
                JSONArray data = json.optJSONArray("data");
                if (ImServer.ok(code) && data != null) {
                    conversations.clear();
                    for (int i = 0; i < data.length(); i++) {
                        JSONObject c = data.optJSONObject(i);
                        String id = c.optString("target_id");
                        conversations.put(id, new Conversation(Conversation.ConversationType.PRIVATE, id,
                                c.optString("last_text"), c.optInt("unread")));
                    }
                }
                done.run();
            }
        });
    }
}
