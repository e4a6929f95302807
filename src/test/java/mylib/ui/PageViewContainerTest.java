/*
 * Exercises PageViewContainer's page stack and the pinned-header list adapter inside a minimal
 * Robolectric activity. Act hosts one container and hands it out through getPVC. Each Page records
 * its attaches and detaches in the shared static log and fires onCityChanged from each. The log
 * therefore shows both the call order and which pages' handlers are registered at that moment.
 * expect compares the log and then clears it, so each check covers only the calls since the
 * previous one.
 */
package mylib.ui;

import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.cybetix.AppEventHandler.AppEvent;
import com.cybetix.AppTestBase;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import mylib.app.BaseActivity;
import mylib.app.EventHandler;
import mylib.ui.list.BasePinnedExpandListViewAdpater;

import static org.junit.Assert.*;

public class PageViewContainerTest extends AppTestBase {
    public static class Act extends BaseActivity {
        PageViewContainer pvc;

        @Override
        protected void onCreate(Bundle b) {
            super.onCreate(b);
            pvc = new PageViewContainer(this);
            setContentView(pvc);
        }

        @Override
        public PageViewContainer getPVC() {
            return pvc;
        }
    }

    /**
     * Static and shared by every page and test, so attachDetachOrderAndEvents clears it before its
     * first push.
     */
    static final List<String> log = new ArrayList<>();

    /** Logs its attaches, detaches and onCityChanged events; back is consumed while eatBack. */
    static class Page extends BaseInOutAnimPageView {
        final String name;
        boolean eatBack;
        /**
         * Each page's handler logs with that page's name; the container registers and removes it
         * around the page's life, as the first test shows.
         */
        final BaseActivity.EventTypes et = new BaseActivity.EventTypes(new Enum[]{AppEvent.onCityChanged},
                new EventHandler() {
                    public void onCityChanged() {
                        log.add(name + ":evt");
                    }
                });

        Page(String name) {
            this.name = name;
        }

        @Override
        protected void createMainView(Context ctx) {
            mMainView = new View(ctx);
        }

        @Override
        public void onAttach(boolean firstShow) {
            // "+" marks the first show and "^" a return to the top; the notify right after shows
            // which handlers are live.
            log.add(name + (firstShow ? "+" : "^"));
            EventHandler.notifyEvent(AppEvent.onCityChanged);
        }

        @Override
        public void onDetach(boolean lastShow) {
            // "-" marks leaving for good and "_" being covered by a new top page.
            log.add(name + (lastShow ? "-" : "_"));
            EventHandler.notifyEvent(AppEvent.onCityChanged);
        }

        @Override
        public boolean doBackPressed() {
            // Returning true keeps the page on top when back is pressed.
            return eatBack;
        }

        @Override
        protected BaseActivity.EventTypes getEventTypes() {
            return et;
        }
    }

    private static void expect(String... entries) {
        assertEquals(Arrays.asList(entries), log);
        log.clear();
    }

    @Test
    public void attachDetachOrderAndEvents() {
        log.clear();
        PageViewContainer pvc = Robolectric.buildActivity(Act.class).setup().get().getPVC();
        Page a = new Page("A"), b = new Page("B"), c = new Page("C"), d = new Page("D"), e = new Page("E");
        // Events are registered before the first attach and removed after the last detach.
        pvc.push(a);
        // A's handler is registered before onAttach, so A's own notify reaches it.
        expect("A+", "A:evt");
        pvc.push(b);
        // Pushing B detaches A without removing A's handler, then attaches B with B's handler
        // already registered, so both log.
        expect("A_", "A:evt", "B+", "A:evt", "B:evt");
        assertEquals(View.GONE, a.getView(null).getVisibility());
        assertEquals(View.VISIBLE, b.getView(null).getVisibility());
        pvc.pop();
        // B is detached while its handler is still registered and only then removed, so A's return
        // notify reaches A alone.
        expect("B-", "A:evt", "B:evt", "A^", "A:evt");
        assertEquals(View.VISIBLE, a.getView(null).getVisibility());
        pvc.replace(c);
        // replace removes A for good before C attaches, and A's handler is already gone by then.
        expect("A-", "A:evt", "C+", "C:evt");
        pvc.push(d);
        log.clear();
        pvc.clearAndPush(e);
        // Pages leave from the top down, D before C, each notify reaching only handlers still
        // registered, and E ends as the container's one child.
        expect("D-", "C:evt", "D:evt", "C-", "C:evt", "E+", "E:evt");
        assertEquals(1, pvc.getViewCount());
        assertEquals(1, pvc.getChildCount());
        assertSame(e, pvc.getTopPV());
    }

