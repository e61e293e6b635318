/*
 * Connects the app's store interface to Google Play Billing for one-time in-app products, running
 * at most one purchase or restore at a time. Each operation opens a new BillingClient in
 * StartOperation and closes it in FinishOperation or AbortOperation. The client, the current
 * operation and the billing-flow flag are shared fields read and written by the caller, worker
 * threads and library callbacks. Sku, purchase and acknowledge queries are made blocking: each
 * starts the async request on a new thread and waits on a latch until the callback answers. A
 * purchase ends in onPurchasesUpdated, which checks signatures and the requested product,
 * acknowledges on a background thread and delivers SKUs through SBStore.FinishPurchase; a restore
 * does the same inline for every owned purchase.
 */
package com.bravilor.activity;

import android.content.Intent;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.android.billingclient.api.AcknowledgePurchaseParams;
import com.android.billingclient.api.AcknowledgePurchaseResponseListener;
import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesResponseListener;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.SkuDetails;
import com.android.billingclient.api.SkuDetailsParams;
import com.android.billingclient.api.SkuDetailsResponseListener;
import com.bravilor.util.Security;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;

/**
 * Besides the store interface, the class is the PurchasesUpdatedListener given to each new
 * BillingClient through m_Instance, so billing-flow results come back into onPurchasesUpdated of
 * the instance stored there.
 */
class GoogleStoreProvider implements BaseStoreProvider, PurchasesUpdatedListener {
    static final String TAG = "Google Store";

    /**
     * Public keys for signature checks; SelectStoreKey picks one of the three by package name.
     */
    static final String STORE_PUBLIC_KEY_GIVE = "";
    static final String STORE_PUBLIC_KEY_MOBOWL = "Paste_Base64_encoded_key_here";
    static final String STORE_PUBLIC_KEY = "MIIBIjANBgkqhkiG9w0BAQEFAAOCAQ8AMIIBCgKCAQEAqvM2TbRs4j9yZL96ih/EwN7tHZ8FwJiGjPnPghQ41SwELX6C5jq2NwOGnRzOy6VgfUE9r52iGcFRO9p8O77S2vR7SFIQo5R0h9E3rjY6JExPak/nGxJ9XndZPGBDKOoI5v0FucVkD3ryWSN53LLIpAKGU3dNVR/rzgEx+yEnbT0hDwbyqGOcf65qRlWhikG7h+47KxYjpzhoH4Yd53/SZaEwxakRpTeAEEoo2mlwYL3ZY8iHVODhu243txifEpas/kdrw7CYoBbOneWkuSFtRoarbq+KbPDCAuQkp52ctPqx3tWmlGLtjTfcujkgEPWPCf1+TjQ91QXXYtk0sq7UDwIDAQAB";

    /**
     * Checks suffixes in order: ".giveaway.full" selects the GIVE key, ".mobowl" the MOBOWL key,
     * and any other package name gets STORE_PUBLIC_KEY.
     */
    private static String SelectStoreKey() {
        String PkgName = SBMainActivity.GetInstance().getPackageName();
        return PkgName.endsWith(".giveaway.full") ? STORE_PUBLIC_KEY_GIVE : (PkgName.endsWith(".mobowl") ? STORE_PUBLIC_KEY_MOBOWL : STORE_PUBLIC_KEY);
    }

    /**
     * Storing this in the static m_Instance matters because BillingClient_Prepare registers
     * m_Instance as the purchase listener, so the most recently constructed provider receives
     * purchase updates.
     */
    public GoogleStoreProvider() {
        m_Instance = this;
    }

    /**
     * Ends any open connection and clears m_Instance; a missing client is only logged, because
     * BillingClient_Drop already does nothing when the client is null.
     */
    public void destroy() {
        if (m_BillingClient == null) {
            Log.d(TAG, "BillingClient is not initialized");
        }
        BillingClient_Drop();
        m_Instance = null;
    }

