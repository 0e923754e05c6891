/* Small replacement for SimpleCropView, written from this app's callers: the result of loading
 * an image into a CropImageView. */
package com.isseiaoki.simplecropview.callback;

public interface LoadCallback {
    void onSuccess();

    void onError(Throwable e);
}
