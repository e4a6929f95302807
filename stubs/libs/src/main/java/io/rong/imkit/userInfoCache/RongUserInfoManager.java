package io.rong.imkit.userInfoCache;

// Stand-in for Rong IM's io.rong.imkit.userInfoCache.RongUserInfoManager (Rong IM can't be had): holds
// the user infos handed to RongIM.refreshUserInfoCache and asks the app's UserInfoProvider for others.

import io.rong.imkit.RongIM;
import io.rong.imlib.model.UserInfo;

import java.util.HashMap;
import java.util.Map;

public class RongUserInfoManager {
    private static final RongUserInfoManager sInst = new RongUserInfoManager();
    private final Map<String, UserInfo> cache = new HashMap<>();
    private RongIM.UserInfoProvider provider;

    public static RongUserInfoManager getInstance() {
        return sInst;
    }

    public void setProvider(RongIM.UserInfoProvider provider) {
        this.provider = provider;
    }

    public synchronized void put(UserInfo info) {
        cache.put(info.getUserId(), info);
    }

    /**
     * The cached info, else what the provider answers (cached when not null); null while unknown.
     */
    public UserInfo getUserInfo(String userId) {
        UserInfo info;
        synchronized (this) {
            info = cache.get(userId);
        }
        if (info == null && provider != null) {
            info = provider.getUserInfo(userId);
            if (info != null) {
                put(info);
            }
        }
        return info;
    }
}