    /**
     * Nothing to do for these hooks, because billing-flow results arrive through
     * onPurchasesUpdated rather than through activity results.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
    }

    @Override
    public void onResume() {
    }

    // PURCHASE
    @Override
    public void BeginPurchase(String productID) {
        // Runs the pre-checks in order on the calling thread, which blocks on each query: connect,
        // load the SKU details, load owned purchases, refuse if already owned, then launch the
        // flow. Every failure goes through AbortOperation, which alerts and ends the operation; on
        // success the operation and connection stay open until onPurchasesUpdated finishes them.
        if (StartOperation(Operation.PURCHASE)) {
            // Kept so onPurchasesUpdated can accept only purchases of the product requested here.
            m_ProductId = productID;
            SkuDetailsRequestResult skuDetailsResult = GetSkuDetails(productID);
            if (!RequestResultIsOk(skuDetailsResult)) {
                AbortOperation(skuDetailsResult.getBillingResult(), "querySkuDetailsAsync");
            } else {
                final SkuDetails skuDetails = skuDetailsResult.getSkuDetails();
                // An OK response can still carry no details when no returned entry had INAPP type
                // and a matching id.
                if (skuDetails == null) {
                    AbortOperation("iab_err_no_records", "querySkuDetailsAsync");
                } else {
                    PurchasesRequestResult purchasesResult = GetPurchases();
                    if (!RequestResultIsOk(purchasesResult)) {
                        AbortOperation(purchasesResult.getBillingResult(), "queryPurchasesAsync");
                    } else {
                        // The progress dialog is closed before either an alert or the Play
                        // purchase screen is shown.
                        HideProgressDialog();
                        // Only purchases in PURCHASED state count, so a pending purchase of the
                        // same product does not block a new flow.
                        if (CheckPurchased(purchasesResult.getPurchases(), productID)) {
                            AbortOperation("iab_err_already_purchased", "checkPurchases");
                        } else {
                            // The product is not purchased and available, show billing flow.
                            // The result of the flow arrives in onPurchasesUpdated().

                            // Launch the billing flow on the UI thread.
                            SBMainActivity.GetInstance().runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    // The flag is set right before the launch so that the guard in
                                    // onPurchasesUpdated accepts the result; if the launch itself
                                    // fails, the flag is cleared and AbortOperation closes the
                                    // operation.
                                    BillingFlowParams purchaseParams = BillingFlowParams.newBuilder()
                                            .setSkuDetails(skuDetails)
                                            .build();
                                    m_BillingFlowInProgress = true;
                                    BillingResult br = m_BillingClient.launchBillingFlow(SBMainActivity.GetInstance(), purchaseParams);
                                    if (br.getResponseCode() != BillingClient.BillingResponseCode.OK) {
                                        m_BillingFlowInProgress = false;
                                        AbortOperation(br, "launchBillingFlow");
                                    }
                                }
                            });
                        }
                    }
                }
            }
        }
    }


    // RESTORE
    @Override
    public void RestorePurchases() {
        // Connects, reads owned INAPP purchases and, for each PURCHASED one with a valid
        // signature, acknowledges it and hands every SKU to the store; the operation ends within
        // this call either way.
        if (StartOperation(Operation.RESTORE)) {
            PurchasesRequestResult purchasesResult = GetPurchases();
            if (!RequestResultIsOk(purchasesResult)) {
                AbortOperation(purchasesResult.getBillingResult(), "queryPurchasesAsync");
            } else {
                List<Purchase> purchases = purchasesResult.getPurchases();
                HideProgressDialog();
                // getPurchases never returns null, so this checks for an empty result, that is, a
                // successful query that found nothing.
                if (purchases == null || purchases.size() == 0) {
                    AbortOperation("iab_err_no_records", "checkPurchases");
                } else {
                    // ItemsRestored counts only SKUs that SBStore.FinishPurchase accepts; the
                    // other two remember failures so the alert can say why nothing was restored.
                    int ItemsRestored = 0;
                    boolean bAuthError = false;
                    BillingResult acknowledgeResult = null;

                    // Purchases in any state other than PURCHASED, such as pending ones, are
                    // skipped without counting as errors.
                    for (Purchase purchase : purchases) {
                        if (Purchase.PurchaseState.PURCHASED == purchase.getPurchaseState()) {
                            if (!VerifySignature(purchase)) {
                                bAuthError = true;
                            } else {
                                // Purchases acknowledged earlier return OK at once without a new
                                // request; a failed acknowledgement keeps that purchase from being
                                // delivered and remembers only the latest failure.
                                BillingResult br = AcknowledgePurchase(purchase);
                                if (!BillingResultIsOk(br)) {
                                    acknowledgeResult = br;
                                } else {
                                    // A purchase with several SKUs can add more than one to
                                    // ItemsRestored.
                                    for (String sku : purchase.getSkus()) {
                                        if (SBMainActivity.GetInstance().GetStore().FinishPurchase(sku, SBStore.PurchaseState.PURCHASED)) {
                                            ItemsRestored++;
                                            Log.i(TAG, "product delivered(restore): " + sku);
                                        }
                                    }
                                }
                            }
                        }
                    }

                    // With nothing restored, a signature failure wins over an acknowledge failure,
                    // which wins over the generic message; for example, one purchase with a bad
                    // signature and another whose acknowledgement failed gives iab_err_auth. If
                    // even one SKU was restored, the other failures are only logged.
                    if (ItemsRestored < 1) {
                        if (bAuthError) {
                            AbortOperation("iab_err_auth", "checkPurchases");
                        } else if (acknowledgeResult != null) {
                            AbortOperation(acknowledgeResult, "checkPurchases");
                        } else {
                            AbortOperation("iab_err_no_records", "checkPurchases");
                        }
                    } else {
                        FinishOperation();
                    }
                }
            }
        }
    }

    /**
     * Result of the flow launched by BeginPurchase. The guard drops callbacks when no client is
     * open, no purchase operation is active, or the flow flag is clear. Every path except the
     * successful one alerts as needed, clears the flag and ends the operation here.
     */
    @Override
    public void onPurchasesUpdated(@NonNull BillingResult billingResult, @Nullable List<Purchase> purchases) {
        if (m_BillingClient == null || Operation.PURCHASE != m_CurrentOperation || !m_BillingFlowInProgress) {
            Log.e(TAG, "onPurchasesUpdated: no purchase operation in progress");
            return;
        }

        HideProgressDialog();
        switch (billingResult.getResponseCode()) {
            case BillingClient.BillingResponseCode.OK:
                // The Play result said OK yet carried no purchases, so the user gets the
                // no-records alert.
                if (purchases == null || purchases.size() <= 0) {
                    Log.d(TAG, "onPurchasesUpdated:: Null Purchase List Returned from OK response!");
                    ShowAlert("iab_err_no_records");
                } else {
                    boolean bAuthError = false;
                    List<Purchase> validPurchases = new ArrayList<>();
                    for (Purchase purchase : purchases) {
                        if (Purchase.PurchaseState.PURCHASED == purchase.getPurchaseState()) {
                            if (!VerifySignature(purchase)) {
                                bAuthError = true;
                            } else {
                                // CheckProductId returns false for a null or empty m_ProductId, so
                                // a purchase is kept only when one of its SKUs equals the
                                // requested id, ignoring case.
                                if (CheckProductId(purchase, m_ProductId)) {
                                    validPurchases.add(purchase);
                                }
                            }
                        }
                    }
                    // Returning here skips the flag reset and FinishOperation below, because the
                    // background thread in FinishSuccessfulBillingFlow does both after
                    // acknowledging.
                    if (!validPurchases.isEmpty()) {
                        FinishSuccessfulBillingFlow(validPurchases);
                        return;
                    } else {
                        if (bAuthError) {
                            Log.e(TAG, "onPurchasesUpdated: invalid signature on purchase. Check to make sure your public key is correct.");
                            ShowAlert("iab_err_auth");
                        } else {
                            Log.d(TAG, "onPurchasesUpdated: No valid Purchases from OK response!");
                            ShowAlert("iab_err_no_records");
                        }
                    }
                }
                break;
            // A cancelled purchase ends quietly, with a log entry and no alert.
            case BillingClient.BillingResponseCode.USER_CANCELED:
                Log.i(TAG, "onPurchasesUpdated: " + BillingResultToString(billingResult));
                break;
            case BillingClient.BillingResponseCode.ITEM_ALREADY_OWNED:
                Log.i(TAG, "onPurchasesUpdated: " + BillingResultToString(billingResult));
                ShowAlert("iab_err_already_purchased");
                break;
            case BillingClient.BillingResponseCode.DEVELOPER_ERROR:
                Log.e(TAG, "onPurchasesUpdated: " + BillingResultToString(billingResult));
                ShowAlert(billingResult);
                break;
            default:
                Log.d(TAG, "onPurchasesUpdated: " + BillingResultToString(billingResult));
                ShowAlert(billingResult);
                break;
        }
        // Reached by every branch that did not return, so the operation ends exactly once on these
        // paths.
        m_BillingFlowInProgress = false;
        FinishOperation();
    }

