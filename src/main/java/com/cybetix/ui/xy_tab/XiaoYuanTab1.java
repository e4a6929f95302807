/*
 * Builds the campus tab: a pull-to-refresh post list whose header shows the current school's logo,
 * member count and a grid of topic cells. update chooses the school from its argument, the saved
 * default or the first joined school, or shows a notice when the user is signed out or has joined
 * no school. From there updateSchool fills the header and selects the first topic, and updateTopic
 * calls loadPost, which reuses or creates a paged adapter for that school and topic and starts a
 * background page load. The static cur_school, cur_topic_view and cur_adapter are shared state
 * read by every click handler and callback, so update must have built the list and header before
 * any of them run.
 */
package com.cybetix.ui.xy_tab;

import android.content.Context;
import android.support.v4.widget.SwipeRefreshLayout;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.TextUtils;
import android.text.style.BackgroundColorSpan;
import android.text.style.ForegroundColorSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.cybetix.AppNetUtils;
import com.cybetix.Constant;
import com.cybetix.PageAdapter;
import com.cybetix.PageBackTask;
import com.cybetix.ResultCallback;
import com.cybetix.android.bshd.R;
import com.cybetix.beans.LoginUser;
import com.cybetix.beans.MySchoolBean;
import com.cybetix.beans.MySchoolInfo;
import com.cybetix.beans.PostBean;
import com.cybetix.beans.SchoolBean;
import com.cybetix.beans.TopicBean;
import com.cybetix.beans.UserBean;
import com.cybetix.ui.AbsPVFastReply;
import com.cybetix.ui.IDataLoader;
import com.cybetix.ui.MainActivity;
import com.cybetix.ui.PTRListView;
import com.cybetix.ui.PVManager;
import com.cybetix.ui.PVMySchedule;
import com.cybetix.ui.PVPostDetail;
import com.cybetix.ui.PVPublish;
import com.cybetix.ui.PVSchoolInfo;
import com.cybetix.ui.PVSelectSchool;
import com.cybetix.ui.me.PVUserInfo;
import com.bumptech.glide.Glide;

import java.util.HashMap;
import java.util.Map;

import mylib.app.BackFrontTask;
import mylib.app.BackTask;
import mylib.utils.SPUtils;
import mylib.utils.Utils;

import org.json.JSONObject;

public class XiaoYuanTab1 implements IDataLoader, SwipeRefreshLayout.OnRefreshListener, View.OnClickListener {
    /**
     * Static, so every instance of the tab shares one current school; it is set only in update and
     * read later by background tasks and click callbacks.
     */
    public static MySchoolBean cur_school;

    final MainActivity act;
    public final FrameLayout main_view;
    /**
     * Blocks overlapping pull refreshes. It is set in onRefresh and cleared in the page task's
     * runFront, which every load runs, load-more included.
     */
    boolean is_refreshing = false;
    private PostAdapter cur_adapter;
    /**
     * One adapter per school and topic, keyed by the two ids joined as text, so switching back to
     * a topic reuses the pages already loaded.
     */
    private final Map<String, PostAdapter> post_adapter_map = new HashMap<>();
    private AbsPVFastReply fast_reply;
    private PVPostDetail pv_post_detail = null;


    public XiaoYuanTab1(MainActivity act) {
        this.act = act;
        main_view = new FrameLayout(act);

        // With null the school comes from the saved default or the first joined school.
        update(null);
    }

    @Override
    public void refreshData() {
        // Only reloads the joined-school data; nothing in this class applies the result to the
        // header.
        MySchoolInfo.get().loadData(true);
    }

    /**
     * The topic cell currently selected; its tag holds the TopicBean. It is null when no school is
     * shown or the school has no topics.
     */
    View cur_topic_view;

    private void updateTopic(View v) {
        // Tapping the already selected topic does nothing, so no duplicate load starts.
        if (v != cur_topic_view) {
            if (cur_topic_view != null) {
                cur_topic_view.setSelected(false);
            }

            cur_topic_view = v;
            cur_topic_view.setSelected(true);

            TopicBean cur_topic = (TopicBean) cur_topic_view.getTag();
            header_info.tv_topic_title.setText(cur_topic.name);
            header_info.tv_topic_desp.setText(cur_topic.description);

            // The sign-in button is shown only for the topic with this exact name.
            if ("交友寻友".equals(cur_topic.name)) {
                header_info.tv_sigle_sign.setVisibility(View.VISIBLE);
            } else {
                header_info.tv_sigle_sign.setVisibility(View.GONE);
            }
            header_info.tv_publish.setText("发布\n" + cur_topic.name);


            // A refresh flag of false still loads from the start when the adapter is new, because
            // loadPost forces a refresh in that case.
            loadPost(false);
        }
    }

