/* Small replacement for the photofilters library, written from this app's callers: mixes each
 * pixel with its luminance grey (saturation 0..3: 0 = grey, 1 = unchanged, above 1 = stronger). */
package com.zomato.photofilters.imageprocessors.subfilters;

import android.graphics.Bitmap;

import com.zomato.photofilters.imageprocessors.Filter;
import com.zomato.photofilters.imageprocessors.SubFilter;

public class SaturationSubFilter implements SubFilter {
    private final float saturation;

    public SaturationSubFilter(float saturation) {
        this.saturation = saturation;
    }

    @Override
    public Bitmap process(Bitmap bitmap) {
        return Filter.forEachPixel(bitmap, (rgb, x, y) -> {
            float grey = 0.299f * rgb[0] + 0.587f * rgb[1] + 0.114f * rgb[2];
            for (int i = 0; i < 3; i++) rgb[i] = Math.round(grey + (rgb[i] - grey) * saturation);
        });
    }
}