    /**
     * The list is copied before it is handed to the worker thread. Acknowledgement runs off the
     * calling thread because AcknowledgePurchase blocks on a latch until Play answers.
     */
    private void FinishSuccessfulBillingFlow(@NonNull List<Purchase> validPurchases) {
        final List<Purchase> purchases = new ArrayList<>();
        for (Purchase purchase : validPurchases) {
            purchases.add(purchase);
        }

        // Acknowledge the purchase (doing it on background thread).
        new Thread(new Runnable() {
            @Override
            public void run() {
                // The input list is never empty, so when nothing gets acknowledged every purchase
                // has failed and lastError holds the last failure's result.
                BillingResult lastError = null;

                // Acknowledge each new purchase
                List<Purchase> acknowledgedPurchases = new ArrayList<>();
                for (Purchase purchase : purchases) {
                    BillingResult br = AcknowledgePurchase(purchase);
                    if (BillingResultIsOk(br)) {
                        acknowledgedPurchases.add(purchase);
                    } else {
                        lastError = br;
                    }
                }

                // ShowAlert with a BillingResult maps SERVICE_UNAVAILABLE and ITEM_ALREADY_OWNED
                // to their own messages and shows any other code with its description.
                if (acknowledgedPurchases.isEmpty()) {
                    Log.e(TAG, "finishBillingFlow: failed to acknowledge purchase;"
                            + (lastError == null ? "" : " last error: " + BillingResultToString(lastError)));
                    ShowAlert(lastError);
                } else {
                    // Purchase was acknowledged - deliver the product to the user
                    ShowAlert("iab_msg_purchase_successfull");

                    // Only acknowledged purchases are delivered, one SBStore.FinishPurchase call
                    // per SKU; a refused SKU is logged but does not change the success alert
                    // already shown.
                    for (Purchase purchase : acknowledgedPurchases) {
                        for (String sku : purchase.getSkus()) {
                            if (SBMainActivity.GetInstance().GetStore().FinishPurchase(sku, SBStore.PurchaseState.PURCHASED)) {
                                Log.i(TAG, "product delivered: " + sku);
                            } else {
                                Log.e(TAG, "can't deliver product: " + sku);
                            }
                        }
                    }
                }

                // The flag is cleared and the operation ended only after delivery, so a new
                // operation cannot start while this thread is still working.
                m_BillingFlowInProgress = false;
                FinishOperation();
            }
        }).start();
    }

