/*
 * Shows one comment of a forum post on its own page: a header with the post title, the commenter,
 * the text and pictures, an action bar, and a list with reply and like tabs. createMainView builds
 * the views, fills the header from comment_bean, and ends with selTab(0), which attaches the
 * replies adapter and starts the first load. loadData runs one request at a time, guarded by
 * is_refreshing, and both of its task kinds clear that flag in runFront. Like, favorite and reply
 * actions post background tasks whose onOk updates comment_bean, the shared id sets in Constant
 * and the tab labels, and sets changed.
 */
package com.cybetix.ui;

import android.content.Context;
import android.support.v4.widget.SwipeRefreshLayout;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.TextUtils;
import android.text.style.BackgroundColorSpan;
import android.text.style.ForegroundColorSpan;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.cybetix.AppBackTask;
import com.cybetix.Constant;
import com.cybetix.PageAdapter;
import com.cybetix.PageBackTask;
import com.cybetix.android.bshd.R;
import com.cybetix.beans.CommentBean;
import com.cybetix.beans.LoginUser;
import com.cybetix.beans.MyFavoBean;
import com.cybetix.beans.PostBean;
import com.cybetix.beans.PostCommentViewHolder;
import com.cybetix.beans.ReplyBean;
import com.cybetix.beans.TopicBean;
import com.cybetix.ui.msg.PVChatNew;
import com.cybetix.ui.msg.PVJuBao;
import com.cybetix.ui.xy_tab.XiaoYuanTab1;
import com.bumptech.glide.Glide;
import com.google.gson.reflect.TypeToken;

import java.util.LinkedList;
import java.util.List;

import mylib.app.BackTask;
import mylib.app.BaseActivity;
import mylib.ui.list.AbstractAdapter;
import mylib.utils.Utils;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Page for a single comment; the caller supplies the three beans, and this page updates
 * comment_bean in place (counts, replies).
 */
