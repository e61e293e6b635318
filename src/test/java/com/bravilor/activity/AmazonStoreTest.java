/*
 * Drives AmazonStoreProvider through the Appstore SDK under Robolectric. Each test first waits out
 * the SDK's own failing answer. It then feeds the provider a hand-built SUCCESSFUL response and
 * checks what reaches the game's log.
 */
package com.bravilor.activity;

import static org.junit.Assert.*;

import com.amazon.device.iap.internal.model.PurchaseResponseBuilder;
import com.amazon.device.iap.internal.model.PurchaseUpdatesResponseBuilder;
import com.amazon.device.iap.internal.model.ReceiptBuilder;
import com.amazon.device.iap.internal.model.UserDataBuilder;
import com.amazon.device.iap.model.ProductType;
import com.amazon.device.iap.model.PurchaseResponse;
import com.amazon.device.iap.model.PurchaseUpdatesResponse;
import com.amazon.device.iap.model.Receipt;
import com.amazon.device.iap.model.RequestId;
import com.amazon.device.iap.model.UserData;
import java.util.Date;
import java.util.List;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The real Appstore SDK with no Appstore installed: it retries each request for seconds, in order,
 * before it answers FAILED. The SUCCESSFUL answers are built with the SDK's own builders.
 */
@RunWith(RobolectricTestRunner.class)
public class AmazonStoreTest {
    /**
     * This is a ceiling, not a fixed delay: each wait returns as soon as the expected log line or
     * alert count appears.
     */
    static final long SDK_WAIT_MS = 120000;
    /**
     * This is the alert message a FAILED answer produces, and App.alerts counts only exact matches
     * of it.
     */
    static final String FAILED = "Unable to complete your purchase";

    static final UserData USER = new UserDataBuilder().setUserId("user").setMarketplace("US").build();

    /**
     * The receipt id is derived from the SKU, so amzn.bought gets receipt.amzn.bought and receipts
     * within a test stay distinct.
     */
    private static Receipt receipt(String sku) {
        return new ReceiptBuilder().setReceiptId("receipt." + sku).setSku(sku)
                .setProductType(ProductType.ENTITLED).setPurchaseDate(new Date()).build();
    }

    @Test
    public void purchaseIsCanceledWithNoAppstoreAndDeliveredWhenSuccessful() throws Exception {
        App.Amazon activity = App.start(App.Amazon.class);

        activity.GetStore().BeginPurchase("amzn.sku");
        // With no Appstore present, the FAILED answer to the purchase reaches the game as
        // CANCELED.
        assertNotNull(App.awaitLog("[GAME]", "amzn.sku CANCELED", SDK_WAIT_MS));

        // The provider's listener method is called directly, as the SDK would call it on success;
        // App.provider reads the provider out of SBStore by reflection.
        PurchaseResponse bought = new PurchaseResponseBuilder().setRequestId(new RequestId())
                .setUserData(USER)
                .setRequestStatus(PurchaseResponse.RequestStatus.SUCCESSFUL).setReceipt(receipt("amzn.bought")).build();
        ((AmazonStoreProvider) App.provider(activity)).onPurchaseResponse(bought);
        assertNotNull(App.awaitGame("amzn.bought PURCHASED"));
    }

    @Test
    public void restoreAlertsWithNoAppstoreAndDeliversReceipts() throws Exception {
        App.Amazon activity = App.start(App.Amazon.class);

        // onResume asked for the purchase updates first; the restore's answer comes second
        activity.GetStore().RestorePurchases();
        long end = System.currentTimeMillis() + SDK_WAIT_MS;
        // The loop polls with sleeps because the SDK answers off the test thread. It stops at two
        // alerts or at the deadline, and the assert below tells which happened.
        while (App.alerts(FAILED) < 2 && System.currentTimeMillis() < end) {
            Thread.sleep(100);
        }
        assertEquals(2, App.alerts(FAILED));

        PurchaseUpdatesResponse restored = new PurchaseUpdatesResponseBuilder().setRequestId(new RequestId())
                .setUserData(USER)
                .setRequestStatus(PurchaseUpdatesResponse.RequestStatus.SUCCESSFUL)
                .setReceipts(List.of(receipt("amzn.owned"))).setHasMore(false).build();
        ((AmazonStoreProvider) App.provider(activity)).onPurchaseUpdatesResponse(restored);
        assertNotNull(App.awaitGame("amzn.owned PURCHASED"));
        // The count is still two, so a successful restore adds no alert of its own.
        assertEquals(2, App.alerts(FAILED));
    }
}
