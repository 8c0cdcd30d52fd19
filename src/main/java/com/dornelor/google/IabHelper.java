/*
 * Wraps a bound in-app billing service so callers can set up, list owned purchases and prices,
 * buy, and consume. startSetup binds through the context, and the connection stores the binder in
 * mService. queryInventory, launchPurchaseFlow and consumeAsync all read mService, so they need
 * setup to have reported success first. A purchase runs in two steps: launchPurchaseFlow remembers
 * the request code and listener, and the activity's result later comes back through
 * handleActivityResult. The async methods post their work to a main-looper handler and report
 * through listeners, and dispose unbinds and clears the shared state.
 */
package com.dornelor.google;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.util.Log;

import com.android.vending.billing.InAppBillingService;

import org.json.JSONException;

import java.util.List;

public class IabHelper {
	/**
	 * Response codes carried in IabResult; only BILLING_RESPONSE_RESULT_OK counts as success
	 * there.
	 */
	public static final int BILLING_RESPONSE_RESULT_OK = 0;
	public static final int BILLING_RESPONSE_RESULT_USER_CANCELED = 1;
	public static final int BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE = 3;
	public static final int BILLING_RESPONSE_RESULT_ERROR = 6;
	public static final String ITEM_TYPE_INAPP = "inapp";

	private final Context mContext;
	/**
	 * Posting here runs the work on the main thread at a later turn of its looper, never inside
	 * the calling method.
	 */
	private final Handler mHandler = new Handler(Looper.getMainLooper());

	private boolean mDebugLog = false;
	private String mDebugTag = "IabHelper";
	private InAppBillingService mService;
	private ServiceConnection mServiceConn;
	/**
	 * Request code and listener of the one pending purchase; a second launchPurchaseFlow
	 * overwrites both, so only the later purchase is reported.
	 */
	private int mRequestCode;
	private OnIabPurchaseFinishedListener mPurchaseListener;

	public interface OnIabSetupFinishedListener {
		void onIabSetupFinished(IabResult result);
	}

	public interface QueryInventoryFinishedListener {
		void onQueryInventoryFinished(IabResult result, Inventory inventory);
	}

	public interface OnIabPurchaseFinishedListener {
		void onIabPurchaseFinished(IabResult result, Purchase purchase);
	}

	public interface OnConsumeFinishedListener {
		void onConsumeFinished(Purchase purchase, IabResult result);
	}

	/**
	 * Nothing is bound here; startSetup must run before any query, purchase or consume.
	 */
	public IabHelper(Context ctx, String gameId, String chargeType) {
		mContext = ctx;
	}

	public void enableDebugLogging(boolean enable, String tag) {
		mDebugLog = enable;
		mDebugTag = tag;
	}

	public void startSetup(final OnIabSetupFinishedListener listener) {
		// Shared by both failure paths: a bind that bindService refuses and a connection that
		// delivers a null binder.
		final IabResult unavailable = new IabResult(BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE, "Billing service unavailable.");
		mServiceConn = new ServiceConnection() {
			@Override
			public void onServiceConnected(ComponentName name, IBinder service) {
				// The cast needs the binder to be an InAppBillingService object in this process;
				// any other binder class throws ClassCastException.
				mService = (InAppBillingService) service;
				listener.onIabSetupFinished(mService != null ? new IabResult(BILLING_RESPONSE_RESULT_OK, "Setup successful.") : unavailable);
			}

			@Override
			public void onServiceDisconnected(ComponentName name) {
				// mService stays null until onServiceConnected runs again.
				mService = null;
			}
		};

		Intent serviceIntent = new Intent("com.android.vending.billing.InAppBillingService.BIND");
		serviceIntent.setPackage("com.android.vending");
		// When bindService returns false, the connection is dropped so dispose will not unbind it,
		// and the listener hears the failure at once on the calling thread.
		if (!mContext.bindService(serviceIntent, mServiceConn, Context.BIND_AUTO_CREATE)) {
			mServiceConn = null;
			listener.onIabSetupFinished(unavailable);
		}
	}