public class PVCommentDetail extends AbsPageView implements SwipeRefreshLayout.OnRefreshListener {
	final PostBean post_bean;
	final TopicBean topic_bean;
	final CommentBean comment_bean;
	/**
	 * URLs from comment_bean.img_urls split on ";", or null when there are none; the iv_pic click
	 * handler searches this array for the tapped picture's index.
	 */
	private String[] img_urls;
	public PVCommentDetail(BaseActivity a, PostBean pb, TopicBean tb, CommentBean cb) {
		super(a);
		post_bean=pb; topic_bean=tb; comment_bean=cb;
	}
	PostCommentViewHolder comment_vh;
	HeaderInfo header_info;
	View input_container;
	EditText et_input;
	PTRListView list_view;
	SwipeRefreshLayout swipe_refresh;
	/**
	 * True while a load is in flight; loadData returns at once when it is set, so pull-to-refresh,
	 * tab switches and load-more never overlap.
	 */
	boolean is_refreshing=false;
	static class HeaderInfo {
		final View root;
		final ImageView iv_logo;
		final TextView tv_title, tv_topic_title, tv_name, tv_identi, tv_time, tv_content, tv_send_msg;
		final ViewGroup pic_container;
		HeaderInfo(View r) {
			root=r;
			iv_logo=(ImageView) r.findViewById(R.id.iv_logo);
			tv_title=(TextView) r.findViewById(R.id.tv_title);
			tv_topic_title=(TextView) r.findViewById(R.id.tv_topic_title);
			tv_name=(TextView) r.findViewById(R.id.tv_name);
			tv_identi=(TextView) r.findViewById(R.id.tv_identi);
			tv_send_msg=(TextView) r.findViewById(R.id.tv_send_msg);
			tv_time=(TextView) r.findViewById(R.id.tv_time);
			tv_content=(TextView) r.findViewById(R.id.tv_content);
			pic_container=(ViewGroup) r.findViewById(R.id.pic_container);
		}
	}
	/**
	 * Closes the reply box and clears its text; runs on a backdrop touch, on back, and after a
	 * reply is sent.
	 */
	private void hide() {
		input_container.setVisibility(View.GONE);
		et_input.setText(null);
	}
	protected void createMainView(Context ctx) {
		LayoutInflater li=LayoutInflater.from(ctx);
		mMainView=li.inflate(R.layout.pv_comment_detail, null);
		
		View header=li.inflate(R.layout.comment_detail_head, null);
		header_info=new HeaderInfo(header);
		
		input_container=mMainView.findViewById(R.id.input_container);
		input_container.findViewById(R.id.btn_add).setOnClickListener(this);
		et_input=(EditText) input_container.findViewById(R.id.et_input);
		// The reply box starts hidden and is shown only by btn_ok.
		hide();
		// Touches that reach the container itself close the box and are consumed, so it works as a
		// dismissing backdrop.
		input_container.setOnTouchListener(new View.OnTouchListener() {
			public boolean onTouch(View v, MotionEvent evt) {
				hide(); return true;
			}
		});
		
		list_view=(PTRListView) mMainView.findViewById(R.id.list_view);
		// The header is added before selTab sets an adapter at the end of this method, because
		// older ListView versions reject addHeaderView after setAdapter.
		list_view.addHeaderView(header_info.root);
		
		swipe_refresh=(SwipeRefreshLayout) mMainView.findViewById(R.id.swiperefresh);
		list_view.attach(swipe_refresh);
		swipe_refresh.setOnRefreshListener(this);
		
		// The like and favorite icons are then picked by whether comment_bean.id is already in
		// Constant.like_ids or Constant.star_ids.
		comment_vh=new PostCommentViewHolder(mMainView.findViewById(R.id.comment_container));
		comment_vh.tv_good.setOnClickListener(this);
		comment_vh.tv_share.setOnClickListener(this);
		comment_vh.tv_star.setOnClickListener(this);
		comment_vh.iv_more.setOnClickListener(this);
		comment_vh.root.findViewById(R.id.btn_ok).setOnClickListener(this);
		
		((ImageView)comment_vh.tv_good).setImageResource(Constant.like_ids.contains(comment_bean.id)?R.drawable.ic_good2:R.drawable.ic_good);
		((ImageView)comment_vh.tv_star).setImageResource(Constant.star_ids.contains(comment_bean.id)?R.drawable.ic_star2:R.drawable.ic_star);
		tv_comment_cnt=(TextView) mMainView.findViewById(R.id.tv_comment_cnt);
		tv_good_cnt=(TextView) mMainView.findViewById(R.id.tv_good_cnt);
		tv_share_cnt=(TextView) mMainView.findViewById(R.id.tv_share_cnt);
		tv_favo_cnt=(TextView) mMainView.findViewById(R.id.tv_favo_cnt);
		// selTab uses the same index into tv_tabs and adapters, so this order must match the
		// adapters array; only indices 0 and 1 have adapters.
		tv_tabs=new TextView[]{tv_comment_cnt, tv_good_cnt, tv_share_cnt, tv_favo_cnt};
		
		for(View v : tv_tabs)
			v.setOnClickListener(this);
		
		tv_comment_cnt.setText(String.format("回复(%d)", comment_bean.replies_cnt));
		tv_good_cnt.setText(String.format("点赞(%d)", comment_bean.like_cnt));
		tv_share_cnt.setText(String.format("分享(%d)", comment_bean.shared_cnt));
		tv_favo_cnt.setText(String.format("收藏(%d)", comment_bean.favorite_cnt));
		
		
		header_info.tv_title.setText(post_bean.title);
		// The identity is optional; a missing one shows an empty string.
		header_info.tv_identi.setText(comment_bean.identi==null? "" : comment_bean.identi.identity);
		header_info.tv_time.setText(Constant.fmtTime(comment_bean.created_at));
		Glide.with(act).load(comment_bean.user.profile_url).placeholder(R.drawable.ic_user).into(header_info.iv_logo);
		header_info.tv_name.setText(comment_bean.user.nick_name);
		header_info.tv_content.setText(comment_bean.title);
		
		header_info.tv_send_msg.setOnClickListener(this);
		// INVISIBLE rather than GONE keeps the layout space while hiding the message button on the
		// user's own comment.
		if(comment_bean.user.isMe())
			header_info.tv_send_msg.setVisibility(View.INVISIBLE);
			
		
		// For example "a.jpg;b.jpg" gives two thumbnails, each loaded by Glide into its own picker
		// item.
		img_urls=comment_bean.img_urls==null? null : comment_bean.img_urls.split(";");
		if(img_urls!=null) {
			for(String url : img_urls) {
				View v=li.inflate(R.layout.item_pic_selected, null);
				// Thumbnails reuse the picker item layout, so its remove button is hidden.
				v.findViewById(R.id.iv_remove).setVisibility(View.GONE);
				header_info.pic_container.addView(v);
				ImageView iv=(ImageView) v.findViewById(R.id.iv_pic);
				iv.setOnClickListener(this);
				iv.setTag(null);
				Glide.with(act).load(url).into(iv);
				// The tag carries the URL that the iv_pic branch of onClick matches against
				// img_urls.
				iv.setTag(url);
			}
		}
		selTab(0);
	}
	@Override
	public void onRefresh() {
		if(!is_refreshing)
			loadData(true);
	}
	protected void onClick(int id, View v) {
		if(tv_comment_cnt==v) {
			selTab(0); return;
		}
		if(tv_good_cnt==v) {
			selTab(1); return;
		}
		if(v==comment_vh.tv_good || v==comment_vh.tv_star) {
			act.showProgress();
			// State is read before the request so the URL and the later count change agree: if the
			// id is in like_ids, the task calls ".../unlike" and onOk decrements like_cnt and
			// removes the id.
			final boolean is_like=Constant.like_ids.contains(comment_bean.id);
			final boolean is_star=Constant.star_ids.contains(comment_bean.id);
			BackTask.post(new AppBackTask(act) {
				public void parseJson(JSONObject jobj)  throws Exception {}
				public String getHttpMethod() { return "get"; }
				public String getURL() {
					return v==comment_vh.tv_good? "rpc/forum/posts/"+comment_bean.id+'/'+( is_like?"unlike":"like" ) : "rpc/forum/posts/"+comment_bean.id+'/'+( is_star?"unfavorite":"favorite" );
				}
				protected void onOk() {
					// Marks that the comment's data was modified on this page.
					changed=true;
					if( v==comment_vh.tv_good ) {
						if(is_like) {
							comment_bean.like_cnt--; 
							Constant.like_ids.remove(comment_bean.id);
							((ImageView)comment_vh.tv_good).setImageResource(R.drawable.ic_good);
						}
						else {
							comment_bean.like_cnt++; 
							Constant.like_ids.add(comment_bean.id);
							((ImageView)comment_vh.tv_good).setImageResource(R.drawable.ic_good2);
						}
						tv_good_cnt.setText(String.format("点赞(%d)", comment_bean.like_cnt));
					}
					else {
						if(is_star) {
							comment_bean.favorite_cnt--; 
							Constant.star_ids.remove(comment_bean.id);
							((ImageView)comment_vh.tv_star).setImageResource(R.drawable.ic_star);
						}
						else {
							comment_bean.favorite_cnt++; 
							Constant.star_ids.add(comment_bean.id);
							((ImageView)comment_vh.tv_star).setImageResource(R.drawable.ic_star2);
						}
						tv_favo_cnt.setText(String.format("收藏(%d)", comment_bean.favorite_cnt));
					}
				}
			});
			
			return;
		}
		
		if(R.id.iv_logo==id) {
			Object tag=v.getTag();
			if(tag==null || !(tag instanceof CommentBean)) return;
			return;
		}
		if(R.id.iv_pic==id) {
			// Tapping the second of three pictures opens PVShowPics at index 1, with all URLs
			// available to it.
			String u=(String) v.getTag();
			for(int i=0; i<img_urls.length; i++) {
				if(TextUtils.equals(u, img_urls[i])) {
					act.getPVC().push(new PVShowPics(act, img_urls, i)); break;
				}
			}
			return;
		}
		if(R.id.btn_ok==id) {
			input_container.setVisibility(View.VISIBLE);
			Utils.showIME(et_input);
			return;
		}
		if(R.id.btn_add==id) {
			// Input is trimmed, so whitespace-only text counts as empty and only shows a toast.
			final String s=et_input.getText().toString().trim();
			if(TextUtils.isEmpty(s)) {
				Utils.toast("请输入内容");
				et_input.requestFocus();
				return;
			}
			
			act.showProgress();
			BackTask.post(new AppBackTask(act) {
				public void parseJson(JSONObject jobj)  throws Exception {}
				// The request body ties the reply to the post, the comment and its school, with
				// the commenter as recipient.
				public String getParam() throws Exception {
					JSONObject jobj=new JSONObject();
					jobj.put("post_id", post_bean.id);
					jobj.put("content", s);
					jobj.put("comment_id", comment_bean.id);
					jobj.put("univ_id", post_bean.univ_id);
					jobj.put("to_user_id", comment_bean.user_id);
					return jobj.toString();
				}
				public String getURL() {
					return "rpc/forum/post-comment-replies";
				}
				// On success the box closes, the reply count rises at once, and onRefresh reloads
				// the current tab so the new reply is fetched.
				protected void onOk() {
					hide();
					comment_bean.replies_cnt++;
					tv_comment_cnt.setText(String.format("回复(%d)", comment_bean.replies_cnt));
					Utils.toast("回复成功！");
					onRefresh();
				}
			});
			return;
		}
		if(header_info!=null && header_info.tv_send_msg==v) {
			act.getPVC().push(new PVChatNew(act, comment_bean.user));
		}
	}
	@Override
	public boolean doBackPressed() {
		if(input_container.getVisibility()==View.VISIBLE) {
			hide(); return true;
		}
		return super.doBackPressed();
	}
	
	
	TextView tv_comment_cnt, tv_good_cnt, tv_share_cnt, tv_favo_cnt;
	
