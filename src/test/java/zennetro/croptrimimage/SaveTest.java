/*
 * Drives the save flow on the result screen: the destination choice, the SaveDialog for the
 * format, and the done dialog that follows. Store is registered as a content provider for "media",
 * and for "docs" where a folder is used, and keeps every written file in the cache folder. Its
 * insert and call hand out numbered Uris, and openFile maps each Uri to the cache file named by
 * its last segment, so written() can decode what the app produced. The chosen destination is kept
 * in SharedHelper, so after the first choice the save button goes straight to SaveDialog.
 */
package zennetro.croptrimimage;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;
import static org.robolectric.shadows.ShadowDialog.getLatestDialog;
import static zennetro.croptrimimage.TestSupport.waitUntil;

import android.app.Activity;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.os.ParcelFileDescriptor;
import android.provider.DocumentsContract;
import android.view.View;

import androidx.appcompat.app.AlertDialog;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.util.concurrent.Semaphore;

import zennetro.croptrimimage.fragments.result.CropPreviewFragment;
import zennetro.croptrimimage.fragments.result.save.SaveDialog;
import zennetro.croptrimimage.utilities.SharedHelper;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class SaveTest {

    @Test
    public void galleryChoiceRememberedAndDoneButtons() throws Exception {
        var f = open(false);
        var a = f.requireActivity();
        choose(f, R.id.saveTypeImageGallery);
        save(f, R.id.save_type_jpg, R.id.dialogDoneOpenInGallery);
        // Open-in-gallery starts ACTION_VIEW on the written Uri. Decoding that file shows the JPG
        // choice really produced JPEG data.
        var view = shadowOf(a).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals("image/jpeg", written(view.getData()));
        button(f).performClick(); // remembered: no choice
        save(f, R.id.save_type_png, R.id.dialogDoneClose);
        assertFalse(getLatestDialog().isShowing());
        button(f).performClick();
        save(f, R.id.save_type_png, R.id.dialogDoneCropMore);
        // Crop-more removes the preview fragment and returns to the crop screen, so the test waits
        // until it is detached.
        waitUntil(() -> !f.isAdded()); // back on the crop screen
    }

    @Test
    public void folderIsPickedKeptAndWrittenIn() throws Exception {
        Robolectric.setupContentProvider(Store.class, "docs");
        var f = open(false);
        var a = f.requireActivity();
        choose(f, R.id.saveTypeFolder);
        var pick = shadowOf(a).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_OPEN_DOCUMENT_TREE, pick.getAction());
        var tree = Uri.parse("content://docs/tree/pics");
        // Returning the tree Uri as the picker's result is the step the app must store; the second
        // press below relies on it.
        shadowOf(a).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(tree));
        save(f, R.id.save_type_webp, R.id.dialogDoneOpenInGallery);
        var saved = shadowOf(a).getNextStartedActivity().getData();
        // Store.call builds the document Uri from the tree it is given, so the tree id "pics"
        // shows the file went into the picked folder.
        assertEquals("pics", DocumentsContract.getTreeDocumentId(saved));
        assertEquals("image/webp", written(saved));
        button(f).performClick();
        // Returns only once SaveDialog is added, which proves the stored folder was reused without
        // the chooser or a new pick.
        saveDialog(f); // folder kept: no choice, no pick
    }

    @Test
    public void circleHasNoJpgAndCropOtherFinishes() throws Exception {
        var f = open(true);
        choose(f, R.id.saveTypeImageGallery);
        // JPG is removed from the format choices for a circle crop.
        assertEquals(View.GONE, saveDialog(f).findViewById(R.id.save_type_jpg).getVisibility());
        save(f, R.id.save_type_png, R.id.dialogDoneCropOther);
        assertTrue(f.requireActivity().isFinishing());
    }

    @Test
    public void storedFolderWithoutTreeAndFailedWrite() throws Exception {
        var f = open(false);
        var a = f.requireActivity();
        // Storing 0 directly still makes the save button ask for a folder, since no tree is stored
        // yet. No provider is registered for the "none" authority, so the write cannot complete
        // and the error_saving toast is expected.
        SharedHelper.getInstance(a).savePreferredSaveDestination(0);
        button(f).performClick();
        var pick = shadowOf(a).getNextStartedActivityForResult().intent;
        shadowOf(a).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.parse("content://none/tree/x")));
        save(f, R.id.save_type_png, 0);
        waitUntil(() -> a.getString(R.string.error_saving).equals(ShadowToast.getTextOfLatestToast()));
    }

    @Test
    public void saveEndsWhenTheScreenIsLeftMeanwhile() throws Exception {
        var f = open(false);
        // A semaphore with no permits makes Store.insert block the save's insert until it is
        // released. The back press then leaves the screen while that save is still running.
        Store.hold = new Semaphore(0);
        choose(f, R.id.saveTypeImageGallery);
        save(f, R.id.save_type_png, 0);
        f.requireActivity().getOnBackPressedDispatcher().onBackPressed();
        waitUntil(() -> !f.isAdded() && getLatestDialog().isShowing());
        var spinner = getLatestDialog();
        // MAX_VALUE permits let the waiting insert, and any later one, pass without blocking. The
        // test then checks that the dialog still showing closes once the save ends.
        Store.hold.release(Integer.MAX_VALUE);
        waitUntil(() -> !spinner.isShowing());
    }

    @Test
    public void longPressForgetsTheDestination() throws Exception {
        var f = open(false);
        var prefs = SharedHelper.getInstance(f.requireContext());
        // Stores 1, then checks that a long press resets it to -1 and confirms with the
        // save_type_cleared toast.
        prefs.savePreferredSaveDestination(1);
        button(f).performLongClick();
        assertEquals(-1, prefs.getPreferredSaveDestination());
        assertEquals(f.getString(R.string.save_type_cleared), ShadowToast.getTextOfLatestToast());
    }

    private static CropPreviewFragment open(boolean circle) throws Exception {
        // Registers Store under "media" so the app's writes land in cache files that written() can
        // read.
        Robolectric.setupContentProvider(Store.class, "media");
        var png = TestSupport.png("crop.png", 40, 30, Color.RED);
        var a = TestSupport.startCrop(png);
        var f = new CropPreviewFragment();
        var args = new Bundle();
        args.putString("file", png.getPath());
        args.putBoolean("isCircle", circle);
        f.setArguments(args);
        a.replaceFragment(f);
        waitUntil(f::isResumed);
        return f;
    }

    private static View button(CropPreviewFragment f) {
        return f.requireView().findViewById(R.id.button_save);
    }

    private static void choose(CropPreviewFragment f, int destination) {
        button(f).performClick();
        var choose = getLatestDialog();
        choose.findViewById(R.id.saveTypeSaveChoice).performClick();
        choose.findViewById(destination).performClick();
    }

    /**
     * SaveDialog is added to the fragment's child manager, maybe after background work, so this
     * waits for it and takes the first child.
     */
    private static AlertDialog saveDialog(CropPreviewFragment f) throws Exception {
        waitUntil(() -> !f.getChildFragmentManager().getFragments().isEmpty());
        return (AlertDialog) ((SaveDialog) f.getChildFragmentManager().getFragments().get(0)).requireDialog();
    }

    /**
     * Pass 0 as the button when no done dialog is expected, such as on a failed write or when the
     * screen is left.
     */
    private static void save(CropPreviewFragment f, int type, int button) throws Exception {
        var d = saveDialog(f);
        d.findViewById(type).performClick();
        d.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        if (button != 0) {
            waitUntil(() -> getLatestDialog().isShowing() && getLatestDialog().findViewById(button) != null);
            getLatestDialog().findViewById(button).performClick();
        }
    }

    /**
     * outMimeType comes from decoding the file's content, so it reports the format really written
     * whatever the file is named.
     */
    private static String written(Uri uri) {
        var o = new BitmapFactory.Options();
        BitmapFactory.decodeFile(Store.file(uri).getPath(), o);
        return o.outMimeType;
    }

    /** Stands in for the device's storage: files in the cache. */
    public static class Store extends ContentProvider {
        /**
         * One counter shared by insert and call, so every Uri gets a new last segment and
         * therefore a separate cache file. Being static, it keeps counting across tests in the
         * same process.
         */
        static int n;
        static Semaphore hold;

        /**
         * Any Uri maps to the cache file named by its last segment, so the numbers from insert and
         * call become file names.
         */
        static File file(Uri uri) {
            return new File(RuntimeEnvironment.getApplication().getCacheDir(), uri.getLastPathSegment());
        }

        public Uri insert(Uri uri, ContentValues v) {
            // Blocks only while a test has set hold, and only until it releases a permit.
            if (hold != null) hold.acquireUninterruptibly();
            return Uri.withAppendedPath(uri, "" + ++n);
        }

        public Bundle call(String m, String a, Bundle in) {
            var out = new Bundle();
            // Treats the incoming "uri" as the tree and appends a new number as the document id,
            // so the tree stays readable from the returned Uri.
            out.putParcelable("uri", DocumentsContract.buildDocumentUriUsingTree(in.getParcelable("uri"), "" + ++n));
            return out;
        }

        public ParcelFileDescriptor openFile(Uri uri, String mode) throws java.io.FileNotFoundException {
            // parseMode turns mode strings such as "w" or "rw" into open flags. Opening a file
            // that does not exist for reading throws FileNotFoundException.
            return ParcelFileDescriptor.open(file(uri), ParcelFileDescriptor.parseMode(mode));
        }

        public boolean onCreate() { return true; }
        public Cursor query(Uri u, String[] p, String s, String[] a, String o) { return null; }
        public String getType(Uri u) { return null; }
        public int delete(Uri u, String s, String[] a) { return 0; }
        public int update(Uri u, ContentValues v, String s, String[] a) { return 0; }
    }
}
