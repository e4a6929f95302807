/*
 * Checks how response beans are parsed with Constant.gson and then resolved against a list
 * answer's side maps through getExtraData, and when each kind counts as valid. The bean helper
 * joins both steps, so each case reads like one item of a server list. Two further tests cover the
 * cached singletons CityManager and MySchoolInfo: when loadData really loads, judged by reflection
 * on their private is_loading flag, and when a saved copy is reused. The login helper stores a
 * LoginUser directly, so code that needs a logged-in user finds one without going through the UI.
 */
package com.cybetix.beans;

import com.cybetix.AppTestBase;
import com.cybetix.Constant;

import org.json.JSONObject;
import org.junit.Test;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;

import static org.junit.Assert.*;

public class BeansTest extends AppTestBase {
    /** A list answer: two users, one sub-topic, u1's identity, a post, a comment and a reply. */
    private static final String RESP = "{user_map: {u1: {id: 'u1', nick_name: '甲'}, u2: {id: 'u2', nick_name: '乙'}},"
            + " topic_map: {t1: {id: 't1', name: '男友女友'}},"
            + " user_univ_map: {u1: {id: 'm1', user_id: 'u1', identity: '金融2019级'}},"
            + " post_map: {p1: {id: 'p1', user_id: 'u1', sub_topic_id: 't1', title: '帖子'},"
            + "   c1: {id: 'c1', pid: 'p1', user_id: 'u2', title: '评论'}},"
            + " reply_map: {r1: {id: 'r1', post_id: 'c1', from_user_id: 'u2', to_user_id: 'u1', content: '回复'}}}";

    /**
     * Parses the item and then resolves it against the whole answer, as a list loader would, so
     * resp must be a full answer object, not a single item.
     */
    private static <T extends IBaseBeans> T bean(String json, Class<T> clz, String resp) throws Exception {
        T b = Constant.gson.fromJson(json, clz);
        b.getExtraData(new JSONObject(resp));
        return b;
    }

