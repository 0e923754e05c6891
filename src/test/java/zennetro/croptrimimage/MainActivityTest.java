package zennetro.croptrimimage;

import static android.app.Activity.RESULT_CANCELED;
import static android.app.Activity.RESULT_OK;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.widget.CheckBox;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPackageManager;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Reused as the picker's result data. Its Uri string must reach the crop screen unchanged.
     */
    private final Intent image = new Intent().setData(Uri.parse("content://media/7"));

    /**
     * setup() runs create, start and resume, so anything the activity does at startup, such as
     * opening the picker or showing the rate dialog, has already happened when this returns.
     */
    private static MainActivity launch() {
        return Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    /**
     * The filter needs CATEGORY_DEFAULT because implicit activity starts only resolve to filters
     * that carry it. Adding both ACTION_PICK and ACTION_GET_CONTENT lets the one fake activity
     * answer the gallery and the explorer launches.
     */
    private void addPicker() throws Exception {
        ComponentName c = new ComponentName("picker", "picker.Pick");
        ShadowPackageManager pm = shadowOf(app.getPackageManager());
        pm.addActivityIfNotPresent(c);
        IntentFilter f = new IntentFilter(Intent.ACTION_PICK);
        f.addAction(Intent.ACTION_GET_CONTENT);
        f.addCategory(Intent.CATEGORY_DEFAULT);
        f.addDataType("image/*");
        pm.addIntentFilterForActivity(c, f);
    }

    /**
     * Pops the next intent started for a result. 333 is the request code the picker must use, the
     * same code the tests pass back to onActivityResult.
     */
    private static void assertPicker(MainActivity a, String action) {
        IntentForResult r = shadowOf(a).getNextStartedActivityForResult();
        assertEquals(action, r.intent.getAction());
        assertEquals("image/*", r.intent.getType());
        assertEquals(333, r.requestCode);
    }

    private static boolean checked(MainActivity a, int id) {
        return ((CheckBox) a.findViewById(id)).isChecked();
    }

    private static void click(MainActivity a, int id) {
        a.findViewById(id).performClick();
    }

    /**
     * getLatestDialog can return a dialog that was already dismissed. Mapping that case to null
     * makes "never shown" and "closed" read the same.
     */
    private static AlertDialog rateDialog() {
        Dialog d = ShadowDialog.getLatestDialog();
        return d != null && d.isShowing() ? (AlertDialog) d : null;
    }

    @Test
    public void launchShowsMainScreen() {
        MainActivity a = launch();
        assertNotNull(App.Companion.getBillingHelper());
        for (int id : new int[]{R.id.main_ll, R.id.removeAdsContainer, R.id.checkbox_startFromPick, R.id.checkboxGallery, R.id.checkboxExplorer}) {
            assertTrue(a.findViewById(id).isShown());
        }
        assertTrue(checked(a, R.id.checkboxGallery));
        assertFalse(checked(a, R.id.checkboxExplorer));
    }

    @Test
    public void pickedImageOpensCropScreen() throws Exception {
        addPicker();
        MainActivity a = launch();
        click(a, R.id.main_ll);
        assertPicker(a, Intent.ACTION_PICK);
        a.onActivityResult(333, RESULT_OK, image);
        Intent crop = shadowOf(a).getNextStartedActivity();
        assertEquals(CropRectangleActivity.class.getName(), crop.getComponent().getClassName());
        assertEquals("content://media/7", crop.getStringExtra(MainActivity.IMAGE_ARG));
    }

    /**
     * No picker is registered here, so the click only toasts the not-found error. A cancelled
     * result adds no toast, so the count stays 1. RESULT_OK with null data and with an empty
     * intent each add one toast, giving 3, and neither opens the crop screen.
     */
    @Test
    public void pickerFailuresAndOtherResults() throws Exception {
        MainActivity a = launch();
        click(a, R.id.main_ll);
        assertEquals(app.getString(R.string.error_not_found_activity), ShadowToast.getTextOfLatestToast());
        a.onActivityResult(333, RESULT_CANCELED, image);
        assertEquals(1, ShadowToast.shownToastCount());
        a.onActivityResult(333, RESULT_OK, null);
        a.onActivityResult(333, RESULT_OK, new Intent());
        assertEquals(3, ShadowToast.shownToastCount());
        assertEquals("Something went wrong O_O", ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(a).getNextStartedActivity());
    }

    @Test
    public void permissionResultOpensPickerOnlyWhenGranted() throws Exception {
        addPicker();
        MainActivity a = launch();
        String[] perm = {"android.permission.WRITE_EXTERNAL_STORAGE"};
        // Request code 1 with grant result 0 (granted) opens the picker. Both -1 (denied) and an
        // empty results array give the toast instead, and neither starts anything.
        a.onRequestPermissionsResult(1, perm, new int[]{0});
        assertPicker(a, Intent.ACTION_PICK);
        for (int[] denied : new int[][]{{-1}, {}}) {
            ShadowToast.reset();
            a.onRequestPermissionsResult(1, perm, denied);
            assertEquals("App needs that permission to read cropped image T_T", ShadowToast.getTextOfLatestToast());
        }
        assertNull(shadowOf(a).getNextStartedActivityForResult());
    }

    /**
     * Launch a ticks start-from-pick and Explorer, which unticks Gallery; no picker opens yet
     * because it only opens at launch. Launch b opens it with GET_CONTENT and shows the saved
     * boxes. There, ticking Gallery unticks Explorer, and start-from-pick is switched off again.
     * Launch c then opens nothing and shows Gallery ticked.
     */
    @Test
    public void launcherSettingsSurviveRestart() throws Exception {
        addPicker();
        MainActivity a = launch();
        click(a, R.id.checkbox_startFromPick);
        click(a, R.id.checkboxExplorer);
        assertFalse(checked(a, R.id.checkboxGallery));
        assertNull(shadowOf(a).getNextStartedActivityForResult());

        MainActivity b = launch();
        assertPicker(b, Intent.ACTION_GET_CONTENT);
        assertTrue(checked(b, R.id.checkbox_startFromPick));
        assertTrue(checked(b, R.id.checkboxExplorer));
        assertFalse(checked(b, R.id.checkboxGallery));
        click(b, R.id.checkboxGallery);
        assertFalse(checked(b, R.id.checkboxExplorer));
        click(b, R.id.checkbox_startFromPick);

        MainActivity c = launch();
        assertNull(shadowOf(c).getNextStartedActivityForResult());
        assertTrue(checked(c, R.id.checkboxGallery));
    }

    @Test
    public void ratePromptFromSecondLaunchUntilNo() {
        launch();
        assertNull(rateDialog());
        launch();
        assertEquals("Rate the app", shadowOf(rateDialog()).getTitle());
        rateDialog().getButton(AlertDialog.BUTTON_NEUTRAL).performClick();
        assertNull(rateDialog());
        launch();
        rateDialog().getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        launch();
        assertNull(rateDialog());
    }

    @Test
    public void rateYesOpensStoreOnce() {
        launch();
        MainActivity a = launch();
        rateDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        Intent store = shadowOf(a).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, store.getAction());
        assertEquals("market://details?id=zennetro.croptrimimage", store.getDataString());
        launch();
        assertNull(rateDialog());
    }
}
