/*
 * Three-tab page listing a user's visitors, followers and followings in one shared swipe-refresh
 * list. Each tab owns a UserPageAdapter that is attached to the list when the tab is selected, and
 * a tab whose cnt_total is below zero is loaded on first selection. loadData posts a PageBackTask
 * for the current tab, with is_loading limiting it to one request at a time. Row follow buttons
 * route to onClick, which sends a follow or unfollow request and toggles the shared
 * Constant.followed_ids set. Row rendering reads that set, and the beans' getExtraData add to it.
 */
package com.cybetix.ui.me;

import android.content.Context;
import android.support.v4.widget.SwipeRefreshLayout;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;

import com.cybetix.AppBackTask;
import com.cybetix.AppNetUtils;
import com.cybetix.Constant;
import com.cybetix.PageAdapter;
import com.cybetix.PageBackTask;
import com.cybetix.android.bshd.R;
import com.cybetix.beans.IBaseBeans;
import com.cybetix.beans.ItemShcoolViewHolder;
import com.cybetix.beans.UserBean;
import com.cybetix.ui.AbsPageView;
import com.cybetix.ui.PTRListView;
import com.bumptech.glide.Glide;

import mylib.app.BackTask;
import mylib.app.BaseActivity;

import org.json.JSONArray;
import org.json.JSONObject;

public class PVVisiteFansFavo extends AbsPageView implements SwipeRefreshLayout.OnRefreshListener {
    SwipeRefreshLayout sw_refresh;
    PTRListView list_view;
    TabInfo[] tabs;
    /**
     * -1 means no tab yet, so the first selTab always runs and has no earlier tab to hide.
     */
    int cur_idx = -1;
    /**
     * Allows one request at a time across all tabs. It is cleared only in runFront, which then
     * loads a never-loaded tab chosen meanwhile.
     */
    boolean is_loading = false;
    final UserBean user_bean;
    /**
     * Indexed by tab as the URLs show: 0 visitors, 1 followers, 2 followings.
     */
    final PageAdapter[] adapters;
    /**
     * Must be 0 to 2 because it indexes both tabs and adapters.
     */
    final int init_tab;
    @Override
    public void onRefresh() {
        // A pull while a request is running is ignored; otherwise it reloads the current tab from
        // its first page.
        if( !is_loading ) {
            loadData(true);
        }
    }
    public PVVisiteFansFavo(BaseActivity activity, int init_tab, UserBean user) {
        super(activity);
        this.user_bean = user;
        adapters = new PageAdapter[]{new UserPageAdapter(),new UserPageAdapter(),new UserPageAdapter()};
        this.init_tab = init_tab;
    }

    @Override
    protected void createMainView(Context ctx) {
        mMainView =  LayoutInflater.from(ctx).inflate(R.layout.pv_visit_fans_favo,null);
        tabs = new TabInfo[] {
                new TabInfo(mMainView.findViewById(R.id.tab_visit)),
                new TabInfo(mMainView.findViewById(R.id.tab_fans)),
                new TabInfo(mMainView.findViewById(R.id.tab_favo))
        };
        int []ids = {R.id.tv_visit,R.id.tv_fans,R.id.tv_favo};
        for( int id : ids)
            mMainView.findViewById(id).setOnClickListener(this);
        sw_refresh = mMainView.findViewById(R.id.swiperefresh);
        sw_refresh.setOnRefreshListener(this);
        list_view = mMainView.findViewById(R.id.list_view);
        list_view.attach(sw_refresh);
        selTab(init_tab);
    }
    /**
     * Selecting the current tab again does nothing.
     */
    private void selTab(int tab){
        if( cur_idx != tab ){
            if( cur_idx >= 0 )
                tabs[cur_idx].tab_view.setVisibility(View.GONE);
            cur_idx = tab;
            tabs[cur_idx].tab_view.setVisibility(View.VISIBLE);
            adapters[tab].attach(list_view);
            // If another request is running, loadData returns at once, and that request's runFront
            // loads this tab afterwards.
            if( adapters[tab].cnt_total < 0 )
                loadData(true);
        }
    }

