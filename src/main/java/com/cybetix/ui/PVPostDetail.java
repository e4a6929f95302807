/*
 * Shows one forum post as a page: a header with author, topic path, text and pictures, a bottom
 * action bar, and one list view shared by three tabs (comments with their nested replies, users
 * who liked, users who favorited). A single onClick dispatches every tap by view id or view
 * identity, reading the bean involved from the view's tag. Server work (like, favorite, delete,
 * reply, school lookup) goes through BackTask requests whose onOk updates bean counters, the
 * shared Constant.like_ids and star_ids sets, and the views. selTab attaches a tab's adapter to
 * the list and loads it; loadData allows one load at a time through is_refreshing. createMainView
 * builds the views that onAttach, onClick and the adapters use, so it has to run before them.
 */
package com.cybetix.ui;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.support.v4.widget.SwipeRefreshLayout;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.cybetix.AppBackTask;
import com.cybetix.Constant;
import com.cybetix.PageAdapter;
import com.cybetix.PageBackTask;
import com.cybetix.ResultCallback;
import com.cybetix.android.bshd.R;
import com.cybetix.beans.CommentBean;
import com.cybetix.beans.IBaseBeans;
import com.cybetix.beans.LoginUser;
import com.cybetix.beans.MyFavoBean;
import com.cybetix.beans.MySchoolInfo;
import com.cybetix.beans.PostBean;
import com.cybetix.beans.PostCommentViewHolder;
import com.cybetix.beans.ReplyBean;
import com.cybetix.beans.SchoolBean;
import com.cybetix.beans.TopicBean;
import com.cybetix.beans.UserBean;
import com.cybetix.ui.me.PVUserInfo;
import com.cybetix.ui.msg.PVChatNew;
import com.cybetix.ui.msg.PVJuBao;
import com.bumptech.glide.Glide;
import com.google.gson.reflect.TypeToken;

import java.util.List;

import mylib.app.BackTask;
import mylib.app.BaseActivity;
import mylib.ui.list.AbstractAdapter;
import mylib.utils.Utils;

import org.json.JSONArray;
import org.json.JSONObject;

public class PVPostDetail extends AbsPageView implements SwipeRefreshLayout.OnRefreshListener{
    PTRListView list_view;
    HeaderInfo header_info;
    PostCommentViewHolder comment_vh;
    SchoolBean school_bean;
    final PostBean post_bean;
    final TopicBean topic_bean;
    SwipeRefreshLayout swipe_refresh;
    boolean is_refreshing = false;
    private AbsPVFastReply fast_reply;

    /**
     * Popup menu shared by the post's own "more" button, each comment's "more" button and each
     * reply row. Before showing it, the caller stores the target bean in tag, and onMenuClick
     * branches on that bean and on the label picked. The same three labels lead to PVJuBao, to
     * editing or to doDelete.
     */
    private final MyPopup  pop = new MyPopup(){
        @Override
        public void onMenuClick(int which, String s) {
            if (tag != null){
                // Compared by identity, so only the exact post object shown on this page takes
                // this branch.
                if (tag == post_bean){
                    if ("举报".equals(s)) {
                        act.getPVC().push(new PVJuBao(act, post_bean));
                    }else if ("编辑".equals(s)){
                        // Editing the post replaces this page with the publish page instead of
                        // stacking on top of it. On success the callback redraws the list that
                        // opened this page, if there is one.
                        PVPublish pv = new PVPublish(act, post_bean.univ_id,topic_bean,new ResultCallback(){
                            public void onOk() {
                                if (parent_adapter != null)
                                    parent_adapter.notifyDataSetChanged();
                            }
                        });
                        act.getPVC().replace(pv);
                        pv.update(post_bean);
                    }else if ("删除".equals(s)){
                        doDelete(post_bean);
                    }
                }else if (tag instanceof CommentBean){
                    CommentBean b = (CommentBean) tag;
                        if ("举报".equals(s)) {
                            act.getPVC().push(new PVJuBao(act, b));
                        }else if ("编辑".equals(s)){
                            // update(b) loads the comment into the reply panel; the second call
                            // then ties the panel to this post, and fast_result_cb runs when the
                            // panel finishes.
                            fast_reply.update(b);
                            fast_reply.update(post_bean, post_bean.univ_id,fast_result_cb);
                        }else if ("删除".equals(s)){
                            doDelete(b);
                        }
                }else if (tag instanceof ReplyBean){
                    ReplyBean b = (ReplyBean) tag;
                    if ("举报".equals(s)) {
                        act.getPVC().push(new PVJuBao(act, b));
                    }else if ("删除".equals(s)){
                        doDelete(b);
                    }else if ("编辑".equals(s)){
                        fast_reply.update(b, fast_result_cb);
                    }
                }
            }
        }
    };

