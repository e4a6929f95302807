/*
 * Post bean used for both comments and replies: an empty pid marks a top-level comment, and
 * replies collects child replies outside serialization.
 */
package com.cybetix.beans;

import android.text.TextUtils;

import java.util.LinkedList;
import java.util.List;

public class CommentBean extends PostBean {
    public String pid;

    public boolean isComment() {
        return TextUtils.isEmpty(pid);
    }

    public transient final List<ReplyBean> replies = new LinkedList<>();

    @Override
    public boolean valid() {
        return null != user && identi != null;
    }
}
