package io.rong.imlib.model;

// Stand-in for Rong IM's io.rong.imlib.model.UserInfo (Rong IM can't be had).

import android.net.Uri;

public class UserInfo {
    private final String user_id;
    private final String name;
    private final Uri portrait_uri;
    private String extra;

    public UserInfo(String userId, String name, Uri portraitUri) {
        this.user_id = userId;
        this.name = name;
        this.portrait_uri = portraitUri;
    }

    public String getUserId() {
        return user_id;
    }

    public String getName() {
        return name;
    }

    public Uri getPortraitUri() {
        return portrait_uri;
    }

    /**
     * Always null here: unlike Rong IM's UserInfo, this stub has no setExtra.
     */
    public String getExtra() {
        return extra;
    }
}
