/*
 * Runs one in-app billing purchase of the full version, using the code, email and source passed as
 * intent extras, and closes itself soon after. It borrows MainActivity's IabHelper, so
 * MainActivity.instance and its helper must exist before this activity starts. onStart launches
 * the flow; the billing result comes back through onActivityResult, which the helper hands to the
 * listener built in launchPurchase. On success the purchase is validated with Backend and
 * registered on MainActivity; on failure a cancel or an error is reported. Every path ends in a
 * finish, normally after two seconds.
 */
package xtv.launcher;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;

import xtv.launcher.utils.billing.IabHelper;
import xtv.launcher.utils.billing.IabResult;
import xtv.launcher.utils.billing.Purchase;

import xtvapps.core.AndroidUtils;
import xtvapps.launcher.R;

public class PurchaseActivity extends Activity {
	private static final String LOGTAG = PurchaseActivity.class.getSimpleName();
	/**
	 * This request code is given to launchPurchaseFlow, and the billing result returns to
	 * onActivityResult carrying it.
	 */
	private static final int RESULT_PURCHASE = 37417;
	private boolean finishing;
	/**
	 * onStart runs again when the activity comes back from the billing screen, and this flag stops
	 * a second purchase flow from starting.
	 */
	private boolean purchaseLaunched;
	private IabHelper mHelper;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.purchase_view);
		mHelper = MainActivity.instance.mHelper;
	}

	@Override
	public void onStart() {
		super.onStart();
		if (purchaseLaunched) return;
		purchaseLaunched = true;

		Intent intent = getIntent();

		// A missing extra comes back as null from getStringExtra and is passed along unchanged.
		String code = intent.getStringExtra("code");
		String email = intent.getStringExtra("email");
		String source = intent.getStringExtra("source");

		launchPurchase(code, email, source);
	}

	public void launchPurchase(final String code, final String email, final String source) {
		// Callback for when a purchase is finished
		IabHelper.OnIabPurchaseFinishedListener mPurchaseFinishedListener = new IabHelper.OnIabPurchaseFinishedListener() {
			@Override
			public void onIabPurchaseFinished(IabResult result, Purchase purchase) {
				if (result.isFailure()) {
					int response = result.getResponse();
					switch (response) {
						case -1005: { // user cancelled
							reportUserCancelled(code, email, source);
							break;
						}
						default: {
							reportPurchaseError(result, email);
							break;
						}
					}
					finishDelayed();
				} else {
					try {
						// If validation throws, the exception is traced against the email and an
						// alert is shown on MainActivity.
						Backend.validatePurchase(email, code, purchase);
					} catch (Exception e) {
						MainActivity.sendTrace(e, email);

						String msg = "There was an error validating the purchase. " +
								"Please contact support@launcher.example for more info";

						AndroidUtils.showAlert(MainActivity.instance, "Error", msg);
					}

					MainActivity.instance.registerPurchase(email, code, purchase);
					AndroidUtils.showAlert(MainActivity.instance, "Success", "Full version purchased. Thanks!");
					finishDelayed();
				}
			}
		};

		try {
			// The code is passed as the flow's extra data argument alongside the purchase
			// listener.
			mHelper.launchPurchaseFlow(this, Backend.SKU_FULL, RESULT_PURCHASE, mPurchaseFinishedListener, code);
		} catch (IabHelper.IabAsyncInProgressException e) {
			MainActivity.sendTrace(e, email);
			AndroidUtils.showAlert(MainActivity.instance, "Error", "There was an error processing the purchase.  Please contact support@launcher.example for more info");
			finish();
		}
	}


	protected void reportUserCancelled(String code, String email, String source) {
		MainActivity.instance.registerPurchaseCancelled(email, code, "noinfonew");
	}

	protected void reportItemAlreadyOwned() {
		String msg = "You already have bought the Full Version. Use the Reload option to " +
				"restart the app, or contact support@launcher.example for more help";

		AndroidUtils.showAlert(MainActivity.instance, "Full Version Purchased", msg);
	}

	protected void reportPurchaseError(IabResult result, String email) {
		Exception e = new Exception("Error purchasing: " + result);
		MainActivity.sendTrace(e, email);

		String msg = "There was an error trying to purchase the Full Version of this app. " +
				"Please try again later";

		AndroidUtils.showAlert(MainActivity.instance, "Error on purchase", msg);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		Log.d(LOGTAG, "onActivityResult(" + requestCode + "," + resultCode + "," + data);

		// With no helper, the method returns before either super or finishDelayed runs.
		if (mHelper == null) return;

		// Pass on the activity result to the helper for handling
		if (!mHelper.handleActivityResult(requestCode, resultCode, data)) {
			// not handled by the helper, so use the default handling
			super.onActivityResult(requestCode, resultCode, data);
		} else {
			Log.d(LOGTAG, "onActivityResult handled by IABUtil.");
		}

		// This runs whether or not the helper handled the result; if the listener already called
		// finishDelayed, the flag makes this call do nothing.
		finishDelayed();
	}

	private void finishDelayed() {
		// The guard ensures only one delayed finish is ever posted, even though both the listener
		// and onActivityResult call this.
		if (finishing) return;

		finishing = true;

		// The Handler is created on the calling thread's looper and calls finish after 2000 ms.
		new Handler().postDelayed(new Runnable() {
			@Override
			public void run() {
				finish();
			}
		}, 2000);

	}
}
