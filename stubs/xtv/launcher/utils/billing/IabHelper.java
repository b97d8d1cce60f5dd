// Stand-in for the Play in-app billing helper, answering as a store where nothing is paid:
// setup succeeds, inventories are empty and every purchase flow fails as billing unavailable.
package xtv.launcher.utils.billing;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import java.util.List;

public class IabHelper {
    private static final String LOGTAG = IabHelper.class.getSimpleName();
    private static final int BILLING_RESPONSE_RESULT_OK = 0;
    private static final int BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE = 3;

    public interface OnIabSetupFinishedListener {
        void onIabSetupFinished(IabResult result);
    }

    public interface QueryInventoryFinishedListener {
        void onQueryInventoryFinished(IabResult result, Inventory inventory);
    }

    public interface OnIabPurchaseFinishedListener {
        void onIabPurchaseFinished(IabResult result, Purchase purchase);
    }

    public static class IabAsyncInProgressException extends Exception {
        public IabAsyncInProgressException(String message) {
            super(message);
        }
    }

    private final Handler handler = new Handler(Looper.getMainLooper());
    private boolean debugLog;
    private int purchaseRequestCode;
    private OnIabPurchaseFinishedListener purchaseListener;
    private final Runnable finishPurchase = new Runnable() {
        @Override
        public void run() {
            finishPurchaseFlow();
        }
    };

    /**
     * Both arguments are ignored, unlike the Play helper, which checks purchase signatures against
     * the key.
     */
    public IabHelper(Context context, String base64PublicKey) {
    }

    public void enableDebugLogging(boolean enable) {
        debugLog = enable;
    }

    public void startSetup(OnIabSetupFinishedListener listener) {
        debug("Setup finished");
        // Success is reported at once on the calling thread, unlike the Play helper, which binds
        // to the billing service first.
        listener.onIabSetupFinished(new IabResult(BILLING_RESPONSE_RESULT_OK, "Setup successful."));
    }

    public void queryInventoryAsync(QueryInventoryFinishedListener listener) throws IabAsyncInProgressException {
        queryInventoryAsync(false, null, null, listener);
    }

    public void queryInventoryAsync(boolean querySkuDetails, List<String> moreItemSkus, List<String> moreSubsSkus,
            final QueryInventoryFinishedListener listener) throws IabAsyncInProgressException {
        debug("Querying inventory");
        handler.post(new Runnable() {
            @Override
            public void run() {
                listener.onQueryInventoryFinished(new IabResult(BILLING_RESPONSE_RESULT_OK, "Inventory refresh successful."), new Inventory());
            }
        });
    }

    /**
     * Unlike the Play helper, no purchase screen opens: a billing-unavailable result is posted to
     * the main thread, or given earlier by a matching handleActivityResult.
     */
    public void launchPurchaseFlow(Activity activity, String sku, int requestCode, OnIabPurchaseFinishedListener listener,
            String extraData) throws IabAsyncInProgressException {
        if (purchaseListener != null) throw new IabAsyncInProgressException("A purchase flow is already in progress");
        debug("Purchase of " + sku + " requested");
        purchaseRequestCode = requestCode;
        purchaseListener = listener;
        handler.post(finishPurchase);
    }

    public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
        if (purchaseListener == null || requestCode != purchaseRequestCode) return false;
        finishPurchaseFlow();
        return true;
    }

    public void dispose() throws IabAsyncInProgressException {
        debug("Disposing");
        handler.removeCallbacksAndMessages(null);
        purchaseListener = null;
    }

    private void finishPurchaseFlow() {
        OnIabPurchaseFinishedListener listener = purchaseListener;
        if (listener == null) return;
        handler.removeCallbacks(finishPurchase);
        purchaseListener = null;
        listener.onIabPurchaseFinished(new IabResult(BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE, "Billing unavailable"), null);
    }

    private void debug(String msg) {
        if (debugLog) Log.d(LOGTAG, msg);
    }
}
