package mylib.ui.list;

import android.widget.BaseAdapter;

import java.util.List;

/**
 * A list adapter over a List that stays null (count 0) until setData. Subclasses supply getView.
 * Item ids are positions.
 */
public abstract class AbstractAdapter<T> extends BaseAdapter {
    private List<T> mData;

    /**
     * Takes the list itself, not a copy, and redraws.
     */
    public void setData(List<T> data) {
        mData = data;
        notifyDataSetChanged();
    }

    public List<T> getData() {
        return mData;
    }

    /**
     * The number of data items, whatever extra rows a subclass's getCount adds.
     */
    public int getItemSize() {
        return mData == null ? 0 : mData.size();
    }

    @Override
    public int getCount() {
        return getItemSize();
    }

    @Override
    public T getItem(int position) {
        return mData.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    /**
     * Removes the item and redraws when it was there.
     */
    public boolean remove(Object o) {
        boolean ok = mData != null && mData.remove(o);
        if (ok) {
            notifyDataSetChanged();
        }
        return ok;
    }
}