	public Inventory queryInventory(boolean querySkuDetails, List<String> moreSkus) throws IabException {
		Inventory inv = new Inventory();
		try {
			// Each entry is index 0 the purchase JSON and index 1 its signature, all typed inapp;
			// two entries with the same productId leave only the later one in the Inventory.
			for (String[] owned : mService.getPurchases())
				inv.addPurchase(new Purchase(ITEM_TYPE_INAPP, owned[0], owned[1]));
		} catch (JSONException e) {
			// One bad entry aborts the whole query, and the JSONException's own message is
			// dropped.
			throw new IabException("Bad purchase JSON from the store.");
		}

		if (querySkuDetails && moreSkus != null) {
			for (String sku : moreSkus) {
				String price = mService.getPrice(sku);
				// SKUs with no store price are left out; for example, moreSkus {A, B} with only A
				// priced yields one SkuDetails, and getSkuDetails(B) gives null.
				if (price != null)
					inv.addSkuDetails(sku, new SkuDetails(price));
			}
		}
		return inv;
	}

	public void queryInventoryAsync(final QueryInventoryFinishedListener listener) {
		// The listener therefore always runs after queryInventoryAsync has returned, and prices
		// are never asked for.
		mHandler.post(() -> {
			IabResult result = new IabResult(BILLING_RESPONSE_RESULT_OK, "Inventory refresh successful.");
			Inventory inv = null;
			try {
				inv = queryInventory(false, null);
			} catch (IabException e) {
				// On failure the listener gets the error result with a null inventory.
				result = new IabResult(BILLING_RESPONSE_RESULT_ERROR, e.getMessage());
			}
			listener.onQueryInventoryFinished(result, inv);
		});
	}

	public void launchPurchaseFlow(Activity act, String sku, int requestCode, OnIabPurchaseFinishedListener listener, String extraData) {
		logDebug("Buying " + sku);
		mRequestCode = requestCode;
		mPurchaseListener = listener;
		// requestCode must come back unchanged through handleActivityResult, or the result is
		// ignored.
		act.startActivityForResult(mService.getBuyIntent(mContext.getPackageName(), sku, extraData), requestCode);
	}

	public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
		// Returns false, leaving the result to the caller, when the code differs or when no
		// purchase is pending, which also covers a repeated result after one was reported.
		if (requestCode != mRequestCode || mPurchaseListener == null)
			return false;

		OnIabPurchaseFinishedListener listener = mPurchaseListener;
		// Cleared before calling out, so each purchase is reported once and the listener may
		// itself start a new purchase.
		mPurchaseListener = null;

		// Example: RESULT_CANCELED or null data gives 1 (user canceled); RESULT_OK with no
		// RESPONSE_CODE extra gives 6 (error); only an extra of 0 goes on to parsing.
		int response = BILLING_RESPONSE_RESULT_USER_CANCELED;
		if (resultCode == Activity.RESULT_OK && data != null)
			response = data.getIntExtra(InAppBillingService.RESPONSE_CODE, BILLING_RESPONSE_RESULT_ERROR);
		if (response != BILLING_RESPONSE_RESULT_OK) {
			listener.onIabPurchaseFinished(new IabResult(response, "Purchase failed."), null);
			return true;
		}

		try {
			Purchase purchase = new Purchase(ITEM_TYPE_INAPP, data.getStringExtra(InAppBillingService.PURCHASE_DATA),
					data.getStringExtra(InAppBillingService.SIGNATURE));
			listener.onIabPurchaseFinished(new IabResult(BILLING_RESPONSE_RESULT_OK, "Success"), purchase);
		} catch (JSONException e) {
			listener.onIabPurchaseFinished(new IabResult(BILLING_RESPONSE_RESULT_ERROR, "Failed to parse purchase data."), null);
		}
		return true;
	}

	public void consumeAsync(final Purchase purchase, final OnConsumeFinishedListener listener) {
		mHandler.post(() -> {
			// Runs later on the main thread, and whatever code the store returns becomes the
			// result, so the listener must check isSuccess.
			int response = mService.consumePurchase(purchase.getToken());
			listener.onConsumeFinished(purchase, new IabResult(response, "Consume of sku " + purchase.getSku()));
		});
	}

	public void dispose() {
		logDebug("Disposing.");
		// Skipped when setup never bound, so a second dispose does not unbind again.
		if (mServiceConn != null)
			mContext.unbindService(mServiceConn);
		mServiceConn = null;
		mService = null;
		mPurchaseListener = null;
	}

	private void logDebug(String msg) {
		if (mDebugLog)
			Log.d(mDebugTag, msg);
	}
}
