// Stands in for the app's backend (which can't be had): the in-memory state, seeded from seed.json,
// and every endpoint of shared/api.md (sections A-I), plus uploads (oss/) and the IM stand-ins' im/ calls.
package stubserver;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.io.UncheckedIOException;
import java.io.UnsupportedEncodingException;
import java.net.URLConnection;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Set;
import java.util.UUID;
import java.util.function.Predicate;

class Backend {

    static final String NORMAL = "ENTITY_STATUS_NORMAL";

    /** An error answer: HTTP status + {"message": ...}. */
    static class HttpErr extends RuntimeException {
        final int code;

        HttpErr(int code, String msg) {
            super(msg);
            this.code = code;
        }
    }

    /** A served file. */
    static class Blob {
        final byte[] bytes;
        final String type;

        Blob(byte[] bytes, String type) {
            this.bytes = bytes;
            this.type = type;
        }
    }

    /** One request: method, path without outer slashes, form-decoded query, body, bearer token. */
    static class Req {
        final String method, path, bearer;
        final Map<String, String> query = new HashMap<>();
        final byte[] body;
        final List<String> args = new ArrayList<>();

        Req(String method, String path, String rawQuery, byte[] body, String auth) throws UnsupportedEncodingException {
            this.method = method.toUpperCase();
            this.path = path.trim().replaceAll("/+", "/").replaceAll("^/|/$", "");
            this.body = body;
            this.bearer = auth != null && auth.regionMatches(true, 0, "Bearer ", 0, 7) ? auth.substring(7).trim() : null;
            for (String kv : rawQuery == null ? new String[0] : rawQuery.split("&")) {
                int i = kv.indexOf('=');
                String k = URLDecoder.decode(i < 0 ? kv : kv.substring(0, i), "UTF-8").trim();
                if (!k.isEmpty()) {
                    query.put(k, i < 0 ? "" : URLDecoder.decode(kv.substring(i + 1), "UTF-8").trim());
                }
            }
        }

        /** Matches the path against a pattern whose "*" segments are captured into args. */
        boolean is(String pattern) {
            String[] p = pattern.split("/"), s = path.split("/");
            if (p.length != s.length) {
                return false;
            }
            args.clear();
            for (int i = 0; i < p.length; i++) {
                if (p[i].equals("*")) {
                    args.add(s[i]);
                } else if (!p[i].equals(s[i])) {
                    return false;
                }
            }
            return true;
        }

        String a(int i) {
            return args.get(i);
        }

        String q(String k) {
            String v = query.get(k);
            return v == null || v.isEmpty() ? null : v;
        }

        int qi(String k, int def) {
            String v = q(k);
            return v == null ? def : Integer.parseInt(v);
        }

        JsonObject json() {
            String s = new String(body, StandardCharsets.UTF_8).trim();
            return s.isEmpty() ? new JsonObject() : JsonParser.parseString(s).getAsJsonObject();
        }
    }

    final Map<String, String> smsCodes = new HashMap<>();
    private final Random rnd = new Random();
    private long lastId = 1000000;
    private final JsonObject appVersion;
    private final Map<String, JsonObject> dict = new LinkedHashMap<>(), univs = new LinkedHashMap<>(),
            topics = new LinkedHashMap<>(), users = new LinkedHashMap<>(), posts = new LinkedHashMap<>(),
            replies = new LinkedHashMap<>();
    private final Map<String, String> tokens = new HashMap<>(), sigs = new HashMap<>(), userSig = new HashMap<>();
    private final List<JsonObject> members = new ArrayList<>(), likes = new ArrayList<>(), favs = new ArrayList<>(),
            follows = new ArrayList<>(), visits = new ArrayList<>(), blocks = new ArrayList<>(),
            reports = new ArrayList<>(), feedback = new ArrayList<>(), imMsgs = new ArrayList<>();
    private final Map<String, List<JsonObject>> educations = new HashMap<>(), sysMsgs = new HashMap<>();
    private final Map<String, byte[]> files = new HashMap<>();

