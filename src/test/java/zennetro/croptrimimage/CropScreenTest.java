/*
 * Robolectric tests of the crop screen, run with native graphics so decoded bitmaps carry real
 * pixels. They start CropRectangleActivity through TestSupport from a PNG file or an intent and
 * click entries of the aspect list by adapter position. They then check the canhub CropImageView,
 * the choices SharedHelper stored, and the fragment shown after a crop. Aspect changes, ads and
 * crops finish later, so TestSupport.waitUntil polls until a condition holds before the test
 * asserts. The stored crop mode is the simplecropview CropMode, a different type from the view's.
 */
package zennetro.croptrimimage;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.net.Uri;
import android.util.Pair;
import android.view.View;
import android.widget.EditText;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.canhub.cropper.CropImageView;
import com.isseiaoki.simplecropview.CropImageView.CropMode;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;

import kotlin.Unit;

import zennetro.croptrimimage.fragments.result.CropPreviewFragment;
import zennetro.croptrimimage.utilities.SharedHelper;
import zennetro.croptrimimage.utilities.billing.BillingPrefs;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class CropScreenTest {
    /**
     * Adapter positions of entries in the cropAspectsRV list, as clickAspect uses them.
     */
    private static final int SQUARE = 1, CIRCLE = 2, RATIO_4_3 = 3, RATIO_16_9 = 4, CUSTOM = 14;

    @Test
    public void opensImagesFromMainActivityAndFromOtherApps() throws Exception {
        Uri image = Uri.fromFile(TestSupport.png("a.png", 300, 200, Color.RED));
        Intent send = new Intent(Intent.ACTION_SEND).setType("image/png").putExtra(Intent.EXTRA_STREAM, image);
        Intent view = new Intent(Intent.ACTION_VIEW).setDataAndType(image, "image/png");
        // SEND, VIEW and EDIT with an image type must each resolve to CropRectangleActivity.
        for (Intent intent : new Intent[]{send, view, new Intent(Intent.ACTION_EDIT).setDataAndType(image, "image/png")}) {
            String offered = RuntimeEnvironment.getApplication().getPackageManager().resolveActivity(intent, 0).activityInfo.name;
            assertEquals(CropRectangleActivity.class.getName(), offered);
        }
        // Started from a file, a SEND stream extra or a VIEW data Uri, each activity must load the
        // full 300x200 image.
        for (CropRectangleActivity activity : new CropRectangleActivity[]{
                TestSupport.startCrop(new File(image.getPath())), TestSupport.startCrop(send), TestSupport.startCrop(view)}) {
            assertEquals(300, TestSupport.cropView(activity).getWholeImageRect().width());
            assertEquals(200, TestSupport.cropView(activity).getWholeImageRect().height());
        }
    }

    @Test
    public void aspectsChangeTheCropViewAndTheLastOneIsRestored() throws Exception {
        File image = TestSupport.png("a.png", 300, 200, Color.RED);
        CropRectangleActivity activity = TestSupport.startCrop(image);
        CropImageView cropView = TestSupport.cropView(activity);
        clickAspect(activity, CIRCLE);
        // The shape changes only after the click is handled, so the test waits before the next
        // click.
        TestSupport.waitUntil(() -> cropView.getCropShape() == CropImageView.CropShape.OVAL);
        clickAspect(activity, SQUARE);
        TestSupport.waitUntil(() -> cropView.getCropShape() == CropImageView.CropShape.RECTANGLE);
        // Square switches back to a rectangle with a fixed 1:1 ratio.
        assertEquals(new Pair<>(1, 1), cropView.getAspectRatio());
        assertTrue(cropView.isFixAspectRatio());
        clickAspect(activity, RATIO_16_9);
        TestSupport.waitUntil(() -> cropView.getAspectRatio().equals(new Pair<>(16, 9)));
        // A fixed ratio such as 16:9 is stored as mode CUSTOM, and a new activity restores the
        // ratio from storage.
        assertEquals(CropMode.CUSTOM, new SharedHelper(activity).getLastCropMode());

        CropImageView restored = TestSupport.cropView(TestSupport.startCrop(image));
        assertEquals(new Pair<>(16, 9), restored.getAspectRatio());
    }

    @Test
    public void swapRatioShowsOnlyForFixedRatiosAndForARestoredOne() throws Exception {
        File image = TestSupport.png("a.png", 300, 200, Color.RED);
        CropRectangleActivity activity = TestSupport.startCrop(image);
        CropImageView cropView = TestSupport.cropView(activity);
        View swap = activity.findViewById(R.id.cropRatioRotate);
        // The swap button starts INVISIBLE, since the default aspect has no fixed ratio, and shows
        // once 4:3 is picked.
        assertEquals(View.INVISIBLE, swap.getVisibility());
        clickAspect(activity, RATIO_4_3);
        assertEquals(View.VISIBLE, swap.getVisibility());
        TestSupport.waitUntil(() -> cropView.getAspectRatio().equals(new Pair<>(4, 3)));
        swap.performClick();
        // Swapping turns 4:3 into 3:4 at once, without a wait.
        assertEquals(new Pair<>(3, 4), cropView.getAspectRatio());

        CropRectangleActivity restored = TestSupport.startCrop(image);
        // A restored fixed ratio shows the swap button on start, and picking square hides it
        // again.
        assertEquals(View.VISIBLE, restored.findViewById(R.id.cropRatioRotate).getVisibility());
        clickAspect(restored, SQUARE);
        assertEquals(View.INVISIBLE, restored.findViewById(R.id.cropRatioRotate).getVisibility());
    }

    @Test
    public void customAspectOpensAfterTheAdAndRefusesAnEmptyField() throws Exception {
        File image = TestSupport.png("a.png", 300, 200, Color.RED);
        CropRectangleActivity activity = TestSupport.startCrop(image);
        clickAspect(activity, CUSTOM);
        // The custom dialog appears only after the ad step, so the test waits for it.
        TestSupport.waitUntil(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog);
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        ((EditText) dialog.findViewById(R.id.customAspectX)).setText("7");
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // With only X filled, OK toasts custom_aspect_invalid and the dialog stays open.
        assertEquals(activity.getString(R.string.custom_aspect_invalid), ShadowToast.getTextOfLatestToast());
        assertTrue(dialog.isShowing());
        ((EditText) dialog.findViewById(R.id.customAspectY)).setText("5");
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        assertFalse(dialog.isShowing());
        // With both fields filled the dialog closes, the view takes 7:5 and the ratio is stored.
        assertEquals(new Pair<>(7, 5), TestSupport.cropView(activity).getAspectRatio());
        assertEquals(5, new SharedHelper(activity).getLastCropRatioY());

        clickAspect(activity, CUSTOM); // cancelled: the next start keeps 7:5
        // Waits for a new dialog, distinct from the first, before pressing Cancel.
        TestSupport.waitUntil(() -> ShadowDialog.getLatestDialog() != dialog);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        assertEquals(new Pair<>(7, 5), TestSupport.cropView(TestSupport.startCrop(image)).getAspectRatio());
    }

    @Test
    public void adsGateNavigationOnlyWhileEnabled() throws Exception {
        CropRectangleActivity activity = TestSupport.startCrop(TestSupport.png("a.png", 300, 200, Color.RED));
        // A one-element array lets the lambda set a flag that the test can read.
        boolean[] ran = {false};
        activity.showAds(() -> {
            ran[0] = true;
            // The callback is a Kotlin function returning Unit, so the Java lambda returns
            // Unit.INSTANCE.
            return Unit.INSTANCE;
        });
        // With ads enabled the callback does not run during the call, only later.
        assertFalse(ran[0]);
        TestSupport.waitUntil(() -> ran[0]);

        new BillingPrefs(activity).setAdsDisabled();
        CropRectangleActivity adFree = TestSupport.startCrop(TestSupport.png("a.png", 300, 200, Color.RED));
        ran[0] = false;
        adFree.showAds(() -> {
            ran[0] = true;
            return Unit.INSTANCE;
        });
        // With ads disabled in BillingPrefs, showAds runs the callback at once.
        assertTrue(ran[0]);
    }

    @Test
    public void rotateSwapRatioAndFlip() throws Exception {
        CropRectangleActivity activity = TestSupport.startCrop(TestSupport.png("a.png", 300, 200, Color.RED));
        CropImageView cropView = TestSupport.cropView(activity);
        activity.findViewById(R.id.button_rotate_right).performClick();
        // One right rotation gives 90 degrees, and each flip button sets its own flag.
        assertEquals(90, cropView.getRotatedDegrees());
        activity.findViewById(R.id.cropButtonFlipVertical).performClick();
        activity.findViewById(R.id.cropButtonFlipHorizontal).performClick();
        assertTrue(cropView.isFlippedVertically() && cropView.isFlippedHorizontally());
    }

    @Test
    public void circleCropIsSavedToCacheShownAndBackReturns() throws Exception {
        CropRectangleActivity activity = TestSupport.startCrop(TestSupport.png("a.png", 300, 200, Color.RED));
        clickAspect(activity, CIRCLE);
        TestSupport.waitUntil(() -> TestSupport.cropView(activity).getCropShape() == CropImageView.CropShape.OVAL);
        activity.findViewById(R.id.button_crop).performClick();
        TestSupport.waitUntil(() -> shown(activity) instanceof CropPreviewFragment);
        File file = new File(shown(activity).requireArguments().getString("file"));
        // The crop is written as a file in the cache directory, and its path and the circle flag
        // reach CropPreviewFragment as arguments.
        assertEquals(activity.getCacheDir(), file.getParentFile());
        assertTrue(shown(activity).requireArguments().getBoolean("isCircle"));
        Bitmap cropped = BitmapFactory.decodeFile(file.getPath());
        assertEquals(cropped.getWidth(), cropped.getHeight());
        // A circle crop is square, with a transparent corner and the source colour at its centre.
        assertEquals(0, Color.alpha(cropped.getPixel(0, 0)));
        assertEquals(Color.RED, cropped.getPixel(cropped.getWidth() / 2, cropped.getHeight() / 2));

        // A second preview fragment with the same arguments is shown right after going back, and a
        // second back must still reach the crop screen with the image loaded.
        Fragment again = new CropPreviewFragment();
        again.setArguments(shown(activity).getArguments());
        activity.getOnBackPressedDispatcher().onBackPressed();
        activity.replaceFragment(again); // cropped again before the next ad has loaded
        TestSupport.waitUntil(() -> shown(activity) == again);
        activity.getOnBackPressedDispatcher().onBackPressed();
        TestSupport.waitUntil(() -> !(shown(activity) instanceof CropPreviewFragment));
        // The whole image is still 300 wide after the two round trips.
        assertEquals(300, TestSupport.cropView(activity).getWholeImageRect().width());
    }

    private static Fragment shown(CropRectangleActivity activity) {
        return activity.getSupportFragmentManager().findFragmentById(R.id.fragment_container);
    }

    /**
     * Scrolling binds the holder for the position, and the wait covers the layout pass before the
     * holder can be found and clicked.
     */
    private static void clickAspect(CropRectangleActivity activity, int position) throws Exception {
        RecyclerView list = activity.findViewById(R.id.cropAspectsRV);
        list.scrollToPosition(position);
        TestSupport.waitUntil(() -> list.findViewHolderForAdapterPosition(position) != null);
        list.findViewHolderForAdapterPosition(position).itemView.performClick();
    }
}