    /**
     * Needs cur_topic_view, cur_school and list_view to be set. The adapter is attached at once,
     * before its page arrives, so the list switches topics immediately.
     */
    private void loadPost(boolean refresh) {
        final TopicBean cur_topic = (TopicBean) cur_topic_view.getTag();
        String id = cur_school.univ_id + cur_topic.id;
        PostAdapter ad = post_adapter_map.get(id);
        if (ad == null) {
            // A fresh adapter has no pages, so its first load must start from the beginning.
            refresh = true;
            ad = new PostAdapter(this) {
                @Override
                protected void onLoadMore() {
                    // loadPost reads cur_topic_view at call time, so this pages the topic now
                    // selected, which is the one whose adapter is attached.
                    loadPost(false);
                }

                @Override
                protected void onItem(int pos, long id) {
                    // Reads from cur_adapter, not from this adapter, relying on the attached
                    // adapter being the one the tap came from.
                    PostBean pb = cur_adapter.getItem(pos);
                    pv_post_detail = new PVPostDetail(act, pb, (TopicBean) cur_topic_view.getTag(), cur_school.school_bean) {
                        @Override
                        public void onDetach(boolean lastShow) {
                            super.onDetach(lastShow);
                            // Only when the detail page is finally closed: the list is redrawn if
                            // the detail reports a change, and the reference is released.
                            if (lastShow) {
                                if(changed){
                                    cur_adapter.notifyDataSetChanged();
                                }
                                pv_post_detail =null;
                            }
                        }
                    };
                    // Gives the detail page the list adapter so it can work on the row it came
                    // from.
                    pv_post_detail.parent_adapter =cur_adapter;
                    act.getPVC().push(pv_post_detail);

                }
            };
            post_adapter_map.put(id, ad);
        }

        BackTask.post(new PageBackTask<PostBean>(null, ad, PostBean.class, refresh) {
            @Override
            protected String getBaseURL() {
                // cur_topic is captured when the task is created, but cur_school is the static
                // field read when the URL is built.
                return String.format("rpc/forum/posts?univ_id=%s&topic_id=%s", cur_school.univ_id, cur_topic.id);
            }

            @Override
            public void runFront() {
                // Clears the refresh state for any finished load, not only one started by a pull.
                is_refreshing = false;
                swipe_refresh.setRefreshing(false);
                super.runFront();
            }

        });
        // Set on every call, load-more included, so later clicks and callbacks act on the topic
        // last loaded.
        cur_adapter = ad;
        ad.attach(list_view);

    }

    /**
     * Needs header_info to exist, so it runs only from update's signed-in branch.
     */
    private void updateSchool() {
        SchoolBean sb = cur_school.school_bean;
        Glide.with(act).load(sb.profile_url).placeholder(R.drawable.ic_app).into(header_info.iv_logo);
        header_info.tv_name.setText(sb.name);
        // For example, 12345 members show as 1.2万人, 2500 as 2.5千人, and 800 as 800人.
        if (sb.member_cnt >= 10000) {
            header_info.tv_count.setText(String.format("%.1f万人", sb.member_cnt / 10000.f));
        } else if (sb.member_cnt >= 1000) {
            header_info.tv_count.setText(String.format("%.1f千人", sb.member_cnt / 1000f));
        } else {
            header_info.tv_count.setText(String.format("%d人", sb.member_cnt));
        }
        // Rows from the previous school, and its selected topic, are dropped because this runs
        // again on every school switch.
        header_info.topic_container.removeAllViews();
        cur_topic_view = null;
        LayoutInflater li = LayoutInflater.from(act);
        // Reused buffer for one row of four cells; a null entry marks an empty cell.
        TopicBean[] topics = new TopicBean[4];
        int idx = 0;
        View top_view = null;
        // lay topics out in rows of four; unused cells in the last row are hidden
        while (idx < cur_school.topics.size()) {
            for (int i = 0; i < topics.length; i++) {
                if (idx >= cur_school.topics.size()) {
                    topics[i] = null;
                } else {
                    topics[i] = cur_school.topics.get(idx++);
                }
            }
            ViewGroup vg = (ViewGroup) li.inflate(R.layout.item_topic_line, null);
            for (int i = 0; i < topics.length; i++) {
                // Assumes the row layout holds at least four TextView children in cell order.
                TextView tv = (TextView) vg.getChildAt(i);
                TopicBean tb = topics[i];
                if (tb == null) {
                    tv.setVisibility(View.INVISIBLE);
                } else {
                    tv.setVisibility(View.VISIBLE);
                    tv.setSelected(false);
                    tv.setText(tb.name);
                    tv.setOnClickListener(this);
                    tv.setTag(tb);
                    // Remembers the first real topic so it is selected by default.
                    if (top_view == null) top_view = tv;
                }
            }
            header_info.topic_container.addView(vg);
        }
        // A school with no topics leaves cur_topic_view null, so no posts load and the publish and
        // sign-in actions return early.
        if (top_view != null) {
            updateTopic(top_view);
        }
    }

