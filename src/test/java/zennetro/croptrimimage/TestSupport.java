package zennetro.croptrimimage;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Looper;

import com.canhub.cropper.CropImageView;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.time.Duration;
import java.util.function.BooleanSupplier;

/** Test helpers: images made by the test, waiting for background work, starting the crop screen. */
final class TestSupport {
    private TestSupport() {
    }

    /** Writes a PNG of the given size in one colour into the cache folder. */
    static File png(String name, int width, int height, int color) throws Exception {
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(color);
        File file = new File(RuntimeEnvironment.getApplication().getCacheDir(), name);
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        return file;
    }

    /** Runs the main looper (and its clock) until the condition holds, giving background threads time to work. */
    static void waitUntil(BooleanSupplier condition) throws InterruptedException {
        // Counted, not timed: Robolectric replaces the clock in this instrumented package.
        for (int tries = 0; tries < 500; tries++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            if (condition.getAsBoolean()) {
                return;
            }
            Thread.sleep(20);
        }
        throw new AssertionError("condition not met in time");
    }

    /**
     * Starts the crop screen with the intent and waits for its image. The cropper asks the GPU for
     * its largest texture, which this host lacks, so the test gives the device's answer first.
     */
    static CropRectangleActivity startCrop(Intent intent) throws Exception {
        Field maxTexture = Class.forName("com.canhub.cropper.BitmapUtils").getDeclaredField("mMaxTextureSize");
        maxTexture.setAccessible(true);
        maxTexture.setInt(null, 2048);
        CropRectangleActivity activity = Robolectric.buildActivity(CropRectangleActivity.class, intent).setup().visible().get();
        waitUntil(() -> cropView(activity) != null && cropView(activity).getWholeImageRect() != null);
        return activity;
    }

    /** The crop screen as MainActivity opens it, on the given image. */
    static CropRectangleActivity startCrop(File image) throws Exception {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), CropRectangleActivity.class);
        intent.putExtra(MainActivity.IMAGE_ARG, Uri.fromFile(image).toString());
        return startCrop(intent);
    }

    static CropImageView cropView(CropRectangleActivity activity) {
        return activity.findViewById(R.id.cropImageView);
    }
}
