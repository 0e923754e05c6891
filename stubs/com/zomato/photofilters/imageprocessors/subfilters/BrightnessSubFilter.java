/* Small replacement for the photofilters library, written from this app's callers: adds a
 * brightness step (-100..100) to red, green and blue. */
package com.zomato.photofilters.imageprocessors.subfilters;

import android.graphics.Bitmap;

import com.zomato.photofilters.imageprocessors.Filter;
import com.zomato.photofilters.imageprocessors.SubFilter;

public class BrightnessSubFilter implements SubFilter {
    private final int brightness;

    public BrightnessSubFilter(int brightness) {
        this.brightness = brightness;
    }

    @Override
    public Bitmap process(Bitmap bitmap) {
        return Filter.forEachPixel(bitmap, (rgb, x, y) -> {
            for (int i = 0; i < 3; i++) rgb[i] += brightness;
        });
    }
}
