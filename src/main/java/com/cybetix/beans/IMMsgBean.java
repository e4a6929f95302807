/*
 * Chat message record: dir holds one of the dir_ constants below, and status holds one of the
 * status_ constants.
 */
package com.cybetix.beans;

public class IMMsgBean extends IBaseBeans {

    public static final int dir_to = 1; //发向对方
    public static final int dir_from = 2; //从对方发来

    public static final int status_ok = 1;
    public static final int status_draft = 2; //草稿
    public static final int status_sending = 3; //正在发送
    public static final int status_failed = 100; //发送失败

    public String content;
    public long updated_at;
    public int dir;
    public int status;
    public String nick_name;
    public String profile_url;
}
