/*
 * Stand-in for the CropCompat wrapper the forms call, which no registry serves: it hands each call
 * on to the served android-crop library's Crop (request codes Crop.REQUEST_PICK 9162 and
 * Crop.REQUEST_CROP 6709).
 */
package com.soundcloud.android.crop;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.support.v4.app.Fragment;

public class CropCompat {

    private final Uri source;
    private Uri output;
    private boolean square;

    public CropCompat(Uri source) {
        this.source = source;
    }

    public static void pickImage(Fragment fragment) {
        Crop.pickImage(fragment.getActivity(), fragment);
    }

    public static Uri getOutput(Intent result) {
        return Crop.getOutput(result);
    }

    public CropCompat output(Uri output) {
        this.output = output;
        return this;
    }

    public CropCompat asSquare() {
        this.square = true;
        return this;
    }

    public void start(Context context, Fragment fragment) {
        Crop crop = Crop.of(source, output);
        if (square) {
            crop.asSquare();
        }
        crop.start(context, fragment);
    }
}
