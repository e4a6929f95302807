/*
 * Unlike TUIKit, where the IM SDK pushes new messages as they arrive, this reads the chat only in
 * three cases: when the layout is attached, when setCurrentChatInfo runs while it is attached, and
 * after a successful send. So the partner's new messages show up only then, and only text can be
 * sent.
 */
package com.tencent.qcloud.tim.uikit.modules.chat;

// Stand-in for Tencent TUIKit's com.tencent.qcloud.tim.uikit.modules.chat.ChatLayout (TUIKit can't be
// had): a title bar (left: back, right: an icon), the text messages with the chat's partner and an
// input that sends, all built in code. Messages go through the backend stand-in (im/messages) with the
// sig of the last TIMManager.login as bearer.

import android.content.Context;
import android.graphics.Color;
import android.net.Uri;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import com.tencent.imsdk.TIMManager;
import com.tencent.qcloud.tim.uikit.modules.chat.base.ChatInfo;
import com.tencent.qcloud.tim.uikit.modules.chat.layout.message.MessageLayout;
import com.tencent.qcloud.tim.uikit.modules.message.MessageInfo;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

import stubs.im.ImServer;

public class ChatLayout extends LinearLayout {
    public static class TitleBar extends LinearLayout {
        private final LinearLayout left_group;
        private final LinearLayout right_group;
        private final ImageView right_icon;
        private final TextView title;

        TitleBar(Context ctx) {
            super(ctx);
            setGravity(Gravity.CENTER_VERTICAL);
            setBackgroundColor(Color.WHITE);
            left_group = new LinearLayout(ctx);
            left_group.setPadding(24, 24, 24, 24);
            TextView back = new TextView(ctx);
            back.setText("< 返回");
            left_group.addView(back);
            title = new TextView(ctx);
            title.setGravity(Gravity.CENTER);
            title.setTextColor(Color.BLACK);
            right_group = new LinearLayout(ctx);
            right_group.setPadding(24, 24, 24, 24);
            right_icon = new ImageView(ctx);
            right_group.addView(right_icon);
            addView(left_group);
            addView(title, new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1));
            addView(right_group);
        }

        public void setRightIcon(int resId) {
            right_icon.setImageResource(resId);
        }

        /** the listener is called with the left group */
        public void setOnLeftClickListener(OnClickListener l) {
            left_group.setOnClickListener(l);
        }

        /** the listener is called with the right group */
        public void setOnRightClickListener(OnClickListener l) {
            right_group.setOnClickListener(l);
        }

        public LinearLayout getLeftGroup() {
            return left_group;
        }

        public LinearLayout getRightGroup() {
            return right_group;
        }
    }

    public class ChatManager {
        /** the chat that the layout shows and sends to */
        public void setCurrentChatInfo(ChatInfo info) {
            chat_info = info;
            if (isAttachedToWindow()) load();
        }
    }

    private final TitleBar title_bar;
    private final ScrollView scroll;
    private final MessageLayout message_layout;
    private final EditText et_input;
    private final Button btn_send;
    private final ChatManager chat_manager = new ChatManager();
    private ChatInfo chat_info;

    public ChatLayout(Context ctx, AttributeSet attrs) {
        super(ctx, attrs);
        setOrientation(VERTICAL);
        title_bar = new TitleBar(ctx);
        addView(title_bar, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
        scroll = new ScrollView(ctx);
        message_layout = new MessageLayout(ctx);
        scroll.addView(message_layout);
        addView(scroll, new LayoutParams(LayoutParams.MATCH_PARENT, 0, 1));
        LinearLayout input_bar = new LinearLayout(ctx);
        et_input = new EditText(ctx);
        btn_send = new Button(ctx);
        btn_send.setText("发送");
        input_bar.addView(et_input, new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1));
        input_bar.addView(btn_send);
        addView(input_bar, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
    }

    /** the send button sends the input's text */
    public void initDefault() {
        btn_send.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                send();
            }
        });
    }

    public void setChatInfo(ChatInfo info) {
        chat_info = info;
        title_bar.title.setText(info.getChatName());
    }

    public TitleBar getTitleBar() {
        return title_bar;
    }

    public ChatManager getChatManager() {
        return chat_manager;
    }

    public MessageLayout getMessageLayout() {
        return message_layout;
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        load();
    }

    /** GET im/messages?with=<partner>, which also marks the partner's messages read */
    private void load() {
        if (chat_info == null) return;
        final String partner = chat_info.getId();
        ImServer.call("im/messages?with=" + Uri.encode(partner), TIMManager.getInstance().getUserSig(), null,
                new ImServer.Callback() {
                    @Override
                    public void done(int code, JSONObject json) {
                        JSONArray data = json.optJSONArray("data");
                        if (!ImServer.ok(code) || data == null) return;
                        List<MessageInfo> msgs = new ArrayList<>();
                        for (int i = 0; i < data.length(); i++) {
                            JSONObject m = data.optJSONObject(i);
                            String from = m.optString("from");
                            msgs.add(new MessageInfo(from, m.optString("text"), !from.equals(partner)));
                        }
                        message_layout.setMessages(msgs, chat_info.getChatName());
                        scroll.post(new Runnable() {
                            @Override
                            public void run() {
                                scroll.fullScroll(View.FOCUS_DOWN);
                            }
                        });
                    }
                });
    }

    /** POST im/messages {"to", "text"}; then the chat is read again, so the message shows */
    private void send() {
        String text = et_input.getText().toString().trim();
        if (text.isEmpty() || chat_info == null) return;
        JSONObject body = new JSONObject();
        try {
            body.put("to", chat_info.getId());
            body.put("text", text);
        } catch (JSONException e) {
            return;
        }
        ImServer.call("im/messages", TIMManager.getInstance().getUserSig(), body, new ImServer.Callback() {
            @Override
            public void done(int code, JSONObject json) {
                // Unlike TUIKit, which lists a sent message at once with a sending state, here it
                // appears only after the server accepts it and the chat is reloaded; on failure
                // the text stays in the input.
                if (ImServer.ok(code)) {
                    et_input.setText("");
                    load();
                } else {
                    Toast.makeText(getContext(), json.optString("message"), Toast.LENGTH_SHORT).show();
                }
            }
        });
    }
}
