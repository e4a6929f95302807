package com.cybetix.ui;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;

import com.cybetix.AppNetUtils;
import com.cybetix.ResultCallback;
import com.cybetix.android.bshd.R;
import com.cybetix.beans.CommentBean;
import com.cybetix.beans.PostBean;
import com.cybetix.beans.ReplyBean;
import com.bumptech.glide.Glide;
import com.pizidea.imagepicker.AndroidImagePicker;
import com.pizidea.imagepicker.bean.ImageItem;

import java.io.IOException;
import java.util.LinkedList;
import java.util.List;

import mylib.app.BackFrontTask;
import mylib.app.BackTask;
import mylib.app.BaseActivity;
import mylib.app.MyLog;
import mylib.utils.Utils;

import org.json.JSONObject;

public abstract class AbsPVFastReply extends AbsPageView {
    private final List<String> pics = new LinkedList<String>();
    public PostBean postbean;
    protected ViewGroup pic_container;
    public EditText et_input;
    public ImageView iv_emotion;
    public ImageView iv_pic;
    protected final ViewGroup.LayoutParams lp = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
    protected final ViewGroup parent;
    public String univ_id;
    public ResultCallback callback;
    protected View tv_exit;
    protected View root_container;

    public AbsPVFastReply(BaseActivity activity, ViewGroup container) {
        super(activity);
        parent = container;
    }

    protected int getRes() {
        return R.layout.pv_fast_reply;
    }

