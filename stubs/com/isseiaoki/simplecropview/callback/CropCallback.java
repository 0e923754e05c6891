/* Small replacement for SimpleCropView, written from this app's callers: the result of cropping
 * a CropImageView's image. */
package com.isseiaoki.simplecropview.callback;

import android.graphics.Bitmap;

public interface CropCallback {
    void onSuccess(Bitmap cropped);

    void onError(Throwable e);
}
