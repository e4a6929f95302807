/*
 * Holds the views of a school row, looked up once when the row is created and stored as the row's
 * tag so a recycled row can get them back. The title id comes from the RongIM kit's resources.
 */
package com.cybetix.beans;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.cybetix.android.bshd.R;

public class ItemShcoolViewHolder {
    public final TextView tv_content;
    public final TextView tv_title;
    public final ImageView iv_logo;
    public final View root;
    public final TextView btn_add;

    public ItemShcoolViewHolder(View r) {
        root = r;
        tv_content = (TextView) r.findViewById(R.id.tv_content);
        tv_title = (TextView) r.findViewById(io.rong.imkit.R.id.tv_title);
        iv_logo = (ImageView) r.findViewById(R.id.iv_logo);
        btn_add = (TextView) r.findViewById(R.id.btn_add);
        r.setTag(this);
    }
}