    /**
     * Holds the header views, each looked up once when the header is inflated.
     */
    private static class HeadViewInfo {
        final View root;

        final ImageView iv_logo;
        final TextView tv_name;
        final TextView tv_count;
        final TextView tv_manager;
        final TextView tv_switch;
        final TextView tv_my_schedule;
        final TextView tv_topic_title;
        final TextView tv_topic_desp;
        final TextView tv_sigle_sign;
        final TextView tv_publish;
        final ViewGroup topic_container;

        private HeadViewInfo(View root) {
            this.root = root;
            iv_logo = (ImageView) root.findViewById(R.id.iv_logo);
            tv_name = (TextView) root.findViewById(R.id.tv_name);
            tv_count = (TextView) root.findViewById(R.id.tv_count);
            tv_manager = (TextView) root.findViewById(R.id.tv_manager);
            tv_switch = (TextView) root.findViewById(R.id.tv_switch);
            tv_my_schedule = (TextView) root.findViewById(R.id.tv_my_schedule);

            tv_topic_title = (TextView) root.findViewById(R.id.tv_topic_title);
            tv_topic_desp = (TextView) root.findViewById(R.id.tv_topic_desp);
            tv_sigle_sign = (TextView) root.findViewById(R.id.tv_sigle_sign);
            tv_publish = (TextView) root.findViewById(R.id.tv_publish);

            topic_container = (ViewGroup) root.findViewById(R.id.topic_container);
        }
    }

    /**
     * Rebuilds the tab's content for a school, or for the default when given null. The list and
     * header are inflated once and reused; the no-school branch drops them so the next valid call
     * builds them again.
     */
    public void update(MySchoolBean sc) {
        if (list_view != null) {
            // Detaches the old adapter before the view is removed and possibly rebuilt.
            list_view.setAdapter(null);
        }

        main_view.removeAllViews();

        LoginUser lu = LoginUser.get();
        if (!lu.valid() || MySchoolInfo.get().schools == null || MySchoolInfo.get().schools.isEmpty()) {
            View view = View.inflate(act, R.layout.no_login_layout, null);
            ((TextView) view.findViewById(R.id.text)).setText("您未加入任何大学，请在“大学”页面加入一个或多个。校园互助，二手交易，交友寻友，失物招领，更多内容等你哦~");
            main_view.addView(view);
            // With these cleared, header clicks are ignored and a pull refresh loads no posts
            // until a school is shown again.
            header_info = null;
            list_main_view = null;
            cur_topic_view = null;
        } else {
            if (sc == null) {
                // The saved id may name a school that is no longer joined; then the loop finds
                // nothing and the first school becomes the new default.
                String id = SPUtils.get().getString("def_school_id");
                if (id != null) {
                    for (MySchoolBean sb : MySchoolInfo.get().schools) {
                        if (TextUtils.equals(sb.id, id)) {
                            sc = sb;
                            break;
                        }
                    }
                }

                if (sc == null) {
                    sc = MySchoolInfo.get().schools.get(0);
                    SPUtils.get().setString("def_school_id", sc.id);
                }
            }
            cur_school = sc;
            if (list_main_view == null) {
                LayoutInflater li = LayoutInflater.from(act);
                list_main_view = li.inflate(R.layout.refresh_listview, null);
                list_view = (PTRListView) list_main_view.findViewById(R.id.list_view);
                swipe_refresh = (SwipeRefreshLayout) list_main_view.findViewById(R.id.swiperefresh);
                swipe_refresh.setOnRefreshListener(this);
                View h = li.inflate(R.layout.xiaoyuan_list_head, null);
                list_view.addHeaderView(h);
                header_info = new HeadViewInfo(h);
                header_info.tv_switch.setOnClickListener(this);
                header_info.tv_manager.setOnClickListener(this);
                header_info.tv_sigle_sign.setOnClickListener(this);
                header_info.tv_publish.setOnClickListener(this);
                header_info.tv_my_schedule.setOnClickListener(this);
                header_info.tv_my_schedule.setText("我的\n课程表");

                header_info.tv_count.setOnClickListener(this);

            }
            // Runs on each update, including when the existing list is reused.
            list_view.attach(swipe_refresh);
            updateSchool();
            // Re-adds the list, which removeAllViews above took out of the frame.
            main_view.addView(list_main_view);
        }
    }


