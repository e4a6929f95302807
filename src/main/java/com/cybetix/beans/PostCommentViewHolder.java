/*
 * Holds a comment row's action views and tags the root view with itself for reuse. Only iv_more is
 * cast to ImageView; the others stay plain View.
 */
package com.cybetix.beans;

import android.view.View;
import android.widget.ImageView;

import com.cybetix.android.bshd.R;

public class PostCommentViewHolder {
    public PostCommentViewHolder(View v){
    	root = v;
    	root.setTag(this);

    	iv_more = (ImageView) root.findViewById(R.id.iv_more);
    	tv_good = root.findViewById(R.id.tv_good);
    	tv_share = root.findViewById(R.id.tv_share);
    	tv_star = root.findViewById(R.id.tv_star);
    }

	public final View tv_star;

	public final View tv_share;

	public final View tv_good;

	public final ImageView iv_more;

	public final View root;
}