    /**
     * Runs after the fast reply panel completes. With no reply_bean in the panel, the result was
     * on the comment level: the comment count label is refreshed from post_bean.replies_cnt and
     * the comment tab is reloaded from the start. Otherwise only the comment tab's rows are
     * redrawn.
     */
    private final ResultCallback fast_result_cb = new ResultCallback(){
        @Override
        public void onOk() {
            if (fast_reply.reply_bean == null) {
                // Public flag that is set when comments changed or the post was deleted, so code
                // holding this page can check it.
                changed = true;
                tv_comment_cnt.setText(String.format("评论(%d)",post_bean.replies_cnt));
                loadData(true,0);
            }else{
                adapters[0].notifyDataSetChanged();
            }
        }
    };

    public boolean changed = false;
    /**
     * Adapter of the list this page was opened from. It may be null. It is redrawn after the post
     * is edited and has the post removed after a delete.
     */
    public AbstractAdapter<PostBean> parent_adapter;
    private String[] img_urls;
    /**
     * Comment detail page pushed from a comment row. It is kept so that onAttach can tell, when
     * this page shows again, whether that page changed anything.
     */
    private PVCommentDetail pv_cmt_detail;

    /**
     * Looks the topic up by the post's topic_id. The school stays null here and is fetched in
     * onAttach.
     */
    public PVPostDetail(BaseActivity a, PostBean pb){
        super(a);
        post_bean = pb;
        this.topic_bean = MySchoolInfo.get().getTopic(pb.topic_id);
        // When the topic is not known locally, the page shows a toast and leaves again as soon as
        // it is attached (see onAttach). The object is still constructed.
        if (this.topic_bean == null){
            Toast.makeText(a,"数据异常",Toast.LENGTH_SHORT).show();
        }
    }
    /**
     * Used when the caller already has the topic and the school; no lookup or fetch is done for
     * them.
     */
    public PVPostDetail(BaseActivity a, PostBean pb,TopicBean tb, SchoolBean sb){
        super(a);
        this.school_bean = sb;
        post_bean = pb;
        this.topic_bean = tb;
    }

