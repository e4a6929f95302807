/*
 * Builds and submits a forum post: either a new one under the topic given to the constructor, or
 * an edit of an existing post loaded through update. createMainView lays out the topic's sub
 * topics four per row and preselects one. onGetPic adds picture thumbnails, from the camera
 * through onActivityResult and a preview page, or from the gallery. onClick handles choosing a sub
 * topic, removing and adding pictures, and publishing, which uploads local pictures on a
 * background task and sends a POST for a new post or a PATCH for an edit. The pics list and the
 * children of pic_container are kept in the same order, and picture removal depends on that.
 */
package com.cybetix.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.cybetix.AppNetUtils;
import com.cybetix.ResultCallback;
import com.cybetix.android.bshd.R;
import com.cybetix.beans.MySchoolInfo;
import com.cybetix.beans.PostBean;
import com.cybetix.beans.TopicBean;
import com.bumptech.glide.Glide;
import com.pizidea.imagepicker.AndroidImagePicker;
import com.pizidea.imagepicker.bean.ImageItem;

import java.io.File;
import java.io.IOException;
import java.util.LinkedList;
import java.util.List;

import mylib.app.BackFrontTask;
import mylib.app.BackTask;
import mylib.app.BaseActivity;
import mylib.app.MyLog;
import mylib.utils.Utils;

import org.json.JSONObject;

public class PVPublish extends AbsPageView {
    ViewGroup topic_container;
    TextView tv_title;
    EditText et_input;
    ViewGroup pic_container;
    View cur_sub_topic;

    /**
     * Null while composing a new post. update sets it, which turns publishing into an edit of this
     * post, and a successful edit copies the new title, sub topic and picture URLs back into it.
     */
    private PostBean orig_bean = null;
    /**
     * Local file paths or http URLs of the chosen pictures, at most ten and with no duplicates;
     * entry i matches child i of pic_container.
     */
    protected final List<String> pics = new LinkedList<>();
    final String univ_id;
    final ResultCallback callback;
    /**
     * Parent topic whose sub topics are shown; createMainView reads its name and sub_topics, so it
     * must be non-null when the view is built.
     */
    TopicBean topic;

    public PVPublish(BaseActivity a, String id, TopicBean t, ResultCallback cb) {
        super(a);
        univ_id = id;
        topic = t;
        callback = cb;
    }

    /**
     * Fills the page from an existing post for editing; it writes into views made by
     * createMainView, so the main view must exist first.
     */
    public void update(PostBean bean) {

        orig_bean = bean;
        et_input.setText(bean.title);
        // 加载图片
        String[] pic_url;
        if (bean.img_urls == null) {
            pic_url = new String[0];
        } else {
            // Stored URL lists end with ';' as written by publishing, and split drops trailing
            // empty strings, so "a;b;" gives just ["a", "b"].
            pic_url = bean.img_urls.split(";");
        }
        onGetPic(pic_url);
        // 找到且选择二级话题
        topic = MySchoolInfo.get().getTopic(bean.topic_id);
        if (cur_sub_topic != null) {
            cur_sub_topic.setSelected(false);
        }
        // The labelled break lets the first matching cell end both the row loop and the cell loop.
        outer:
        for (int i = 0; i < topic_container.getChildCount(); i++) {
            ViewGroup vg = (ViewGroup) topic_container.getChildAt(i);
            for (int j = 0; j < vg.getChildCount(); j++) {
                View v = vg.getChildAt(j);
                TopicBean stb = (TopicBean) v.getTag();
                // Padding cells carry no tag.
                if (stb != null && TextUtils.equals(bean.sub_topic_id, stb.id)) {
                    v.setSelected(true);
                    cur_sub_topic = v;
                    break outer;
                }
            }
        }
        // 设置标题，自动获得焦点
        tv_title.setText(topic == null ? "" : topic.name);
        Utils.showIME(et_input);
    }

