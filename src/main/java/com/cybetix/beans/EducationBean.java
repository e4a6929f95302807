/*
 * Education entry for a user, plus a view holder that shows one entry as a row with modify and
 * delete buttons.
 */
package com.cybetix.beans;

import android.view.View;
import android.widget.TextView;

import com.cybetix.android.bshd.R;

public class EducationBean extends IBaseBeans {
    public int seq;
    public String user_id;
    public int start_year;
    public int end_year;
    public String university_name;
    public String degree_type;
    public String major;

    /**
     * Maps the three known degree_type codes to Chinese labels; any other value, null included,
     * gets the fallback label.
     */
    public String getDegree() {
        return "DEGREE_TYPE_BACHELOR".equals(degree_type)
                ? "学士"
                : "DEGREE_TYPE_MASTER".equals(degree_type)
                ? "硕士"
                : "DEGREE_TYPE_DOCTOR".equals(degree_type)
                ? "博士"
                : "其它";
    }

    public static class AddSchoolViewHolder {
        public final View root;
        public final TextView btn_modify;
        public final TextView btn_del;
        public final TextView tv_name;
        public final TextView tv_time;
        public final TextView tv_degree;
        public transient EducationBean eb;

        /**
         * Stores itself as the root view's tag so that a recycled row can get its holder back.
         */
        public AddSchoolViewHolder(View r) {
            root = r;
            root.setTag(this);
            btn_modify = (TextView) r.findViewById(R.id.btn_modify);
            btn_del = (TextView) r.findViewById(R.id.btn_del);
            tv_name = (TextView) r.findViewById(R.id.tv_name);
            tv_time = (TextView) r.findViewById(R.id.tv_time);
            tv_degree = (TextView) r.findViewById(R.id.tv_degree);
        }

        public void update(EducationBean eeb) {
            eb = eeb;
            tv_name.setText(eb.university_name);
            tv_degree.setText(eb.getDegree());
            // A range is shown only when both years are positive, e.g. 2010 and 2014 give "2010 -
            // 2014"; otherwise the text is cleared.
            if (eb.start_year > 0 && eb.end_year > 0) {
                tv_time.setText(String.format("%d - %d", eb.start_year, eb.end_year));
            } else {
                tv_time.setText(null);
            }
            // Both buttons carry the holder as their tag, so a click handler can reach the row and
            // its current eb.
            btn_del.setTag(this);
            btn_modify.setTag(this);
        }
    }

    /**
     * Identity comparison replaces the id-based equals from IBaseBeans, so two entries with the
     * same id stay distinct.
     */
    public boolean equals(Object obj) {
        return obj == this;
    }
}
