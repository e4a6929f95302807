/*
 * Shows one user's profile, either the logged-in user's or someone else's: a header with avatar,
 * status, education and three counters sits above a pull-to-refresh list that switches among four
 * tabs, each backed by one adapter in adapters. selectTab attaches a tab's adapter and loads it
 * when empty; loadData fetches that tab and calls loadCountData to refresh the header.
 * is_refreshing and cur_tab serialize loads, and a finished load starts one for an empty tab
 * selected meanwhile. Header taps open other pages, toggle following in Constant.followed_ids, or
 * delete items after confirmation. The own profile tracks login and city events between first
 * attach and last detach.
 */
package com.cybetix.ui.me;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Typeface;
import android.support.v4.widget.SwipeRefreshLayout;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.cybetix.AppBackTask;
import com.cybetix.AppEventHandler;
import com.cybetix.AppNetUtils;
import com.cybetix.Constant;
import com.cybetix.PageAdapter;
import com.cybetix.PageAdapter2;
import com.cybetix.PageBackTask;
import com.cybetix.android.bshd.R;
import com.cybetix.beans.EducationBean;
import com.cybetix.beans.LoginUser;
import com.cybetix.beans.MyFavoBean;
import com.cybetix.beans.MyJoinPostBean;
import com.cybetix.beans.PostBean;
import com.cybetix.beans.SchoolBean;
import com.cybetix.beans.SchoolBean2;
import com.cybetix.beans.UserBean;
import com.cybetix.ui.AbsPageView;
import com.cybetix.ui.MainActivity;
import com.cybetix.ui.PTRListView;
import com.cybetix.ui.PVMySchedule;
import com.cybetix.ui.PVPostDetail;
import com.cybetix.ui.PVSchoolInfo;
import com.cybetix.ui.msg.PVChatNew;
import com.cybetix.ui.xy_tab.XiaoYuanTab1;
import com.bumptech.glide.Glide;

import java.util.Calendar;
import java.util.LinkedList;
import java.util.List;

import mylib.app.AndroidApp;
import mylib.app.BackTask;
import mylib.app.BaseActivity;
import mylib.ui.list.AbstractAdapter;
import mylib.utils.SPUtils;
import mylib.utils.Utils;

import org.json.JSONArray;
import org.json.JSONObject;

//个人信息页面
public class PVUserInfo extends AbsPageView implements SwipeRefreshLayout.OnRefreshListener
{
    /**
     * List that holds the header view and whichever tab adapter is current; createMainView
     * attaches it to swipe_refresh so the two share pull-to-refresh state.
     */
    PTRListView list_view;
    SwipeRefreshLayout swipe_refresh;
    View head_view;
    /**
     * True while a list load started by loadData is in flight. Only that task's runFront clears
     * it, and both loadData and onRefresh refuse to start another load while it is set.
     */
    boolean is_refreshing = false;
    /**
     * Index into tv_tabs and adapters for the tab on screen. It stays -1 until createMainView
     * calls selectTab(0), and loadData does nothing while it is negative.
     */
    int cur_tab = -1;
    TextView[] tv_tabs;
    TextView tv_status, tv_guanzhu;
    /**
     * Found in updateHead and filled by the onOk of loadCountData from the first education entry.
     */
    public TextView tv_edu_info;
    /**
     * Entries 0, 1 and 2 are the visit, follower and following counters, in the same order as the
     * numbers onClick passes to PVVisiteFansFavo.
     */
    CountViewInfo[] count_infos;
    View tv_fast_reply;
    /**
     * The profile on show. For the own profile it is replaced by LoginUser.get() on login changes.
     * For other users loadCountData fills it in place.
     */
    UserBean cur_user;
    /**
     * Registered only for the own profile, in onAttach on first show, and removed in onDetach on
     * the last detach.
     */
    private AppEventHandler evt_handler = new AppEventHandler()
    {
        @Override
        public void onCityChanged() {
            updateStatus();
        }


        @Override
        public void onLoginUserChanged() {
            // Events can arrive after the activity has started finishing; views are not touched
            // then.
            if (act.isFinishing())
                return;
            // Only the own profile follows the login user. The fresh LoginUser object replaces the
            // old reference, so later count comparisons in loadCountData use its values.
            if (cur_user.isMe())
            {
                cur_user = LoginUser.get();
                updateHead();
                updateStatus();
            }
        }
    };
    /**
     * Set in the constructor when another user's nick name or avatar URL is missing. onAttach then
     * runs one extra info fetch and clears the flag, so the fetch is not repeated on later
     * attaches.
     */
    private boolean load_count_data = false;

