/* Small replacement for the photofilters library, written from this app's callers: darkens
 * pixels more the farther they are from the centre (strength 0..255, 0 = unchanged); the centre
 * keeps its colour. */
package com.zomato.photofilters.imageprocessors.subfilters;

import android.content.Context;
import android.graphics.Bitmap;

import com.zomato.photofilters.imageprocessors.Filter;
import com.zomato.photofilters.imageprocessors.SubFilter;

public class VignetteSubFilter implements SubFilter {
    private final int alpha;

    public VignetteSubFilter(Context context, int alpha) {
        this.alpha = alpha;
    }

    @Override
    public Bitmap process(Bitmap bitmap) {
        float cx = (bitmap.getWidth() - 1) / 2f, cy = (bitmap.getHeight() - 1) / 2f;
        float maxSq = Math.max(cx * cx + cy * cy, 1f);
        float strength = Math.max(0, Math.min(alpha, 255)) / 255f;
        return Filter.forEachPixel(bitmap, (rgb, x, y) -> {
            float dx = x - cx, dy = y - cy;
            float keep = 1f - strength * (dx * dx + dy * dy) / maxSq;
            for (int i = 0; i < 3; i++) rgb[i] = Math.round(rgb[i] * keep);
        });
    }
}