	/**
	 * refresh true restarts paging and false, from onLoadMore, asks PageBackTask for the next
	 * page; the replies tab fetches everything in one request and ignores it.
	 */
	private void loadData(boolean refresh) {
		if(is_refreshing) return;
		is_refreshing=true;
		swipe_refresh.setRefreshing(true);
		if(cur_tab==0) {
			class RepliesTask extends AppBackTask {
				List<ReplyBean> tmp_list;
				RepliesTask(BaseActivity a) { super(a); }
				public void parseJson(JSONObject jobj)  throws Exception {
					if(jobj.has("data")) {
						JSONArray arr=jobj.getJSONArray("data");
						// Each reply first takes extra data from the whole response, and replies
						// failing valid() are dropped; without a "data" key tmp_list stays null.
						List<ReplyBean> tmp=Constant.gson.fromJson(arr.toString(), new TypeToken<List<ReplyBean>>(){}.getType());
						tmp_list=new LinkedList<>();
						for(ReplyBean tb : tmp) {
							tb.getExtraData(jobj);
							if(tb.valid())
								tmp_list.add(tb);
						}
					}
				}
				public String getHttpMethod() { return "get"; }
				public String getURL() {
					return String.format("rpc/forum/post-comment-replies/fetch?univ_id=%s&comment_ids=%s&status=ENTITY_STATUS_NORMAL", post_bean.univ_id, comment_bean.id);
				}
				/**
				 * The flag is cleared before anything else so a load started here can pass the
				 * guard in loadData.
				 */
				public void runFront() {
					is_refreshing=false;
					swipe_refresh.setRefreshing(false);
					super.runFront();
					// A tab chosen while the replies loaded was skipped by the guard, so it loads now.
					if(cur_tab!=0 && adapters[cur_tab].getData()==null)
						loadData(true);
				}
				protected void onOk() {
					adapters[0].setData(tmp_list);
					comment_bean.replies.clear();
					// The count becomes the number of valid replies kept (0 for a null list), so
					// the label matches the list shown.
					comment_bean.replies_cnt=tmp_list==null? 0 : tmp_list.size();
					tv_comment_cnt.setText(String.format("回复(%d)", comment_bean.replies_cnt));
					if(tmp_list!=null)
						comment_bean.replies.addAll(tmp_list);
					changed=true;
				}
			}
			BackTask.post(new RepliesTask(null));
		}
		else {
			// The likes tab pages MyFavoBean items into adapters[cur_tab]; the cast holds because
			// index 1 is the only other adapter and it is a PageAdapter.
			BackTask.post(new PageBackTask<MyFavoBean>(null, (PageAdapter<MyFavoBean>) adapters[cur_tab], MyFavoBean.class, refresh) {
				public void runFront() {
					is_refreshing=false;
					swipe_refresh.setRefreshing(false);
					super.runFront();
				}
				protected String getBaseURL() {
					// The school comes from XiaoYuanTab1.cur_school, not from post_bean.univ_id as
					// the replies request uses.
					return "rpc/forum/posts/"+comment_bean.id+"/likes?univ_id="+XiaoYuanTab1.cur_school.id;
				}
			});
		}
	}
	int cur_tab=-1;
	/**
	 * cur_tab starts at -1, so the first call always selects; data is loaded only for an adapter
	 * that never received any, so switching back keeps the earlier list.
	 */
	void selTab(int tab) {
		if(cur_tab==tab) return;
		if(cur_tab>=0)
			tv_tabs[cur_tab].setSelected(false);
		cur_tab=tab;
		tv_tabs[cur_tab].setSelected(true);
		list_view.setAdapter(adapters[cur_tab]);
		if(adapters[cur_tab].getData()==null)
			loadData(true);
	}
	TextView []tv_tabs=null;
	/**
	 * Index 0 lists replies, index 1 lists users who liked.
	 */
	final AbstractAdapter []adapters={ new AbstractAdapter<ReplyBean>() {
		public View getView(int position, View view, ViewGroup parent) {
			Context ctx=parent.getContext();
			if(view==null) {
				view=LayoutInflater.from(ctx).inflate(R.layout.item_reply, null);
				// ViewHolder stores itself as the view's tag, which the following lines read for
				// fresh and recycled rows alike; the per-row menu button is hidden.
				ViewHolder vh=new ViewHolder(view, mypop);
				vh.iv_more.setVisibility(View.GONE);
			}
			ViewHolder vh=(ViewHolder) view.getTag();
			ReplyBean rb=getItem(position);
			vh.setContent(rb);
			return vh.root;
		}
	}, new PageAdapter<MyFavoBean>() {
			@Override
			protected View getRealView(int position, View view, Context ctx) {
				MyFavoBean tb=getItem(position);
				View v=tb.getRealView(position, view, ctx, PVCommentDetail.this);
				// Only fresh rows are trimmed, since recycled rows already had these fields
				// hidden, leaving the liker's name and picture.
				if(view==null) {
					PostBean.PostViewHolder vh=(PostBean.PostViewHolder) v.getTag();
					vh.tv_identi.setVisibility(View.GONE);
					vh.tv_content.setVisibility(View.GONE);
					vh.tv_reply_cnt.setVisibility(View.GONE);
					vh.tv_fast_reply.setVisibility(View.GONE);
				}
				return v;
			}
			protected void onItem(int pos, long id) {
				
			}
			@Override
			protected void onLoadMore() {
				// Loads the next page of likes.
				loadData(false);
			}
		}
	};
	
	
	
	
	
	
	