    @Override
    protected void createMainView(Context ctx) {
        LayoutInflater li = LayoutInflater.from(ctx);
        mMainView = li.inflate(getRes(), null);
        root_container = mMainView.findViewById(R.id.root_container);
        if (null != root_container) {
            root_container.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    hide();
                    return true;
                }
            });
        }
        tv_exit = mMainView.findViewById(R.id.tv_exit);
        if (null != tv_exit) {
            tv_exit.setOnClickListener(this);
        }
        iv_pic = (ImageView) mMainView.findViewById(R.id.iv_pic);
        iv_emotion = (ImageView) mMainView.findViewById(R.id.iv_emotion);
        iv_pic.setOnClickListener(this);
        iv_emotion.setOnClickListener(this);
        mMainView.findViewById(R.id.btn_ok).setOnClickListener(this);
        et_input = (EditText) mMainView.findViewById(R.id.et_input);
        pic_container = (ViewGroup) mMainView.findViewById(R.id.pic_container);
    }

    public void hide() {
        pic_container.removeAllViews();
        pics.clear();
        et_input.setText(null);
        if (null != parent) {
            parent.removeView(mMainView);
        }
        orig_comment_bean = null;
        reply_bean = null;
        postbean = null;
        pic_container.setVisibility(View.VISIBLE);
        iv_pic.setVisibility(View.VISIBLE);
        iv_emotion.setVisibility(View.VISIBLE);
        Utils.hideIME(act);
    }

    public ReplyBean reply_bean;

    public void update(PostBean pb, String univ_id, ResultCallback cb) {
        postbean = pb;
        this.univ_id = univ_id;
        callback = cb;
        if (null != parent) {
            parent.addView(getView(act), lp);
        }
        Utils.showIME(et_input);
    }

    public void update(ReplyBean reply, ResultCallback cb) {
        callback = cb;
        reply_bean = reply;
        if (null != parent) {
            parent.addView(getView(act), lp);
        }
        iv_pic.setVisibility(View.INVISIBLE);
        iv_emotion.setVisibility(View.INVISIBLE);
        et_input.setText(reply.content);
        Utils.showIME(et_input);
    }

    public void show(boolean has_pic) {
        et_input.setText(null);
        if (null != parent) {
            parent.addView(getView(act), lp);
        }
        if (!has_pic) {
            iv_pic.setVisibility(View.INVISIBLE);
            iv_emotion.setVisibility(View.INVISIBLE);
            pic_container.setVisibility(View.GONE);
        }
        Utils.showIME(et_input);
    }

    CommentBean orig_comment_bean;

    public void update(CommentBean cb) {
        orig_comment_bean = cb;
        et_input.setText(cb.title);
        onGetPic(null == cb.img_urls ? new String[0] : cb.img_urls.split(";"));
    }

    static public class ReplyData {
        final public String content;
        final public String[] img_files;

        public ReplyData(String content, String[] img_files) {
            this.content = content;
            this.img_files = img_files;
        }
    }

    abstract protected void doReply(ReplyData data);

    protected void replyPost(final ReplyData data) {
        act.showProgress();
        BackTask.post(new BackFrontTask() {
            Throwable err;

            @Override
            public void runFront() {
                act.hideProgress();
                if (null != err) {
                    callback.ret = err;
                    callback.onErr();
                    Utils.toast(err.toString());
                } else {
                    Utils.toast("回复成功！");
                    hide();
                    callback.onOk();
                }
            }

            @Override
            public void runBack() {
                try {
                    StringBuffer img_urls = new StringBuffer();
                    for (String s : data.img_files) {
                        if (AppNetUtils.isHttp(s)) {
                            img_urls.append(s);
                            img_urls.append(';');
                        } else {
                            String url = AppNetUtils.uploadAliyun(s, "FILE_TYPE_CONTENT");
                            img_urls.append(url);
                            img_urls.append(';');
                        }
                    }
                    JSONObject j = new JSONObject();
                    if (img_urls.length() > 0) j.put("img_urls", img_urls);
                    j.put("pid", postbean.id);
                    j.put("univ_id", univ_id);
                    j.put("title", data.content);
                    AppNetUtils.doHttp("rpc/forum/post-comments", j.toString(), "post");
                } catch (Throwable t) {
                    MyLog.LOGE(t);
                    err = t;
                }
            }
        });
    }

    protected void replyComment(final ReplyData data) {
        act.showProgress();
        BackTask.post(new BackFrontTask() {
            Throwable err;

            void replyPost() throws Exception {
                StringBuffer img_urls = new StringBuffer();
                for (String s : data.img_files) {
                    if (AppNetUtils.isHttp(s)) {
                        img_urls.append(s);
                    } else {
                        String url = AppNetUtils.uploadAliyun(s, "FILE_TYPE_CONTENT");
                        img_urls.append(url);
                    }
                    img_urls.append(';');
                }
                JSONObject j = new JSONObject();
                if (img_urls.length() > 0) j.put("img_urls", img_urls);
                j.put("pid", postbean.id);
                j.put("univ_id", univ_id);
                j.put("title", data.content);
                if (null != orig_comment_bean)
                    AppNetUtils.doHttp("rpc/forum/post-comments/" + orig_comment_bean.id, j.toString(), "PATCH");
                else
                    AppNetUtils.doHttp("rpc/forum/post-comments", j.toString(), "post");
            }

            @Override
            public void runFront() {
                act.hideProgress();
                if (null != err) {
                    callback.ret = err;
                    callback.onErr();
                    Utils.toast(err.toString());
                } else {
                    Utils.toast(null == orig_comment_bean && null == reply_bean ? "回复成功！" : "修改成功！");
                    if (null != reply_bean) {
                        reply_bean.content = data.content;
                    } else if (null == orig_comment_bean) {
                        postbean.replies_cnt++;
                    }
                    hide();
                    callback.ret = this;
                    callback.onOk();
                }
            }

            @Override
            public void runBack() {
                try {
                    if (null == reply_bean) {
                        replyPost();
                    } else {
                        JSONObject j = new JSONObject();
                        j.put("content", data.content);
                        AppNetUtils.doHttp("rpc/forum/post-comment-replies/" + reply_bean.id, j.toString(), "PATCH");
                    }
                } catch (Throwable t) {
                    MyLog.LOGE(t);
                    err = t;
                }
            }
        });
    }

    @Override
    protected void onClick(int id, View v) {
        if (R.id.tv_exit == id) {
            hide();
        } else if (R.id.iv_remove == id) {
            String s = (String) v.getTag();
            int idx = pics.indexOf(s);
            if (idx >= 0) {
                pics.remove(idx);
                pic_container.removeViewAt(idx);
            }
        } else if (R.id.btn_ok == id) {
            String content = et_input.getText().toString().trim();
            if (TextUtils.isEmpty(content)) {
                Utils.toast("请填写内容");
                return;
            }
            ReplyData data = new ReplyData(content, pics.toArray(new String[0]));
            doReply(data);
        } else if (R.id.iv_pic == id) {
            if (pics.size() >= 10) {
                Utils.toast("最多只能上传10张图片");
                return;
            }
            AlertDialog.Builder ab = new AlertDialog.Builder(act);
            ab.setItems(new String[]{"拍照", "从相册选择"}, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialogInterface, int i) {
                    if (i == 0) {
                        try {
                            AndroidImagePicker.getInstance().takePicture(act, 12346);
                        } catch (IOException e) {
                            MyLog.LOGE(e);
                        }
                    } else {
                        AndroidImagePicker.getInstance().pickMulti(act, false, new AndroidImagePicker.OnImagePickCompleteListener() {
                            @Override
                            public void onImagePickComplete(List<ImageItem> items) {
                                if (null != items && items.size() > 0) {
                                    String[] fs = new String[items.size()];
                                    for (int i = 0; i < fs.length; i++) {
                                        fs[i] = items.get(i).path;
                                    }
                                    onGetPic(fs);
                                }
                            }
                        });
                    }
                }
            });
            ab.show();
        }
    }

    private void onGetPic(String paths[]) {
        LayoutInflater li = LayoutInflater.from(act);
        for (String s : paths) {
            if (pics.indexOf(s) >= 0) continue;
            View v = li.inflate(R.layout.item_pic_selected, null);
            ImageView iv = (ImageView) v.findViewById(R.id.iv_pic);
            ImageView cross = (ImageView) v.findViewById(R.id.iv_remove);
            pic_container.addView(v);

            cross.setTag(null);
            boolean is_http = AppNetUtils.isHttp(s);
            String load_url = s;
            if (!is_http && !s.startsWith("file://")) load_url = "file://" + s;
            Glide.with(act).load(load_url).into(iv);
            // the tag must match the entry in pics so the picture can be removed again
            cross.setTag(s);
            cross.setOnClickListener(this);
            pics.add(s);
        }
    }
}