    @Test
    public void validityAndSideMaps() throws Exception {
        // The logged-in user is 'me', which is how a post by 'me' below resolves to
        // LoginUser.get() instead of a user_map entry.
        login("me", "tok");
        // Post: author and sub-topic needed, identity optional; own posts take the login user.
        PostBean p = bean("{user_id: 'u1', sub_topic_id: 't1'}", PostBean.class, RESP);
        assertTrue(p.valid());
        assertEquals("甲", p.user.nick_name);
        assertEquals("男友女友", p.sub_topic.name);
        assertEquals("金融2019级", p.identi.identity);
        assertTrue(bean("{user_id: 'u2', sub_topic_id: 't1'}", PostBean.class, RESP).valid());
        // u9 is in neither user_map nor user_univ_map, so the post has no user and no identity.
        p = bean("{user_id: 'u9', sub_topic_id: 't1'}", PostBean.class, RESP);
        assertFalse(p.valid());
        assertNull(p.identi);
        // A known author with the unknown sub-topic t9 is still invalid.
        assertFalse(bean("{user_id: 'u1', sub_topic_id: 't9'}", PostBean.class, RESP).valid());
        p = bean("{user_id: 'me', sub_topic_id: 't1'}", PostBean.class, RESP);
        assertTrue(p.valid());
        assertSame(LoginUser.get(), p.user);

        // Comment: author and identity needed, the topic not.
        assertTrue(bean("{user_id: 'u1', sub_topic_id: 't9'}", CommentBean.class, RESP).valid());
        // The same fields read as a comment: t9 no longer matters, but u2, with no identity, makes
        // it invalid.
        assertFalse(bean("{user_id: 'u2', sub_topic_id: 't1'}", CommentBean.class, RESP).valid());

        // Reply: both users needed; a self-reply shares the user and the identity.
        ReplyBean r = bean("{from_user_id: 'u1', to_user_id: 'u2'}", ReplyBean.class, RESP);
        assertTrue(r.valid());
        assertEquals("乙", r.to_user.nick_name);
        assertEquals("金融2019级", r.from_identi.identity);
        // u2 has no identity, so to_identi stays null while the reply is still valid.
        assertNull(r.to_identi);
        r = bean("{from_user_id: 'u1', to_user_id: 'u1'}", ReplyBean.class, RESP);
        assertTrue(r.valid());
        // With equal ids, the to-side holds the very same objects as the from-side.
        assertSame(r.from_user, r.to_user);
        assertSame(r.from_identi, r.to_identi);
        assertFalse(bean("{from_user_id: 'u1', to_user_id: 'u9'}", ReplyBean.class, RESP).valid());
        r = bean("{from_user_id: 'u9', to_user_id: 'u1'}", ReplyBean.class, RESP);
        // With an unknown replier, to_identi stays null even though u1 has an identity.
        assertFalse(r.valid());
        assertNull(r.to_identi);

        assertTrue(bean("{user_id: 'u2'}", SchoolIdentiBean.class, RESP).valid());
        assertFalse(bean("{user_id: 'u9'}", SchoolIdentiBean.class, RESP).valid());

        // Favourite: the liker is needed; the target is a CommentBean that keeps its pid.
        MyFavoBean f = bean("{from_id: 'u2', to_id: 'c1'}", MyFavoBean.class, RESP);
        assertTrue(f.valid());
        // to_id c1 resolves to the comment entry of post_map, whose pid 'p1' survives the
        // resolution.
        assertEquals("p1", f.post_bean.pid);
        assertFalse(f.post_bean.isComment());
        assertFalse(bean("{from_id: 'u9', to_id: 'p1'}", MyFavoBean.class, RESP).valid());
        assertFalse(bean("{from_id: 'u2', to_id: 'p9'}", MyFavoBean.class, RESP).valid());
        // Beans are equal by id, never to null or to what is not a bean.
        assertEquals(f.post_bean, Constant.gson.fromJson("{id: 'c1'}", PostBean.class));
        assertFalse(f.post_bean.equals(null));
        assertFalse(f.post_bean.equals("c1"));

        // Participation: post kinds (any case) resolve the post and its author; PUB_REPLY the
        // reply, its comment and the replier.
        MyJoinPostBean j = bean("{publish_id: 'p1', type: 'pub_like'}", MyJoinPostBean.class, RESP);
        assertTrue(j.valid());
        assertEquals("甲", j.user.nick_name);
        assertEquals("男友女友", j.post_bean.sub_topic.name);
        assertEquals("帖子", j.getContent());
        j = bean("{publish_id: 'r1', type: 'PUB_REPLY'}", MyJoinPostBean.class, RESP);
        assertTrue(j.valid());
        assertEquals("乙", j.user.nick_name);
        assertEquals("评论", j.reply_bean.comment_bean.title);
        // For a reply, user is the replier u2 and the content is the reply's own text, while
        // reply_bean.comment_bean holds the comment it answers.
        assertEquals("回复", j.getContent());
        // Without a top-level post_map the reply's step throws: no user, not valid.
        j = bean("{publish_id: 'r1', type: 'PUB_REPLY'}", MyJoinPostBean.class,
                new JSONObject(RESP).put("post_map", null).toString());
        assertNull(j.user);
        assertFalse(j.valid());
        j = bean("{publish_id: 'p9', type: 'PUB_POST'}", MyJoinPostBean.class, RESP);
        assertFalse(j.valid());
        // With p9 absent the item is invalid, and getContent falls back to "内容已删除".
        assertEquals("内容已删除", j.getContent());
    }

    @Test
    public void userExtraData() throws Exception {
        CityManager cm = CityManager.get();
        // The dictionary is loaded when the app starts, and the home names below fall back to it,
        // so both the list and the end of loading are awaited.
        waitUntil("the dictionary", () -> cm.city_list != null && !loading(cm));
        String u = "{location_province_id: '320000', location_city_id: '320100', home_province_id: '330000',"
                + " home_city_id: '330200'}";
        // dict_map names first (optString: "" without a name), else the cached dictionary.
        UserBean ub = bean(u, UserBean.class, "{dict_map: {'320000': {name: '江苏'}, '320100': {id: '320100'},"
                + " followed_ids: ['f1', 'f2']}, followed_ids: ['f3']}");
        assertEquals("江苏", ub.prov_name);
        assertEquals("", ub.city_name);
        assertEquals("浙江省", ub.home_prov_name);
        // The home ids have no dict_map entry, so these names come from the cached dictionary.
        assertEquals("宁波市", ub.home_city_name);
        assertEquals(new HashSet<>(Arrays.asList("f1", "f2")), Constant.followed_ids);
        // No dict_map: no names, and a top-level followed_ids is not this bean's.
        ub = bean(u, UserBean.class, "{followed_ids: ['f3']}");
        assertNull(ub.prov_name);
        assertNull(ub.home_city_name);
        assertFalse(Constant.followed_ids.contains("f3"));
    }

