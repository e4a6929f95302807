/*
 * A page where the user enters an identity text to join a school forum. Tapping OK checks that the
 * trimmed text is not empty, shows progress and posts a background GET with the school id and the
 * encoded identity. Success, or a 409 error, notifies the optional callback, closes the page and
 * reloads MySchoolInfo; other errors go to the base handler and the callback's onErr.
 */
package com.cybetix.ui;

import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.cybetix.AppBackTask;
import com.cybetix.AppNetUtils;
import com.cybetix.ResultCallback;
import com.cybetix.android.bshd.R;
import com.cybetix.beans.MySchoolInfo;
import com.cybetix.beans.SchoolBean;

import java.net.URLEncoder;

import mylib.app.BackTask;
import mylib.app.BaseActivity;
import mylib.app.MyLog;
import mylib.utils.Utils;

import org.json.JSONObject;

public class PVAddToSchool extends AbsPageView{

    /**
     * Set only in createMainView, so onClick depends on that view having been built.
     */
    EditText et_input;
    final ResultCallback cb;
    final  SchoolBean sb;

    /**
     * cb may be null, and every use checks for that; sb supplies the id placed in the request
     * path.
     */
    public PVAddToSchool(BaseActivity act, SchoolBean sb,ResultCallback cb) {
        super(act);
        this.cb= cb;
        this.sb=sb;
    }

    @Override
    protected void createMainView(Context ctx) {
        mMainView= LayoutInflater.from(ctx).inflate(R.layout.pv_add_to_school,null);
        mMainView.findViewById(R.id.btn_ok).setOnClickListener(this);
        et_input=mMainView.findViewById(R.id.et_input);
        TextView tv=mMainView.findViewById(R.id._null);
        tv.setText("1，开放校园交流平台，任何人可加入，如有需要，请自行"+" 交换查看学生卡，身份证等，以确认真实身份，之后会上线" +
                " 自愿认证系统。\n2，谢绝广告推销，身份虚假冒充者，如有发现，请举报。\n3，通过本平台恶意骚扰，辱骂，恐吓本校学生者，一经发" +
                " 现，永久封禁！");
        tv=mMainView.findViewById(R.id.tv_content);
        tv.setText("相对身份示例：\n1，金融2019级-某校区\n2，校友12级会计\n3，本校计算机教师\n4，游客-毕业院校-15级" +
                "\n5，外校考研者/附近居民/某企HR\n6，其他自定义");
    }

    @Override
    protected void onClick(int id, View v) {
        if(R.id.btn_ok==id){
            // Trimming means input made only of spaces counts as empty and shows the prompt toast.
            final String input=et_input.getText().toString().trim();
            if(TextUtils.isEmpty(input)){
                Utils.toast("请输入学校的身份");
            }else{
                act.showProgress();
                BackTask.post(new AppBackTask(act) {
                    @Override
                    public String getHttpMethod() {
                        return "get";
                    }

                    @Override
                    public void parseJson(JSONObject root) throws Exception {
                        // The response is only logged, and no fields are read from it.
                        MyLog.LOGD(root.toString());
                    }

                    @Override
                    public String getURL() {
                        // For sb.id 7 and input "a b", URLEncoder turns the space into "+", giving
                        // /rpc/forum/universities/7/join?identity=a+b.
                        return String.format("/rpc/forum/universities/%s/join?identity=%s",sb.id,
                                URLEncoder.encode(input));
                    }

                    @Override
                    public void onError() {
                        // Assumes err is an AppNetUtils.NetErr, since the cast would throw
                        // otherwise; a 409 goes to onOk just like success.
                        if(409 ==((AppNetUtils.NetErr)err).code){ //409 已经加入了
                            onOk();
                        }else {
                            super.onError();
                            if(cb!=null){
                                cb.onErr();
                            }
                        }
                    }

                    @Override
                    protected void onOk() {
                        if(cb!=null){
                            cb.onOk();
                        }
                        // Pops this page before the toast and loadData(true) run.
                        act.getPVC().pop();
                        Utils.toast("加入成功！");
                        MySchoolInfo.get().loadData(true);
                    }
                });
            }
        }
    }
}
