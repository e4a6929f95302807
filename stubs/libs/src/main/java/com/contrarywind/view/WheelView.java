package com.contrarywind.view;

// Stand-in for the wheel picker's com.contrarywind.view.WheelView (the wheel library can't be had): a
// NumberPicker showing the adapter's items (toString()); cyclic = wrap, current item = value, the
// item-selected listener = the value-change listener (user turns only).

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.widget.NumberPicker;

import com.contrarywind.adapter.WheelAdapter;
import com.contrarywind.listener.OnItemSelectedListener;

import java.util.Arrays;

public class WheelView extends NumberPicker {
    public WheelView(Context ctx, AttributeSet attrs) {
        super(ctx, attrs);
    }

    private WheelAdapter adapter;

    private String[] values() {
        int n = adapter.getItemsCount();
        String[] values = new String[Math.max(n, 1)];
        values[0] = "";
        for (int i = 0; i < n; i++) {
            values[i] = String.valueOf(adapter.getItem(i));
        }
        return values;
    }

    public void setAdapter(WheelAdapter adapter) {
        this.adapter = adapter;
        String[] values = values();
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

    /** the wheel reads its adapter when it draws or is turned: the app may change the data without setAdapter */
    private void reread() {
        if (adapter != null && !Arrays.equals(values(), getDisplayedValues())) {
            setAdapter(adapter);
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        reread();
        super.onDraw(canvas);
    }

    public void setCurrentItem(int index) {
        reread();
        setValue(index);
    }

    public int getCurrentItem() {
        reread();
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