    /**
     * NONE means idle; StartOperation accepts a new operation only in that state.
     */
    private enum Operation {
        NONE,
        PURCHASE,
        RESTORE
    }

    /**
     * Returns true only when no other operation was running and the client connected. On a failed
     * connection, AbortOperation has already alerted and reset the state to NONE, so callers just
     * do nothing on false.
     */
    private boolean StartOperation(Operation operation) {
        boolean result = false;
        // A second request while one is running is ignored with a log entry and no alert.
        if (Operation.NONE != m_CurrentOperation) {
            Log.d(TAG, "StartOperation: " + operation + " ignored; Another operation is already in progress: " + m_CurrentOperation);
        } else {
            m_CurrentOperation = operation;
            Log.i(TAG, "StartOperation: " + operation);
            // The dialog is shown before connecting, because BillingClient_Prepare blocks until
            // setup reports back.
            ShowProgressDialog();
            BillingResult br = BillingClient_Prepare();
            if (!BillingResultIsOk(br)) {
                AbortOperation(br, "startConnection");
            } else {
                result = true;
            }
        }
        return result;
    }

    /**
     * Runs its clean-up even with no operation in progress: it hides the dialog, closes and clears
     * the client, and resets to NONE so StartOperation will accept the next request.
     */
    private void FinishOperation() {
        if (Operation.NONE == m_CurrentOperation) {
            Log.d(TAG, "FinishOperation: no operation in progress");
        } else {
            Log.i(TAG, "FinishOperation: " + m_CurrentOperation);
        }
        HideProgressDialog();
        BillingClient_Drop();
        m_CurrentOperation = Operation.NONE;
    }

    /**
     * Logs with the scope of the failing call, alerts, and ends the operation. A null result still
     * alerts, with the unknown-error text.
     */
    private void AbortOperation(BillingResult billingResult, String scope) {
        String s = billingResult == null ? "UnknownError" : BillingResultToString(billingResult);
        Log.e(TAG, scope + ": Operation: " + m_CurrentOperation + "; Error: " + s);
        HideProgressDialog();
        // A user cancellation ends the operation without an alert.
        if (billingResult == null || BillingClient.BillingResponseCode.USER_CANCELED != billingResult.getResponseCode()) {
            ShowAlert(billingResult);
        }
        FinishOperation();
    }

    /**
     * Variant for errors known only by an alert string id, such as iab_err_no_records.
     */
    private void AbortOperation(String stringId, String scope) {
        Log.e(TAG, scope + ": Operation: " + m_CurrentOperation + "; ErrorId: " + stringId);
        HideProgressDialog();
        ShowAlert(stringId);
        FinishOperation();
    }

    /**
     * Builds and connects a new client on a worker thread and blocks the caller until setup
     * reports success or disconnection. The result is ERROR if a client already exists, and also
     * when setup said OK but the client is not ready. Any other failure code is passed through,
     * and a client that is not ready is dropped so no half-open connection is left.
     */
    private BillingResult BillingClient_Prepare() {
        final Object lock = new Object();
        // One-element arrays act as mutable holders that the anonymous callback classes can write
        // to; lock guards br between the callback and the waiting thread.
        final boolean[] IsConnecting = {true};
        final BillingResult[] br = {NewBillingResult_ERROR()};

        // FinishOperation drops the client, so an existing one means a connection is still open;
        // the call fails rather than replace it.
        if (m_BillingClient != null) {
            // A client already exists - report an error.
            return br[0];
        }
        new Thread(new Runnable() {
            @Override
            public void run() {
                // m_Instance, not this, is the listener, so purchase results go to whichever
                // provider the static field holds when the client is built.
                m_BillingClient = BillingClient.newBuilder(SBMainActivity.GetInstance())
                        .setListener(m_Instance)
                        .enablePendingPurchases()
                        .build();
                m_BillingClient.startConnection(new BillingClientStateListener() {
                    @Override
                    public void onBillingSetupFinished(BillingResult billingResult) {
                        synchronized (lock) {
                            br[0] = billingResult;
                        }
                        // Either callback clears IsConnecting, which releases the wait loop below.
                        IsConnecting[0] = false;
                    }

                    @Override
                    public void onBillingServiceDisconnected() {
                        synchronized (lock) {
                            br[0] = NewBillingResult_SERVICE_DISCONNECTED();
                        }
                        IsConnecting[0] = false;
                    }
                });
            }
        }).start();
        // wait until the async job finishes
        while (IsConnecting[0]) {
            // Busy-waits, yielding with sleep(0), until a setup callback clears IsConnecting; an
            // interrupt is logged and the wait continues.
            try {
                Thread.sleep(0);
            } catch (InterruptedException ex) {
                Log.e(TAG, "startConnection: sleep interrupted");
            }
        }
        synchronized (lock) {
            // An OK from setup is turned into ERROR when isReady is false, so callers can rely on
            // BillingResultIsOk meaning a usable client.
            if (!BillingClient_IsReady()) {
                BillingClient_Drop();
                if (br[0].getResponseCode() == BillingClient.BillingResponseCode.OK) {
                    br[0] = NewBillingResult_ERROR();
                }
            }
            Log.i(TAG, "startConnection: completed with response code: " + br[0].getResponseCode());
            // Returns a copy of the stored result; the holder array is not handed out.
            return NewBillingResult(br[0]);
        }
    }

