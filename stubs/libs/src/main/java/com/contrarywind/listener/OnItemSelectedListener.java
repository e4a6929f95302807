package com.contrarywind.listener;

// Stand-in for the wheel picker's com.contrarywind.listener.OnItemSelectedListener (the wheel library
// can't be had).

public interface OnItemSelectedListener {
    /** the user turned the wheel to index */
    void onItemSelected(int index);
}
