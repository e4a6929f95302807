package mylib.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;

import java.util.ArrayList;
import java.util.List;

import mylib.app.BaseActivity;
import mylib.app.EventHandler;

/**
 * A stack of pages of which only the top one shows. Covered pages keep their views, hidden. All
 * state changes happen at once; the in-animation only plays over them.
 */
public class PageViewContainer extends FrameLayout {
    private final List<BaseInOutAnimPageView> mPages = new ArrayList<BaseInOutAnimPageView>();

    public PageViewContainer(Context context) {
        super(context);
    }

    public PageViewContainer(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * The top page gets onDetach(false), then the new page onAttach(true).
     */
    public void push(BaseInOutAnimPageView pv) {
        BaseInOutAnimPageView top = getTopPV();
        if (top != null) {
            top.onDetach(false);
            View v = top.getView(getContext());
            v.clearAnimation();
            v.setVisibility(View.GONE);
        }
        add(pv);
    }

    /**
     * The top page leaves for good; the page under it gets onAttach(false).
     */
    public void pop() {
        BaseInOutAnimPageView top = getTopPV();
        if (top == null) {
            return;
        }
        remove(top);
        top = getTopPV();
        if (top != null) {
            View v = top.getView(getContext());
            v.setVisibility(View.VISIBLE);
            v.startAnimation(top.getInAnim(false));
            top.onAttach(false);
        }
    }

    /**
     * The top page leaves for good and the new page takes its place.
     */
    public void replace(BaseInOutAnimPageView pv) {
        BaseInOutAnimPageView top = getTopPV();
        if (top != null) {
            remove(top);
        }
        add(pv);
    }

    /**
     * Every page leaves for good, then the new page is pushed.
     */
    public void clearAndPush(BaseInOutAnimPageView pv) {
        clear();
        add(pv);
    }

    /**
     * Every page leaves for good, from the top down.
     */
    public void clear() {
        while (!mPages.isEmpty()) {
            remove(getTopPV());
        }
    }

    public int getViewCount() {
        return mPages.size();
    }

    /**
     * The topmost page of that class, or null.
     */
    public BaseInOutAnimPageView findPV(Class<?> clz) {
        for (int i = mPages.size() - 1; i >= 0; i--) {
            if (clz.isInstance(mPages.get(i))) {
                return mPages.get(i);
            }
        }
        return null;
    }

    public BaseInOutAnimPageView getTopPV() {
        return mPages.isEmpty() ? null : mPages.get(mPages.size() - 1);
    }

    /**
     * Makes pv the shown top page. Its events are registered before its first onAttach.
     */
    private void add(BaseInOutAnimPageView pv) {
        mPages.add(pv);
        View v = pv.getView(getContext());
        v.setVisibility(View.VISIBLE);
        addView(v, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        v.startAnimation(pv.getInAnim(true));
        BaseActivity.EventTypes et = pv.getEventTypes();
        if (et != null) {
            EventHandler.addEventHandler(et.mEvts, et.mHandler);
        }
        pv.onAttach(true);
    }

    /**
     * Takes pv off the stack for good. Its events are removed after its last onDetach. The
     * animation is cleared first, so the view is removed at once, not kept for a running one.
     */
    private void remove(BaseInOutAnimPageView pv) {
        mPages.remove(pv);
        pv.onDetach(true);
        BaseActivity.EventTypes et = pv.getEventTypes();
        if (et != null) {
            EventHandler.removeEventHandler(et.mEvts, et.mHandler);
        }
        View v = pv.getView(getContext());
        v.clearAnimation();
        removeView(v);
    }
}
