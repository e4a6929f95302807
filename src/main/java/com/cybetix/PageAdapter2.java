package com.cybetix;

/**
 * The PageAdapter of PVUserInfo's participation tab and PVMyMessage; it pages like PageAdapter.
 */
public abstract class PageAdapter2<T> extends PageAdapter<T> {
}
