/* Small replacement for the photofilters library, written from this app's callers: one image
 * adjustment that a Filter runs. */
package com.zomato.photofilters.imageprocessors;

import android.graphics.Bitmap;

public interface SubFilter {
    /** Changes the given mutable bitmap in place and returns it. */
    Bitmap process(Bitmap bitmap);
}