    /**
     * Builds all four tab adapters before any view exists. The adapters touch views only from
     * their own callbacks, after createMainView has run.
     */
    public PVUserInfo(BaseActivity a, UserBean ub) {
        super(a);
        cur_user = ub;
        if (!cur_user.isMe())
        {
            // 看别人的信息，单独再下载一次信息
            load_count_data = TextUtils.isEmpty(cur_user.nick_name) || TextUtils.isEmpty(cur_user.profile_url);
        }
        // Slots follow tab order: posts, participation, favourites, universities. updateTabCnt,
        // loadData, selectTab and the delete flow all index this array with a tab number from 0 to
        // 3.
        adapters = new AbstractAdapter[4];
        adapters[0] = new XiaoYuanTab1.PostAdapter(this)
        {
            protected View getRealView(final int position, View convertView, Context ctx)
            {
                View v = super.getRealView(position, convertView, ctx);
                // The button is relabelled only when a row is first inflated, because recycled
                // rows keep it. The own profile turns the quick-reply button into a delete button,
                // and other users' rows hide it.
                if (convertView == null)
                {
                    PostBean.PostViewHolder vh = (PostBean.PostViewHolder) v.getTag();
                    if (cur_user.isMe())
                        vh.tv_fast_reply.setText("删除");
                    else
                        vh.tv_fast_reply.setVisibility(View.GONE);
                }
                return v;
            }

            // Paging calls loadData without refresh. The call is dropped while another load is
            // running.
            protected void onLoadMore()
            {
                loadData(false, false);
            }
            
            // A tapped post opens its detail page on the activity's page stack.
            protected void onItem(int pos, long id)
            {
                PostBean pb = getItem(pos);
                PVPostDetail pv_post = new PVPostDetail(act, pb);
                act.getPVC().push(pv_post);
            }
        };
        adapters[1] = new PageAdapter2<MyJoinPostBean>()
        {
            protected View getRealView(final int position, View convertView, Context ctx)
            {
                MyJoinPostBean b = getItem(position);
                // The bean builds or rebinds its own row with this page passed in. The row's tag
                // is then read as a CommentViewHolder.
                View v = b.getRealView(position, convertView, ctx, PVUserInfo.this);
                PVPostDetail.CommentViewHolder ph = (PVPostDetail.CommentViewHolder) v.getTag();
                if (convertView == null)
                {
                    if (cur_user.isMe())
                        ph.tv_fast_reply.setText("删除");
                    else
                        ph.tv_fast_reply.setVisibility(View.GONE);
                }
                // The identity label is reset on every bind, not only on creation, because a
                // recycled row may have shown another entry type. Its text follows b.type, and an
                // unknown type clears it.
                ph.tv_identi.setVisibility(View.VISIBLE);
                ph.tv_identi.setBackgroundDrawable(null);
                ph.tv_identi.setPadding(0, 0, 0, 0);
                if ("PUB_POST".equalsIgnoreCase(b.type))
                {
                    ph.tv_identi.setText("回复");
                }else if ("PUB_COMMENT".equalsIgnoreCase(b.type))
                {
                    ph.tv_identi.setText("回复了帖子");
                }else if ("PUB_LIKE".equalsIgnoreCase(b.type))
                {
                    ph.tv_identi.setText("点赞");
                }else if ("PUB_REPLY".equalsIgnoreCase(b.type))
                {
                    ph.tv_identi.setText("回复了评论");
                }
                else
                {
                    ph.tv_identi.setText(null);
                }
                return v;
            }

            @Override
            public int getCount()
            {
                return super.getCount();
            }

            protected void onLoadMore()
            {
                loadData(false, false);
            }

            // Only PUB_POST entries open a detail page; taps on other entry types do nothing.
            protected void onItem(int pos, long id)
            {
                MyJoinPostBean b = getItem(pos);
                if ("PUB_POST".equalsIgnoreCase(b.type))
                {
                    act.getPVC().push(new PVPostDetail(act, b.post_bean));
                }
            }
        };
        // MyFavoBean builds the favourite rows entirely, and a tap on the row itself does nothing.
        adapters[2] = new PageAdapter<MyFavoBean>()
        {
            protected View getRealView(final int position, View convertView,
                    Context ctx)
            {
                MyFavoBean fab = getItem(position);
                return fab.getRealView(position, convertView, ctx, PVUserInfo.this);
            }

            @Override
            public int getCount()
            {
                return super.getCount();
            }

            @Override
            protected void onItem(int pos, long id)
            {

            }

            protected void onLoadMore()
            {
                loadData(false, false);
            }
        };
        // The universities tab uses a plain adapter with no paging. selectTab sets it on the list
        // directly, and loadData fetches all of its entries in one request.
        adapters[3] = new AbstractAdapter<SchoolBean2>()
        {

            @Override
            public View getView(int position, View convertView, ViewGroup parent)
            {
                // The identity label and the content margins are cleared only at inflation, so
                // reused rows keep that layout without redoing it.
                if (convertView == null)
                {
                    convertView = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_user_iden, null);
                    PVSchoolInfo.ViewHolder vh = new PVSchoolInfo.ViewHolder(convertView);
                    vh.tv_identi.setText(null);
                    vh.tv_identi.setBackground(null);
                    vh.tv_identi.setPadding(0, 0, 0, 0);
                    ViewGroup.MarginLayoutParams lp = (ViewGroup.MarginLayoutParams) vh.tv_content.getLayoutParams();
                    lp.leftMargin = 0;
                    lp.rightMargin = 0;
                    vh.tv_content.setLayoutParams(lp);
                }
                // This relies on the ViewHolder constructor storing itself as the view's tag,
                // because the holder is read back this way for new rows and for recycled ones.
                PVSchoolInfo.ViewHolder vh = (PVSchoolInfo.ViewHolder) convertView.getTag();
                SchoolBean2 b = getItem(position);
                vh.iv_logo.setTag(null);
                // A null school_bean, which happens when univ_map had no entry for the row's
                // univ_id, falls back to the app icon and an empty title.
                if (b.school_bean != null)
                {
                    Glide.with(act).load(b.school_bean.profile_url).placeholder(R.drawable.ic_app).into(vh.iv_logo);
                    vh.tv_title.setText(b.school_bean.name);
                }
                else
                {
                    vh.tv_title.setText(null);
                    vh.iv_logo.setImageResource(R.drawable.ic_app);
                }
                vh.iv_logo.setTag(b);
                vh.tv_content.setText(b.identity);
                return convertView;
            }
        };
    }



    /**
     * Writes gender, age, emotional state, city and home city into tv_status, using empty text for
     * a null city. For other users it also relabels the follow button. Age is the current year
     * minus birth_year, so thirty years' difference shows 30. A birth_year equal to or later than
     * the current year shows "?".
     */
    private void updateStatus()
    {
        String s_sex = cur_user.getGender();
        Calendar c = Calendar.getInstance();
        int y = c.get(Calendar.YEAR);
        String s_y;
        if (y > cur_user.birth_year)
            s_y = String.valueOf(y - cur_user.birth_year);
        else
            s_y = "?";
        tv_status.setText(String.format("%s: %s岁  情感: %s\n地区: %s   家乡: %s",
                                s_sex,
                                s_y,
                                cur_user.getEmotion(),
                                cur_user.city_name == null ? "" : cur_user.city_name,
                                cur_user.home_city_name == null ? "" : cur_user.home_city_name));
        if (!cur_user.isMe())
        {
            // The label depends on whether cur_user.id is in the shared Constant.followed_ids set,
            // which the follow task's onOk toggles before it calls this method.
            tv_guanzhu.setText(Constant.followed_ids.contains(cur_user.id) ? "取消\n关注" : "关注");
        }
    }



    /**
     * Rebinds avatar, name and description from cur_user. It also reloads the tv_status and
     * tv_edu_info references that updateStatus and loadCountData write to, so it needs head_view
     * from createMainView. The avatar carries cur_user as its tag and sends taps to onClick.
     */
    private void updateHead()
    {
        ImageView iv_logo = (ImageView) head_view.findViewById(R.id.iv_logo);
        Glide.with(act).load(cur_user.profile_url).placeholder(R.drawable.ic_app).into(iv_logo);
        TextView tv_name = (TextView) head_view.findViewById(R.id.tv_name);
        tv_name.setText(cur_user.nick_name);
        TextView tv_desp = (TextView) head_view.findViewById(R.id.tv_desp);
        tv_desp.setText(cur_user.description);
        tv_status = (TextView) head_view.findViewById(R.id.tv_status);
        tv_edu_info = (TextView) head_view.findViewById(R.id.tv_edu_info);
        iv_logo.setOnClickListener(this);
        iv_logo.setTag(cur_user);
    }

    /**
     * Inflates the page and its list header and wires every clickable header view to onClick. It
     * picks the own-profile or other-user form of the title and buttons. selectTab(0) starts the
     * first load before updateHead runs; that load runs in the background, so updateHead still
     * sets tv_status before the load's callbacks use it.
     */
    protected void createMainView(Context ctx)
    {
        LayoutInflater li = LayoutInflater.from(ctx);
        mMainView = li.inflate(R.layout.pv_me, null);
        list_view = (PTRListView) mMainView.findViewById(R.id.list_view);
        View header = li.inflate(R.layout.pv_me_head, null);
        head_view = header;

        swipe_refresh = (SwipeRefreshLayout) mMainView.findViewById(R.id.swiperefresh);
        list_view.attach(swipe_refresh);
        swipe_refresh.setOnRefreshListener(this);

        mMainView.findViewById(R.id.iv_more).setOnClickListener(this);
        TextView tv_title = (TextView) mMainView.findViewById(io.rong.imkit.R.id.tv_title);
        tv_guanzhu = (TextView) header.findViewById(R.id.tv_guanzhu);
        
        // The back arrow is hidden when this page is the only one on the page stack.
        if (act.getPVC().getViewCount() == 1)
            mMainView.findViewById(R.id.iv_back).setVisibility(View.GONE);
        else
            mMainView.findViewById(R.id.iv_back).setVisibility(View.VISIBLE);
        TextView tv_edit = (TextView) header.findViewById(R.id.tv_edit);
        tv_edit.setOnClickListener(this);
        // The own profile gets its title, the more button and an edit label. Other users get their
        // nick name as title, a visible follow button and a send-message label on the same
        // tv_edit.
        if (cur_user.isMe())
        {
            tv_title.setText("我的");
            mMainView.findViewById(R.id.iv_more).setVisibility(View.VISIBLE);
            tv_guanzhu.setVisibility(View.INVISIBLE);
            tv_edit.setText("编辑\n资料");
        }
        else
        {
            tv_title.setText(cur_user.nick_name);
            mMainView.findViewById(R.id.iv_more).setVisibility(View.GONE);
            tv_guanzhu.setVisibility(View.VISIBLE);
            tv_guanzhu.setOnClickListener(this);
            tv_edit.setText("发消息");
        }
        tv_tabs = new TextView[4];
        tv_tabs[0] = (TextView) header.findViewById(R.id.tv_title_topic);
        tv_tabs[1] = (TextView) header.findViewById(R.id.tv_title_join);
        tv_tabs[2] = (TextView) header.findViewById(R.id.tv_title_favo);
        tv_tabs[3] = (TextView) header.findViewById(R.id.tv_title_school);
        for (View v : tv_tabs)
            v.setOnClickListener(this);

        // The starting counts come from the bean. A new count of -1 hides every '+n' badge.
        count_infos = new CountViewInfo[3];
        count_infos[0] = new CountViewInfo(header.findViewById(R.id.visit_container));
        count_infos[1] = new CountViewInfo(header.findViewById(R.id.fans_container));
        count_infos[2] = new CountViewInfo(header.findViewById(R.id.favo_container));

        count_infos[0].update(cur_user.visit_cnt, -1);
        count_infos[1].update(cur_user.follower_cnt, -1);
        count_infos[2].update(cur_user.following_cnt, -1);
        count_infos[0].root.setOnClickListener(this);
        count_infos[1].root.setOnClickListener(this);
        count_infos[2].root.setOnClickListener(this);
        
        // onClick treats a tv_fast_reply with no tag as this header button and shows the user-code
        // dialog.
        head_view.findViewById(R.id.tv_fast_reply).setOnClickListener(this);

        selectTab(0);
        list_view.addHeaderView(header);
        updateHead();
    }

    /**
     * Final and filled in the constructor, so it is ready before createMainView calls selectTab.
     */
    final AbstractAdapter[] adapters;

    /**
     * Wraps one counter block: a total count plus a '+n' badge for new items.
     */
    class CountViewInfo
    {
        CountViewInfo(View r) {
            root = r;
            tv_count = (TextView) r.findViewById(R.id.tv_count);
            tv_new = (TextView) r.findViewById(R.id.tv_new);
        }
        /**
         * A negative count leaves the number as it was. The badge shows only when count and
         * new_cnt are both positive: update(12, 3) shows 12 and +3, while update(12, 0) or
         * update(12, -1) hides it. On MainActivity it then checks all three counters and copies
         * whether any badge is visible into the activity's red dot and the stored "red_dot" flag.
         */
        void update(long count, long new_cnt)
        {
            if (count >= 0)
                tv_count.setText(""+count);
            if (count > 0 && new_cnt > 0)
            {
                tv_new.setText("+"+new_cnt);
                tv_new.setVisibility(View.VISIBLE);
            }
            else
            {
                tv_new.setVisibility(View.INVISIBLE);
            }
            if (act instanceof MainActivity)
            {
                MainActivity ma = (MainActivity) act;
                boolean has_new = false;
                // Every entry of count_infos is read here. This works because createMainView
                // builds all three entries before its first update call.
                for (CountViewInfo ci : count_infos)
                {
                    if (ci.tv_new.getVisibility() == View.VISIBLE)
                    {
                        has_new = true;
                        break;
                    }
                }
                ma.red_dot.setVisibility(has_new ? View.VISIBLE : View.GONE);
                final boolean fb = has_new;
                // The flag is written on the app's background handler rather than on the calling
                // thread.
                AndroidApp.sInst.getBackHandler().post(new Runnable()
                {
                    
                    @Override
                    public void run()
                    {
                        SPUtils.get().setBool("red_dot", fb);
                    }
                });
            }
        }
        final View root;
        final TextView tv_count, tv_new;
    };

    /**
     * Dispatches on the view id, or on the view reference for the follow button and the tabs.
     */
    @Override
    protected void onClick(int id, View v)
    {
        if (R.id.iv_logo == id)
        {
            act.getPVC().push(new PVMySchedule(act, cur_user.profile_url, false));
        }
        else if (tv_guanzhu == v)
        {
            if (!cur_user.isMe())
            {
                // Captures the user so the request and its callbacks act on the same user even if
                // cur_user is replaced before they finish.
                final UserBean ub = cur_user;
                act.showProgress();
                BackTask.post(new AppBackTask(act)
                {

                    @Override
                    public void parseJson(JSONObject j) throws Exception
                    {
                    }

                    @Override
                    public String getURL()
                    {
                        // Follow or unfollow is chosen from the set when the request is built:
                        // with id 7 in followed_ids the path is rpc/forum/users/7/unfollow,
                        // otherwise rpc/forum/users/7/follow.
                        String s = "rpc/forum/users/" + ub.id + "/";
                        return Constant.followed_ids.contains(ub.id) ? s + "unfollow" : s + "follow";
                    }

                    @Override
                    public void onError()
                    {
                        if (err instanceof AppNetUtils.NetErr)
                        {
                            AppNetUtils.NetErr ne = (AppNetUtils.NetErr) err;
                            // A 409 reply is handled as success, so the local set is toggled just
                            // as after a normal reply.
                            if (ne.code == 409)
                            {
                                onOk();
                                return;
                            }
                        }
                        super.onError();
                    }

                    @Override
                    public String getHttpMethod()
                    {
                        return "get";
                    }

                    @Override
                    protected void onOk()
                    {
                        // Toggles the user's membership in the shared set, then updateStatus
                        // redraws the button label from it.
                        if (Constant.followed_ids.contains(ub.id))
                            Constant.followed_ids.remove(ub.id);
                        else
                            Constant.followed_ids.add(ub.id);
                        updateStatus();
                    }
                });
            }
        }
        else if (R.id.tv_edit == id)
        {
            if (cur_user.isMe())
            {
                // 编辑个人资料
                act.getPVC().push(new PVMeEdit(act));
            }
            else
            {
                // 发消息
                act.getPVC().push(new PVChatNew(act, cur_user));
            }
        }
        else if (R.id.visit_container == id)
        {
            // Opening a counter's list clears that counter's badge by passing 0 new items, which
            // also recomputes the red dot. The fans and favourites branches below do the same with
            // their own indexes.
            count_infos[0].update(cur_user.visit_cnt, 0);
            act.getPVC().push(new PVVisiteFansFavo(act, 0, cur_user));
        }
        else if (R.id.fans_container == id)
        {
            count_infos[1].update(cur_user.follower_cnt, 0);
            act.getPVC().push(new PVVisiteFansFavo(act, 1, cur_user));
        }
        else if (R.id.favo_container == id)
        {
            count_infos[2].update(cur_user.following_cnt, 0);
            act.getPVC().push(new PVVisiteFansFavo(act, 2, cur_user));
        }
        else if (R.id.iv_more == id)
        {
            // 更多
            act.getPVC().push(new PVMeMore(act));
        }
        else if (R.id.tv_fast_reply == id)
        {
            // List rows carry their item bean as tag, which the delete path casts to the current
            // tab's bean type. A view with no tag is the header's user-code button.
            Object obj = v.getTag();
            if (obj == null)
            {
                // 显示我的岛ID
                final Dialog d = new Dialog(act,
                        android.R.style.Theme_Translucent_NoTitleBar);
                d.setContentView(R.layout.dialog_usercode);
                TextView tv = (TextView) d.findViewById(R.id.tv_content);
                // Shows cur_user.code in a translucent dialog with an OK button that closes it.
                tv.setText("岛号: " + cur_user.code + "，长按可复制");
                d.findViewById(R.id.btn_ok).setOnClickListener(new View.OnClickListener()
                {
                    
                    @Override
                    public void onClick(View v)
                    {
                        d.dismiss();
                    }
                });
                // A long press copies cur_user.code to the clipboard as plain text and confirms
                // with a toast.
                tv.setOnLongClickListener(new View.OnLongClickListener()
                {
                    
                    @Override
                    public boolean onLongClick(View v)
                    {
                        ClipboardManager cm = (ClipboardManager) act.getSystemService(Context.CLIPBOARD_SERVICE);
                        ClipData mClipData = ClipData.newPlainText("Label", cur_user.code);
                        cm.setPrimaryClip(mClipData);
                        Utils.toast("已复制");
                        return true;
                    }
                });
                d.show();
            }
            else
            {
                // Only the first three tabs support deletion; on the universities tab the button
                // does nothing.
                if (cur_tab == 0 || cur_tab == 1 || cur_tab ==2)
                {
                    // 删除
                    new AlertDialog.Builder(act)
                    .setTitle(com.tencent.imsdk.R.string.app_name)
                    .setMessage("确定要删除吗？")
                    .setPositiveButton(android.R.string.ok,
                            new DialogInterface.OnClickListener() {

                                @Override
                                public void onClick(DialogInterface dialog,
                                        int which) {
                                    act.showProgress();
                                    // The tab is copied when the user confirms, so a tab switch
                                    // during the request changes neither the URL nor the adapter
                                    // that is updated.
                                    final int idx =cur_tab;
                                    BackTask.post(new AppBackTask(act){

                                        @Override
                                        public void parseJson(JSONObject j)
                                                throws Exception
                                        {
                                        }

                                        @Override
                                        public String getHttpMethod()
                                        {
                                            // Removing a favourite (tab 2) is a GET on an
                                            // unfavorite path; posts and participation entries use
                                            // DELETE.
                                            return idx==2?"get":"delete";
                                        }

                                        @Override
                                        public String getURL()
                                        {
                                            // Builds the path from the tapped bean. A post with id
                                            // 42 on tab 0 gives rpc/forum/posts/42, a
                                            // participation entry uses its id as the query, and a
                                            // favourite uses its post's id with /unfavorite.
                                            String s = null;
                                            if (idx == 0)
                                            {
                                                PostBean pb = (PostBean) obj;
                                                s = "rpc/forum/posts/"+pb.id;
                                            }
                                            else if (idx == 1)
                                            {
                                                MyJoinPostBean b = (MyJoinPostBean) obj;
                                                s = "rpc/forum/me/participation?query="+b.id;
                                            }
                                            else if (idx == 2)
                                            {
                                                MyFavoBean b = (MyFavoBean) obj;
                                                s = "rpc/forum/posts/"+b.post_bean.id +"/unfavorite";
                                            }
                                            else
                                            {
                                                throw new RuntimeException();
                                            }
                                            return s;
                                        }
                                        public void onError()
                                        {
                                            if (err instanceof AppNetUtils.NetErr)
                                            {
                                                AppNetUtils.NetErr ne = (AppNetUtils.NetErr) err;
                                                // A 404 means the item is already gone on the
                                                // server, so it is handled as a successful delete.
                                                if (ne.code == 404)
                                                {
                                                    onOk();
                                                    return;
                                                }
                                            }
                                            super.onError();
                                        }
                                        protected void onOk()
                                        {
                                            Utils.toast("删除成功！");
                                            // Removes the bean from the adapter of the tab it was
                                            // deleted on. The later steps run only if the bean was
                                            // found there.
                                            boolean ok = adapters[idx].remove(obj);
                                            if (ok)
                                            {
                                                if (idx == 0)
                                                {
                                                    // Sets Constant.posts_changed and recounts the posts
                                                    // tab label from its adapter.
                                                    Constant.posts_changed = true;
                                                    updateTabCnt(0);
                                                }
                                                else if (idx == 1)
                                                {
                                                    // Deleting a participation entry also drops its post
                                                    // from the posts tab when that adapter holds it, and
                                                    // then updates the same flag and label.
                                                    MyJoinPostBean b = (MyJoinPostBean) obj;
                                                    if (b.post_bean != null && adapters[0].remove(b.post_bean))
                                                    {
                                                        Constant.posts_changed = true;
                                                        updateTabCnt(0);
                                                    }
                                                }
                                            }
                                        }
                                    });
                                }
                            })
                    .setNegativeButton(android.R.string.cancel, null)
                    .show();
                }
            }
        }
        else
        {
            // Any other click is matched against the tab labels by reference; a click on none of
            // them is ignored.
            for (int i=0; i<tv_tabs.length; i++)
            {
                if (tv_tabs[i] == v)
                {
                    selectTab(i);
                    break;
                }
            }
        }
    }

    // -1表示从adapter里取cnt
    private void updateTabCnt(int tab)
    {
        updateTabCnt(tab, -1);
    }
    /**
     * tab picks both the adapter and the label in the array below, so it must be between 0 and 3.
     */
    private void updateTabCnt(int tab, int given_cnt)
    {
        int cnt;
        // A negative given_cnt takes the count from the adapter. Five posts give "主题(5)", and zero
        // shows the bare label.
        if (given_cnt < 0)
            cnt = adapters[tab].getItemSize();
        else
            cnt = given_cnt;
        String[] tabs = {"主题", "参与", "收藏", "大学"};
        tv_tabs[tab].setText(tabs[tab]+(cnt == 0 ? "" : "("+cnt+")"));
    }

    /**
     * On a re-attach the current tab's adapter redraws, so its rows show changes made while other
     * pages were on top. A pending info fetch runs once, and the status line is redrawn on every
     * attach. The own profile subscribes to events only on first show, which pairs with the
     * removal on the last detach.
     */
    @Override
    public void onAttach(boolean firstShow)
    {
        super.onAttach(firstShow);
        if (!firstShow && cur_tab >= 0)
        {
            adapters[cur_tab].notifyDataSetChanged();
        }
        if (load_count_data)
        {
            load_count_data = false;
            loadCountData();
        }
        updateStatus();
        if (cur_user.isMe() && firstShow)
            AppEventHandler.addEventHandler(getEvent(), evt_handler);
    }
    
    /**
     * Returns a new array on each call. The add and remove calls both list the same two events.
     */
    private Enum[] getEvent()
    {
        return new Enum[] { AppEventHandler.AppEvent.onLoginUserChanged,
                AppEventHandler.AppEvent.onCityChanged };
    }

    @Override
    public void onDetach(boolean lastShow)
    {
        super.onDetach(lastShow);
        if (cur_user.isMe() &&  lastShow)
            AppEventHandler.removeEventHandler(getEvent(), evt_handler);
    }

    /**
     * Fetches the user's info record. For other users it copies profile fields into cur_user and
     * redraws the header; for every user it reads the educations and counts. onOk shows the first
     * education and updates the three counters. For the own profile, a count that differs from the
     * stored one shows the difference as a badge, and the login user is then saved.
     */
    private void loadCountData()
    {
        BackTask.post(new AppBackTask(null)
        {
            List<EducationBean> edu_list;
            boolean update_head = false;
            // -1 starting values. parseJson always replaces all three at its end.
            long following_cnt=-1, follower_cnt=-1, visit_cnt=-1;
            
            @Override
            public void parseJson(JSONObject j) throws Exception
            {
                if (!cur_user.isMe())
                {
                    update_head = true;
                    if (j.has("profile_url"))
                        cur_user.profile_url = j.getString("profile_url");
                    if (j.has("gender_type"))
                        cur_user.gender_type = j.getString("gender_type");
                    if (j.has("birth_year"))
                        cur_user.birth_year = j.getInt("birth_year");
                    if (j.has("location_province_id"))
                        cur_user.location_province_id = j.getString("location_province_id");
                    if (j.has("location_city_id"))
                        cur_user.location_city_id = j.getString("location_city_id");
                    if (j.has("emotional_state"))
                        cur_user.emotional_state = j.getString("emotional_state");
                    if (j.has("code"))
                        cur_user.code = j.getString("code");
                    if (j.has("following_cnt"))
                    {
                        // These fields arrive as strings and are parsed as integers, so a value
                        // that is not numeric throws out of parseJson. The values are also written
                        // into cur_user here, which makes them the defaults for the optLong reads
                        // below.
                        following_cnt = Integer.valueOf(j.getString("following_cnt"));
                        cur_user.following_cnt = following_cnt;
                    }
                    if (j.has("follower_cnt"))
                    {
                        follower_cnt = Integer.valueOf(j.getString("follower_cnt"));
                        cur_user.follower_cnt = follower_cnt;
                    }
                    if (j.has("visit_cnt"))
                    {
                        visit_cnt = Integer.valueOf(j.getString("visit_cnt"));
                        cur_user.visit_cnt = visit_cnt;
                    }
                    if (j.has("description"))
                        cur_user.description = j.getString("description");
                }
                if (j.has("educations"))
                {
                    // Each entry is mapped with the shared Gson instance. An empty array leaves an
                    // empty list, and onOk skips it.
                    edu_list = new LinkedList<EducationBean>();
                    JSONArray ja = j.getJSONArray("educations");
                    for (int i=0; i<ja.length(); i++)
                    {
                        JSONObject jo = ja.getJSONObject(i);
                        edu_list.add(Constant.gson.fromJson(jo.toString(), EducationBean.class));
                    }
                }
                // Whatever the branch above parsed, the counts that onOk compares are reread here
                // as longs and default to the user's known counts when the key is absent, so a
                // missing key changes nothing.
                following_cnt = j.optLong("following_cnt", cur_user.following_cnt);
                follower_cnt = j.optLong("follower_cnt", cur_user.follower_cnt);
                visit_cnt = j.optLong("visit_cnt", cur_user.visit_cnt);
                cur_user.getExtraData(j);
            }

            @Override
            public String getHttpMethod()
            {
                return "get";
            }

            @Override
            public String getURL()
            {
                return "rpc/forum/users/" + cur_user.id + "/info";
            }

            @Override
            public void onError()
            {

            }

            @Override
            protected void onOk()
            {
                // The header is redrawn only when parseJson filled another user's bean. The own
                // profile's header is redrawn from the login-change event instead.
                if (update_head)
                    updateHead();
                updateStatus();
                // Only the first education entry is shown: university and degree on one line, then
                // major and start to end year on the next.
                if (edu_list != null && !edu_list.isEmpty())
                {
                    EducationBean eb = edu_list.get(0);
                    tv_edu_info.setText(eb.university_name +" "+eb.getDegree()+"\n"+eb.major+" "+eb.start_year+" - "+eb.end_year);
                }
                // The own profile compares each fetched count with the stored one. A stored
                // follower_cnt of 10 and a fetched 13 shows 13 with a +3 badge and stores 13. A
                // drop from 13 to 11 gives -2, so the badge stays hidden and 11 is stored.
                if (cur_user.isMe())
                {
                    // 检查是否有新的粉丝、关注数
                    boolean changed = false;
                    if (follower_cnt != cur_user.follower_cnt)
                    {
                        count_infos[1].update(follower_cnt, follower_cnt-cur_user.follower_cnt);
                        changed = true;
                        cur_user.follower_cnt = follower_cnt;
                    }
                    else
                    {
                        count_infos[1].update(follower_cnt, -1);
                    }
                    if (following_cnt != cur_user.following_cnt)
                    {
                        count_infos[2].update(following_cnt, following_cnt-cur_user.following_cnt);
                        cur_user.following_cnt = following_cnt;
                        changed = true;
                    }
                    else
                    {
                        count_infos[2].update(following_cnt, -1);
                    }
                    if (visit_cnt != cur_user.visit_cnt)
                    {
                        count_infos[0].update(visit_cnt, visit_cnt-cur_user.visit_cnt);
                        cur_user.visit_cnt = visit_cnt;
                        changed = true;
                    }
                    else
                    {
                        count_infos[0].update(visit_cnt, -1);
                    }
                    // The login user is saved only when at least one count changed.
                    if (changed)
                        LoginUser.get().save(false);
                }
                else
                {
                    // Other users get no badges. parseJson already wrote their counts into
                    // cur_user.
                    count_infos[0].update(cur_user.visit_cnt, -1);
                    count_infos[1].update(cur_user.follower_cnt, -1);
                    count_infos[2].update(cur_user.following_cnt, -1);
                }
            }
        });
    }

    /**
     * refresh is passed on to PageBackTask, and show_refresh decides whether the spinner shows.
     * onRefresh passes (true, true), selectTab and the runFront hand-offs pass (true, false), and
     * the adapters' onLoadMore passes (false, false).
     */
    private void loadData(final boolean refresh, boolean show_refresh)
    {
        // Only one list load runs at a time. Every task clears is_refreshing in runFront, and any
        // new task must do the same or the page never loads again; runFront then loads an empty
        // tab selected meanwhile. cur_tab is -1 until a tab has been selected.
        if (is_refreshing || cur_tab < 0)
            return;
        is_refreshing = true;
        swipe_refresh.setRefreshing(refresh && show_refresh);
        // Every list load also refreshes the header counts and education.
        loadCountData();
        // idx records the tab the request was made for, and runFront compares it with cur_tab.
        final int idx = cur_tab;
        if (idx == 0)
        {
            // Tab 0 pages through the user's posts and recounts the tab label after each page that
            // succeeds.
            BackTask.post(new PageBackTask<PostBean>(null,
                    (PageAdapter) adapters[cur_tab], PostBean.class, refresh)
            {
                @Override
                public String getHttpMethod()
                {
                    return "get";
                }

                @Override
                protected String getBaseURL()
                {
                    return "rpc/forum/me/posts?pid=0&id="+cur_user.id;
                }
                
                @Override
                protected void onOk()
                {
                    super.onOk();
                    updateTabCnt(0);
                }

                public void runFront()
                {
                    is_refreshing = false;
                    swipe_refresh.setRefreshing(false);
                    super.runFront();
                    // If the user switched to a tab whose adapter is still empty while this
                    // request ran, that tab's load starts now. Its own load from selectTab was
                    // refused because is_refreshing was set.
                    if (idx != cur_tab && adapters[cur_tab].getItemSize() == 0)
                        loadData(true, false);
                }
            });
        }
        else if (idx == 1)
        {
            BackTask.post(new PageBackTask<MyJoinPostBean>(null,
                    (PageAdapter2) adapters[cur_tab], MyJoinPostBean.class, refresh)
            {
                @Override
                public String getHttpMethod()
                {
                    return "get";
                }

                @Override
                protected String getBaseURL()
                {
                    // Participation entries for cur_user, paged by PageBackTask; runFront below
                    // does the same tab hand-off as the posts task.
                    return "rpc/forum/me/participation?pid=0&id=" + cur_user.id;
                }

                public void runFront()
                {
                    is_refreshing = false;
                    swipe_refresh.setRefreshing(false);
                    super.runFront();
                    if (idx != cur_tab && adapters[cur_tab].getItemSize() == 0)
                        loadData(true, false);
                }
            });
        }
        else if (idx == 2)
        {
            BackTask.post(new PageBackTask<MyFavoBean>(null,
                    (PageAdapter) adapters[cur_tab], MyFavoBean.class, refresh)
            {
                @Override
                public String getHttpMethod()
                {
                    return "get";
                }

                @Override
                protected String getBaseURL()
                {
                    // Favourites request the detailed form of each entry; runFront below does the
                    // same tab hand-off as the posts task.
                    return "rpc/forum/me/favorites?infoType=INFO_TYPE_DETAIL";
                }

                public void runFront()
                {
                    is_refreshing = false;
                    swipe_refresh.setRefreshing(false);
                    super.runFront();
                    if (idx != cur_tab && adapters[cur_tab].getItemSize() == 0)
                        loadData(true, false);
                }
            });
        }
        else if (idx == 3)
        {
            // The universities tab fetches every entry in one request with a page size of 10000,
            // then replaces the adapter's data.
            BackTask.post(new AppBackTask(null)
            {
                final List<SchoolBean2> school_list = new LinkedList<SchoolBean2>();

                @Override
                public String getHttpMethod()
                {
                    return "get";
                }

                public void runFront()
                {
                    is_refreshing = false;
                    swipe_refresh.setRefreshing(false);
                    super.runFront();
                    // Same hand-off as the list tabs: it starts a load for an empty tab selected
                    // while this request ran.
                    if (idx != cur_tab && adapters[cur_tab].getItemSize() == 0)
                        loadData(true, false);
                }

                public void parseJson(JSONObject j) throws Exception
                {
                    // A reply that lacks either key leaves the list empty, and onOk then sets that
                    // empty list on the adapter.
                    JSONArray data = j.optJSONArray("data");
                    JSONObject univ_map = j.optJSONObject("univ_map");
                    if (univ_map == null || data == null)
                        return;
                    for (int i = 0; i < data.length(); i++)
                    {

                        JSONObject jj = data.getJSONObject(i);
                        SchoolBean2 sb2 = Constant.gson.fromJson(jj.toString(),
                                SchoolBean2.class);
                        // univ_map is keyed by each entry's univ_id. Entries with no match keep a
                        // null school_bean, which getView draws with the app icon.
                        JSONObject jo = univ_map.optJSONObject(sb2.univ_id);
                        if (jo != null)
                        {
                            sb2.school_bean = Constant.gson.fromJson(
                                    jo.toString(), SchoolBean.class);
                        }
                        school_list.add(sb2);
                    }
                }

                public String getURL()
                {
                    return "/rpc/forum/me/universities?pagination.idx=0&pagination.size=10000&id=" + cur_user.id;
                }

                protected void onOk()
                {
                    if (school_list != null)
                        adapters[3].setData(school_list);
                }

            });
        }
    }

    /**
     * Ignores a tap on the current tab or an index outside tv_tabs. Tab 1 only shows a toast, so
     * selectTab never makes it current. Otherwise it moves the bold and selected state to the new
     * tab, attaches its adapter, and loads the tab when it holds no data.
     */
    private void selectTab(int tab)
    {
        if (cur_tab == tab || tab < 0 || tab >= tv_tabs.length)
            return;
        
        if (tab == 1)
        {
            // 暂时屏蔽
            Utils.toast("此功能即将开启，敬请期待！");
            return;
        }

        if (cur_tab >= 0)
        {
            tv_tabs[cur_tab].setTypeface(Typeface.DEFAULT);
            tv_tabs[cur_tab].setSelected(false);
        }

        cur_tab = tab;
        tv_tabs[cur_tab].setTypeface(Typeface.DEFAULT_BOLD);
        tv_tabs[cur_tab].setSelected(true);
        AbstractAdapter pa = adapters[cur_tab];
        // PageAdapter instances attach themselves to the list. The plain universities adapter is
        // set directly and the item click listener is cleared.
        if (pa instanceof PageAdapter)
        {
            ((PageAdapter) pa).attach(list_view);
        }
        else
        {
            list_view.setOnItemClickListener(null);
            list_view.setAdapter(pa);
        }
        // A tab with no data, or an empty list, starts a fresh load. A tab that already holds data
        // is shown as it was.
        if (pa.getData() == null || pa.getData().size() == 0)
            loadData(true, false);
    }

    /**
     * A pull while a load is running, or before any tab is selected, only stops the spinner.
     * Otherwise it reloads the current tab with the spinner showing.
     */
    @Override
    public void onRefresh()
    {
        if (is_refreshing || cur_tab < 0)
        {
            swipe_refresh.setRefreshing(false);
            return;
        }
        loadData(true, true);
    }

}
