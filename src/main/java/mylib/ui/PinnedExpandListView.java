package mylib.ui;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.view.View;
import android.widget.AbsListView;
import android.widget.ExpandableListAdapter;
import android.widget.ExpandableListView;

/**
 * An expandable list whose adapter implements PinnedExpandListViewAdapter. The header of the
 * group at the top stays pinned above the rows, as the adapter's getPinnedHeaderState says:
 * gone, visible, or pushed up by the next group. A click on a group row is recorded with
 * setGroupClickStatus: 1 when the group is expanded after it, 0 when collapsed.
 */
public class PinnedExpandListView extends ExpandableListView implements AbsListView.OnScrollListener {
    private PinnedExpandListViewAdapter mAdapter;
    /**
     * Built from the adapter's group view and rebound by configurePinnedHeader. It is not a child
     * of the list; dispatchDraw draws it over the rows.
     */
    private View mHeaderView;
    private boolean mHeaderVisible;

    public PinnedExpandListView(Context context) {
        super(context);
        setOnScrollListener(this);
    }

    public PinnedExpandListView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOnScrollListener(this);
    }

    public PinnedExpandListView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        setOnScrollListener(this);
    }

    @Override
    public void setAdapter(ExpandableListAdapter adapter) {
        super.setAdapter(adapter);
        mAdapter = adapter instanceof PinnedExpandListViewAdapter ? (PinnedExpandListViewAdapter) adapter : null;
        mHeaderView = null;
        mHeaderVisible = false;
    }

    @Override
    public boolean performItemClick(View v, int position, long id) {
        long packed = getExpandableListPosition(position);
        boolean ret = super.performItemClick(v, position, id);
        if (mAdapter != null && getPackedPositionType(packed) == PACKED_POSITION_TYPE_GROUP) {
            int group = getPackedPositionGroup(packed);
            mAdapter.setGroupClickStatus(group, isGroupExpanded(group) ? 1 : 0);
        }
        return ret;
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        super.onLayout(changed, l, t, r, b);
        configureHeaderView();
    }

    @Override
    public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
        configureHeaderView();
    }

    @Override
    public void onScrollStateChanged(AbsListView view, int scrollState) {
    }

    /**
     * Places the header for the first visible row. When pushed up, the header sits on the bottom
     * of the first row and fades as it goes.
     */
    private void configureHeaderView() {
        if (mAdapter == null || getChildCount() == 0 || getWidth() == 0) {
            mHeaderVisible = false;
            return;
        }
        long packed = getExpandableListPosition(getFirstVisiblePosition());
        int group = getPackedPositionGroup(packed);
        int child = getPackedPositionChild(packed);
        // A list header or footer row has no group.
        int state = group < 0 ? PinnedExpandListViewAdapter.PINNED_HEADER_GONE : mAdapter.getPinnedHeaderState(group, child);
        if (state == PinnedExpandListViewAdapter.PINNED_HEADER_GONE) {
            mHeaderVisible = false;
            return;
        }
        if (mHeaderView == null) {
            mHeaderView = getExpandableListAdapter().getGroupView(group, true, null, this);
            if (mHeaderView.getLayoutParams() == null) {
                mHeaderView.setLayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
            }
        }
        int y = 0;
        int alpha = 255;
        int h = measureHeader();
        if (state == PinnedExpandListViewAdapter.PINNED_HEADER_PUSHED_UP) {
            int bottom = getChildAt(0).getBottom();
            if (bottom < h) {
                y = bottom - h;
                alpha = 255 * bottom / h;
            }
        }
        mAdapter.configurePinnedHeader(mHeaderView, group, child, alpha);
        h = measureHeader();
        mHeaderView.layout(0, y, getWidth(), y + h);
        mHeaderVisible = true;
        invalidate();
    }

    private int measureHeader() {
        mHeaderView.measure(MeasureSpec.makeMeasureSpec(getWidth(), MeasureSpec.EXACTLY),
                MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
        return Math.max(1, mHeaderView.getMeasuredHeight());
    }

    @Override
    protected void dispatchDraw(Canvas canvas) {
        super.dispatchDraw(canvas);
        if (mHeaderVisible) {
            drawChild(canvas, mHeaderView, getDrawingTime());
        }
    }
}
