/*
 * Robolectric tests for the remove-ads flow. They launch MainActivity, open the remove-ads entry
 * and dialog, and drive App's BillingHelper. Each test then checks the toast, the dialog, the
 * BillingPrefs flags and whether the entry shows on a new launch. idle runs the queued main-looper
 * work in which connection and purchase callbacks finish. handIn feeds a purchase list to
 * onPurchasesUpdated as if the store had reported it.
 */
package zennetro.croptrimimage;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Dialog;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.Purchase;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;

import zennetro.croptrimimage.utilities.billing.BillingHelper;
import zennetro.croptrimimage.utilities.billing.BillingPrefs;
import zennetro.croptrimimage.utilities.billing.SkuTypes;

@RunWith(RobolectricTestRunner.class)
public class BillingTest {
    private final Application app = RuntimeEnvironment.getApplication();

    private static MainActivity launch() {
        // setup runs the activity through create, start, resume and visible.
        return Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static View entry(MainActivity a) {
        return a.findViewById(R.id.removeAdsContainer);
    }

    private String toast() {
        return ShadowToast.getTextOfLatestToast();
    }

    /** Opens the remove-ads dialog once the store is connected and taps buy. */
    private static Dialog buy(MainActivity a) {
        idle();
        entry(a).performClick();
        Dialog d = ShadowDialog.getLatestDialog();
        d.findViewById(R.id.remove_ads).performClick();
        idle();
        return d;
    }

    private static void handIn(int state) {
        List<Purchase> list = new ArrayList<>();
        // One remove-ads purchase with token "token" in the given state, delivered with response
        // code OK.
        list.add(new Purchase(SkuTypes.standardSku, "token", state, false));
        App.Companion.getBillingHelper().onPurchasesUpdated(new BillingResult(BillingClient.BillingResponseCode.OK, ""), list);
        idle();
    }

    @Test
    public void removeAdsDialogNeedsTheStore() {
        MainActivity a = launch();
        // setup() idles the main looper, so the app's helper is connected by now; a new one is not.
        App.Companion.setBillingHelper(new BillingHelper(a));
        entry(a).performClick();
        assertEquals(a.getString(R.string.unable_conn), toast());
        assertNull(ShadowDialog.getLatestDialog());
        idle();
        entry(a).performClick();
        TextView message = ShadowDialog.getLatestDialog().findViewById(R.id.adsMessage);
        assertEquals("Remove all ads for $1.99", message.getText().toString());
    }

    @Test
    public void unpaidPurchaseAndEmptyRestoreKeepAds() {
        MainActivity a = launch();
        Dialog d = buy(a);
        // Tapping buy alone leaves ads enabled; only a purchase handed in through handIn changes
        // the prefs.
        assertFalse(BillingPrefs.Companion.isAdsDisabled(app));
        d.findViewById(R.id.restore_purch).performClick();
        idle();
        // A restore that finds nothing toasts ra_not_found and keeps the dialog open and the entry
        // visible, also after a new launch.
        assertEquals(app.getString(R.string.ra_not_found), toast());
        assertTrue(d.isShowing());
        assertTrue(entry(a).isShown());
        assertTrue(entry(launch()).isShown());
    }

    @Test
    public void purchaseDisablesAds() {
        MainActivity a = launch();
        Dialog d = buy(a);
        handIn(Purchase.PurchaseState.PURCHASED);
        assertEquals(app.getString(R.string.ra_purchased), toast());
        assertFalse(d.isShowing());
        assertTrue(BillingPrefs.Companion.isAdsDisabled(app));
        // A new launch reads the disabled flag and hides the entry with GONE.
        assertEquals(View.GONE, entry(launch()).getVisibility());
    }

    @Test
    public void pendingPurchaseIsCheckedAgainOnNextStart() {
        buy(launch());
        handIn(Purchase.PurchaseState.PENDING);
        assertEquals(app.getString(R.string.ra_pending), toast());
        assertFalse(BillingPrefs.Companion.isAdsDisabled(app));
        BillingPrefs prefs = new BillingPrefs(app);
        assertTrue(prefs.isPendingPurchase());
        // Creating a helper as on the next start and then idling clears the pending flag while ads
        // stay enabled.
        new BillingHelper(app);
        idle();
        assertFalse(prefs.isPendingPurchase());
        assertTrue(entry(launch()).isShown());
    }
}