    /**
     * Ends the connection and clears the field; calling it with no client does nothing.
     */
    private void BillingClient_Drop() {
        if (m_BillingClient != null) {
            m_BillingClient.endConnection();
            m_BillingClient = null;
        }
    }

    /**
     * Precondition for every query: without a connected client, the query helpers return ERROR
     * results instead of calling the library.
     */
    private boolean BillingClient_IsReady() {
        return m_BillingClient != null && m_BillingClient.isReady();
    }

    /**
     * Blocks until Play answers a query for this single INAPP id. The result holds the response
     * code and, on OK, the first returned entry that matches; a missing client or an interrupted
     * wait yields ERROR, because a null result is replaced with ERROR by SkuDetailsRequestResult.
     */
    private SkuDetailsRequestResult GetSkuDetails(String productID) {
        if (!BillingClient_IsReady()) {
            return new SkuDetailsRequestResult();
        }

        final CountDownLatch latch = new CountDownLatch(1);
        final SkuDetails[] skuDetails = {null};
        final BillingResult[] br = {null};

        new Thread(new Runnable() {
            @Override
            public void run() {
                List<String> skuList = new ArrayList<>();
                skuList.add(productID);
                // Only INAPP products are queried here, and the list below checks the type again.
                SkuDetailsParams params = SkuDetailsParams.newBuilder().setSkusList(skuList).setType(BillingClient.SkuType.INAPP).build();
                m_BillingClient.querySkuDetailsAsync(params, new SkuDetailsResponseListener() {
                    @Override
                    public void onSkuDetailsResponse(BillingResult billingResult, List<SkuDetails> skuDetailsList) {
                        br[0] = billingResult;
                        switch (billingResult.getResponseCode()) {
                            case BillingClient.BillingResponseCode.OK:
                                Log.i(TAG, "onSkuDetailsResponse: " + BillingResultToString(billingResult));
                                if (skuDetailsList == null || skuDetailsList.isEmpty()) {
                                    Log.e(TAG, "onSkuDetailsResponse: Found null or empty SkuDetails. "
                                    + "Check to see if the SKUs you requested are correctly published "
                                    + "in the Google Play Console.");
                                } else {
                                    // Usually the list contains only one item. But in theory there might be more.
                                    // So let's scan all of the items and return the first one that matches the query.
                                    for (SkuDetails oneSkuDetails : skuDetailsList) {
                                        String sku = oneSkuDetails.getSku();
                                        String skuType = oneSkuDetails.getType();
                                        // Both the type and the id are compared ignoring case; for
                                        // example a returned "Level_Pack" matches a request for
                                        // "level_pack".
                                        if (!skuType.equalsIgnoreCase(BillingClient.SkuType.INAPP)) {
                                            // Wrong type
                                            Log.e(TAG, "onSkuDetailsResponse: wrong sku type: " + skuType);
                                        } else if (!sku.equalsIgnoreCase(productID)) {
                                            // Wrong productID
                                            Log.e(TAG, "onSkuDetailsResponse: unknown sku: " + sku);
                                        } else {
                                            skuDetails[0] = oneSkuDetails;
                                            break;
                                        }
                                    }
                                }
                                break;

                            case BillingClient.BillingResponseCode.USER_CANCELED:
                                Log.i(TAG, "onSkuDetailsResponse: " + BillingResultToString(billingResult));
                                break;

                            case BillingClient.BillingResponseCode.SERVICE_DISCONNECTED:
                            case BillingClient.BillingResponseCode.SERVICE_UNAVAILABLE:
                            case BillingClient.BillingResponseCode.BILLING_UNAVAILABLE:
                            case BillingClient.BillingResponseCode.ITEM_UNAVAILABLE:
                            case BillingClient.BillingResponseCode.DEVELOPER_ERROR:
                            case BillingClient.BillingResponseCode.ERROR:
                                Log.e(TAG, "onSkuDetailsResponse: " + BillingResultToString(billingResult));
                                break;

                            default:
                                Log.wtf(TAG, "onSkuDetailsResponse: " + BillingResultToString(billingResult));
                        }
                        // Counted down for every response code, so the waiting thread is released
                        // even when skuDetails stays null.
                        latch.countDown();
                    }
                });
            }
        }).start();

        try {
            latch.await();
        } catch (InterruptedException e) {
            Log.e(TAG, "onSkuDetailsResponse: await interrupted");
        }
        return new SkuDetailsRequestResult(br[0], skuDetails[0]);
    }

