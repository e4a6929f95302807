package com.cybetix.ui;

public interface IDataLoader {
    abstract void refreshData();
}