    @Override
    protected void createMainView(Context ctx) {
        LayoutInflater li = LayoutInflater.from(ctx);
        // The header view is added to the list, so it scrolls with whichever tab's rows are
        // showing.
        mMainView = li.inflate(R.layout.pv_post_detail,null);
        {//创建header_info
            View header = li.inflate(R.layout.post_detail_head,null);
            header_info = new HeaderInfo(header);
            list_view = (PTRListView) mMainView.findViewById(R.id.list_view);
            list_view.addHeaderView(header_info.root);
        }
        swipe_refresh = (SwipeRefreshLayout) mMainView.findViewById(R.id.swiperefresh);
        // Binds the pull-to-refresh layout to the list; a pull calls onRefresh on this page.
        list_view.attach(swipe_refresh);
        swipe_refresh.setOnRefreshListener(this);

        //处理comment_view
        comment_vh = new PostCommentViewHolder(mMainView.findViewById(R.id.comment_container));
        comment_vh.tv_good.setOnClickListener(this);
        comment_vh.tv_share.setOnClickListener(this);
        comment_vh.tv_star.setOnClickListener(this);
        comment_vh.iv_more.setOnClickListener(this);
        comment_vh.root.findViewById(R.id.btn_ok).setOnClickListener(this);
        ((ImageView)comment_vh.tv_good).setImageResource(Constant.like_ids.contains(post_bean.id)?R.drawable.ic_good2:R.drawable.ic_good);
        ((ImageView)comment_vh.tv_star).setImageResource(Constant.star_ids.contains(post_bean.id)?R.drawable.ic_star2:R.drawable.ic_star);

        //处理方块
        View header = header_info.root;
        {
            tv_comment_cnt = (TextView) header.findViewById(R.id.tv_comment_cnt);
            tv_good_cnt = (TextView) header.findViewById(R.id.tv_good_cnt);
            tv_share_cnt = (TextView) header.findViewById(R.id.tv_share_cnt);
            tv_favo_cnt = (TextView) header.findViewById(R.id.tv_favo_cnt);
            tv_favo_cnt.setOnClickListener(this);
            tv_comment_cnt.setOnClickListener(this);
            tv_share_cnt.setOnClickListener(this);
            tv_good_cnt.setOnClickListener(this);
            tv_comment_cnt.setText(String.format("评论(%d)",post_bean.replies_cnt));
            tv_good_cnt.setText(String.format("点赞(%d)",post_bean.like_cnt));
            tv_share_cnt.setText(String.format("分享(%d)",post_bean.shared_cnt));
            tv_favo_cnt.setText(String.format("收藏(%d)",post_bean.favorite_cnt));
            // The order of tv_tabs sets the tab indices: 0 comments, 1 likes, 2 favorites, 3
            // shares. Indices 0 to 2 match the entries of adapters; onClick selects only those
            // three.
            tv_tabs = new TextView[]{tv_comment_cnt,tv_good_cnt,tv_favo_cnt,tv_share_cnt};
        }
        //处理上面一条
        header_info.tv_title.setText(school_bean == null?"":school_bean.name);
        // The topic name falls back to an empty string, so a post without a known topic still
        // shows " >> " followed by the sub-topic name.
        header_info.tv_topic_title.setText((topic_bean == null ? "" : topic_bean.name) + " >> " + post_bean.sub_topic.name);
        header_info.tv_identi.setText(post_bean.identi == null ? "" : post_bean.identi.identity);
        header_info.tv_time.setText(Constant.fmtTime(post_bean.created_at));
        Glide.with(act).load(post_bean.user.profile_url).placeholder(R.drawable.ic_user).into(header_info.iv_logo);
        // Avatar, name and identity views carry the post's UserBean as their tag, and onClick
        // opens that user's profile from it.
        header_info.iv_logo.setTag(post_bean.user);header_info.iv_logo.setOnClickListener(this);
        header_info.tv_name.setOnClickListener(this);header_info.tv_identi.setOnClickListener(this);
        header_info.tv_name.setTag(post_bean.user);header_info.tv_identi.setTag(post_bean.user);
        header_info.tv_name.setText(post_bean.user.nick_name);
        header_info.tv_content.setText(post_bean.title);
        // On the user's own post the send-message view is hidden but still takes up its space, and
        // no click listener is attached to it.
        if (post_bean.user.isMe()) {
            header_info.tv_send_msg.setVisibility(View.INVISIBLE);
        }else{
            header_info.tv_send_msg.setOnClickListener(this);
        }
        // img_urls holds the post's picture URLs split on ';'. For example "a.jpg;b.jpg" gives two
        // thumbnails, each tagged with its URL, and a tap opens the viewer at that URL's index.
        img_urls = post_bean.img_urls == null ? null: post_bean.img_urls.split(";");
        if (img_urls != null) {
            for (String url : img_urls) {
                final View v = li.inflate(R.layout.item_pic_selected, null);
                v.findViewById(R.id.iv_remove).setVisibility(View.GONE);
                header_info.pic_container.addView(v);
                ImageView iv = (ImageView) v.findViewById(R.id.iv_pic);iv.setOnClickListener(this);
                // The tag is cleared before the view is handed to Glide and set to the URL only
                // afterwards, so the load starts on a view with no tag.
                iv.setTag(null);
                Glide.with(act).load(url).into(iv);iv.setTag(url);
            }
        }

        //处理弹出回复对话框
        fast_reply = new AbsPVFastReply(act, (ViewGroup) mMainView){
            @Override
            protected void doReply(final ReplyData data) {
                if (orig_comment_bean != null && postbean == null && reply_bean == null){
                    act.showProgress();
                    BackTask.post(new AppBackTask(act){
                        public String getURL(){
                            return "rpc/forum/post-comment-replies";
                        }

                        @Override
                        public String getParam() throws Exception {
                            JSONObject j = new JSONObject();
                            j.put("post_id", post_bean.id);
                            j.put("content", data.content);
                            j.put("comment_id", orig_comment_bean.id);
                            j.put("univ_id", post_bean.univ_id);
                            j.put("to_user_id", orig_comment_bean.user_id);
                            return j.toString();
                        }

                        @Override
                        public void parseJson(JSONObject j) throws Exception {
                            return ;
                        }

                        @Override
                        protected void onOk() {
                            // The comment's reply count is raised locally before the list is
                            // reloaded through onRefresh.
                            orig_comment_bean.replies_cnt ++;
                            Utils.toast("回复成功！");
                            hide();
                            onRefresh();
                        }
                    });
                }else{
                    replyComment(data);
                }
            }
        };
        // Builds the panel's view now, so that doBackPressed can look it up among the main view's
        // children.
        fast_reply.getView(ctx);

        //默认选择第一页
        selTab(0);
    }

