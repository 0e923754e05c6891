/*
 * Carries one save request from the dialog to SaveImageHelper: a type that starts as PNG, a
 * quality that starts at 100, and the bitmap to write.
 */
package zennetro.croptrimimage.fragments.result.save;

import android.graphics.Bitmap;

public class SaveModel {
    private SaveType type = SaveType.PNG;
    // 0..100, used by JPG and WEBP
    private int quality = 100;
    /**
     * Has no default, and compress calls getBitmap().compress, so it must be set before saving.
     */
    private Bitmap bitmap;

    public SaveType getType() {
        return type;
    }

    public void setType(SaveType type) {
        this.type = type;
    }

    public int getQuality() {
        return quality;
    }

    public void setQuality(int quality) {
        this.quality = quality;
    }

    public Bitmap getBitmap() {
        return bitmap;
    }

    public void setBitmap(Bitmap bitmap) {
        this.bitmap = bitmap;
    }
}
