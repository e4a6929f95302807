package mylib.ui;

import android.view.View;

/**
 * Contract between a pinned-header expandable list and its adapter. It covers the header state,
 * binding the header, and a per-group click status.
 */
public interface PinnedExpandListViewAdapter {
    /**
     * This method should return the group's state represented by one of these
     * three values:<br>
     * - PINNED_HEADER_GONE = 0;<br>
     * - PINNED_HEADER_VISIBLE = 1;<br>
     * - PINNED_HEADER_PUSHED_UP = 2;<br>
     */
    public int getPinnedHeaderState(int groupPosition, int childPosition);

    /**
     * Configures the pinned header view to match the first visible item in the
     * list.
     *
     * @param header view to configure
     * @param position position of the first visible list item
     * @param alpha fading of the header view, between 0 and 255
     */
    public void configurePinnedHeader(View header, int position, int childPosition, int alpha);

    /**
     * Stores an int status for each group. Its meaning is left to the implementer.
     */
    public abstract void setGroupClickStatus(int groupPosition, int status);

    public abstract int getGroupClickStatus(int groupPosition);

    /**
     * These are the only values getPinnedHeaderState should return.
     */
    public final static int PINNED_HEADER_GONE = 0;
    public final static int PINNED_HEADER_VISIBLE = 1;
    public final static int PINNED_HEADER_PUSHED_UP = 2;
}