    @Test
    public void cityManagerFreshness() throws Exception {
        CityManager cm = CityManager.get();
        waitUntil("the dictionary", () -> cm.city_list != null && !loading(cm));
        int n = cm.city_list.size();
        assertEquals("南京市", cm.getProv("320100").name);
        // A new get() reads the saved copy, which is fresh: no load.
        setStatic(CityManager.class, "sInst", null);
        CityManager c = CityManager.get();
        assertNotSame(cm, c);
        assertEquals(n, c.city_list.size());
        assertFalse(loading(c));

        long day = 24 * 3600 * 1000L, now = System.currentTimeMillis();
        c.last_update_time = now - 6 * day;
        c.city_list = new ArrayList<>(Collections.singletonList(new CityManager.CityBean()));
        c.loadData();
        assertFalse(loading(c));
        // Six days old with a non-empty list counts as fresh, so loadData starts nothing and the
        // one-element list stays.
        assertEquals(1, c.city_list.size());
        // Reloaded: an empty list, older than seven days, stamped in the future.
        for (long stamp : new long[]{now, now - 8 * day, now + day}) {
            // Only the now stamp gets an empty list, so each case tests a single reload reason:
            // emptiness, age or a future stamp.
            c.city_list = new ArrayList<>(stamp == now ? Collections.emptyList()
                    : Collections.singletonList(new CityManager.CityBean()));
            c.last_update_time = stamp;
            c.loadData();
            assertTrue(loading(c));
            waitUntil("the reload", () -> !loading(c));
            assertEquals(n, c.city_list.size());
            // After each reload the full n entries are back and the stamp is no longer in the
            // future.
            assertTrue(c.last_update_time <= System.currentTimeMillis());
        }
    }

    @Test
    public void mySchoolInfoHourRule() throws Exception {
        User u = newUser("甲");
        // The join happens only on the server, before anybody is logged in on the app side.
        call("GET", "rpc/forum/universities/201/join?identity=x", null, u.token);
        // Nobody logged in: nothing loads.
        MySchoolInfo msi = MySchoolInfo.get();
        assertNull(msi.schools);
        assertFalse(loading(msi));
        login(u.id, u.token);
        // With no data time yet, a non-forced load starts at once.
        msi.loadData(false);
        waitUntil("my schools", () -> msi.schools != null && !loading(msi));
        assertEquals("南京大学", msi.getMySchool("201").school_bean.name);
        assertEquals("男友女友", msi.getMySchool("201").topics.get(0).sub_topics.get(0).name);

        call("GET", "rpc/forum/universities/202/join?identity=x", null, u.token);
        long hour = 3600 * 1000L;
        msi.last_data_time = System.currentTimeMillis() - hour + 60000;
        // last_data_time is one minute short of an hour old, so a non-forced load does nothing,
        // although the server now has a second school.
        msi.loadData(false);
        assertFalse(loading(msi));
        // force set to true loads regardless and picks up school 202.
        msi.loadData(true);
        waitUntil("the forced reload", () -> msi.schools.size() == 2);

        call("GET", "rpc/forum/universities/202/leave", null, u.token);
        // Both stamps cause a non-forced reload: one minute past an hour old, and an hour in the
        // future.
        for (long stamp : new long[]{-hour - 60000, hour}) {
            msi.last_data_time = System.currentTimeMillis() + stamp;
            msi.loadData(false);
            assertTrue(loading(msi));
            waitUntil("the reload", () -> !loading(msi));
        }
        // The reloads reflect leaving 202 on the server.
        assertNull(msi.getMySchool("202"));
        // A stored copy is returned as it is, without a load.
        MySchoolInfo.sInst = null;
        MySchoolInfo stored = MySchoolInfo.get();
        assertNotSame(msi, stored);
        // The stored copy is the one left by the last reload, with 201 first.
        assertEquals("201", stored.schools.get(0).univ_id);
        assertFalse(loading(stored));
    }

    /**
     * Saves a LoginUser built from the id and the refresh_token; LoginUser.get() then returns it,
     * as validityAndSideMaps relies on.
     */
    private static void login(String id, String token) throws Exception {
        Constant.gson.fromJson(new JSONObject().put("id", id).put("refresh_token", token).toString(),
                LoginUser.class).save(false);
    }

    /**
     * getDeclaredField looks only at the object's own class, so is_loading must be declared in
     * CityManager or MySchoolInfo itself, not inherited.
     */
    private static boolean loading(Object o) throws Exception {
        Field f = o.getClass().getDeclaredField("is_loading");
        f.setAccessible(true);
        return f.getBoolean(o);
    }
}
