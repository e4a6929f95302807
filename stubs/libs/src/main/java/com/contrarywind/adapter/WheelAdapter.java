package com.contrarywind.adapter;

// Stand-in for the wheel picker's com.contrarywind.adapter.WheelAdapter (the wheel library can't be
// had): the items a WheelView shows.

public interface WheelAdapter<T> {
    int getItemsCount();

    T getItem(int index);

    int indexOf(T o);
}
