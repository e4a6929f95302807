/*
 * Unlike TUIKit's MessageLayout, which is a RecyclerView, this is a plain LinearLayout that
 * removes and rebuilds every row on each setMessages call, and it shows text messages only.
 */
package com.tencent.qcloud.tim.uikit.modules.chat.layout.message;

// Stand-in for Tencent TUIKit's com.tencent.qcloud.tim.uikit.modules.chat.layout.message.MessageLayout
// (TUIKit can't be had): the rows of a chat, built in code; the sender's icon (a letter) reports
// clicks, a row reports long clicks.

import android.content.Context;
import android.graphics.Color;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.tencent.qcloud.tim.uikit.modules.message.MessageInfo;

import java.util.List;

public class MessageLayout extends LinearLayout {
    public interface OnItemClickListener {
        void onMessageLongClick(View view, int position, MessageInfo messageInfo);

        void onUserIconClick(View view, int position, MessageInfo messageInfo);
    }

    private OnItemClickListener listener;

    public MessageLayout(Context ctx) {
        super(ctx);
        setOrientation(VERTICAL);
    }

    public void setOnItemClickListener(OnItemClickListener l) {
        listener = l;
    }

    /** shows the messages, oldest first; partnerName labels the other side's icon */
    public void setMessages(List<MessageInfo> msgs, String partnerName) {
        removeAllViews();
        Context ctx = getContext();
        for (int i = 0; i < msgs.size(); i++) {
            final int position = i;
            final MessageInfo mi = msgs.get(i);
            String name = mi.isSelf() ? "我" : (TextUtils.isEmpty(partnerName) ? mi.getFromUser() : partnerName);

            LinearLayout row = new LinearLayout(ctx);
            row.setGravity(mi.isSelf() ? Gravity.END : Gravity.START);
            row.setPadding(16, 8, 16, 8);
            TextView icon = new TextView(ctx);
            icon.setText(name.substring(0, 1));
            icon.setGravity(Gravity.CENTER);
            icon.setBackgroundColor(Color.LTGRAY);
            TextView text = new TextView(ctx);
            text.setText(mi.getText());
            text.setTextColor(Color.BLACK);
            text.setBackgroundColor(mi.isSelf() ? 0xFFB2E281 : Color.WHITE);
            text.setPadding(16, 8, 16, 8);
            LayoutParams icon_lp = new LayoutParams(80, 80);
            if (mi.isSelf()) {
                row.addView(text);
                row.addView(icon, icon_lp);
            } else {
                row.addView(icon, icon_lp);
                row.addView(text);
            }

            icon.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (listener != null) listener.onUserIconClick(v, position, mi);
                }
            });
            row.setOnLongClickListener(new OnLongClickListener() {
                @Override
                public boolean onLongClick(View v) {
                    if (listener != null) listener.onMessageLongClick(v, position, mi);
                    return listener != null;
                }
            });
            addView(row);
        }
    }
}