    @Override
    protected void createMainView(Context ctx) {
        // When the topic is named "交友寻友", the sub topic named "男友女友" is preselected instead of the
        // first one.
        boolean is_single = "交友寻友".equals(topic.name);
        LayoutInflater li = LayoutInflater.from(ctx);
        mMainView = li.inflate(R.layout.pv_publish, null);
        tv_title = mMainView.findViewById(R.id.tv_title);
        tv_title.setText(topic.name);
        pic_container = mMainView.findViewById(R.id.pic_container);
        topic_container = mMainView.findViewById(R.id.topic_container);
        et_input = mMainView.findViewById(R.id.et_input);
        mMainView.findViewById(R.id.iv_pic).setOnClickListener(this);
        mMainView.findViewById(R.id.btn_ok).setOnClickListener(this);

        // 初始化二级话题
        topic_container.removeAllViews();
        // Sub topics are dealt out four at a time, one inflated row per group, with null for slots
        // past the end; e.g. six sub topics give rows [0,1,2,3] and [4,5,null,null].
        int idx = 0;
        TopicBean[] topics = new TopicBean[4];
        // Reset so the default chosen below is a cell of this new grid, not a view from an earlier
        // inflate.
        cur_sub_topic = null;
        while (idx < topic.sub_topics.size()) {
            for (int i = 0; i < topics.length; i++) {
                if (idx >= topic.sub_topics.size()) {
                    topics[i] = null;
                } else {
                    topics[i] = topic.sub_topics.get(idx++);
                }
            }
            ViewGroup vg = (ViewGroup) li.inflate(R.layout.item_topic_line, null);
            for (int i = 0; i < topics.length; i++) {
                // Each item_topic_line row is read as having four TextView children, one per slot
                // of topics.
                TextView tv = (TextView) vg.getChildAt(i);
                TopicBean tb = topics[i];
                if (tb == null) {
                    // INVISIBLE rather than GONE keeps the empty slot's space in the row; these
                    // cells get no tag and no listener.
                    tv.setVisibility(View.INVISIBLE);
                } else {
                    tv.setVisibility(View.VISIBLE);
                    tv.setSelected(false);
                    tv.setText(tb.name);
                    tv.setOnClickListener(this);
                    // The tag is how onClick recognises a sub topic cell and how publishing gets
                    // the chosen TopicBean.
                    tv.setTag(tb);
                    // This match overrides the first-item default set just below, whichever row it
                    // is in; a default selected in an earlier row is cleared.
                    if (is_single && "男友女友".equals(tb.name)) {
                        if (cur_sub_topic != null) cur_sub_topic.setSelected(false);
                        cur_sub_topic = tv;
                    }
                    if (cur_sub_topic == null) {
                        cur_sub_topic = tv;
                    }
                }
            }
            topic_container.addView(vg);
            // Every row has at least one filled slot, so cur_sub_topic is non-null once the first
            // row is done; setting the same cell again on later rows changes nothing.
            cur_sub_topic.setSelected(true);
        }
    }

    @Override
    public void onAttach(boolean firstShow) {
        super.onAttach(firstShow);
        Utils.showIME(et_input);
    }

