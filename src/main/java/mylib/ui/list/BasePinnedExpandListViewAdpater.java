/*
 * Computes the pinned-header state for an expandable list from the child position and from whether
 * the group is expanded in the given PinnedExpandListView. It also keeps a click status per group
 * position. Configuring the header reuses the subclass's getGroupView, so subclasses still supply
 * the counts, children and views.
 */
package mylib.ui.list;

import android.view.View;
import android.widget.BaseExpandableListAdapter;

import java.util.HashMap;

import mylib.ui.PinnedExpandListView;
import mylib.ui.PinnedExpandListViewAdapter;

public abstract class BasePinnedExpandListViewAdpater extends
        BaseExpandableListAdapter implements PinnedExpandListViewAdapter {

    private PinnedExpandListView mListView;
    /**
     * Keyed by group position, so a status stays with the position even if the data behind it
     * changes.
     */
    private HashMap<Integer, Integer> groupStatusMap = new HashMap<Integer, Integer>();

    public BasePinnedExpandListViewAdpater(PinnedExpandListView elv) {
        mListView = elv;
    }

    @Override
    public long getChildId(int groupPosition, int childPosition) {
        return 0;
    }

    @Override
    public Object getGroup(int groupPosition) {
        return null;
    }

    @Override
    public long getGroupId(int groupPosition) {
        return groupPosition;
    }

    @Override
    public boolean hasStableIds() {
        return false;
    }

    @Override
    public boolean isChildSelectable(int groupPosition, int childPosition) {
        return true;
    }

    @Override
    public int getPinnedHeaderState(int groupPosition, int childPosition) {
        // Return PINNED_HEADER_PUSHED_UP if childPosition is the last child.
        // Return PINNED_HEADER_GONE if childPosition is -1 and the groupPosition
        // isn't expanded.
        // Otherwise return PINNED_HEADER_VISIBLE.
        final int childCount = getChildrenCount(groupPosition);
        // This is checked first, so a group with no children (count 0) asked about childPosition
        // -1 is reported as pushed up, not gone.
        if (childPosition == childCount - 1) {
            return PINNED_HEADER_PUSHED_UP;
        } else if (childPosition == -1
                && !mListView.isGroupExpanded(groupPosition)) {
            return PINNED_HEADER_GONE;
        } else {
            return PINNED_HEADER_VISIBLE;
        }
    }

    @Override
    public void configurePinnedHeader(View header, int groupPosition,
                                      int childPosition, int alpha) {
        // Rebinds the given header as an expanded group with a null parent; alpha and
        // childPosition are not used.
        getGroupView(groupPosition, true, header, null);
    }

    @Override
    public void setGroupClickStatus(int groupPosition, int status) {
        groupStatusMap.put(groupPosition, status);
    }

    @Override
    public int getGroupClickStatus(int groupPosition) {
        // Groups whose status was never set report 0.
        return groupStatusMap.containsKey(groupPosition)
                ? groupStatusMap.get(groupPosition) : 0;
    }
}
