/*
 * Runs the app's main page: a two-page ViewPager whose pages are the views of two tab objects
 * built in the constructor, with a title TextView for each page and an indicator view under the
 * titles. A title tap only moves the pager; the pager's page-change listener then calls updateTab,
 * which restyles the titles, moves the indicator and loads data for the tab just selected. On
 * first attach an event handler for school-info and city changes is registered, and it is removed
 * on last detach. The add button opens the login screen or pushes a search page, depending on
 * whether the logged-in user is valid.
 */
package com.cybetix.ui;

import android.content.Context;
import android.content.Intent;
import android.graphics.Typeface;
import android.support.annotation.NonNull;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.cybetix.AppEventHandler;
import com.cybetix.Constant;
import com.cybetix.android.bshd.R;
import com.cybetix.beans.LoginUser;
import com.cybetix.beans.MySchoolInfo;
import com.cybetix.ui.login.LoginActivity;
import com.cybetix.ui.xy_tab.XiaoYuanTab1;
import com.cybetix.ui.xy_tab.XiaoYuanTab2;

import mylib.app.BaseActivity;
import mylib.app.EventHandler;
import mylib.utils.Utils;

public class PVMain extends AbsPageView implements View.OnClickListener, IDataLoader {

    /**
     * Indicator under the selected title; updateTab only changes its left margin.
     */
    private View btm_tab_view;

    ViewGroup root_container;

    private TextView[] title_tabs;

    private ViewPager view_pager;
    /**
     * Index of the selected tab, 0 or 1, used to index title_tabs; it starts at 0 so the first
     * title counts as selected before any page change.
     */
    private int cur_tab= 0;

    /**
     * Receives the events listed in getEvents while registered; a school-info change updates tab 1
     * with null and makes tab 2 reload its data.
     */
    AppEventHandler evt = new AppEventHandler() {
        @Override
        public void onMySchoolInfoChanged(Object src) {
            xiaoyuan_tab1.update(null);
            xiaoyuan_tab2.refreshData();
        }

        @Override
        public void onCityChanged() {
            super.onCityChanged();
        }
    };

    private final XiaoYuanTab1 xiaoyuan_tab1;
    private final XiaoYuanTab2 xiaoyuan_tab2;
    /**
     * Pager pages in tab order, built once so the adapter hands out the same two views every time
     * instead of inflating new ones.
     */
    private final View[] xiaoyuan_tabs;

    public PVMain(MainActivity mainActivity) {
        super(mainActivity);
        xiaoyuan_tab1 = new XiaoYuanTab1(mainActivity);
        xiaoyuan_tab2 = new XiaoYuanTab2(mainActivity);
        xiaoyuan_tabs = new View[] {xiaoyuan_tab1.main_view, xiaoyuan_tab2.main_view};
    }

    @Override
    public boolean doBackPressed() {
        // Tab 0 gets the back press first, and only while it is showing; if its doBackPressed
        // returns false the base handling runs.
        if (cur_tab == 0
        && xiaoyuan_tab1.doBackPressed()
                ) {
            return true;
        }
        else {
            return super.doBackPressed();
        }
    }


    @Override
    protected void createMainView(Context context) {
        mMainView= LayoutInflater.from(context).inflate(R.layout.pv_main, null);

        root_container= (ViewGroup) mMainView.findViewById(R.id.root_container);

        btm_tab_view= mMainView.findViewById(R.id.btm_tab_view);


        title_tabs= new TextView[] {
                (TextView) mMainView.findViewById(R.id.title_tab1),
                (TextView) mMainView.findViewById(R.id.title_tab2),
        };

        // Both titles share this page as click listener and are told apart by id in onClick.
        for (TextView tv : title_tabs) {
            tv.setOnClickListener(this);
        }

        mMainView.findViewById(R.id.iv_add).setOnClickListener(this);


        view_pager= (ViewPager) mMainView.findViewById(R.id.view_pager);
        view_pager.setAdapter(new PagerAdapter() {

            @Override
            public int getCount() {
                // Page count follows xiaoyuan_tabs, so two pages.
                return xiaoyuan_tabs.length;
            }

            @Override
            public boolean isViewFromObject(@NonNull View view, @NonNull Object object) {
                // Each page object is the view itself, so identity comparison is enough.
                return view==object;
            }

            @NonNull
            @Override
            public Object instantiateItem(@NonNull ViewGroup container, int position) {
                View v= xiaoyuan_tabs[position];
                // The stored view is added as is; destroyItem removes it again, so the same view
                // never has two parents when it is instantiated later.
                container.addView(v);
                return v;
            }

            @Override
            public void destroyItem(@NonNull ViewGroup container, int position, @NonNull Object object) {
                container.removeView((View) object);
            }
        });
        // Only onPageSelected is used, so swipes and title taps both reach updateTab by the same
        // path.
        view_pager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
            }

