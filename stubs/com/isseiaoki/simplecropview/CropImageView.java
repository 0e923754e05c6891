/* Small replacement for SimpleCropView, written from this app's callers: an ImageView that loads
 * an image from a URI, turns it by quarter turns, and crops the largest centred part of it in the
 * chosen mode's ratio (FREE: whole image; SQUARE, CIRCLE: 1:1; CUSTOM: x:y). Results are posted
 * to the main thread. */
package com.isseiaoki.simplecropview;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.widget.ImageView;

import com.isseiaoki.simplecropview.callback.CropCallback;
import com.isseiaoki.simplecropview.callback.LoadCallback;

import java.io.IOException;
import java.io.InputStream;

public class CropImageView extends ImageView {
    public enum CropMode { FREE, SQUARE, CIRCLE, CUSTOM }

    public enum RotateDegrees { ROTATE_90D, ROTATE_M90D }

    private Bitmap bitmap;
    private CropMode cropMode = CropMode.FREE;
    private int ratioX = 1, ratioY = 1;

    public CropImageView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public void setCropMode(CropMode mode) {
        cropMode = mode;
    }

    public void setCustomRatio(int x, int y) {
        cropMode = CropMode.CUSTOM;
        ratioX = x;
        ratioY = y;
    }

    public void rotateImage(RotateDegrees degrees) {
        if (bitmap == null) return;
        Matrix m = new Matrix();
        m.postRotate(degrees == RotateDegrees.ROTATE_90D ? 90 : -90);
        show(Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), m, true));
    }

    private void show(Bitmap b) {
        bitmap = b;
        setImageBitmap(b);
    }

    private static void onMain(Runnable r) {
        new Handler(Looper.getMainLooper()).post(r);
    }

    public LoadRequest load(Uri uri) {
        return new LoadRequest(uri);
    }

    public CropRequest crop(Uri sourceUri) {
        return new CropRequest();
    }

    public final class LoadRequest {
        private final Uri uri;

        LoadRequest(Uri uri) { this.uri = uri; }

        /** Decodes the image now, shows it, and posts the result to callback. */
        public void execute(LoadCallback callback) {
            Bitmap decoded = null;
            Throwable error = null;
            try (InputStream in = getContext().getContentResolver().openInputStream(uri)) {
                decoded = BitmapFactory.decodeStream(in);
                if (decoded == null) error = new IOException("Cannot decode image: " + uri);
            } catch (Exception e) {
                error = e;
            }
            if (decoded != null) show(decoded);
            Throwable err = error;
            onMain(() -> { if (err == null) callback.onSuccess(); else callback.onError(err); });
        }
    }

    public final class CropRequest {
        /** Posts the cropped image, or an error when no image is loaded, to callback. */
        public void execute(CropCallback callback) {
            Bitmap src = bitmap;
            if (src == null) {
                onMain(() -> callback.onError(new IllegalStateException("No image loaded")));
                return;
            }
            int w = src.getWidth(), h = src.getHeight(), cw = w, ch = h;
            int rx = cropMode == CropMode.CUSTOM ? ratioX : 1, ry = cropMode == CropMode.CUSTOM ? ratioY : 1;
            if (cropMode != CropMode.FREE && rx > 0 && ry > 0) {
                if ((long) w * ry > (long) h * rx) cw = (int) Math.max(1, (long) h * rx / ry);
                else ch = (int) Math.max(1, (long) w * ry / rx);
            }
            Bitmap out = Bitmap.createBitmap(src, (w - cw) / 2, (h - ch) / 2, cw, ch);
            onMain(() -> callback.onSuccess(out));
        }
    }
}
