/*
 * Record holding a user id, nick name, avatar url, content, update time and status.
 */
package com.cybetix.beans;

public class IMGroupBean extends IBaseBeans {
    public String user_id;
    public String nick_name;
    public String profile_url;
    public String content;
    public long updated_at;
    public int status;
}
