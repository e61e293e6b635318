/*
 * Exercises each store provider through SBStore under Robolectric, with nothing that actually
 * charges. The dummy store is answered through its alert buttons, and Google Play fails with
 * BILLING_UNAVAILABLE. OneStoreBilling answers unpaid unless s_UserPays is set. Results are read
 * from the game's log, the alert counts and the progress dialog's state.
 */
package com.bravilor.activity;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingResult;
import com.bravilor.lurking.android.MainActivity;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import stubs.onestore.OneStoreBilling;

@RunWith(RobolectricTestRunner.class)
public class StoreTest {
    /**
     * App.alerts compares this text with equals, so the whole message must match for a failure to
     * be counted.
     */
    static final String BILLING_UNAVAILABLE = "The purchase failed: BILLING_UNAVAILABLE[3] Billing API version is not supported"
            + " for the type requested; Reason: Billing service unavailable on device.";

    @After
    public void unpaid() {
        // s_UserPays is static, so it is reset after every test to keep a paid run from affecting
        // the next one.
        OneStoreBilling.s_UserPays = false;
    }

    private static void answerDummyDialog(int button) {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // Clicking the button runs the provider's handler, and idle lets the work it posts to the
        // main looper finish before the log is read.
        dialog.getButton(button).performClick();
        App.idle();
    }

    @Test
    public void dummyStoreBuys() throws Exception {
        App.Oem activity = App.start(App.Oem.class);

        activity.GetStore().BeginPurchase("dummy.buy");
        App.idle();
        // The dummy store asks for a purchase through an alert that names the SKU.
        assertEquals("Begin purchase: dummy.buy", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
        answerDummyDialog(AlertDialog.BUTTON_POSITIVE);
        assertNotNull(App.awaitGame("dummy.buy PURCHASED"));

        activity.GetStore().BeginPurchase("dummy.cancel");
        App.idle();
        answerDummyDialog(AlertDialog.BUTTON_NEGATIVE);
        assertNotNull(App.awaitGame("dummy.cancel CANCELED"));
    }

    @Test
    public void dummyStoreRestoresThePackage() throws Exception {
        App.Oem activity = App.start(App.Oem.class);

        activity.GetStore().RestorePurchases();
        App.idle();
        answerDummyDialog(AlertDialog.BUTTON_POSITIVE);
        // A dummy restore delivers the app's own package name, here the Oem flavour's
        // com.bravilor.lurking.android.oem.full.
        assertNotNull(App.awaitGame(App.PACKAGE + ".oem.full PURCHASED"));
    }

    /** The progress dialog was shown and is gone. */
    private static boolean progressHidden() {
        // This is true only if a progress dialog was shown at some point and none is still
        // showing; with no progress dialog at all it returns false.
        return ShadowDialog.getShownDialogs().stream().anyMatch(d -> d instanceof ProgressDialog)
                && ShadowDialog.getShownDialogs().stream().noneMatch(d -> d instanceof ProgressDialog && d.isShowing());
    }

    @Test
    public void googlePlayPurchaseFailsUnpaidAndRunsAgain() throws Exception {
        MainActivity activity = App.start(MainActivity.class);

        activity.GetStore().BeginPurchase("google.sku");
        // The failure is shown once as an alert titled Store, and the progress dialog is
        // dismissed.
        assertEquals(1, App.alerts(BILLING_UNAVAILABLE));
        assertEquals("Store", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle());
        assertTrue(progressHidden());

        // The failed connection left no client behind, so the next purchase starts anew
        activity.GetStore().BeginPurchase("google.sku");
        assertEquals(2, App.alerts(BILLING_UNAVAILABLE));
        // A timeout of 0 still checks the log once after one idle, confirming that the game was
        // told nothing about the failed purchases.
        assertNull(App.awaitLog("[GAME]", "google.sku", 0));
    }

    @Test
    public void googlePlayRestoreFailsUnpaid() {
        MainActivity activity = App.start(MainActivity.class);

        activity.GetStore().RestorePurchases();
        assertEquals(1, App.alerts(BILLING_UNAVAILABLE));
        assertTrue(progressHidden());
    }

    @Test
    public void googlePlayIgnoresAPurchaseUpdateWithNoPurchaseRunning() {
        App.start(MainActivity.class);
        BillingResult ok = BillingResult.newBuilder().setResponseCode(BillingClient.BillingResponseCode.OK).build();

        // An OK update with null purchases while no purchase is running is only logged, and no
        // dialog is shown.
        GoogleStoreProvider.m_Instance.onPurchasesUpdated(ok, null);
        App.idle();
        assertTrue(ShadowDialog.getShownDialogs().isEmpty());
        assertTrue(ShadowLog.getLogsForTag("Google Store").stream().anyMatch(l -> l.msg.contains("no purchase operation in progress")));
    }

    @Test
    public void oneStoreBuyIsDeclinedUnpaid() throws Exception {
        App.OneStore activity = App.start(App.OneStore.class);

        activity.GetStore().BeginPurchase("one.sku");
        // Unpaid, the purchase comes back not bought and reaches the game as CANCELED.
        assertNotNull(App.awaitGame("one.sku CANCELED"));
    }

    @Test
    public void oneStoreRestoreFindsNothingUnpaid() {
        App.OneStore activity = App.start(App.OneStore.class);

        activity.GetStore().RestorePurchases();
        // With nothing owned, the restore shows the no-records alert exactly once.
        assertEquals(1, App.alerts("No purchases were found."));
    }

    @Test
    public void oneStorePaidPurchaseIsDeliveredAndRestored() throws Exception {
        // This is set before the purchase is made, and unpaid resets it once the test ends.
        OneStoreBilling.s_UserPays = true;
        App.OneStore activity = App.start(App.OneStore.class);

        activity.GetStore().BeginPurchase("one.paid");
        assertNotNull(App.awaitGame("one.paid PURCHASED"));
        // Clearing the log proves that the second PURCHASED line comes from the restore and not
        // from the purchase.
        ShadowLog.reset();
        activity.GetStore().RestorePurchases();
        assertNotNull(App.awaitGame("one.paid PURCHASED"));
        // The restore found the product, so the empty-list alert never appears.
        assertEquals(0, App.alerts("No purchases were found."));
    }
}