    Backend() {
        JsonObject seed;
        try (Reader in = new InputStreamReader(StubServer.class.getResourceAsStream("seed.json"), StandardCharsets.UTF_8)) {
            seed = JsonParser.parseReader(in).getAsJsonObject();
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        int seq = 0;
        for (JsonElement e : seed.getAsJsonArray("dictionary")) {
            JsonObject d = e.getAsJsonObject();
            d.addProperty("status", NORMAL);
            d.addProperty("seq", ++seq);
            dict.put(s(d, "id"), d);
        }
        for (JsonElement e : seed.getAsJsonArray("universities")) {
            JsonObject u = e.getAsJsonObject();
            String uid = s(u, "id");
            u.addProperty("status", NORMAL);
            univs.put(uid, u);
            for (JsonElement te : (JsonArray) u.remove("topics")) {
                JsonObject t = te.getAsJsonObject();
                JsonArray subs = (JsonArray) t.remove("sub_topics");
                addTopic(t, uid, "", ++seq);
                for (JsonElement se : subs) {
                    addTopic(se.getAsJsonObject(), uid, s(t, "id"), ++seq);
                }
            }
        }
        appVersion = seed.getAsJsonObject("app_version");
    }

    private void addTopic(JsonObject t, String univId, String pid, int seq) {
        t.addProperty("pid", pid);
        t.addProperty("univ_id", univId);
        t.addProperty("seq", seq);
        if (!t.has("description")) {
            t.addProperty("description", "");
        }
        topics.put(s(t, "id"), t);
    }

    Object handle(Req r) {
        String m = r.method;
        if (r.path.startsWith("oss/")) {
            return oss(r);
        } else if (r.is("im/messages")) {
            return m.equals("POST") ? imSend(r) : imRead(r);
        } else if (r.is("im/conversations")) {
            return imConversations(r);
        } else if (r.is("rpc/app/version")) {
            return appVersion.deepCopy();
        } else if (r.is("rpc/sms/send/*")) {
            return sendSms(r.a(0));
        } else if (r.is("rpc/auth/login")) {
            return login(r.json());
        } else if (r.is("rpc/auth/register")) {
            return register(r.json());
        } else if (r.is("rpc/auth/reset-password")) {
            return resetPassword(r.json());
        } else if (r.is("rpc/dictionary")) {
            String pid = r.q("pid");
            JsonObject res = new JsonObject();
            page(r, select(dict.values(), d -> eq(s(d, "pid"), pid), false), res);
            return res;
        } else if (r.is("rpc/feedback")) {
            return addFeedback(r);
        } else if (r.is("rpc/messages")) {
            JsonObject res = new JsonObject();
            List<JsonObject> l = new ArrayList<>(sysMsgs.getOrDefault(caller(r), Collections.<JsonObject>emptyList()));
            Collections.reverse(l);
            page(r, l, res);
            return res;
        } else if (r.is("rpc/forum/universities")) {
            return universities(r);
        } else if (r.is("rpc/forum/universities/*/topics")) {
            String uid = s(univ(r.a(0)), "id");
            JsonObject res = new JsonObject();
            page(r, select(topics.values(), t -> eq(s(t, "univ_id"), uid), false), res);
            return res;
        } else if (r.is("rpc/forum/universities/*/users") || r.is("rpc/forum/universities/*/admins")) {
            String uid = s(univ(r.a(0)), "id");
            List<JsonObject> l = select(members, x -> eq(s(x, "univ_id"), uid), false);
            return identityList(r, r.path.endsWith("admins") && l.size() > 1 ? l.subList(0, 1) : l);
        } else if (r.is("rpc/forum/universities/*/join")) {
            return join(r);
        } else if (r.is("rpc/forum/universities/*/leave")) {
            members.remove(myMembership(r));
            return new JsonObject();
        } else if (r.is("rpc/forum/universities/*/me")) {
            JsonObject x = myMembership(r);
            x.addProperty("identity", need(r.json(), "identity"));
            x.addProperty("updated_at", now());
            return x.deepCopy();
        } else if (r.is("rpc/forum/posts")) {
            if (m.equals("POST")) {
                return createPost(r);
            }
            String univ = r.q("univ_id"), topic = r.q("topic_id");
            return postList(r, select(posts.values(), p -> !p.has("pid") && (univ == null || eq(univ, s(p, "univ_id")))
                    && (topic == null || eq(topic, s(p, "topic_id"))), true));
        } else if (r.is("rpc/forum/posts/*") || r.is("rpc/forum/post-comments/*")) {
            if (m.equals("PATCH")) {
                return editPost(r);
            } else if (m.equals("DELETE")) {
                removePost(s(ownPost(r), "id"));
                return new JsonObject();
            }
            throw new HttpErr(405, "method not allowed");
        } else if (r.is("rpc/forum/posts/*/like") || r.is("rpc/forum/posts/*/unlike")) {
            return mark(r, likes, r.path.endsWith("/like"));
        } else if (r.is("rpc/forum/posts/*/favorite") || r.is("rpc/forum/posts/*/unfavorite")) {
            return mark(r, favs, r.path.endsWith("/favorite"));
        } else if (r.is("rpc/forum/posts/*/likes") || r.is("rpc/forum/posts/*/favorites")) {
            String id = r.a(0);
            return markList(r, select(r.path.endsWith("likes") ? likes : favs, x -> eq(s(x, "to_id"), id), true));
        } else if (r.is("rpc/forum/post-comments")) {
            return m.equals("POST") ? createComment(r) : commentList(r);
        } else if (r.is("rpc/forum/post-comment-replies/fetch")) {
            Set<String> ids = new HashSet<>(Arrays.asList(String.valueOf(r.q("comment_ids")).split(",")));
            JsonObject res = maps("user_map", "user_univ_map");
            for (JsonObject x : page(r, select(replies.values(), x -> ids.contains(s(x, "post_id")), false), res)) {
                addReplyUsers(res, x);
            }
            return res;
        } else if (r.is("rpc/forum/post-comment-replies")) {
            return createReply(r);
        } else if (r.is("rpc/forum/post-comment-replies/*")) {
            return editReply(r);
        } else if (r.is("rpc/forum/users")) {
            String code = r.q("code");
            List<JsonObject> l = new ArrayList<>();
            for (JsonObject u : select(users.values(), u -> eq(code, s(u, "code")), false)) {
                l.add(userOut(u));
            }
            JsonObject res = maps("ext_map");
            for (JsonObject u : page(r, l, res)) {
                res.getAsJsonObject("ext_map").add(s(u, "id"), u);
            }
            return res;
        } else if (r.is("rpc/forum/users/*/info")) {
            return userInfo(r);
        } else if (r.is("rpc/forum/users/*/follow") || r.is("rpc/forum/users/*/unfollow")) {
            return relate(r, follows, r.path.endsWith("/follow"), "关注");
        } else if (r.is("rpc/forum/users/*/block") || r.is("rpc/forum/users/*/unblock")) {
            return relate(r, blocks, r.path.endsWith("/block"), "屏蔽");
        } else if (r.is("rpc/forum/visitors") || r.is("rpc/forum/followers") || r.is("rpc/forum/followings")) {
            return relationList(r, r.is("rpc/forum/visitors") ? visits : follows, !r.path.endsWith("followings"));
        } else if (r.is("rpc/forum/me/info")) {
            JsonObject u = users.get(caller(r));
            if (!m.equals("GET")) {
                patchMe(u, r.json());
            }
            JsonObject o = userOut(u);
            o.addProperty("phone", s(u, "phone"));
            if (userSig.containsKey(s(u, "id"))) {
                o.addProperty("im_usig", userSig.get(s(u, "id")));
            }
            addInfo(o, u, s(u, "id"));
            return o;
        } else if (r.is("rpc/forum/me/educations")) {
            return setEducations(caller(r), r.json());
        } else if (r.is("rpc/forum/me/educations/*")) {
            String id = r.a(0);
            if (!educations.getOrDefault(caller(r), new ArrayList<JsonObject>()).removeIf(e -> eq(id, s(e, "id")))) {
                throw new HttpErr(404, "教育经历不存在");
            }
            return new JsonObject();
        } else if (r.is("rpc/forum/me/posts")) {
            String id = r.q("id") != null ? r.q("id") : caller(r);
            return postList(r, select(posts.values(), p -> !p.has("pid") && eq(id, s(p, "user_id")), true));
        } else if (r.is("rpc/forum/me/favorites")) {
            String me = caller(r);
            return markList(r, select(favs, x -> eq(me, s(x, "from_id")), true));
        } else if (r.is("rpc/forum/me/responses")) {
            return responses(r);
        } else if (r.is("rpc/forum/me/blacklist")) {
            return relationList(r, blocks, false);
        } else if (r.is("rpc/forum/me/universities")) {
            String id = r.q("id") != null ? r.q("id") : caller(r);
            JsonObject res = maps("univ_map");
            for (JsonObject x : page(r, select(members, x -> eq(id, s(x, "user_id")), false), res)) {
                res.getAsJsonObject("univ_map").add(s(x, "univ_id"), univOut(univs.get(s(x, "univ_id"))));
            }
            return res;
        } else if (r.is("rpc/forum/im/user-sig")) {
            String me = caller(r), sig = userSig.get(me);
            if (sig == null) {
                sig = randomToken();
                userSig.put(me, sig);
                sigs.put(sig, me);
            }
            return obj("sig", sig);
        } else if (r.is("rpc/forum/reports")) {
            return addReport(r);
        }
        throw new HttpErr(404, "no such endpoint: " + m + " " + r.path);
    }

    // ---- helpers ----

    static String s(JsonObject o, String k) {
        JsonElement e = o == null ? null : o.get(k);
        return e == null || !e.isJsonPrimitive() ? null : e.getAsString();
    }

    static boolean eq(String a, String b) {
        return a != null && a.equals(b);
    }

    static String need(JsonObject o, String k) {
        String v = s(o, k);
        if (v == null || v.trim().isEmpty()) {
            throw new HttpErr(400, "缺少 " + k);
        }
        return v.trim();
    }

    /** Builds an object from key/value pairs; null values are left out. */
    static JsonObject obj(Object... kv) {
        JsonObject o = new JsonObject();
        for (int i = 0; i < kv.length; i += 2) {
            Object v = kv[i + 1];
            if (v instanceof JsonElement) {
                o.add((String) kv[i], (JsonElement) v);
            } else if (v instanceof Number) {
                o.addProperty((String) kv[i], (Number) v);
            } else if (v instanceof Boolean) {
                o.addProperty((String) kv[i], (Boolean) v);
            } else if (v != null) {
                o.addProperty((String) kv[i], v.toString());
            }
        }
        return o;
    }

    static JsonObject maps(String... names) {
        JsonObject o = new JsonObject();
        for (String n : names) {
            o.add(n, new JsonObject());
        }
        return o;
    }

    static List<JsonObject> select(Collection<JsonObject> c, Predicate<JsonObject> f, boolean newestFirst) {
        List<JsonObject> l = new ArrayList<>();
        for (JsonObject o : c) {
            if (f.test(o)) {
                l.add(o);
            }
        }
        if (newestFirst) {
            Collections.reverse(l);
        }
        return l;
    }

    static int count(Collection<JsonObject> c, Predicate<JsonObject> f) {
        return select(c, f, false).size();
    }

    static JsonObject find(Collection<JsonObject> c, Predicate<JsonObject> f) {
        List<JsonObject> l = select(c, f, false);
        return l.isEmpty() ? null : l.get(0);
    }

    /** Puts total and the asked page (pagination.idx = page index, pagination.size) into res; returns the page. */
    static List<JsonObject> page(Req r, List<JsonObject> all, JsonObject res) {
        int size = r.qi("pagination.size", Integer.MAX_VALUE), idx = Math.max(0, r.qi("pagination.idx", 0));
        int from = (int) Math.min((long) idx * Math.max(size, 0), all.size());
        int to = (int) Math.min((long) from + Math.max(size, 0), all.size());
        List<JsonObject> l = all.subList(from, to);
        JsonArray data = new JsonArray();
        for (JsonObject o : l) {
            data.add(o);
        }
        res.addProperty("total", all.size());
        res.add("data", data);
        return l;
    }

    private String newId() {
        return String.valueOf(++lastId);
    }

    private static long now() {
        return System.currentTimeMillis();
    }

    private static String randomToken() {
        return UUID.randomUUID().toString().replace("-", "");
    }

    private String callerOrNull(Req r) {
        return r.bearer == null ? null : tokens.get(r.bearer);
    }

    private String caller(Req r) {
        String id = callerOrNull(r);
        if (id == null) {
            throw new HttpErr(401, "请先登录");
        }
        return id;
    }

    private JsonObject user(String id) {
        JsonObject u = users.get(id);
        if (u == null) {
            throw new HttpErr(404, "用户不存在");
        }
        return u;
    }

    private JsonObject univ(String id) {
        JsonObject u = univs.get(id);
        if (u == null) {
            throw new HttpErr(404, "大学不存在");
        }
        return u;
    }

    private JsonObject membership(String userId, String univId) {
        return find(members, x -> eq(userId, s(x, "user_id")) && eq(univId, s(x, "univ_id")));
    }

    private JsonObject myMembership(Req r) {
        JsonObject x = membership(caller(r), r.a(0));
        if (x == null) {
            throw new HttpErr(404, "不是该大学的成员");
        }
        return x;
    }

    /** A user as others see it: no password, no phone, counters computed. */
    private JsonObject userOut(JsonObject u) {
        JsonObject o = u.deepCopy();
        o.remove("secret");
        o.remove("phone");
        String id = s(u, "id");
        o.addProperty("follower_cnt", count(follows, x -> eq(id, s(x, "to_id"))));
        o.addProperty("following_cnt", count(follows, x -> eq(id, s(x, "from_id"))));
        return o;
    }

    private JsonObject univOut(JsonObject u) {
        JsonObject o = u.deepCopy();
        o.addProperty("member_cnt", count(members, x -> eq(s(u, "id"), s(x, "univ_id"))));
        return o;
    }

    /** A post or comment with its counters. */
    private JsonObject postOut(JsonObject p) {
        JsonObject o = p.deepCopy();
        String id = s(p, "id");
        o.addProperty("replies_cnt", count(posts.values(), x -> eq(id, s(x, "pid"))) + count(replies.values(), x -> eq(id, s(x, "post_id"))));
        o.addProperty("like_cnt", count(likes, x -> eq(id, s(x, "to_id"))));
        o.addProperty("favorite_cnt", count(favs, x -> eq(id, s(x, "to_id"))));
        o.addProperty("shared_cnt", 0);
        return o;
    }

    private void addUser(JsonObject res, String id) {
        if (id != null && users.containsKey(id)) {
            res.getAsJsonObject("user_map").add(id, userOut(users.get(id)));
        }
    }

    /** user_univ_map[userId] = that user's membership in univId, when there is one. */
    private void addIdenti(JsonObject res, String univId, String userId) {
        JsonObject x = membership(userId, univId);
        if (x != null) {
            res.getAsJsonObject("user_univ_map").add(userId, x.deepCopy());
        }
    }

    private void addPostMaps(JsonObject res, JsonObject p) {
        addUser(res, s(p, "user_id"));
        addIdenti(res, s(p, "univ_id"), s(p, "user_id"));
        if (topics.containsKey(s(p, "sub_topic_id"))) {
            res.getAsJsonObject("topic_map").add(s(p, "sub_topic_id"), topics.get(s(p, "sub_topic_id")).deepCopy());
        }
    }

    private void addReplyUsers(JsonObject res, JsonObject x) {
        for (String k : new String[]{"from_user_id", "to_user_id"}) {
            addUser(res, s(x, k));
            addIdenti(res, s(x, "univ_id"), s(x, k));
        }
    }

    private JsonArray followedBy(String me) {
        JsonArray a = new JsonArray();
        for (JsonObject x : follows) {
            if (eq(me, s(x, "from_id"))) {
                a.add(s(x, "to_id"));
            }
        }
        return a;
    }

    // ---- auth ----

    private JsonObject sendSms(String phone) {
        String code = String.format("%06d", rnd.nextInt(1000000));
        smsCodes.put(phone, code);
        // The code is printed on this server's console rather than sent to the phone as a text
        // message.
        System.out.println("SMS code for " + phone + " : " + code);
        return new JsonObject();
    }

    private JsonObject userByPhone(String phone) {
        return find(users.values(), u -> eq(phone, s(u, "phone")));
    }

    private void checkCode(JsonObject b) {
        String code = s(b, "code");
        if (code == null || !code.trim().equals(smsCodes.get(s(b, "key")))) {
            throw new HttpErr(400, "验证码错误");
        }
    }

    private JsonObject register(JsonObject b) {
        String phone = need(b, "key"), secret = need(b, "secret");
        checkCode(b);
        if (userByPhone(phone) != null) {
            throw new HttpErr(400, "该手机号已注册");
        }
        String id = newId();
        users.put(id, obj("id", id, "phone", phone, "secret", secret, "status", NORMAL, "nick_name", "", "profile_url", "",
                "birth_year", 0, "visit_cnt", 0, "code", String.valueOf(880000 + users.size() + 1)));
        return obj("id", id);
    }

    private JsonObject resetPassword(JsonObject b) {
        String phone = need(b, "key"), secret = need(b, "secret");
        checkCode(b);
        JsonObject u = userByPhone(phone);
        if (u == null) {
            throw new HttpErr(400, "该手机号未注册");
        }
        u.addProperty("secret", secret);
        return new JsonObject();
    }

    private JsonObject login(JsonObject b) {
        JsonObject u = userByPhone(s(b, "key"));
        String secret = s(b, "secret");
        if (u == null || secret == null || !secret.trim().equals(s(u, "secret").trim())) {
            throw new HttpErr(400, "手机号或密码错误");
        }
        String token = randomToken();
        tokens.put(token, s(u, "id"));
        JsonObject me = userOut(u);
        me.addProperty("phone", s(u, "phone"));
        return obj("refresh_token", token, "user", me);
    }

    // ---- universities ----

    private JsonObject universities(Req r) {
        String id = r.q("id");
        JsonObject res = maps("dict_map");
        for (JsonObject u : page(r, select(univs.values(), u -> id == null || eq(id, s(u, "id")), false), res)) {
            JsonObject prov = dict.get(s(u, "province_id"));
            if (prov != null) {
                res.getAsJsonObject("dict_map").add(s(prov, "id"), prov.deepCopy());
            }
        }
        JsonArray data = new JsonArray();
        for (JsonElement e : res.getAsJsonArray("data")) {
            data.add(univOut(e.getAsJsonObject()));
        }
        res.add("data", data);
        return res;
    }

    private JsonObject identityList(Req r, List<JsonObject> l) {
        JsonObject res = maps("user_map");
        for (JsonObject x : page(r, l, res)) {
            addUser(res, s(x, "user_id"));
        }
        return res;
    }

    private JsonObject join(Req r) {
        String me = caller(r), uid = s(univ(r.a(0)), "id"), identity = r.q("identity");
        if (membership(me, uid) != null) {
            throw new HttpErr(409, "已经加入该大学");
        }
        if (identity == null) {
            throw new HttpErr(400, "缺少 identity");
        }
        JsonObject x = obj("id", newId(), "univ_id", uid, "user_id", me, "identity", identity, "status", NORMAL, "updated_at", now());
        members.add(x);
        return x.deepCopy();
    }

    // ---- posts, comments, replies ----

    private JsonObject postList(Req r, List<JsonObject> l) {
        JsonObject res = maps("user_map", "topic_map", "user_univ_map");
        for (JsonObject p : page(r, l, res)) {
            addPostMaps(res, p);
        }
        JsonArray data = new JsonArray();
        for (JsonElement e : res.getAsJsonArray("data")) {
            data.add(postOut(e.getAsJsonObject()));
        }
        res.add("data", data);
        return res;
    }

    private JsonObject createPost(Req r) {
        String me = caller(r);
        JsonObject b = r.json();
        String title = need(b, "title");
        JsonObject sub = topics.get(need(b, "sub_topic_id"));
        if (sub == null) {
            throw new HttpErr(400, "话题不存在");
        }
        String topic = s(b, "topic_id") != null ? s(b, "topic_id") : s(sub, "pid");
        String univ = s(b, "univ_id") != null ? s(b, "univ_id") : s(sub, "univ_id");
        JsonObject p = obj("id", newId(), "univ_id", univ, "topic_id", topic, "sub_topic_id", s(sub, "id"), "user_id", me,
                "title", title, "status", NORMAL, "created_at", now(), "img_urls", s(b, "img_urls"));
        posts.put(s(p, "id"), p);
        return postOut(p);
    }

    private JsonObject createComment(Req r) {
        String me = caller(r);
        JsonObject b = r.json();
        JsonObject p = posts.get(need(b, "pid"));
        if (p == null) {
            throw new HttpErr(404, "帖子不存在");
        }
        JsonObject c = obj("id", newId(), "pid", s(p, "id"), "univ_id", s(p, "univ_id"), "topic_id", s(p, "topic_id"),
                "sub_topic_id", s(p, "sub_topic_id"), "user_id", me, "title", need(b, "title"), "status", NORMAL,
                "created_at", now(), "img_urls", s(b, "img_urls"));
        posts.put(s(c, "id"), c);
        return postOut(c);
    }

    private JsonObject ownPost(Req r) {
        JsonObject p = posts.get(r.a(0));
        if (p == null) {
            throw new HttpErr(404, "内容已删除");
        }
        if (!eq(caller(r), s(p, "user_id"))) {
            throw new HttpErr(403, "只能修改自己的内容");
        }
        return p;
    }

    /** PATCH of a post or comment: the body is its new content (no img_urls = no pictures). */
    private JsonObject editPost(Req r) {
        JsonObject p = ownPost(r), b = r.json();
        p.addProperty("title", need(b, "title"));
        if (s(b, "sub_topic_id") != null && topics.containsKey(s(b, "sub_topic_id"))) {
            p.addProperty("sub_topic_id", s(b, "sub_topic_id"));
            p.addProperty("topic_id", s(topics.get(s(b, "sub_topic_id")), "pid"));
        }
        p.remove("img_urls");
        if (s(b, "img_urls") != null) {
            p.addProperty("img_urls", s(b, "img_urls"));
        }
        return postOut(p);
    }

    /** Removes a post or comment with its comments, their replies, likes and favourites. */
    private void removePost(String id) {
        posts.remove(id);
        for (JsonObject c : select(posts.values(), x -> eq(id, s(x, "pid")), false)) {
            removePost(s(c, "id"));
        }
        replies.values().removeIf(x -> eq(id, s(x, "post_id")));
        likes.removeIf(x -> eq(id, s(x, "to_id")));
        favs.removeIf(x -> eq(id, s(x, "to_id")));
    }

    /** like/unlike, favorite/unfavorite: idempotent. */
    private JsonObject mark(Req r, List<JsonObject> recs, boolean on) {
        String me = caller(r), id = r.a(0);
        if (!posts.containsKey(id)) {
            throw new HttpErr(404, "内容已删除");
        }
        JsonObject old = find(recs, x -> eq(me, s(x, "from_id")) && eq(id, s(x, "to_id")));
        if (on && old == null) {
            recs.add(obj("id", newId(), "from_id", me, "to_id", id, "updated_at", now()));
        } else if (!on && old != null) {
            recs.remove(old);
        }
        return postOut(posts.get(id));
    }

    private JsonObject markList(Req r, List<JsonObject> l) {
        JsonObject res = maps("user_map", "post_map", "topic_map", "user_univ_map");
        for (JsonObject x : page(r, l, res)) {
            JsonObject p = posts.get(s(x, "to_id"));
            addUser(res, s(x, "from_id"));
            res.getAsJsonObject("post_map").add(s(p, "id"), postOut(p));
            addPostMaps(res, p);
        }
        return res;
    }

    private JsonObject commentList(Req r) {
        String pid = r.q("pid");
        JsonObject res = maps("user_map", "topic_map", "user_univ_map");
        List<JsonObject> page = page(r, select(posts.values(), c -> eq(pid, s(c, "pid")), false), res);
        JsonArray data = new JsonArray(), reps = new JsonArray();
        for (JsonObject c : page) {
            data.add(postOut(c));
            addPostMaps(res, c);
            for (JsonObject x : select(replies.values(), x -> eq(s(c, "id"), s(x, "post_id")), false)) {
                reps.add(x.deepCopy());
                addReplyUsers(res, x);
            }
        }
        res.add("data", data);
        res.add("replies", reps);
        return res;
    }

    private JsonObject createReply(Req r) {
        String me = caller(r);
        JsonObject b = r.json();
        JsonObject c = posts.get(s(b, "comment_id") != null ? s(b, "comment_id") : need(b, "post_id"));
        if (c == null) {
            throw new HttpErr(404, "评论不存在");
        }
        String to = users.containsKey(s(b, "to_user_id")) ? s(b, "to_user_id") : s(c, "user_id");
        JsonObject x = obj("id", newId(), "post_id", s(c, "id"), "from_user_id", me, "to_user_id", to,
                "content", need(b, "content"), "univ_id", s(c, "univ_id"), "status", NORMAL, "updated_at", now());
        replies.put(s(x, "id"), x);
        return x.deepCopy();
    }

    private JsonObject editReply(Req r) {
        JsonObject x = replies.get(r.a(0));
        if (x == null) {
            throw new HttpErr(404, "回复已删除");
        }
        if (!eq(caller(r), s(x, "from_user_id"))) {
            throw new HttpErr(403, "只能修改自己的回复");
        }
        if (r.method.equals("DELETE")) {
            replies.remove(s(x, "id"));
            return new JsonObject();
        } else if (r.method.equals("PATCH")) {
            x.addProperty("content", need(r.json(), "content"));
            x.addProperty("updated_at", now());
            return x.deepCopy();
        }
        throw new HttpErr(405, "method not allowed");
    }

    // ---- users ----

    /** educations (by seq) and dict_map: names of the user's places + followed_ids of the caller. */
    private void addInfo(JsonObject o, JsonObject u, String me) {
        JsonArray eds = new JsonArray();
        for (JsonObject e : educations.getOrDefault(s(u, "id"), Collections.<JsonObject>emptyList())) {
            eds.add(e.deepCopy());
        }
        o.add("educations", eds);
        JsonObject dm = new JsonObject();
        for (String k : new String[]{"location_province_id", "location_city_id", "home_province_id", "home_city_id"}) {
            if (dict.containsKey(s(u, k))) {
                dm.add(s(u, k), dict.get(s(u, k)).deepCopy());
            }
        }
        dm.add("followed_ids", followedBy(me));
        o.add("dict_map", dm);
    }

    private JsonObject userInfo(Req r) {
        JsonObject u = user(r.a(0));
        String id = s(u, "id"), me = callerOrNull(r);
        if (me != null && !me.equals(id)) {
            if (!visits.removeIf(x -> eq(me, s(x, "from_id")) && eq(id, s(x, "to_id")))) {
                u.addProperty("visit_cnt", u.get("visit_cnt").getAsLong() + 1);
            }
            visits.add(obj("id", newId(), "from_id", me, "to_id", id, "updated_at", now()));
        }
        JsonObject o = userOut(u);
        addInfo(o, u, me);
        return o;
    }

    private String nick(String id) {
        JsonObject u = users.get(id);
        return s(u, "nick_name").isEmpty() ? "岛民" + s(u, "code") : s(u, "nick_name");
    }

    private void sysMsg(String userId, String content) {
        sysMsgs.computeIfAbsent(userId, k -> new ArrayList<>()).add(obj("id", newId(), "content", content, "time", now()));
    }

    /** follow/unfollow, block/unblock: 409 when already in that state (unblock of a non-blocked user: 404). */
    private JsonObject relate(Req r, List<JsonObject> recs, boolean on, String what) {
        String me = caller(r), id = s(user(r.a(0)), "id");
        JsonObject old = find(recs, x -> eq(me, s(x, "from_id")) && eq(id, s(x, "to_id")));
        if (on) {
            if (old != null) {
                throw new HttpErr(409, "已经" + what);
            }
            recs.add(obj("id", newId(), "from_id", me, "to_id", id, "updated_at", now()));
            if (recs == follows) {
                sysMsg(id, nick(me) + " 关注了你");
            }
        } else {
            if (old == null) {
                throw new HttpErr(recs == follows ? 409 : 404, "没有" + what);
            }
            recs.remove(old);
        }
        return new JsonObject();
    }

    /** Records where to_id = id (listing from_id's user), or from_id = id (listing to_id's user); id defaults to the caller. */
    private JsonObject relationList(Req r, List<JsonObject> recs, boolean toMe) {
        String id = r.q("id") != null ? r.q("id") : caller(r);
        JsonObject res = maps("user_map");
        for (JsonObject x : page(r, select(recs, x -> eq(id, s(x, toMe ? "to_id" : "from_id")), true), res)) {
            addUser(res, s(x, toMe ? "from_id" : "to_id"));
        }
        res.add("followed_ids", followedBy(callerOrNull(r)));
        return res;
    }

    private void patchMe(JsonObject u, JsonObject b) {
        String[][] keys = {{"nick_name", "nick_name"}, {"profile_url", "profile_url"}, {"gender_type", "gender_type"},
                {"genderType", "gender_type"}, {"emotional_state", "emotional_state"}, {"emotionalState", "emotional_state"},
                {"timetable_url", "timetable_url"}, {"timetableUrl", "timetable_url"}, {"description", "description"},
                {"location_province_id", "location_province_id"}, {"location_city_id", "location_city_id"},
                {"home_province_id", "home_province_id"}, {"home_city_id", "home_city_id"}};
        for (String[] k : keys) {
            if (s(b, k[0]) != null) {
                u.addProperty(k[1], s(b, k[0]).trim());
            }
        }
        if (s(b, "birth_year") != null) {
            u.addProperty("birth_year", Integer.parseInt(s(b, "birth_year").trim()));
        }
    }

    /** The body's data is the caller's complete new set: rows with a known id keep it, others get one. */
    private JsonObject setEducations(String me, JsonObject b) {
        List<JsonObject> old = educations.getOrDefault(me, Collections.<JsonObject>emptyList()), l = new ArrayList<>();
        JsonArray in = b.getAsJsonArray("data");
        if (in == null) {
            throw new HttpErr(400, "缺少 data");
        }
        for (JsonElement e : in) {
            JsonObject x = e.getAsJsonObject();
            String id = find(old, o -> eq(s(x, "id"), s(o, "id"))) != null ? s(x, "id") : newId();
            l.add(obj("id", id, "user_id", me, "university_name", s(x, "university_name"), "degree_type", s(x, "degree_type"),
                    "major", s(x, "major"), "seq", x.has("seq") ? x.get("seq").getAsInt() : l.size() + 1,
                    "start_year", x.has("start_year") ? x.get("start_year").getAsInt() : 0,
                    "end_year", x.has("end_year") ? x.get("end_year").getAsInt() : 0));
        }
        l.sort(Comparator.comparingInt(x -> x.get("seq").getAsInt()));
        educations.put(me, l);
        JsonArray data = new JsonArray();
        for (JsonObject x : l) {
            data.add(x.deepCopy());
        }
        return obj("data", data);
    }

    /** Others' comments on the caller's posts (PUB_COMMENT) and others' replies to the caller (PUB_REPLY), newest first. */
    private JsonObject responses(Req r) {
        String me = caller(r);
        List<JsonObject> items = new ArrayList<>();
        for (JsonObject c : posts.values()) {
            if (c.has("pid") && !eq(me, s(c, "user_id")) && eq(me, s(posts.get(s(c, "pid")), "user_id"))) {
                items.add(obj("id", s(c, "id"), "publish_id", s(c, "id"), "type", "PUB_COMMENT", "time", c.get("created_at")));
            }
        }
        for (JsonObject x : replies.values()) {
            if (eq(me, s(x, "to_user_id")) && !eq(me, s(x, "from_user_id"))) {
                items.add(obj("id", s(x, "id"), "publish_id", s(x, "id"), "type", "PUB_REPLY", "time", x.get("updated_at")));
            }
        }
        items.sort(Comparator.comparingLong((JsonObject x) -> x.get("time").getAsLong())
                .thenComparingLong(x -> Long.parseLong(s(x, "id"))).reversed());
        JsonObject res = maps("user_map", "topic_map", "user_univ_map", "post_map", "reply_map");
        for (JsonObject i : page(r, items, res)) {
            JsonObject x = replies.get(s(i, "publish_id"));
            JsonObject c = posts.get(x == null ? s(i, "publish_id") : s(x, "post_id"));
            res.getAsJsonObject("post_map").add(s(c, "id"), postOut(c));
            addPostMaps(res, c);
            if (x != null) {
                res.getAsJsonObject("reply_map").add(s(x, "id"), x.deepCopy());
                addReplyUsers(res, x);
            }
        }
        return res;
    }

    // ---- reports, feedback ----

    private JsonObject addReport(Req r) {
        String me = caller(r);
        JsonObject b = r.json();
        JsonObject type = dict.get(need(b, "report_type_id"));
        if (type == null || !eq("101", s(type, "pid"))) {
            throw new HttpErr(400, "举报类型不存在");
        }
        JsonObject x = obj("id", newId(), "from_user_id", me, "to_user_id", s(b, "to_user_id"), "to_post_id", s(b, "to_post_id"),
                "to_reply_id", s(b, "to_reply_id"), "report_type_id", s(type, "id"), "content", need(b, "content"),
                "img_urls", s(b, "img_urls"), "created_at", now());
        reports.add(x);
        sysMsg(me, "我们已收到你的举报（" + s(type, "name") + "），会尽快处理。");
        return x.deepCopy();
    }

    private JsonObject addFeedback(Req r) {
        JsonObject x = obj("id", newId(), "user_id", callerOrNull(r), "content", need(r.json(), "content"), "created_at", now());
        feedback.add(x);
        return x.deepCopy();
    }

    // ---- uploads ----

    private Object oss(Req r) {
        if (r.method.equals("PUT") || r.method.equals("POST")) {
            files.put(r.path, r.body);
            return obj("size", r.body.length);
        }
        byte[] b = files.get(r.path);
        if (b == null) {
            throw new HttpErr(404, "文件不存在");
        }
        String type = URLConnection.guessContentTypeFromName(r.path);
        return new Blob(b, type != null ? type : "application/octet-stream");
    }

    // ---- IM stand-in protocol (callers identified by their IM sig or a refresh token) ----

    private String imCaller(Req r) {
        String id = r.bearer == null ? null : sigs.containsKey(r.bearer) ? sigs.get(r.bearer) : tokens.get(r.bearer);
        if (id == null) {
            throw new HttpErr(401, "IM 未登录");
        }
        return id;
    }

    private static JsonObject imOut(JsonObject m) {
        JsonObject o = m.deepCopy();
        o.remove("read");
        return o;
    }

    private JsonObject imSend(Req r) {
        String me = imCaller(r);
        JsonObject b = r.json();
        String to = s(user(need(b, "to")), "id"), text = s(b, "text");
        if (text == null || text.isEmpty()) {
            throw new HttpErr(400, "缺少 text");
        }
        JsonObject m = obj("id", newId(), "from", me, "to", to, "text", text, "time", now(), "read", false);
        imMsgs.add(m);
        return obj("id", s(m, "id"));
    }

    private JsonObject imRead(Req r) {
        String me = imCaller(r), with = r.q("with");
        if (with == null) {
            throw new HttpErr(400, "缺少 with");
        }
        JsonArray data = new JsonArray();
        for (JsonObject m : imMsgs) {
            boolean in = eq(with, s(m, "from")) && eq(me, s(m, "to"));
            if (in || eq(me, s(m, "from")) && eq(with, s(m, "to"))) {
                data.add(imOut(m));
                if (in) {
                    m.addProperty("read", true);
                }
            }
        }
        return obj("data", data);
    }

    private JsonObject imConversations(Req r) {
        String me = imCaller(r);
        Map<String, JsonObject> convs = new LinkedHashMap<>();
        for (JsonObject m : imMsgs) {
            boolean in = eq(me, s(m, "to"));
            if (!in && !eq(me, s(m, "from"))) {
                continue;
            }
            String other = in ? s(m, "from") : s(m, "to");
            JsonObject c = convs.remove(other);
            long unread = (c == null ? 0 : c.get("unread").getAsLong()) + (in && !m.get("read").getAsBoolean() ? 1 : 0);
            convs.put(other, obj("target_id", other, "last_text", s(m, "text"), "time", m.get("time"), "unread", unread));
        }
        List<JsonObject> l = new ArrayList<>(convs.values());
        Collections.reverse(l);
        JsonArray data = new JsonArray();
        for (JsonObject c : l) {
            data.add(c);
        }
        return obj("data", data);
    }
}