    /**
     * Holds a copy of the response and the matching details, which stay null when nothing matched;
     * a null response is stored as ERROR so callers can test it directly.
     */
    private class SkuDetailsRequestResult {
        private BillingResult billingResult;
        private SkuDetails skuDetails;

        public SkuDetailsRequestResult() {
            this(null, null);
        }

        public SkuDetailsRequestResult(BillingResult br, SkuDetails sd) {
            billingResult = br == null ? NewBillingResult_ERROR() : NewBillingResult(br);
            skuDetails = sd;
        }

        public BillingResult getBillingResult() {
            return billingResult;
        }

        public SkuDetails getSkuDetails() {
            return skuDetails;
        }
    }

    private class PurchasesArrayList extends ArrayList<Purchase> {
    }

    /**
     * Holds a copy of the query response together with its own copy of the purchase list.
     */
    private class PurchasesRequestResult {
        private BillingResult billingResult;
        private List<Purchase> purchases;

        public PurchasesRequestResult() {
            this(null, null);
        }

        public PurchasesRequestResult(BillingResult br, List<Purchase> ps) {
            billingResult = br == null ? NewBillingResult_ERROR() : NewBillingResult(br);
            // The list is always created, so getPurchases never returns null and is empty when no
            // purchases were given.
            purchases = new ArrayList<>();
            if (ps != null) {
                for (Purchase purchase : ps) {
                    purchases.add(purchase);
                }
            }
        }

        public BillingResult getBillingResult() {
            return billingResult;
        }

        public List<Purchase> getPurchases() {
            return purchases;
        }
    }

    /**
     * Blocks until Play returns owned INAPP purchases. A failed query, an empty result and an
     * interrupted wait all leave the list null, which PurchasesRequestResult turns into an empty
     * list; a missing client gives an ERROR result.
     */
    private PurchasesRequestResult GetPurchases() {
        if (!BillingClient_IsReady()) {
            return new PurchasesRequestResult();
        }

        final CountDownLatch latch = new CountDownLatch(1);
        final PurchasesArrayList[] purchasesList = {null};
        final BillingResult[] br = {null};

        new Thread(new Runnable() {
            @Override
            public void run() {
                m_BillingClient.queryPurchasesAsync(BillingClient.SkuType.INAPP, new PurchasesResponseListener() {
                    @Override
                    public void onQueryPurchasesResponse(BillingResult billingResult, List<Purchase> purchases) {
                        br[0] = billingResult;
                        if (billingResult.getResponseCode() != BillingClient.BillingResponseCode.OK) {
                            // Handle an error occurred during the operation.
                            Log.e(TAG, "onQueryPurchasesResponse: " + BillingResultToString(billingResult));
                        } else {
                            // The operation is successful.
                            Log.i(TAG, "onQueryPurchasesResponse: " + BillingResultToString(billingResult));
                            // Purchases are kept only on OK and only when there is at least one.
                            if (purchases != null && purchases.size() > 0) {
                                purchasesList[0] = new PurchasesArrayList();
                                for (Purchase purchase : purchases) {
                                    purchasesList[0].add(purchase);
                                }
                            }
                        }
                        latch.countDown();
                    }
                });
            }
        }).start();

        try {
            latch.await();
        } catch (InterruptedException e) {
            Log.e(TAG, "onQueryPurchasesResponse: await interrupted");
        }
        return new PurchasesRequestResult(br[0], purchasesList[0]);
    }

    /**
     * Blocks until Play acknowledges the purchase's token and returns a copy of the answer.
     * Already acknowledged purchases return OK without a request; with no client the result is
     * ERROR.
     */
    private BillingResult AcknowledgePurchase(Purchase purchase) {
        if (purchase.isAcknowledged()) {
            return NewBillingResult_OK();
        }
        if (!BillingClient_IsReady()) {
            return NewBillingResult_ERROR();
        }

        final CountDownLatch latch = new CountDownLatch(1);
        // Starts as ERROR, so an interrupted wait with no callback returns an error rather than
        // null.
        final BillingResult[] br = {NewBillingResult_ERROR()};

        final String purchaseToken = purchase.getPurchaseToken();
        // SKUs are copied ahead of time only to name them in the callback's log lines.
        final List<String> skus = new ArrayList<>();
        for (String sku : purchase.getSkus()) {
            skus.add(sku);
        }
        new Thread(new Runnable() {
            @Override
            public void run() {
                AcknowledgePurchaseParams acknowledgePurchaseParams =
                        AcknowledgePurchaseParams.newBuilder()
                                .setPurchaseToken(purchaseToken)
                                .build();
                m_BillingClient.acknowledgePurchase(acknowledgePurchaseParams, new AcknowledgePurchaseResponseListener() {
                    @Override
                    public void onAcknowledgePurchaseResponse(BillingResult billingResult) {
                        br[0] = billingResult;
                        if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
                            // Purchase acknowledged.
                            for (String sku : skus) {
                                Log.i(TAG, "onAcknowledgePurchaseResponse: Purchase acknowledged: " + sku);
                            }
                        } else {
                            for (String sku : skus) {
                                Log.e(TAG, "onAcknowledgePurchaseResponse: acknowledgePurchase failed: sku: \"" + sku + "\"; error: " + BillingResultToString(billingResult));
                            }
                        }
                        latch.countDown();
                    }
                });
            }
        }).start();

