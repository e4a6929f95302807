package com.contrarywind.view;

// Stand-in for the wheel picker's com.contrarywind.view.WheelView (the wheel library can't be had): a
// NumberPicker showing the adapter's items (toString()); cyclic = wrap, current item = value, the
// item-selected listener = the value-change listener (user turns only).

import android.content.Context;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.widget.NumberPicker;

import com.contrarywind.adapter.WheelAdapter;
import com.contrarywind.listener.OnItemSelectedListener;

public class WheelView extends NumberPicker {
    public WheelView(Context ctx, AttributeSet attrs) {
        super(ctx, attrs);
    }

    public void setAdapter(WheelAdapter adapter) {
        int n = adapter.getItemsCount();
        String[] values = new String[Math.max(n, 1)];
        values[0] = "";
        for (int i = 0; i < n; i++) {
            values[i] = String.valueOf(adapter.getItem(i));
        }
        // the old values may be fewer than the new range: clear them before changing it
        setDisplayedValues(null);
        setMinValue(0);
        setMaxValue(values.length - 1);
        setDisplayedValues(values);
    }

    public void setCyclic(boolean cyclic) {
        setWrapSelectorWheel(cyclic);
    }

    /** a NumberPicker always shows three rows */
    public void setItemsVisibleCount(int count) {
    }

    /** size in sp */
    @Override
    public void setTextSize(float size) {
        super.setTextSize(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, size, getResources().getDisplayMetrics()));
    }

    public void setCurrentItem(int index) {
        setValue(index);
    }

    public int getCurrentItem() {
        return getValue();
    }

    public void setOnItemSelectedListener(final OnItemSelectedListener l) {
        setOnValueChangedListener(l == null ? null : new OnValueChangeListener() {
            @Override
            public void onValueChange(NumberPicker picker, int oldVal, int newVal) {
                l.onItemSelected(newVal);
            }
        });
    }
}