	/**
	 * A reply row builds its text with highlighted identities and opens the shared popup menu from
	 * iv_more.
	 */
	static public class ViewHolder implements View.OnClickListener {
		public final View root;
		public final ImageView iv_more;
		public ReplyBean rb;
		public ViewHolder(View v, MyPopup pop) {
			root=v; root.setTag(this);
			iv_more=(ImageView) root.findViewById(R.id.iv_more);
			tv_content=(TextView) root.findViewById(R.id.tv_content);
			iv_more.setOnClickListener(this);
			this.pop=pop;
		}
		public final TextView tv_content;
		final MyPopup pop;
		public void setContent(ReplyBean rb) {
			this.rb=rb;
			final String from_nick=rb.from_user.nick_name==null?"": rb.from_user.nick_name ;
			final String to_nick=rb.to_user.nick_name==null?"": rb.to_user.nick_name;
			String from_id=(rb.from_identi==null||rb.from_identi.identity==null) ? "": rb.from_identi.identity;
			String to_id=(rb.to_identi==null||rb.to_identi.identity==null) ? "": rb.to_identi.identity;
			// Non-empty identities are padded with spaces so the highlight stands apart from the
			// names.
			if(from_id.length()>0) from_id=" "+from_id+" ";
			if(to_id.length()>0) to_id=" "+to_id+" ";
			// When sender and target are the same object, the text has no "回复" part and only the
			// sender's identity is highlighted.
			if(rb.to_user==rb.from_user) {	//回复自己
				String content=String.format("%s%s: %s", from_nick, from_id, rb.content);
				SpannableStringBuilder ssb=new SpannableStringBuilder(content);
				ssb.setSpan(new BackgroundColorSpan(0xFFDBEFF2), from_nick.length(), from_id.length()+from_nick.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
				ssb.setSpan(new ForegroundColorSpan(0xFF63B1C0), from_nick.length(), from_id.length()+from_nick.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
				tv_content.setText(ssb);
			}
			else {
				String content=String.format("%s%s回复%s%s: %s", from_nick, from_id, to_nick, to_id, rb.content);
				SpannableStringBuilder ssb=new SpannableStringBuilder(content);
				int start=from_nick.length();
				ssb.setSpan(new BackgroundColorSpan(0xFFDBEFF2), start, from_id.length()+from_nick.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
				ssb.setSpan(new ForegroundColorSpan(0xFF63B1C0), start, from_id.length()+from_nick.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
				// The 2 skips the two characters of "回复": with "Ann", " T ", "Bo", " S " the text
				// is "Ann T 回复Bo S : hi", so the first span is 3..6 and the second starts at
				// 3+3+2+2=10 and ends at 13.
				start=from_nick.length()+from_id.length()+2+to_nick.length();
				ssb.setSpan(new BackgroundColorSpan(0xFFDBEFF2), start, to_id.length()+start, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
				ssb.setSpan(new ForegroundColorSpan(0xFF63B1C0), start, to_id.length()+start, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
				tv_content.setText(ssb);
			}
		}

		@Override
		public void onClick(View view) {
			pop.tag=rb;
			// Menu entries depend on whether the logged-in user wrote the reply: edit and delete
			// for their own, reply and report otherwise.
			boolean is_my=TextUtils.equals(rb.from_user_id, LoginUser.get().id);
			String []ss;
			if(is_my)
				ss=new String[]{ "编辑", "删除" };
			else
				ss=new String[]{ "回复", "举报" };
			pop.setMenu(view.getContext(), ss);
			// The popup is shifted left by 1.2 times the button width and up by 40dp per entry, so
			// it opens beside and above the button.
			pop.getPop().showAsDropDown(view, (int) (-view.getWidth()*1.2), -Utils.dip2px(ss.length*40));
		}
	}
	
	
	/**
	 * One popup serves all rows; ViewHolder.onClick sets its tag to the clicked reply, and here
	 * only the report entry acts, pushing PVJuBao with that reply.
	 */
	private final MyPopup mypop=new MyPopup() {
		public void onMenuClick(int idx, String menu) {
			ReplyBean r=(ReplyBean) tag;
			if("举报".equals(menu))
				act.getPVC().push(new PVJuBao(act, r));
		}
	};
	/**
	 * Set whenever likes, favorites or replies change on this page.
	 */
	boolean changed=false;
}
