/* Small replacement for the photofilters library, written from this app's callers: a list of
 * sub filters run in order on a copy of an image, plus the shared per-pixel loop they use. */
package com.zomato.photofilters.imageprocessors;

import android.graphics.Bitmap;

import java.util.ArrayList;
import java.util.List;

public class Filter {
    private final List<SubFilter> subFilters = new ArrayList<>();

    public void addSubFilter(SubFilter subFilter) {
        subFilters.add(subFilter);
    }

    public void clearSubFilters() {
        subFilters.clear();
    }

    /** Returns a mutable copy of the image with every sub filter applied in order. */
    public Bitmap processFilter(Bitmap input) {
        Bitmap out = input.copy(Bitmap.Config.ARGB_8888, true);
        for (SubFilter f : subFilters) out = f.process(out);
        return out;
    }

    /** Maps one pixel's red, green and blue (0..255) at (x, y) to new values in rgb. */
    public interface PixelOp {
        void apply(int[] rgb, int x, int y);
    }

    /** Runs op over every pixel of a mutable bitmap, clamping results and keeping alpha. */
    public static Bitmap forEachPixel(Bitmap bitmap, PixelOp op) {
        int w = bitmap.getWidth(), h = bitmap.getHeight();
        int[] px = new int[w * h];
        int[] rgb = new int[3];
        bitmap.getPixels(px, 0, w, 0, 0, w, h);
        for (int i = 0; i < px.length; i++) {
            int c = px[i];
            rgb[0] = (c >> 16) & 0xff;
            rgb[1] = (c >> 8) & 0xff;
            rgb[2] = c & 0xff;
            op.apply(rgb, i % w, i / w);
            px[i] = (c & 0xff000000) | (clamp(rgb[0]) << 16) | (clamp(rgb[1]) << 8) | clamp(rgb[2]);
        }
        bitmap.setPixels(px, 0, w, 0, 0, w, h);
        return bitmap;
    }

    private static int clamp(int v) {
        return v < 0 ? 0 : Math.min(v, 255);
    }
}