            @Override
            public void onPageSelected(int position) {
                updateTab(position);
            }

            @Override
            public void onPageScrollStateChanged(int state) {
            }
        });

    }


    /**
     * Does nothing when idx is already current. Example going from 0 to 1: title 0 gets the
     * default typeface and the unselected colour, title 1 gets bold and white, the indicator's
     * left margin becomes title 1's left edge plus 20 dp in pixels, cur_tab becomes 1 and tab 2
     * refreshes.
     */
    private void updateTab(int idx) {
        if (cur_tab != idx) {
            title_tabs[cur_tab].setTextColor(0xFF828A98);
            title_tabs[idx].setTextColor(0xFFFFFFFF);
            title_tabs[cur_tab].setTypeface(Typeface.DEFAULT);
            title_tabs[idx].setTypeface(Typeface.DEFAULT_BOLD);

            ViewGroup.MarginLayoutParams mlp= (ViewGroup.MarginLayoutParams) btm_tab_view.getLayoutParams();
            mlp.leftMargin= title_tabs[idx].getLeft() + Utils.dip2px(20.0F);
            // Updated only after the old title was restyled, since that step reads the previous
            // value.
            cur_tab= idx;

            // Tab 1 reloads on every selection; tab 0 asks the shared school info to load only
            // while its school list is null or empty.
            if (idx==1) {
                xiaoyuan_tab2.refreshData();
            }
            else if (idx == 0
                    && (MySchoolInfo.get().schools == null || MySchoolInfo.get().schools.isEmpty())
            ) {
                MySchoolInfo.get().loadData(false);
            }
        }
    }

    @Override
    protected void onClick(int id, View v) {
        if (R.id.title_tab1 == id) {
            view_pager.setCurrentItem(0);
        }
        else if (R.id.title_tab2 == id) {
            view_pager.setCurrentItem(1);
        }
        else if (R.id.iv_add== id) {
            // Adding needs a valid login, so without one the login activity starts and no search
            // page is pushed.
            if (!LoginUser.get().valid()) {
                Intent i= new Intent(act, LoginActivity.class);
                act.startActivity(i);
            }
            else {
                act.getPVC().push(new PVSearch(act));
            }
        }
    }

    @Override
    public void refreshData() {
        // Tab 1 refreshes only for a valid login; tab 2 refreshes either way.
        LoginUser lu= LoginUser.get();
        if (lu.valid()) {
            xiaoyuan_tab1.refreshData();
        }

        xiaoyuan_tab2.refreshData();
    }


    /**
     * Builds a new EventTypes on each call but always with the same two events and the same evt,
     * so the add in onAttach and the remove in onDetach name the same handler.
     */
    BaseActivity.EventTypes getEvents() {
        return new BaseActivity.EventTypes(
                new Enum[] {
                        AppEventHandler.AppEvent.onMySchoolInfoChanged,
                        AppEventHandler.AppEvent.onCityChanged,
                }, evt);
    }

    @Override
    public void onAttach(boolean firstShow) {
        super.onAttach(firstShow);

        if (firstShow) {
            BaseActivity.EventTypes et= getEvents();
            EventHandler.addEventHandler(et.mEvts, et.mHandler);
        }

        if (xiaoyuan_tab1 != null) {
            // The flags live in Constant and are shared; either one set makes tab 0 refresh once,
            // and both are cleared so the next attach does not refresh again.
            if (Constant.posts_changed || Constant.user_changed) {
                xiaoyuan_tab1.onRefresh();
                Constant.posts_changed= false;
                Constant.user_changed= false;
            }
        }
    }

    @Override
    public void onDetach(boolean lastShow) {
        super.onDetach(lastShow);

        if (lastShow) {
            BaseActivity.EventTypes et = getEvents();
            EventHandler.removeEventHandler(et.mEvts, et.mHandler);
        }
    }

}
