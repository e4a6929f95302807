/*
 * Pages through images loaded from an array of URLs, opening at start_pos and showing a one-based
 * "current / total" counter. The PagerAdapter builds a fresh ImageView for each page, has Glide
 * load that position's URL into it, and removes the view when the pager discards the page.
 * createMainView sets the counter for the start page itself, and onPageSelected updates it on
 * every later page change.
 */
package com.cybetix.ui;

import android.content.Context;
import android.support.annotation.NonNull;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.cybetix.android.bshd.R;
import com.bumptech.glide.Glide;

import mylib.app.BaseActivity;

public class PVShowPics extends AbsPageView {
    ViewPager view_pager;
    TextView tv_count;
    final String[] urls;
    final int start_pos;
    public PVShowPics(BaseActivity activity, String[] urls, int start_pos) {
        super(activity);
        this.urls = urls;
        this.start_pos = start_pos;
    }


    PagerAdapter adapter = new PagerAdapter() {
        @Override
        public int getCount() {
            return urls.length;
        }

        @Override
        public boolean isViewFromObject(@NonNull View view, @NonNull Object object) {
            // instantiateItem returns the ImageView itself as the page key, so identity is the
            // whole match.
            return view == object;
        }

        @NonNull
        @Override
        public Object instantiateItem(@NonNull ViewGroup container, int position) {
            ImageView iv = new ImageView(act);
            container.addView(iv);
            Glide.with(act)
                    .load(urls[position])
                    .into(iv);
            return iv;
        }

        @Override
        public void destroyItem(@NonNull ViewGroup container, int position, @NonNull Object object) {
            container.removeView(((View) object));
        }
    };

    private void updateCnt(int index) {
        // Callers pass a one-based index. With 5 URLs and page position 2, this shows "3 / 5".
        tv_count.setText(String.format("%d / %d", index, urls.length));
    }
    @Override
    protected void createMainView(Context ctx) {
        mMainView = LayoutInflater.from(ctx).inflate(R.layout.pv_preivew_pics, null);
        tv_count = (TextView) mMainView.findViewById(R.id.tv_count);
        view_pager = (ViewPager) mMainView.findViewById(R.id.view_pager);
        view_pager.setAdapter(adapter);
        view_pager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

            }

            @Override
            public void onPageSelected(int position) {
                updateCnt(position + 1);
            }

            @Override
            public void onPageScrollStateChanged(int state) {

            }
        });

        // Set explicitly because selecting the page that is already current, as with start_pos 0,
        // fires no onPageSelected callback.
        updateCnt(start_pos + 1);
        view_pager.setCurrentItem(start_pos);
    }

    @Override
    protected void onClick(int id, View v) {
    }
}
