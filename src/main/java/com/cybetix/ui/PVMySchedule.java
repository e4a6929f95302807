/*
 * Shows an image from a URL in a zoomable view. In schedule mode a change button lets the user
 * pick a single image, which replaces the one shown and is remembered; on last detach the picked
 * file is uploaded in the background, its new URL is sent with a PATCH as timetableUrl on the
 * user's info and then saved in LoginUser. Otherwise the button is hidden and the title is
 * blanked.
 */
package com.cybetix.ui;

import android.content.Context;
import android.graphics.Color;
import android.os.Handler;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import com.cybetix.AppNetUtils;
import com.cybetix.android.bshd.R;
import com.cybetix.beans.LoginUser;
import com.bumptech.glide.Glide;
import com.pizidea.imagepicker.AndroidImagePicker;
import com.pizidea.imagepicker.bean.ImageItem;

import it.sephiroth.android.library.imagezoom.ImageViewTouch;

import java.io.File;
import java.util.List;

import mylib.app.BackFrontTask;
import mylib.app.BackTask;
import mylib.app.BaseActivity;
import mylib.app.MyLog;

import org.json.JSONObject;

public class PVMySchedule extends AbsPageView {

    final String url;
    /**
     * Path of the picked image, null until a pick; it decides whether anything is uploaded on
     * leave.
     */
    private String sel_file_path;
    final boolean is_schedule;

    ImageViewTouch iv_pic;

    public PVMySchedule(BaseActivity activity, String url, boolean is_schedule) {
        super(activity);
        this.url= url;
        this.is_schedule= is_schedule;
    }

    @Override
    protected void createMainView(Context context) {
        mMainView= LayoutInflater.from(context).inflate(R.layout.pv_my_schedule, null);

        View v= mMainView.findViewById(R.id.btn_change);
        if (is_schedule) {
            v.setOnClickListener(this);
        }
        else {
            // Outside schedule mode the title comes from another library's resource id and is
            // cleared.
            TextView tv_title= mMainView.findViewById(io.rong.imkit.R.id.tv_title);
            tv_title.setText(null);
            v.setVisibility(View.GONE);
        }

        iv_pic= mMainView.findViewById(R.id.iv_pic);
        iv_pic.setBackgroundColor(Color.parseColor("#000000"));
    }

    @Override
    public void onAttach(boolean firstShow) {
        super.onAttach(firstShow);

        if (firstShow) {
            Glide.with(act)
                    .load(url)
                    .into(iv_pic);

            // The zoom is reset to scale 1, with a duration of 1 ms, 100 ms after the load starts,
            // on a Handler for the current thread.
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    iv_pic.zoomTo(1, 1);
                }
            }, 100);
        }
    }

    @Override
    public void onDetach(boolean lastShow) {
        super.onDetach(lastShow);

        // Uploads only when the page is left for the last time in schedule mode with a picked
        // file; leaving without a pick sends nothing.
        if (lastShow && is_schedule) {
            if (!TextUtils.isEmpty(sel_file_path)) {
                BackTask.post(new BackFrontTask() {
                    @Override
                    public void runFront() {

                    }

                    @Override
                    public void runBack() {
                        try {
                            File f= new File(sel_file_path);
                            // The URL returned by the upload is used for both the PATCH and the
                            // local save; if any step throws, it is logged and LoginUser keeps its
                            // old URL.
                            String url= AppNetUtils.uploadAliyun(f.getAbsolutePath(), "FILE_TYPE_TIMETABLE");
                            JSONObject j= new JSONObject();
                            j.put("timetableUrl", url);

                            AppNetUtils.doHttp("rpc/forum/me/info", j.toString(), "patch");
                            LoginUser.get().timetable_url= url;
                            LoginUser.get().save(false);
                        } catch (Throwable e) {
                            MyLog.LOGW(e);
                        }
                    }
                });
            }
        }
    }

    @Override
    protected void onClick(int id, View v) {
        if (R.id.btn_change== id) {
            AndroidImagePicker.getInstance().pickSingle(act, false, new AndroidImagePicker.OnImagePickCompleteListener() {
                @Override
                public void onImagePickComplete(List<ImageItem> items) {
                    // A null or empty pick is ignored and any earlier path kept; only the first
                    // item is used.
                    if (items != null && items.size() > 0){
                        final String path= items.get(0).path;
                        MyLog.LOGD("selected : " + path);
                        Glide.with(act)
                                .load("file://" + path)
                                .into(iv_pic);
                        sel_file_path= path;
                    }
                }
            });
        }
    }

}
