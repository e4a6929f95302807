package com.cybetix;

import com.google.gson.Gson;

import java.text.SimpleDateFormat;
import java.util.Collections;
import java.util.Date;
import java.util.HashSet;
import java.util.Locale;
import java.util.Set;

/**
 * Shared values of the app: the Gson instance, the time format and the in-memory state of likes,
 * favourites and follows.
 */
public class Constant {
    public static final Gson gson = new Gson();

    /**
     * Ids the login user liked, starred (favourite) and follows. Kept in memory only; the sets are
     * synchronized because background parsers add to them.
     */
    public static final Set<String> like_ids = Collections.synchronizedSet(new HashSet<String>());
    public static final Set<String> star_ids = Collections.synchronizedSet(new HashSet<String>());
    public static final Set<String> followed_ids = Collections.synchronizedSet(new HashSet<String>());

    /**
     * Set when posts or the login user's info changed, so PVMain reloads its list on the next
     * attach and clears them.
     */
    public static boolean posts_changed = false;
    public static boolean user_changed = false;

    /**
     * Milliseconds since the epoch as "yyyy-MM-dd HH:mm" in the local time zone.
     */
    public static String fmtTime(long ms) {
        // SimpleDateFormat is not thread safe, so each call makes its own.
        return new SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.getDefault()).format(new Date(ms));
    }
}
