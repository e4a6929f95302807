package com.pizidea.imagepicker.bean;

// Stand-in for the image picker's com.pizidea.imagepicker.bean.ImageItem (the picker library can't be
// had): one picked image file.

public class ImageItem {
    public String path;
    public String name;
    public long time;

    public ImageItem(String path, String name, long time) {
        this.path = path;
        this.name = name;
        this.time = time;
    }
}