    @Override
    public void onAttach(boolean firstShow) {
        super.onAttach(firstShow);
        // A page without a topic removes itself on its first showing. The rest of the setup is
        // skipped.
        if (firstShow && topic_bean == null) {
            act.getPVC().pop();
            return;
        }
        if (firstShow){
            if (this.school_bean == null){
                // Only the school name in the header depends on this request. parseJson reads the
                // first element of the "data" array into school_bean, and onOk writes its name
                // into the title.
                BackTask.post(new AppBackTask(null){
                    public String getHttpMethod(){
                        return "get";
                    }
                    public String getURL(){
                        return "rpc/forum/universities?id=" + post_bean.univ_id;
                    }

                    @Override
                    protected void onOk() {
                        header_info.tv_title.setText(school_bean == null?"":school_bean.name);
                    }

                    @Override
                    public void parseJson(JSONObject j) throws Exception {
                        PVPostDetail.this.school_bean = Constant.gson.fromJson(j.getJSONArray("data").getJSONObject(0).toString(),SchoolBean.class);
                    }
                });
            }
        }else{
            // Back from a comment detail page that made changes: the current tab is redrawn from
            // the data it already has, without a reload, and the reference is dropped so this
            // check runs only once.
            if (pv_cmt_detail != null && pv_cmt_detail.changed){
                if (cur_tab >= 0)
                    adapters[cur_tab].notifyDataSetChanged();
                pv_cmt_detail = null;
            }
        }
    }

    /**
     * Pull-to-refresh reloads the current tab from the start. A pull made while a load is running
     * is ignored.
     */
    public void onRefresh() {
        if (!is_refreshing) {
            loadData(true);
        }
    }

    @Override
    protected void onClick(int id, View v) {
        if (id == R.id.tv_reply){
            // A comment's reply button opens the reply panel for that comment. The callback is
            // replaced with one that does nothing, so a reply sent from here leads to no tab
            // reload by the callback.
            final CommentBean cb = ((CommentBean)v.getTag());
            fast_reply.callback = new ResultCallback(){
                public void onOk() {
                }
            };
            fast_reply.orig_comment_bean = cb;
            fast_reply.show(false);
        }else if (tv_comment_cnt == v){
            selTab(0);
        }else if (tv_good_cnt == v){
            selTab(1);
        }else if (tv_favo_cnt == v){
            selTab(2);
        }else if (header_info != null && header_info.tv_send_msg == v){
            act.getPVC().push(new PVChatNew(act,post_bean.user));
        }else if (R.id.iv_more == id){
            if (comment_vh.iv_more == v){
                // Menus by ownership: the author gets the two labels for edit and delete, and
                // anyone else gets only the report label.
                boolean is_my = post_bean.isMe();
                String[] menu;
                if (is_my){
                    menu = new String[]{"编辑","删除"};
                }else{
                    menu = new String[]{"举报"};
                }
                pop.setMenu(v.getContext(), menu);
                pop.tag = post_bean;
                // The popup is shifted left by three quarters of the button width and up by 50dp
                // per entry. For example, a 40px-wide button with a two-entry menu gives an x
                // offset of -30 and a y offset of -dip2px(100).
                pop.getPop().showAsDropDown(v,-v.getWidth()*3/4,-Utils.dip2px(menu.length * 50));
            }else{
                Object obj = v.getTag();
                if (obj != null && obj instanceof CommentBean) {
                    final CommentBean cb = (CommentBean) obj;
                    // A comment belongs to the user when its user_id equals the logged-in user's
                    // id. The same shift rule as above applies here, but with 40dp per entry.
                    boolean is_my = TextUtils.equals(cb.user_id, LoginUser.get().id);
                    String[] ss;
                    if (is_my) {
                        ss = new String[]{"编辑","删除"};
                    } else {
                        ss = new String[]{"举报"};
                    }
                    pop.setMenu(v.getContext(), ss);
                    pop.tag = cb;
                    pop.getPop().showAsDropDown(v, -v.getWidth()*3/4,-Utils.dip2px(ss.length * 40));
                }
            }
        }else if (R.id.tv_good == id || R.id.tv_star == id){
            act.showProgress();
            boolean is_post;
            PostBean post_bean;
            // Buttons on the bottom bar act on this page's post; buttons in list rows act on the
            // bean in their tag. The local post_bean shadows the field for the rest of this
            // branch.
            if (v == comment_vh.tv_good || v == comment_vh.tv_star){
                is_post = true;
            }else{
                is_post = false;
            }
            if (is_post) {
                post_bean = this.post_bean;
            }else{
                post_bean = (PostBean) v.getTag();
            }
            // The like and star states are taken before the request. They choose between the
            // toggle-on and toggle-off URL, and onOk flips exactly those states. For example, a
            // post with like_cnt 4 that is not liked calls ".../like"; on success the count
            // becomes 5, the id is added to like_ids and the filled icon is shown.
            final boolean is_like = Constant.like_ids.contains(post_bean.id);
            final boolean is_star = Constant.star_ids.contains(post_bean.id);
            final PostBean target_bean = post_bean;

            BackTask.post(new AppBackTask(act) {
                public String getHttpMethod(){
                    return "get";
                }

                @Override
                protected void onOk() {
                    if (R.id.tv_good == id) {//点赞
                        if (is_like) {
                            target_bean.like_cnt--;
                            Constant.like_ids.remove(target_bean.id);
                            // Bar buttons are ImageViews and only swap their icon. Row buttons are
                            // TextViews that show the icon beside the updated count.
                            if (v instanceof ImageView){
                                ((ImageView)v).setImageResource(R.drawable.ic_good);
                            }else{
                                final TextView tv = (TextView) v;
                                tv.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_good, 0, 0, 0);
                                tv.setText(String.valueOf(target_bean.like_cnt));
                            }
                        } else {
                            target_bean.like_cnt++;
                            Constant.like_ids.add(target_bean.id);
                            if (v instanceof ImageView){
                                ((ImageView)v).setImageResource(R.drawable.ic_good2);
                            }else {
                                TextView tv = (TextView) v;
                                tv.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_good2, 0, 0, 0);
                                tv.setText(String.valueOf(target_bean.like_cnt));
                            }
                        }
                        // The likes tab label is rewritten from target_bean's like count. The list
                        // is reloaded only when the likes tab is the one showing.
                        tv_tabs[1].setText("点赞(" + target_bean.like_cnt + ")");
                        if (cur_tab == 1)
                            loadData(true);
                    }else{//收藏
                        if (is_star) {
                            target_bean.favorite_cnt --;
                            Constant.star_ids.remove(target_bean.id);
                            if (v instanceof ImageView){
                                ((ImageView)v).setImageResource(R.drawable.ic_star);
                            }else {
                                final TextView tv = (TextView) v;
                                tv.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_star, 0, 0, 0);
                                tv.setText(String.valueOf(target_bean.favorite_cnt));
                            }
                        } else {
                            target_bean.favorite_cnt ++;
                            Constant.star_ids.add(target_bean.id);
                            if (v instanceof ImageView){
                                ((ImageView)v).setImageResource(R.drawable.ic_star2);
                            }else{
                                final TextView tv = (TextView) v;
                                tv.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_star2, 0, 0, 0);
                                tv.setText(String.valueOf(target_bean.favorite_cnt));
                            }
                        }
                    }
                }

