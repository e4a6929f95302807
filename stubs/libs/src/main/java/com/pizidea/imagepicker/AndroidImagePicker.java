/*
 * Unlike the library, whose picker is a screen of its own with a thumbnail grid, this shows a
 * plain dialog of file names from one folder. Cancelling, or an empty folder, never calls the
 * listener.
 */
package com.pizidea.imagepicker;

// Stand-in for the image picker com.pizidea.imagepicker.AndroidImagePicker (the picker library can't
// be had): lists the image files of the device's Pictures folder in a dialog and hands the chosen ones
// on; takePicture asks a camera app for a photo into a file in the cache folder.

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.util.Log;

import com.pizidea.imagepicker.bean.ImageItem;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;

public class AndroidImagePicker {
    public interface OnImagePickCompleteListener {
        void onImagePickComplete(List<ImageItem> items);
    }

    public interface OnImageCropCompleteListener extends OnImagePickCompleteListener {
        /** bmp is square; ratio is its side over the side of the square cut from the picture */
        void onImageCropComplete(Bitmap bmp, float ratio);
    }

    private static final AndroidImagePicker sInst = new AndroidImagePicker();
    private List<ImageItem> selected = new ArrayList<>();
    private String current_photo_path;

    public static AndroidImagePicker getInstance() {
        return sInst;
    }

    /** the last chosen images */
    public List<ImageItem> getSelectedImages() {
        return selected;
    }

    public String getCurrentPhotoPath() {
        return current_photo_path;
    }

    public void takePicture(Activity act, int requestCode) throws IOException {
        File f = File.createTempFile("IMG_", ".jpg", act.getCacheDir());
        current_photo_path = f.getAbsolutePath();
        Intent i = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        i.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(f));
        act.startActivityForResult(i, requestCode);
    }

    /** showCamera is not used: the dialog lists the Pictures folder only */
    public void pickSingle(Activity act, boolean showCamera, OnImagePickCompleteListener l) {
        pick(act, false, l);
    }

    public void pickMulti(Activity act, boolean showCamera, OnImagePickCompleteListener l) {
        pick(act, true, l);
    }

    /** one image, cut to its centre square and scaled to size x size */
    public void pickAndCrop(Activity act, boolean showCamera, final int size, final OnImageCropCompleteListener l) {
        // The library lets the user place the crop square on its own screen; this cuts the centre
        // square with no step from the user. For example, a 1200x800 picture gives side 800 and a
        // cut starting at x 200; with size 200 the ratio is 200/800 = 0.25.
        pick(act, false, new OnImagePickCompleteListener() {
            @Override
            public void onImagePickComplete(List<ImageItem> items) {
                Bitmap src = BitmapFactory.decodeFile(items.get(0).path);
                if (src == null) {
                    Log.w("AndroidImagePicker", "cannot decode " + items.get(0).path);
                    return;
                }
                int side = Math.min(src.getWidth(), src.getHeight());
                Bitmap square = Bitmap.createBitmap(src, (src.getWidth() - side) / 2, (src.getHeight() - side) / 2, side, side);
                l.onImageCropComplete(Bitmap.createScaledBitmap(square, size, size, true), (float) size / side);
            }
        });
    }

    /** the image files (jpg, jpeg, png, gif, webp) in Pictures, newest first */
    private static List<ImageItem> pictures() {
        List<ImageItem> ret = new ArrayList<>();
        File[] files = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES).listFiles();
        if (files != null) {
            for (File f : files) {
                if (f.isFile() && f.getName().toLowerCase(Locale.ROOT).matches(".*\\.(jpe?g|png|gif|webp)")) {
                    ret.add(new ImageItem(f.getAbsolutePath(), f.getName(), f.lastModified()));
                }
            }
        }
        Collections.sort(ret, new Comparator<ImageItem>() {
            @Override
            public int compare(ImageItem a, ImageItem b) {
                return Long.compare(b.time, a.time);
            }
        });
        return ret;
    }

    private void pick(Activity act, boolean multi, final OnImagePickCompleteListener l) {
        final List<ImageItem> items = pictures();
        String[] names = new String[items.size()];
        for (int i = 0; i < names.length; i++) {
            names[i] = items.get(i).name;
        }
        AlertDialog.Builder ab = new AlertDialog.Builder(act).setTitle("选择图片");
        if (items.isEmpty()) {
            ab.setMessage("相册中没有图片");
        } else if (multi) {
            final boolean[] checked = new boolean[names.length];
            ab.setMultiChoiceItems(names, checked, new DialogInterface.OnMultiChoiceClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which, boolean isChecked) {
                    checked[which] = isChecked;
                }
            });
            ab.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    List<ImageItem> chosen = new ArrayList<>();
                    for (int i = 0; i < checked.length; i++) {
                        if (checked[i]) chosen.add(items.get(i));
                    }
                    selected = chosen;
                    l.onImagePickComplete(chosen);
                }
            });
        } else {
            ab.setItems(names, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    List<ImageItem> chosen = new ArrayList<>();
                    chosen.add(items.get(which));
                    selected = chosen;
                    l.onImagePickComplete(chosen);
                }
            });
        }
        ab.setNegativeButton(android.R.string.cancel, null);
        ab.show();
    }
}