        try {
            latch.await();
        } catch (InterruptedException e) {
            Log.e(TAG, "acknowledgePurchase: await interrupted");
        }
        return NewBillingResult(br[0]);
    }

    /**
     * Returns true when any purchase in PURCHASED state has an SKU equal to productID, ignoring
     * case. With a null or empty productID, any PURCHASED purchase counts; a null or empty list
     * gives false.
     */
    private boolean CheckPurchased(List<Purchase> purchases, String productID) {
        if (purchases == null || purchases.size() <= 0) {
            return false;
        }
        for (Purchase purchase : purchases) {
            if (Purchase.PurchaseState.PURCHASED == purchase.getPurchaseState()) {
                if (productID == null || productID.length() == 0) {
                    // If productID is null, return true if any of the
                    // purchases are purchased; otherwise return true if this
                    // particular is purchased.
                    return true;
                }
                for (String sku : purchase.getSkus()) {
                    if (sku.equalsIgnoreCase(productID)) {
                        return true;
                    }
                }
            }
        }
        return false;
    }

    /**
     * Unlike CheckPurchased, an empty or null productID matches nothing.
     */
    private boolean CheckProductId(Purchase purchase, String productID) {
        if (productID == null || productID.isEmpty()) {
            return false;
        }
        for (String sku : purchase.getSkus()) {
            if (sku.equalsIgnoreCase(productID)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Copies code and debug message into a new result; null becomes ERROR, so results kept by this
     * class are never null.
     */
    private BillingResult NewBillingResult(BillingResult from) {
        return from == null
               ? NewBillingResult_ERROR()
               : BillingResult.newBuilder()
                      .setResponseCode(from.getResponseCode())
                      .setDebugMessage(from.getDebugMessage())
                      .build();
    }

    private BillingResult NewBillingResult_OK() {
        return BillingResult.newBuilder()
                .setResponseCode(BillingClient.BillingResponseCode.OK)
                .setDebugMessage("Success")
                .build();
    }

    private BillingResult NewBillingResult_ERROR() {
        return BillingResult.newBuilder()
                .setResponseCode(BillingClient.BillingResponseCode.ERROR)
                .setDebugMessage("Fatal error during the API action")
                .build();
    }

    /**
     * Used when the service disconnects before setup finishes.
     */
    private BillingResult NewBillingResult_SERVICE_DISCONNECTED() {
        return BillingResult.newBuilder()
                .setResponseCode(BillingClient.BillingResponseCode.SERVICE_DISCONNECTED)
                .setDebugMessage("Play Store service is not connected now")
                .build();
    }

    private BillingResult NewBillingResult_ITEM_UNAVAILABLE() {
        return BillingResult.newBuilder()
                .setResponseCode(BillingClient.BillingResponseCode.ITEM_UNAVAILABLE)
                .setDebugMessage("Requested product is not available for purchase")
                .build();
    }

    /**
     * Null counts as failure, so results that were never set take the error path.
     */
    private boolean BillingResultIsOk(BillingResult billingResult) {
        return (billingResult != null && billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK);
    }

    private boolean RequestResultIsOk(SkuDetailsRequestResult requestResult) {
        return BillingResultIsOk(requestResult.getBillingResult());
    }

    private boolean RequestResultIsOk(PurchasesRequestResult requestResult) {
        return BillingResultIsOk(requestResult.getBillingResult());
    }

    /**
     * Verifies that the purchase was signed correctly for this developer's public key.
     */
    private boolean VerifySignature(@NonNull Purchase purchase) {
        // The signature is checked over the purchase's original JSON with the key SelectStoreKey
        // picks for this package.
        return Security.verifyPurchase(SelectStoreKey(), purchase.getOriginalJson(), purchase.getSignature());
    }

    /**
     * Formats a code as name, number in brackets, then a description; for example OK gives "OK[0]
     * Success", and an unlisted code such as 99 gives "RESPONSECODE_INVALID[99] Invalid response".
     */
    private static String ResponseCodeToString(int responseCode) {
        String n, d;
        switch (responseCode) {
            case BillingClient.BillingResponseCode.SERVICE_TIMEOUT:
                n = "SERVICE_TIMEOUT";
                d = "The request has reached the maximum timeout before Google Play responds";
                break;

            case BillingClient.BillingResponseCode.FEATURE_NOT_SUPPORTED:
                n = "FEATURE_NOT_SUPPORTED";
                d = "Requested feature is not supported by Play Store on the current device";
                break;

            case BillingClient.BillingResponseCode.SERVICE_DISCONNECTED:
                n = "SERVICE_DISCONNECTED";
                d = "Play Store service is not connected now - potentially transient state";
                break;

            case BillingClient.BillingResponseCode.OK:
                n = "OK";
                d = "Success";
                break;

            case BillingClient.BillingResponseCode.USER_CANCELED:
                n = "USER_CANCELED";
                d = "User pressed back or canceled a dialog";
                break;

            case BillingClient.BillingResponseCode.SERVICE_UNAVAILABLE:
                n = "SERVICE_UNAVAILABLE";
                d = "Network connection is down";
                break;

            case BillingClient.BillingResponseCode.BILLING_UNAVAILABLE:
                n = "BILLING_UNAVAILABLE";
                d = "Billing API version is not supported for the type requested";
                break;

            case BillingClient.BillingResponseCode.ITEM_UNAVAILABLE:
                n = "ITEM_UNAVAILABLE";
                d = "Requested product is not available for purchase";
                break;

            case BillingClient.BillingResponseCode.DEVELOPER_ERROR:
                n = "DEVELOPER_ERROR";
                d = "Invalid arguments provided to the API";
                break;

            case BillingClient.BillingResponseCode.ERROR:
                n = "ERROR";
                d = "Fatal error during the API action";
                break;

            case BillingClient.BillingResponseCode.ITEM_ALREADY_OWNED:
                n = "ITEM_ALREADY_OWNED";
                d = "Failure to purchase since item is already owned";
                break;

            case BillingClient.BillingResponseCode.ITEM_NOT_OWNED:
                n = "ITEM_NOT_OWNED";
                d = "Failure to consume since item is not owned";
                break;

            default:
                n = "RESPONSECODE_INVALID";
                d = "Invalid response";
                break;
        }
        return n + "[" + Integer.toString(responseCode) + "] " + d;
    }

    /**
     * A null result is shown as ERROR; "; Reason: " and the debug message are added only when the
     * message is non-empty.
     */
    private static String BillingResultToString(BillingResult billingResult) {
        int responseCode = billingResult == null ? BillingClient.BillingResponseCode.ERROR : billingResult.getResponseCode();
        String debugMessage = billingResult == null ? null : billingResult.getDebugMessage();
        return ResponseCodeToString(responseCode) + ((debugMessage == null || debugMessage.isEmpty()) ? "" : "; Reason: " + debugMessage);
    }

    /**
     * Alert and dialog texts are looked up by string id through SBMainActivity.
     */
    private String GetString(String stringId) {
        return SBMainActivity.GetString(stringId);
    }

    private void ShowAlert(String stringId) {
        SBMainActivity.ShowAlert(GetString("iab_alert_title"), GetString(stringId));
    }

    /**
     * Picks the alert text from the code: SERVICE_UNAVAILABLE shows the connection message,
     * ITEM_ALREADY_OWNED the already-purchased message, and anything else, including null, shows
     * the generic failure text followed by details.
     */
    private void ShowAlert(BillingResult result) {
        String msg;
        if (result == null) {
            msg = GetString("iab_err_purchase_failed_with_descr") + " Unknown error";
        } else {
            switch (result.getResponseCode()) {
                case BillingClient.BillingResponseCode.SERVICE_UNAVAILABLE:
                    msg = GetString("iab_err_connection");
                    break;

                case BillingClient.BillingResponseCode.ITEM_ALREADY_OWNED:
                    msg = GetString("iab_err_already_purchased");
                    break;

                default:
                    msg = GetString("iab_err_purchase_failed_with_descr") + " " + BillingResultToString(result);
                    break;
            }
        }
        SBMainActivity.ShowAlert(GetString("iab_alert_title"), msg);
    }

    private void ShowProgressDialog() {
        SBMainActivity.ShowProgressDialog(GetString("iab_progress_title"));
    }

    private void HideProgressDialog() {
        SBMainActivity.HideProgressDialog();
    }

    /**
     * Set by the constructor, cleared by destroy, and passed as the listener to every new
     * BillingClient.
     */
    protected static GoogleStoreProvider m_Instance = null;
    /**
     * Volatile because the client is created on a worker thread, read by the caller and UI thread,
     * and dropped from whichever thread ends the operation.
     */
    private volatile BillingClient m_BillingClient = null;
    /**
     * Changed by StartOperation and reset to NONE only by FinishOperation, including through
     * AbortOperation; it is the one-operation-at-a-time lock.
     */
    private volatile Operation m_CurrentOperation = Operation.NONE;
    /**
     * True only between launching the billing flow and the end of its handling, so
     * onPurchasesUpdated ignores results it did not ask for.
     */
    private volatile boolean m_BillingFlowInProgress = false;
    /**
     * Written by BeginPurchase and read in onPurchasesUpdated to pick out the requested product's
     * purchases.
     */
    private String m_ProductId = null;
}