    private void loadData(boolean refresh){
        if( ! is_loading) {
            // idx fixes the tab at posting time, so the URL and the later check refer to the tab
            // this request serves even if the user switches.
            final int idx = cur_idx;
            sw_refresh.setRefreshing(true);
            is_loading = true;
            // Tabs 0 and 1 parse VisitBean, which takes its user from from_id; tab 2 parses
            // FavoBean, which uses to_id.
            if( idx == 0 || idx == 1) {
                BackTask.post(new PageBackTask<VisitBean>(act, adapters[cur_idx], VisitBean.class, refresh) {
                    @Override
                    protected String getBaseURL() {
                        // For idx 1 and user id "42" this gives "rpc/forum/followers?id=42".
                        String s = "rpc/forum/";
                        if (idx == 0)
                            s += "visitors";
                        else if (idx == 1)
                            s += "followers";
                        s += "?id=" + user_bean.id;
                        return s;
                    }

                    @Override
                    public void runFront() {
                        super.runFront();
                        sw_refresh.setRefreshing(false);
                        is_loading = false;
                        // If the user switched during the request to a tab that has never loaded,
                        // it is loaded now; an already loaded tab is not refreshed.
                        if( cur_idx != idx && adapters[cur_idx].cnt_total < 0 )
                            loadData(true);
                    }
                });
            }else{
                BackTask.post(new PageBackTask<FavoBean>(act, adapters[cur_idx], FavoBean.class, refresh) {
                    @Override
                    protected String getBaseURL() {
                        return "rpc/forum/followings?id=" + user_bean.id;
                    }

                    @Override
                    public void runFront() {
                        super.runFront();
                        sw_refresh.setRefreshing(false);
                        is_loading = false;
                        if( cur_idx != idx && adapters[cur_idx].cnt_total < 0 )
                            loadData(true);
                    }
                });
            }
        }

    }
    @Override
    protected void onClick(int id, View v) {
        if( id == R.id.tv_visit){
            selTab(0);
        }else if(id == R.id.tv_fans){
            selTab(1);
        }else if(id == R.id.tv_favo){
            selTab(2);
        } else if (R.id.btn_add == id) {
            final UserBean ub = (UserBean) v.getTag();
            act.showProgress();
            BackTask.post(new AppBackTask(act) {
                @Override
                public void parseJson(JSONObject j) throws Exception {
                }

                @Override
                public void onError() {
                    super.onError();
                    if( err instanceof AppNetUtils.NetErr){
                        AppNetUtils.NetErr ne = (AppNetUtils.NetErr)err;
                        // A NetErr with code 409 is handled like success, so the local follow
                        // state still toggles.
                        if( ne.code == 409 )
                            onOk();
                    }
                }

                @Override
                public String getURL() {
                    String s = "rpc/forum/users/" + ub.id +"/";
                    // An id already in the followed set sends unfollow; otherwise it sends follow.
                    return Constant.followed_ids.contains(ub.id) ? s + "unfollow" : s+"follow";
                }

                @Override
                public String getHttpMethod() {
                    return "get";
                }

                @Override
                protected void onOk(){
                    // Toggles membership and redraws the current list, so row labels switch
                    // between followed and follow.
                    if( Constant.followed_ids.contains(ub.id) )
                        Constant.followed_ids.remove(ub.id);
                    else
                        Constant.followed_ids.add(ub.id);
                    adapters[cur_idx].notifyDataSetChanged();
                }
            });
        }
    }

    class UserPageAdapter extends PageAdapter<FollowFansBean>{

        @Override
        protected View getRealView(int position, View convertView, Context ctx) {
            // The click listener is attached only when a row view is first inflated; the cast
            // below needs the view's tag to be the holder.
            if( convertView == null ){
                convertView = LayoutInflater.from(ctx).inflate(R.layout.item_school,null);
                ItemShcoolViewHolder vh = new ItemShcoolViewHolder(convertView);
                vh.btn_add.setOnClickListener(PVVisiteFansFavo.this);
            }
            ItemShcoolViewHolder vh = (ItemShcoolViewHolder) convertView.getTag();
            FollowFansBean fb = getItem(position);
            UserBean b = fb.user;
            vh.iv_logo.setTag(null);
            Glide.with(act).load(b.profile_url).placeholder(R.drawable.ic_user).into(vh.iv_logo);
            vh.iv_logo.setTag(b);
            vh.tv_title.setText(b.nick_name);
            vh.tv_content.setText(Constant.fmtTime(fb.updated_at));
            // The button label comes from the shared followed set, so it reflects toggles made on
            // any tab.
            if( Constant.followed_ids.contains(b.id))
                vh.btn_add.setText("已关注");
            else
                vh.btn_add.setText("关注");
            vh.btn_add.setTag(b);
            return convertView;
        }
        @Override
        protected void onLoadMore() {
            // Loads the next page; nothing happens if a request is running.
            loadData(false);
        }

        @Override
        protected void onItem(int pos, long id) {
            FollowFansBean b = getItem(pos);
            act.getPVC().push(new PVUserInfo(act,b.user));
        }
    }
    static class TabInfo{
        final View tab_view;
        TabInfo(View view){
            tab_view = view;
        }
    }
    /**
     * One follow relation; each subclass chooses which end's user is taken from user_map.
     */
    static abstract class FollowFansBean extends IBaseBeans{
        public abstract String getUserIdKey();
        public String from_id;
        public String to_id;
        public long updated_at;
        public transient UserBean user;
        @Override
        public boolean valid() {
            return user != null;
        }

        @Override
        public void getExtraData(JSONObject j) throws Exception {
            // Every followed id in a response is added to the shared set; nothing here removes
            // ids.
            if( j.has("followed_ids")) {
                JSONArray ja = j.getJSONArray("followed_ids");
                for(int i = 0; i < ja.length(); ++ i )
                    Constant.followed_ids.add(ja.getString(i));
            }
            if( j.has("user_map") ){
                try {
                    JSONObject jj = j.getJSONObject("user_map");
                    // A missing key or a parse failure is only logged, which leaves user null and
                    // valid() false.
                    user = Constant.gson.fromJson(jj.getJSONObject(getUserIdKey()).toString(), UserBean.class);
                } catch (Exception e) {
                    Log.i("debuglog", e.getMessage());
                }
            }
        }
    }
    static class VisitBean extends FollowFansBean {
        @Override
        public String getUserIdKey() {
            // Visitor and follower rows show the user on the from side.
            return from_id;
        }
    }
    static class FavoBean extends FollowFansBean{
        @Override
        public String getUserIdKey() {
            // Following rows show the user on the to side.
            return to_id;
        }
    }
}