    /**
     * Null while no school is shown; header click branches check this.
     */
    HeadViewInfo header_info;
    View list_main_view;
    PTRListView list_view;
    SwipeRefreshLayout swipe_refresh;


    @Override
    public void onRefresh() {
        // Ignores pulls while a refresh is running; the flag is cleared in the post task's
        // runFront. With no topic shown (no school, or one without topics) no posts load.
        if (!is_refreshing) {
            // A new pull starts a fresh load for the selected topic. Without a topic the spinner
            // is simply stopped.
            if (cur_topic_view != null) {
                is_refreshing = true;
                swipe_refresh.setRefreshing(true);
                loadPost(true);
            } else if (swipe_refresh != null) {
                swipe_refresh.setRefreshing(false);
            }
            // Runs on every accepted pull, even when no topic is shown.
            refreshData();
        }
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        if (R.id.tv_fast_reply == id) {
            PostBean pb = (PostBean) v.getTag();
            // Built once on first use and then reused. Its doReply hands the reply to replyPost,
            // and fast_result_cb redraws the list on success.
            if (fast_reply == null) {
                fast_reply = new AbsPVFastReply(act, act.root_container) {
                    @Override
                    protected void doReply(ReplyData data) {
                        replyPost(data);
                    }
                };
            }
            fast_reply.update(pb, cur_school.univ_id, fast_result_cb);
        } else if (header_info != null && v == header_info.tv_sigle_sign) {
            final TopicBean topic = cur_topic_view == null ? null : (TopicBean) cur_topic_view.getTag();
            if (topic == null || topic.sub_topics.isEmpty()) return;
            // The sign-in post goes to the topic's first sub-topic; a topic without sub-topics
            // gets none.
            final TopicBean sub_topic = topic.sub_topics.get(0);

            // On success the topic is reloaded from the start so the new sign-in post shows up.
            final ResultCallback callback = new ResultCallback() {
                @Override
                public void onOk() {
                    loadPost(true);
                }
            };
            // The spinner is hidden in runFront on both the success and the error path.
            act.showProgress();
            BackTask.post(new BackFrontTask() {
                // Set by runBack when building or sending the request throws, and checked in
                // runFront to choose which message to show.
                Throwable err;

                @Override
                public void runFront() {
                    act.hideProgress();
                    if (err != null) {
                        callback.ret = err;
                        callback.onErr();
                        Utils.toast(err.toString());
                    } else {
                        Utils.toast("发布成功！");
                        callback.onOk();
                    }
                }

                @Override
                public void runBack() {
                    try {
                        // Request body for the sign-in post: a fixed title plus the sub-topic,
                        // topic and school ids.
                        JSONObject j = new JSONObject();
                        j.put("title", "签到");
                        j.put("sub_topic_id", sub_topic.id);
                        j.put("topic_id", topic.id);
                        j.put("univ_id", cur_school.univ_id);

                        AppNetUtils.doHttp("rpc/forum/posts", j.toString(), "post");
                    } catch (Throwable t) {
                        err = t;
                    }
                }
            });


        } else if (R.id.tv_publish == id) {
            // Publishing needs a selected topic; once the post succeeds the list reloads from the
            // first page.
            if (cur_topic_view == null) return;
            TopicBean tb = (TopicBean) cur_topic_view.getTag();
            act.getPVC().push(new PVPublish(act, cur_school.univ_id, tb, new ResultCallback() {
                @Override
                public void onOk() {
                    loadPost(true);
                }
            }));
        } else if (R.id.tv_my_schedule == id) {
            act.getPVC().push(new PVMySchedule(act, LoginUser.get().timetable_url, true));
        } else if (R.id.tv_count == id) {
            act.getPVC().push(new PVSchoolInfo(act, cur_school));
        } else if (R.id.tv_switch == id) {
            act.getPVC().push(new PVSelectSchool(act, cur_school, new ResultCallback() {
                @Override
                public void onOk() {
                    MySchoolBean nsb = (MySchoolBean) ret;
                    // Picking the school already shown does nothing; another choice rebuilds the
                    // tab and becomes the saved default.
                    if (nsb != cur_school) {
                        update(nsb);
                        SPUtils.get().setString("def_school_id", nsb.id);
                    }
                }
            }));
        } else if (R.id.tv_manager == id) {
            act.getPVC().push(new PVManager(act, cur_school, new ResultCallback() {
                @Override
                public void onOk() {
                    // Redraws rows when the user's identity changed, since the user's own posts
                    // take their label from the joined-school data.
                    if (ret != null && ret.equals("identity")) {
                        cur_adapter.notifyDataSetChanged();
                    }
                }
            }));


        } else {
            // Fallback by tag: topic cells carry a TopicBean, while the avatar, name and identity
            // views in post rows carry the poster's UserBean.
            Object o = v.getTag();
            if (o != null) {
                if (o instanceof TopicBean) {
                    updateTopic(v);
                } else if (o instanceof UserBean) {
                    UserBean u = (UserBean) o;
                    act.getPVC().push(new PVUserInfo(act, u));
                }
            }
        }
    }