    @Test
    public void backPressed() {
        // The controller is kept so the activity can be destroyed at the end.
        ActivityController<Act> ac = Robolectric.buildActivity(Act.class).setup();
        Act act = ac.get();
        Page a = new Page("A"), b = new Page("B");
        act.getPVC().push(a);
        act.getPVC().push(b);
        b.eatBack = true;
        act.onBackPressed();
        // B consumes back, so nothing is popped.
        assertSame(b, act.getPVC().getTopPV());
        b.eatBack = false;
        act.onBackPressed();
        assertSame(a, act.getPVC().getTopPV());
        assertFalse(act.isFinishing());
        act.onBackPressed();
        // With one page left, back finishes the activity instead of popping, and A stays on top.
        assertTrue(act.isFinishing());
        assertSame(a, act.getPVC().getTopPV());
        // The pages leave for good with the activity.
        ac.destroy();
        assertEquals(0, act.getPVC().getViewCount());
    }

    /** Groups of 3, 0 and 2 children; rows and headers 100 px high; records each header binding. */
    static class Adapter extends BasePinnedExpandListViewAdpater {
        /**
         * Group 1 has no children, which the empty-group state check uses.
         */
        final int[] children = {3, 0, 2};
        View header;
        int alpha = -1;

        Adapter(PinnedExpandListView lv) {
            super(lv);
        }

        /**
         * A convertView that is already a TextView is reused, and every row is 100 px high, so the
         * scroll offsets in pinnedHeaderStates give exact positions.
         */
        private View row(View v, ViewGroup parent, String s) {
            TextView tv = v instanceof TextView ? (TextView) v : new TextView(parent.getContext());
            tv.setHeight(100);
            tv.setText(s);
            return tv;
        }

        public int getGroupCount() {
            return children.length;
        }

        public int getChildrenCount(int g) {
            return children[g];
        }

        public Object getChild(int g, int c) {
            return null;
        }

        public View getGroupView(int g, boolean expanded, View v, ViewGroup parent) {
            return row(v, parent, "group " + g);
        }

        public View getChildView(int g, int c, boolean last, View v, ViewGroup parent) {
            return row(v, parent, "child " + g + "." + c);
        }

        @Override
        public void configurePinnedHeader(View h, int g, int c, int alpha) {
            // The base behaviour still runs; only the bound view and alpha are recorded.
            super.configurePinnedHeader(h, g, c, alpha);
            header = h;
            this.alpha = alpha;
        }
    }

    @Test
    public void pinnedHeaderStates() {
        Act act = Robolectric.buildActivity(Act.class).setup().get();
        PinnedExpandListView lv = new PinnedExpandListView(act);
        Adapter ad = new Adapter(lv);
        lv.setAdapter(ad);
        act.setContentView(lv);
        // A child of -1 stands for the group row itself; an unexpanded group with children shows
        // no header.
        assertEquals(PinnedExpandListViewAdapter.PINNED_HEADER_GONE, ad.getPinnedHeaderState(0, -1));
        // A group without children reads as pushed up (the comment in the adapter says so).
        assertEquals(PinnedExpandListViewAdapter.PINNED_HEADER_PUSHED_UP, ad.getPinnedHeaderState(1, -1));
        layout(lv);
        // With nothing expanded, a layout binds no header.
        assertNull(ad.header);

        lv.expandGroup(0);
        assertEquals(PinnedExpandListViewAdapter.PINNED_HEADER_VISIBLE, ad.getPinnedHeaderState(0, -1));
        // Once expanded, the group row and child 1 keep the header visible, while child 2, the
        // last of three, is where it gets pushed up.
        assertEquals(PinnedExpandListViewAdapter.PINNED_HEADER_VISIBLE, ad.getPinnedHeaderState(0, 1));
        assertEquals(PinnedExpandListViewAdapter.PINNED_HEADER_PUSHED_UP, ad.getPinnedHeaderState(0, 2));
        layout(lv);
        assertEquals("group 0", ((TextView) ad.header).getText().toString());
        assertEquals(0, ad.header.getTop());
        // The header is bound to group 0 at top 0 and fully opaque.
        assertEquals(255, ad.alpha);

        // The last child of group 0 is 60 px on screen: the next group pushes the header 40 px up.
        lv.setSelectionFromTop(3, -40);
        layout(lv);
        assertEquals(-40, ad.header.getTop());
        // Alpha scales with the visible part: 255 * 60 / 100 = 153.
        assertEquals(255 * 60 / 100, ad.alpha);
        // Position 2 is child 1, not the last child, so the header returns to top 0 and alpha 255.
        lv.setSelectionFromTop(2, -40);
        layout(lv);
        assertEquals(0, ad.header.getTop());
        assertEquals(255, ad.alpha);
    }

    /**
     * 480 by 250 px fits two and a half 100 px rows, so the list creates and positions its rows
     * and the pinned header.
     */
    private static void layout(View v) {
        v.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(250, View.MeasureSpec.EXACTLY));
        v.layout(0, 0, 480, 250);
    }
}
