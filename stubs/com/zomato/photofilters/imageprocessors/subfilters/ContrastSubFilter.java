/* Small replacement for the photofilters library, written from this app's callers: scales each
 * channel's distance from mid grey (128) by the contrast (0..3, 1 = unchanged). */
package com.zomato.photofilters.imageprocessors.subfilters;

import android.graphics.Bitmap;

import com.zomato.photofilters.imageprocessors.Filter;
import com.zomato.photofilters.imageprocessors.SubFilter;

public class ContrastSubFilter implements SubFilter {
    private final float contrast;

    public ContrastSubFilter(float contrast) {
        this.contrast = contrast;
    }

    @Override
    public Bitmap process(Bitmap bitmap) {
        return Filter.forEachPixel(bitmap, (rgb, x, y) -> {
            for (int i = 0; i < 3; i++) rgb[i] = Math.round((rgb[i] - 128) * contrast + 128);
        });
    }
}