                @Override
                public String getURL() {
                    return (R.id.tv_good == id)?
                            "rpc/forum/posts/" + target_bean.id + '/' + (is_like ? "unlike" : "like")
                            : "rpc/forum/posts/" + target_bean.id + '/' + (is_star ? "unfavorite" : "favorite");
                }

                @Override
                public void parseJson(JSONObject j) throws Exception {
                    return;
                }
            });
        }else if (R.id.tv_fast_reply == id){
            Object o = v.getTag();
            if (o != null && o instanceof CommentBean){
                CommentBean cb = (CommentBean) o;
                pv_cmt_detail = new PVCommentDetail(act,post_bean,topic_bean,cb);
                act.getPVC().push(pv_cmt_detail);
            }
        }else if (R.id.iv_logo == id || R.id.tv_name == id || R.id.tv_identi == id){
            Object o = v.getTag();
            if (o != null){
                if (o instanceof CommentBean){
                    CommentBean cb = (CommentBean)o;
                    act.getPVC().push(new PVUserInfo(act,cb.user));
                }else if (o instanceof UserBean){
                    UserBean cb = (UserBean)o;
                    act.getPVC().push(new PVUserInfo(act,cb));
                }
            }
        }else if (R.id.iv_pic == id){
            final String s = (String) v.getTag();
            // Finds the tapped URL's position in img_urls, so the picture viewer opens on that
            // picture. With duplicate URLs the first match wins.
            for(int idx = 0; idx  < img_urls.length; idx ++){
                if (TextUtils.equals(s,img_urls[idx])){
                    act.getPVC().push(new PVShowPics(act, img_urls,idx));
                    break;
                }
            }
        }else if (R.id.btn_ok == id){
            // The bar's send button opens the panel for a new comment on the post, with
            // fast_result_cb as its completion callback.
            fast_reply.update(post_bean, post_bean.univ_id,fast_result_cb);
        }
    }

    /**
     * Asks for confirmation, then sends an HTTP DELETE. The adapter is captured from the tab that
     * is current when the dialog opens, and onOk updates the local data to match what was deleted.
     */
    private void doDelete(final IBaseBeans pb){
        final PageAdapter adapter = adapters[cur_tab];
        final boolean is_post = pb instanceof PostBean;
        new AlertDialog.Builder(act).setTitle(R.string.app_name).setMessage("真的要删除吗?").setNegativeButton(android.R.string.cancel,null)
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        act.showProgress();
                        BackTask.post(new AppBackTask(act) {
                            public String getHttpMethod(){
                                return "delete";
                            }

                            @Override
                            protected void onOk() {
                                Utils.toast("删除成功！");
                                // Deleting the post itself removes it from the list that opened
                                // the page, sets changed and closes this page.
                                if (pb == post_bean){//删除post
                                    if (parent_adapter != null)
                                        parent_adapter.remove(post_bean);
                                    changed = true;
                                    act.getPVC().pop();
                                }else if (pb instanceof CommentBean){
                                    // The comment count is lowered only when the adapter actually
                                    // held the comment, and never below zero.
                                    if (adapter.remove((CommentBean)pb)){
                                        if (post_bean.replies_cnt > 0) post_bean.replies_cnt--;
                                    }
                                }else if (pb instanceof ReplyBean){//删除reply
                                    final ReplyBean rb = (ReplyBean) pb;
                                    // A reply is removed from its parent comment's replies list,
                                    // and that comment's count is lowered only when the removal
                                    // succeeded. The row is then redrawn.
                                    if (rb.comment_bean.replies.remove(rb)){
                                        if (rb.comment_bean.replies_cnt > 0) rb.comment_bean.replies_cnt--;
                                    }
                                    adapter.notifyDataSetChanged();
                                }
                                // After any delete, the reply panel's current callback runs too,
                                // which may be fast_result_cb or the do-nothing callback set by a
                                // reply button.
                                if (fast_reply.callback != null){
                                    fast_reply.callback.onOk();
                                }
                            }

                            @Override
                            public String getURL() {
                                String url;
                                if (is_post){
                                    // For a PostBean, the post endpoint is used only when it is
                                    // this page's post; any other PostBean goes to the comment
                                    // endpoint. ReplyBean goes to the reply endpoint.
                                    url = (pb == post_bean ? "rpc/forum/posts/" : "rpc/forum/post-comments/") + pb.id;
                                }else if (pb instanceof ReplyBean){
                                    url = "rpc/forum/post-comment-replies/" + pb.id;
                                }else{
                                   throw  new RuntimeException();
                                }
                                return (url);
                            }

                            @Override
                            public void parseJson(JSONObject j) throws Exception {
                                return ;
                            }
                        });
                    }
                }).show();
    }

    @Override
    public boolean doBackPressed() {
        // Back is consumed only while the reply panel is attached to the main view, and then it
        // just hides the panel; otherwise this returns false.
        ViewGroup vg = (ViewGroup) mMainView;
        boolean consumed = false;
        if (fast_reply != null && vg.indexOfChild(fast_reply.getView(act)) >= 0) {
            fast_reply.hide();
            consumed = true;
        }
        return consumed;
    }

    private void loadData(boolean refresh) {
        loadData(refresh,cur_tab);
    }
    /**
     * refresh selects reloading from the start versus fetching the next page, which is what
     * onLoadMore asks for. A negative index means no tab is selected yet. While a load is running,
     * every further call is dropped; runFront clears the flag and stops the spinner.
     */
    private void loadData(final boolean refresh,final int idx) {
        if (idx < 0)
            return;
        if (!is_refreshing) {
            is_refreshing = true;
            if (idx == 0) {//评论
                // The comment URL fixes the status filter and the detail info type, and fills in
                // the post id and university id.
                BackTask.post(new PageBackTask<CommentBean>(null, adapters[idx], CommentBean.class, refresh) {
                    @Override
                    protected String getBaseURL() {
                        return String.format("rpc/forum/post-comments?pid=%s&univ_id=%s&status=ENTITY_STATUS_NORMAL&info_type=INFO_TYPE_DETAIL",
                                post_bean.id, post_bean.univ_id);
                    }

                    @Override
                    public void runFront() {
                        // The flag is cleared before the base class updates the adapter, so a load
                        // started from that update is not dropped.
                        is_refreshing = false;
                        swipe_refresh.setRefreshing(false);
                        super.runFront();
                    }

                    private CommentBean findPostById(String id){
                        if (!TextUtils.isEmpty(id)){
                            for(CommentBean pb:tmp_list){
                                if (TextUtils.equals(pb.id,id))
                                    return pb;
                            }
                        }
                        return null;
                    }

                    // Replies arrive in a separate "replies" array. Each reply is attached to the
                    // comment in tmp_list whose id equals its post_id, after super.parseJson has
                    // run; a reply whose post_id matches no comment in this response is dropped.
                    public void parseJson(JSONObject j) throws Exception {
                        super.parseJson(j);
                        if (j.has("replies")) {
                            final JSONArray ja = j.getJSONArray("replies");
                            final List<ReplyBean> list = Constant.gson.fromJson(ja.toString(), new TypeToken<List<ReplyBean>>() {
                            }.getType());
                            for (ReplyBean rb : list) {
                                rb.getExtraData(j);
                                // An invalid reply is skipped; later replies are still attached.
                                if (!rb.valid())
                                    continue;
                                CommentBean pb = findPostById(rb.post_id);
                                if (pb != null) {
                                    rb.comment_bean = pb;
                                    pb.replies.add(rb);
                                }
                            }
                        }
                    }

                });
            } else{
                // The likes and favorites tabs both load MyFavoBean pages. Only the URL differs,
                // and it is chosen by the tab index.
                BackTask.post(new PageBackTask<MyFavoBean>(null, adapters[idx], MyFavoBean.class, refresh) {
                    @Override
                    public void runFront() {
                        is_refreshing = false;
                        swipe_refresh.setRefreshing(false);
                        super.runFront();
                    }

                    @Override
                    protected String getBaseURL() {
                        if (idx == 1){//点赞
                            return "rpc/forum/posts/" + post_bean.id + "/likes?univ_id=" + post_bean.univ_id;
                        }else if (idx == 2){//收藏
                            return "rpc/forum/posts/" + post_bean.id + "/favorites?univ_id=" + post_bean.univ_id;
                        }else{
                            throw new RuntimeException();
                        }
                    }
                });
            }
        }
    }
    /**
     * One adapter per tab index (0 comments, 1 likes, 2 favorites). The fourth slot is null.
     */
    final PageAdapter[] adapters = {new PageAdapter<CommentBean>(){
        @Override
        protected View getRealView(final int position, View convertView, Context ctx) {
            final LayoutInflater li = LayoutInflater.from(ctx);
            // Listeners are attached only when a row is created. The tags are set again on every
            // bind, so a reused row's clicks always refer to the comment it currently shows.
            if (convertView == null) {
                convertView = li.inflate(R.layout.item_comment, null);
                final CommentViewHolder vh = new CommentViewHolder(convertView);
                vh.iv_logo.setOnClickListener(PVPostDetail.this);
                vh.tv_fast_reply.setOnClickListener(PVPostDetail.this);
                vh.tv_good.setOnClickListener(PVPostDetail.this);
                vh.tv_share.setOnClickListener(PVPostDetail.this);
                vh.tv_star.setOnClickListener(PVPostDetail.this);
                vh.iv_more.setOnClickListener(PVPostDetail.this);
                vh.iv_logo.setOnClickListener(PVPostDetail.this);
                vh.tv_reply.setOnClickListener(PVPostDetail.this);
                vh.tv_name.setOnClickListener(PVPostDetail.this);
                vh.tv_identi.setOnClickListener(PVPostDetail.this);
            }
            // The holder is read back from the view's tag, so this relies on the CommentViewHolder
            // constructor having stored itself there.
            CommentViewHolder vh = (CommentViewHolder) convertView.getTag();
            CommentBean cb = getItem(position);
            vh.tv_name.setText(cb.user.nick_name);
            vh.tv_identi.setText(cb.identi.identity);
            vh.tv_time.setText(Constant.fmtTime(cb.created_at));
            vh.tv_content.setText(cb.title);
            vh.tv_fast_reply.setTag(cb);
            vh.tv_reply.setTag(cb);
            vh.iv_logo.setTag(null);
            Glide.with(act).load(cb.user.profile_url).placeholder(R.drawable.ic_user).into(vh.iv_logo);vh.iv_logo.setTag(cb);
            vh.tv_name.setTag(cb);vh.tv_identi.setTag(cb);
            ((TextView)vh.tv_share).setText(String.valueOf(cb.shared_cnt));
            TextView tv_good = (TextView) vh.tv_good;
            TextView tv_star = (TextView) vh.tv_star;
            tv_good.setText(String.valueOf(cb.like_cnt));
            tv_good.setCompoundDrawablesWithIntrinsicBounds(Constant.like_ids.contains(cb.id)?R.drawable.ic_good2:R.drawable.ic_good,0,0,0);
            tv_star.setText(String.valueOf(cb.favorite_cnt));
            tv_star.setCompoundDrawablesWithIntrinsicBounds(Constant.star_ids.contains(cb.id)?R.drawable.ic_star2:R.drawable.ic_star,0,0,0);
            vh.tv_good.setTag(cb);vh.tv_share.setTag(cb);vh.tv_star.setTag(cb);vh.iv_more.setTag(cb);

            // Reply rows are reused in place: existing children are rebound, missing ones are
            // inflated, and leftover children are removed from the end. For example, a recycled
            // row with 5 reply views showing a comment with 2 replies rebinds 2 and removes the
            // last 3.
            int idx = 0;
            for(;idx < cb.replies.size(); idx ++){
                final View v;
                if ( vh.reply_container.getChildCount() <= idx){
                    v = li.inflate(R.layout.item_reply, null);
                    vh.reply_container.addView(v);
                    // The holder created here is not kept in a local variable; it is fetched from
                    // the view's tag on the next line. Each reply row gets the shared popup for
                    // its menu.
                    new PVCommentDetail.ViewHolder(v,pop);
                }else{
                    v = vh.reply_container.getChildAt(idx);
                }
                PVCommentDetail.ViewHolder vvh = (PVCommentDetail.ViewHolder) v.getTag();
                vvh.setContent(cb.replies.get(idx));
            }
            for(;idx < vh.reply_container.getChildCount();) {
                vh.reply_container.removeViewAt(vh.reply_container.getChildCount() - 1);
            }
            return convertView;
        }

        @Override
        protected void onLoadMore() {
            loadData(false);
        }

        @Override
        protected void onItem(int pos, long id) {
            CommentBean cb = getItem(pos);
            // Tapping a comment row opens its detail page, and the page is kept for the changed
            // check in onAttach.
            pv_cmt_detail = new PVCommentDetail(act,post_bean,topic_bean,cb);
            act.getPVC().push(pv_cmt_detail);
        }
    },new PageAdapter<MyFavoBean>(){
        @Override
        protected View getRealView(final int position, View convertView, Context ctx) {
            // MyFavoBean builds its own row. For the likes tab, four post fields are hidden when a
            // row is created; reused rows keep that state.
            final MyFavoBean fab = getItem(position);
            final View v = fab.getRealView(position,convertView,ctx,PVPostDetail.this);
            if (convertView == null){
              final PostBean.PostViewHolder vh = (PostBean.PostViewHolder) v.getTag();
              vh.tv_identi.setVisibility(View.GONE);
              vh.tv_content.setVisibility(View.GONE);
              vh.tv_reply_cnt.setVisibility(View.GONE);
              vh.tv_fast_reply.setVisibility(View.GONE);
            }
            return v;
        }

        @Override
        protected void onLoadMore() {
            loadData(false);
        }

        @Override
        protected void onItem(int pos, long id) {
        }
    },new PageAdapter<MyFavoBean>(){
        @Override
        protected View getRealView(int position, View convertView, Context ctx) {
            final MyFavoBean fab = getItem(position);
            return fab.getRealView(position,convertView,ctx,PVPostDetail.this);
        }
        @Override
        protected void onLoadMore() {
            loadData(false);
        }

        @Override
        protected void onItem(int pos, long id) {
        }
    },null};
    int cur_tab = -1;
    TextView tv_comment_cnt,tv_good_cnt,tv_share_cnt,tv_favo_cnt;
    TextView[] tv_tabs = null;
    /**
     * Selecting the tab that is already current does nothing. Otherwise the highlight moves, the
     * tab's adapter takes over the shared list view, and a load from the start begins only when
     * that adapter's cnt_total is negative.
     */
    void selTab(int tab){
        if (cur_tab != tab) {
            if (cur_tab >= 0)
                tv_tabs[cur_tab].setSelected(false);
            cur_tab = tab;
            tv_tabs[cur_tab].setSelected(true);
            adapters[cur_tab].attach(list_view);
            if (adapters[cur_tab].cnt_total < 0)
                loadData(true);
        }
    }

    /**
     * The field initializers read root, which the superclass constructor sets before they run.
     */
    public static class CommentViewHolder extends PostCommentViewHolder{
        public final ViewGroup reply_container = (ViewGroup) root.findViewById(R.id.reply_container);
        public final TextView tv_identi = (TextView) root.findViewById(R.id.tv_identi);
        public final TextView tv_name = (TextView) root.findViewById(R.id.tv_name);
        public final TextView tv_fast_reply = (TextView) root.findViewById(R.id.tv_fast_reply);
        public final TextView tv_time = (TextView) root.findViewById(R.id.tv_time);
        public final ImageView iv_logo = (ImageView) root.findViewById(R.id.iv_logo);
        public final TextView tv_content = (TextView) root.findViewById(R.id.tv_content);
        public final TextView tv_reply = (TextView) root.findViewById(R.id.tv_reply);
        public CommentViewHolder(View v) {
            super(v);
        }
    }
    /**
     * Looks up the header's child views once so that createMainView and onClick can reach them
     * directly.
     */
    static class HeaderInfo{
        final View root;
        final ImageView iv_logo;
        final TextView tv_title;
        final TextView tv_topic_title;
        final TextView tv_name;
        final TextView tv_identi,tv_send_msg,tv_time,tv_content;
        final ViewGroup pic_container;

        HeaderInfo(View r) {
            root = r;
            iv_logo = (ImageView) r.findViewById(R.id.iv_logo);
            tv_title = (TextView) r.findViewById(R.id.tv_title);
            tv_topic_title = (TextView) r.findViewById(R.id.tv_topic_title);
            tv_name = (TextView) r.findViewById(R.id.tv_name);
            tv_identi = (TextView) r.findViewById(R.id.tv_identi);
            tv_send_msg = (TextView) r.findViewById(R.id.tv_send_msg);
            tv_time = (TextView) r.findViewById(R.id.tv_time);
            tv_content = (TextView) r.findViewById(R.id.tv_content);
            pic_container = (ViewGroup) r.findViewById(R.id.pic_container);
        }
    }
}