    @Override
    public boolean onActivityResult(int requestCode, int resultCode, Intent data) {
        // 12346 is the request code passed to takePicture in onClick; every result still goes on
        // to the base class.
        if (requestCode == 12346 && resultCode == Activity.RESULT_OK) {
            String path = AndroidImagePicker.getInstance().getCurrentPhotoPath();
            if (path != null) {
                File file = new File(path);
                MyLog.LOGD("path : " + path);
                // The photo is shown on a preview page first: confirming adds it to the picture
                // strip, and rejecting deletes the captured file.
                act.getPVC().push(new PVPreviewPic(act, path, new ResultCallback() {
                    @Override
                    public void onOk() {
                        PVPublish.this.onGetPic(new String[]{path});
                    }

                    @Override
                    public void onErr() {
                        file.delete();
                    }
                }));
            }
        }
        return super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Adds a thumbnail for each entry not yet in pics while fewer than ten are held, so picking
     * the same photo twice shows it once.
     */
    private void onGetPic(String[] path) {
        LayoutInflater li = LayoutInflater.from(act);
        for (String s : path) {
            // A multi pick may bring more than the ten pictures allowed; the rest are dropped.
            if (pics.indexOf(s) < 0 && pics.size() < 10) {
                View v = li.inflate(R.layout.item_pic_selected, null);
                ImageView iv = v.findViewById(R.id.iv_pic);
                ImageView cross = v.findViewById(R.id.iv_remove);

                pic_container.addView(v);
                pics.add(s);

                cross.setTag(null);
                boolean is_http = AppNetUtils.isHttp(s);
                String url = s;
                if (!is_http && !s.startsWith("file://")) {
                    url = "file://" + s;
                }
                Glide.with(act).load(url).into(iv);
                // 删除时按原路径在 pics 中查找
                cross.setTag(s);
                cross.setOnClickListener(this);
            }
        }
    }

    @Override
    public void onClick(int id, final View v) {
        // Clicked views are told apart by tag first: sub topic cells carry a TopicBean, and remove
        // buttons carry a String, so a remove button falls through to the id checks.
        Object o = v.getTag();
        if (o != null && (o instanceof TopicBean)) {
            // 话题
            cur_sub_topic.setSelected(false);
            v.setSelected(true);
            cur_sub_topic = v;
        } else if (R.id.iv_remove == id) {
            // 删除图片
            String s = (String) v.getTag();
            // Removing the same index from pics and from pic_container keeps the two in step.
            int idx = pics.indexOf(s);
            if (idx >= 0) {
                pics.remove(idx);
                pic_container.removeViewAt(idx);
            }
        } else if (R.id.iv_pic == id) {
            // 添加图片
            if (pics.size() >= 10) {
                Utils.toast("最多只能上传10张图片");
            } else {
                // Offers camera or gallery. The camera result comes back through onActivityResult,
                // and the gallery result goes straight to onGetPic, where the ten picture limit is
                // applied again.
                AlertDialog.Builder ab = new AlertDialog.Builder(act);
                ab.setItems(new String[]{"拍照", "从相册选择"}, new DialogInterface.OnClickListener() {
                    @Override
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
                                    if (items != null && items.size() > 0) {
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
        } else if (R.id.btn_ok == id) {
            // 发布
            final String content = et_input.getText().toString().trim();
            // The content is trimmed, so whitespace alone counts as empty.
            if (TextUtils.isEmpty(content)) {
                Utils.toast("请填写内容");
            } else if (cur_sub_topic == null) {
                Utils.toast("请选择话题");
            } else {
                final TopicBean sub_topic = (TopicBean) cur_sub_topic.getTag();
                act.showProgress();
                // runBack does the uploads and the request off the main thread and records any
                // Throwable in err; runFront then reads err to choose between the error path and
                // the success path.
                BackTask.post(new BackFrontTask() {
                    Throwable err = null;
                    // Collects the final picture URLs, each followed by ';'; e.g. one kept http
                    // URL plus one uploaded file give "<url1>;<url2>;".
                    final StringBuffer img_urls = new StringBuffer();

                    @Override
                    public void runFront() {
                        act.hideProgress();
                        if (err != null) {
                            callback.ret = err;
                            callback.onErr();
                            Utils.toast(err.toString());
                        } else {
                            Utils.toast("发布成功！");
                            // For an edit, the sent values are copied into the caller's bean; an
                            // empty URL list is stored as null, which update reads as no pictures.
                            if (orig_bean != null) {
                                orig_bean.title = content;
                                orig_bean.sub_topic = sub_topic;
                                orig_bean.sub_topic_id = sub_topic.id;
                                String s = img_urls.toString();
                                if (!TextUtils.isEmpty(s)) {
                                    orig_bean.img_urls = s;
                                } else {
                                    orig_bean.img_urls = null;
                                }
                            }
                            callback.onOk();
                            act.getPVC().pop();
                        }
                    }

                    @Override
                    public void runBack() {
                        try {
                            // 上传图片获得URL
                            for (String s : pics) {
                                if (AppNetUtils.isHttp(s)) {
                                    img_urls.append(s).append(';');
                                } else {
                                    String url = AppNetUtils.uploadAliyun(s, "FILE_TYPE_CONTENT");
                                    img_urls.append(url).append(';');
                                }
                            }

                            JSONObject j = new JSONObject();
                            // img_urls is left out of the body when no pictures remain.
                            if (img_urls.length() > 0) {
                                j.put("img_urls", img_urls);
                            }

                            // A new post is POSTed to rpc/forum/posts with the constructor's topic
                            // and university. An edit is PATCHed to rpc/forum/posts/<id> and keeps
                            // the post's own topic_id and univ_id.
                            boolean is_new = orig_bean == null;
                            j.put("title", content);
                            j.put("sub_topic_id", sub_topic.id);
                            j.put("topic_id", is_new ? topic.id : orig_bean.topic_id);
                            j.put("univ_id", is_new ? univ_id : orig_bean.univ_id);
                            AppNetUtils.doHttp("rpc/forum/posts" + (is_new ? "" : ("/" + orig_bean.id)), j.toString(), is_new ? "post" : "patch");
                        } catch (Throwable t) {
                            err = t;
                        }
                    }
                });
            }
        }
    }
}