    /**
     * Shared by every fast reply; it redraws whichever list is attached when the reply succeeds.
     */
    private final ResultCallback fast_result_cb = new ResultCallback() {
        @Override
        public void onOk() {
            cur_adapter.notifyDataSetChanged();
        }
    };

    /**
     * Returns true only when the fast reply panel is in the root container, after hiding it;
     * otherwise the caller handles the back press.
     */
    public boolean doBackPressed() {
        boolean handled = false;
        if (fast_reply != null && act.root_container.indexOfChild(fast_reply.getView(act)) >= 0) {
            handled = true;
            fast_reply.hide();
        }

        return handled;
    }

    /**
     * Row views for posts. Subclasses supply paging and item taps, and the one listener given here
     * receives every click on reply, avatar, name and identity views.
     */
    public static abstract class PostAdapter extends PageAdapter<PostBean> {
        final View.OnClickListener click;

        public PostAdapter(View.OnClickListener c) {
            click = c;
        }

        @Override
        protected View getRealView(int position, View convertView, Context ctx) {
            // Listeners are set only when a row is first inflated; per-row data goes into tags on
            // each bind, so recycled rows point at their current post.
            if (convertView == null) {
                convertView = LayoutInflater.from(ctx).inflate(R.layout.item_post, null);
                PostBean.PostViewHolder vh = new PostBean.PostViewHolder(convertView);
                vh.tv_fast_reply.setOnClickListener(click);
                vh.iv_logo.setOnClickListener(click);
                vh.tv_name.setOnClickListener(click);
                vh.tv_identi.setOnClickListener(click);

            }
            PostBean pb = getItem(position);
            // The holder is read back from the view's tag, so a recycled row must carry its holder
            // there.
            PostBean.PostViewHolder vh = (PostBean.PostViewHolder) convertView.getTag();
            vh.tv_fast_reply.setTag(pb);
            vh.tv_reply_cnt.setText("回复 " + pb.replies_cnt);

            // The user's own posts prefer the identity from the matching joined school. Posts from
            // other users, or own posts from a school not found in the joined list, use the
            // identity stored with the post, or nothing when it has none.
            if (pb.isMe()) {
                MySchoolBean msb = MySchoolInfo.get().getMySchool(pb.univ_id);
                if (msb != null) {
                    vh.tv_identi.setText(msb.identity);
                } else {
                    vh.tv_identi.setText(pb.identi == null ? "" : pb.identi.identity);
                }
            } else {
                vh.tv_identi.setText(pb.identi == null ? "" : pb.identi.identity);
            }
            vh.tv_time.setText(Constant.fmtTime(pb.created_at));
            vh.iv_logo.setTag(null);

            Glide.with(ctx).load(pb.user.profile_url).placeholder(R.drawable.ic_user).into(vh.iv_logo);
            vh.iv_logo.setTag(pb.user);
            vh.tv_name.setText(pb.user.nick_name);
            vh.tv_name.setTag(pb.user);
            vh.tv_identi.setTag(pb.user);

            TopicBean tb = pb.sub_topic;
            if (tb == null) {
                vh.tv_content.setText(pb.title);
            } else {
                // For a sub-topic named "求助" and the title "借书", the text is " 求助  借书". The colour
                // spans cover the padded topic (name length plus two spaces), leaving the
                // separator space and the title plain.
                String topic = " " + tb.name + " ";
                String content = topic + " " + pb.title;
                SpannableStringBuilder ssb = new SpannableStringBuilder(content);
                ssb.setSpan(new BackgroundColorSpan(ctx.getResources().getColor(R.color.bg_qing_light)), 0, topic.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                ssb.setSpan(new ForegroundColorSpan(ctx.getResources().getColor(R.color.bg_blue)), 0, topic.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                vh.tv_content.setText(ssb);
            }

            return convertView;
        }
    }
}
