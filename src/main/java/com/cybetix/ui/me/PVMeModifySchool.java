/*
 * Bottom-selector page for editing an EducationBean in place. createMainView fills the school,
 * major, degree and year fields from the bean. Tapping the time label fills the inherited
 * two-wheel selector with years, and its OK handler writes the chosen years into the bean straight
 * away. The form's OK button then copies school, degree and major into the same bean, passes it to
 * the callback and pops the page.
 */
package com.cybetix.ui.me;

import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.TextView;

import com.cybetix.ResultCallback;
import com.cybetix.android.bshd.R;
import com.cybetix.beans.EducationBean;

import java.util.Calendar;
import java.util.LinkedList;
import java.util.List;

import mylib.app.BaseActivity;
import mylib.utils.Utils;

public class PVMeModifySchool extends AbsPVButtomSelector{
    TextView tv_time;
    EditText et_school;
    RadioButton rb_bathelor;
    RadioButton rb_master;
    RadioButton rb_doctor;
    RadioButton rb_other;
    EditText et_major;
    /**
     * Both OK handlers change this object directly, and the form's OK handler hands back this same
     * reference through callback.ret.
     */
    final EducationBean edu_bean;
    final ResultCallback callback;

    public PVMeModifySchool(BaseActivity activity, EducationBean bean, ResultCallback callback) {
        super(activity);
        this.edu_bean = bean;
        this.callback = callback;
    }

    @Override
    protected void createMainView(Context ctx) {
        mMainView  = LayoutInflater.from(ctx).inflate(R.layout.pv_me_modify_school,null);
        tv_time =  mMainView.findViewById(R.id.tv_time);
        et_school =  mMainView.findViewById(R.id.et_school );
        et_major = mMainView.findViewById(R.id.et_major);
        rb_bathelor =  mMainView.findViewById(R.id.rb_bathelor);
        rb_master =  mMainView.findViewById(R.id.rb_master);
        rb_doctor =  mMainView.findViewById(R.id.rb_doctor);
        rb_other =  mMainView.findViewById(R.id.rb_other);
        for(int id : new int[]{R.id.btn_ok}) {
            mMainView.findViewById(id).setOnClickListener(this);
        }
        tv_time.setOnClickListener(this);
        createBottom();
        // Null name or major fields are shown as empty text.
        et_school.setText( edu_bean.university_name == null ? "" : edu_bean.university_name);
        et_major.setText(edu_bean.major == null ? "" : edu_bean.major);
        // Any degree_type other than the three known constants, null included, checks the last
        // button, so saving turns it into DEGREE_TYPE_OTHER.
        String degree_type = edu_bean.degree_type;
        if( "DEGREE_TYPE_BACHELOR".equals(degree_type) )
            rb_bathelor.setChecked(true);
        else if( "DEGREE_TYPE_MASTER".equals(degree_type) )
            rb_master.setChecked(true);
        else if ("DEGREE_TYPE_DOCTOR".equals(degree_type))
            rb_doctor.setChecked(true);
        else
            rb_other.setChecked(true);
        updateTime();
    }
    /**
     * Shows "start - end" only when both years are positive, so 2010 and 2014 give "2010 - 2014";
     * a zero in either year shows the tap prompt instead.
     */
    private void updateTime(){
        if( edu_bean.start_year >0 && edu_bean.end_year > 0)
            tv_time.setText(String.format("%d - %d",edu_bean.start_year,edu_bean.end_year));
        else
            tv_time.setText("点击输入");
    }
    @Override
    protected void onClick(int id, View v) {
        // Drops listeners left by an earlier use of the shared selector, so an old OK handler
        // cannot fire; the year branch installs a fresh one below.
        sel_ok.setOnClickListener(null);
        wheel1.setOnItemSelectedListener(null);
        if( id == R.id.tv_time){
            List<String> years1 = new LinkedList<String>();
            List<String> years2 = new LinkedList<String>();
            // Builds one entry a year, 1970 to this year, so wheel index 0 is 1970 and index 39 is 2009.
            int this_year = Calendar.getInstance().get(Calendar.YEAR);
            for(int i = 1970; i <= this_year; ++ i) {
                years1.add(String.valueOf(i));
                years2.add(String.valueOf(i));
            }
            showBottom(true,"开始时间","结束时间");
            wheel2.setVisibility(View.VISIBLE);
            tv_title2.setVisibility(View.VISIBLE);
            adapter1.setData(years1);
            wheel1.setAdapter(adapter1);
            // Only the start wheel is reset to 1970 each time; the end wheel's position is not set
            // here.
            wheel1.setCurrentItem(0);
            adapter2.setData(years2);
            wheel2.setAdapter(adapter2);
            View.OnClickListener okClick = new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if( view.getId() == R.id.btn_ok ) {
                        // wheel positions map to years starting at 1970
                        int start_year = wheel1.getCurrentItem() + 1970;
                        int end_year = wheel2.getCurrentItem() + 1970;
                        // Start index 40 (2010) with end index 38 (2008) shows the toast and
                        // leaves the selector open; equal years are accepted.
                        if( end_year < start_year ){
                            Utils.toast("结束时间不能小于开始时间！");
                        }else {
                            edu_bean.start_year = start_year;
                            edu_bean.end_year = end_year;
                            showBottom(false, null, null);
                            updateTime();
                        }
                    }
                }
            };
            sel_ok.setOnClickListener(okClick);
        }else if( R.id.btn_ok == id){
            // An empty school name is replaced with fixed placeholder text, while the major may be
            // saved empty.
            edu_bean.university_name = et_school.getText().toString();
            if( TextUtils.isEmpty(edu_bean.university_name))
                edu_bean.university_name = "未填写大学";
            if( rb_bathelor.isChecked() )
                edu_bean.degree_type="DEGREE_TYPE_BACHELOR";
            else if( rb_master.isChecked())
                edu_bean.degree_type="DEGREE_TYPE_MASTER";
            else if (rb_doctor.isChecked())
                edu_bean.degree_type = "DEGREE_TYPE_DOCTOR";
            else
                edu_bean.degree_type="DEGREE_TYPE_OTHER";
            edu_bean.major = et_major.getText().toString();
            // ret is set before onOk so the callback reads the edited bean.
            callback.ret = edu_bean;
            callback.onOk();
            act.getPVC().pop();
        }else {
            // Ids not handled here go to the base selector.
            super.onClick(id, v);
        }
    }
}
