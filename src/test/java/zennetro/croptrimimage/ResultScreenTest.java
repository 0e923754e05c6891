/*
 * Exercises the result screen's editing tools (resize, the adjust menu and rounded corners) on
 * single-colour PNGs, checking the bitmap shown in the preview ImageView afterwards. open() starts
 * the crop activity once per test on a black image, then swaps in a CropPreviewFragment whose
 * "file" argument points at a freshly written r.png. dialog() and ok() idle the main looper so
 * dialog fragments are added and button actions finish before the assertions read the preview.
 */
package zennetro.croptrimimage;

import static android.graphics.Color.*;
import static org.junit.Assert.*;

import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.view.*;
import android.widget.*;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import zennetro.croptrimimage.fragments.result.CropPreviewFragment;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ResultScreenTest {
    static final int COLOR = rgb(200, 150, 100);
    CropRectangleActivity activity;

    /**
     * Only the first call creates the activity. Later calls reuse it, rewrite r.png at the new
     * size and replace the preview fragment.
     */
    void open(int w, int h, boolean circle) throws Exception {
        if (activity == null) activity = TestSupport.startCrop(TestSupport.png("s.png", 40, 40, BLACK));
        CropPreviewFragment p = new CropPreviewFragment();
        Bundle b = new Bundle();
        b.putString("file", TestSupport.png("r.png", w, h, COLOR).getPath());
        if (circle) b.putBoolean("isCircle", true);
        p.setArguments(b);
        activity.replaceFragment(p);
        TestSupport.waitUntil(p::isResumed);
    }

    void idle() {
        ShadowLooper.idleMainLooper();
    }

    /**
     * Idles first so a just-requested dialog fragment has been added. It takes the last
     * DialogFragment in the list, so one must exist or d stays null.
     */
    AlertDialog dialog() {
        idle();
        DialogFragment d = null;
        for (Object f : activity.getSupportFragmentManager().getFragments()) if (f instanceof DialogFragment) d = (DialogFragment) f;
        return (AlertDialog) d.getDialog();
    }

    AlertDialog click(int id) {
        activity.findViewById(id).performClick();
        return dialog();
    }

    void ok(AlertDialog d) {
        d.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
    }

    Bitmap shown() {
        return ((BitmapDrawable) ((ImageView) activity.findViewById(R.id.image_crop_preview)).getDrawable()).getBitmap();
    }

    /**
     * Depth-first search that returns the first ListView found under v, or null. The adjust menu
     * opens in its own window, so the test searches every window root, not only the activity's
     * views.
     */
    static ListView list(View v) {
        if (v instanceof ListView) return (ListView) v;
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
            ListView l = list(((ViewGroup) v).getChildAt(i));
            if (l != null) return l;
        }
        return null;
    }

    /**
     * A rejected size must toast edit_size_invalid and leave the dialog open.
     */
    void refused(AlertDialog d) {
        ShadowToast.reset();
        ok(d);
        assertEquals(activity.getString(R.string.edit_size_invalid), ShadowToast.getTextOfLatestToast());
        assertTrue(d.isShowing());
    }

    @Test
    public void resizeKeepsAspectAndRefusesEmptyOrZero() throws Exception {
        // The image is 200x100, a 2:1 ratio. A height of 30 sets the width to 60, then a width of
        // 100 sets the height to 50, so OK leaves a 100x50 preview.
        open(200, 100, false);
        AlertDialog d = click(R.id.button_resize);
        EditText w = d.findViewById(R.id.resize_width), h = d.findViewById(R.id.resize_height);
        w.setText("");
        refused(d);
        w.setText("200");
        h.setText("0");
        refused(d);
        h.setText("30");
        assertEquals("60", w.getText().toString());
        w.setText("100");
        assertEquals("50", h.getText().toString());
        ok(d);
        assertFalse(d.isShowing());
        assertEquals("100x50", shown().getWidth() + "x" + shown().getHeight());
    }

    @Test
    public void adjustMenuChangesPixelsAsNamed() throws Exception {
        open(101, 61, false);
        // One row per menu entry: the seekbar's max, its starting progress and the value the test
        // sets.
        int[][] bar = {{200, 100, 150}, {300, 100, 200}, {300, 100, 50}, {255, 0, 255}};
        for (int i = 0; i < 4; i++) {
            // Rewrites r.png before each entry so every adjustment starts from the plain colour.
            TestSupport.png("r.png", 101, 61, COLOR);
            activity.findViewById(R.id.button_filter).performClick();
            idle();
            ListView l = null;
            WindowManagerGlobal wm = WindowManagerGlobal.getInstance();
            for (String n : wm.getViewRootNames()) l = l != null ? l : list(wm.getRootView(n));
            l.performItemClick(l.getChildAt(i), i, l.getAdapter().getItemId(i));
            AlertDialog d = dialog();
            String name = l.getAdapter().getItem(i).toString();
            assertEquals(name, ((TextView) d.findViewById(androidx.appcompat.R.id.alertTitle)).getText().toString());
            SeekBar s = d.findViewById(R.id.color_filter_seekbar);
            assertEquals(name, bar[i][0], s.getMax());
            assertEquals(name, bar[i][1], s.getProgress());
            s.setProgress(bar[i][2]);
            ok(d);
            // m is the centre pixel and k is the top-left corner. The thresholds 200, 150 and 100
            // are COLOR's own red, green and blue, so each flag means that channel rose above its
            // start.
            int m = shown().getPixel(50, 30), k = shown().getPixel(0, 0);
            boolean r = red(m) > 200, g = green(m) > 150, b = blue(m) > 100;
            // brighter; farther from mid grey; nearer its own grey; darker edges, same centre
            boolean[] as = {r && g && b, r && g && blue(m) < 100, red(m) < 200 && g && b, m == COLOR && red(k) < 200};
            assertTrue(name, as[i]);
        }
    }

    @Test
    public void roundCornersLeaveTransparentCornersAndAreHiddenForCircles() throws Exception {
        // For a circle the rounded-corners button is INVISIBLE rather than GONE, so it keeps its
        // place in the layout.
        open(50, 50, true);
        assertEquals(View.INVISIBLE, activity.findViewById(R.id.buttonRoundCorners).getVisibility());
        open(100, 80, false);
        assertEquals(View.VISIBLE, activity.findViewById(R.id.buttonRoundCorners).getVisibility());
        AlertDialog d = click(R.id.buttonRoundCorners);
        ((SeekBar) d.findViewById(R.id.round_corners_radius)).setProgress(30);
        ok(d);
        Bitmap s = shown();
        // With radius 30 on a 100x80 image, two opposite corners become fully transparent (their
        // alphas sum to 0). The centre keeps its colour and the height is unchanged.
        assertEquals(0, alpha(s.getPixel(0, 0)) + alpha(s.getPixel(99, 79)));
        assertEquals(COLOR, s.getPixel(50, 40));
        assertEquals(80, s.getHeight());
    }
}
