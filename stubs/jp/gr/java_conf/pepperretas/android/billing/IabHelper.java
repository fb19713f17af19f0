/*
 * Stand-in for the billing service's client (the store's billing service is not rebuilt here).
 * It answers on the main thread after the call returns, as the real client does. It answers unpaid: the inventory holds no purchase and a purchase flow ends in failure when its
 * activity result comes back. Only a test's own call to setOwned may mark an item owned.
 */
package jp.gr.java_conf.pepperretas.android.billing;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class IabHelper {
	public static final int BILLING_RESPONSE_RESULT_OK = 0;
	public static final int BILLING_RESPONSE_RESULT_ERROR = 6;

	private static final Set<String> owned = new HashSet<>();

	private final Handler handler = new Handler(Looper.getMainLooper());
	private boolean disposed = false;
	private int pendingRequestCode = -1;
	private String pendingSku;
	private OnIabPurchaseFinishedListener pendingListener;

	public interface OnIabSetupFinishedListener {
		void onIabSetupFinished(IabResult result);
	}

	public interface QueryInventoryFinishedListener {
		void onQueryInventoryFinished(IabResult result, Inventory inventory);
	}

	public interface OnIabPurchaseFinishedListener {
		void onIabPurchaseFinished(IabResult result, Purchase info);
	}

	public static class IabAsyncInProgressException extends Exception {
		public IabAsyncInProgressException(String message) {
			super(message);
		}
	}

	/** For tests only: marks an item owned (or not) for every client. */
	public static void setOwned(String sku, boolean isOwned) {
		if (isOwned) owned.add(sku);
		else owned.remove(sku);
	}

	public IabHelper(Context context, String base64PublicKey) {
	}

	public void startSetup(final OnIabSetupFinishedListener listener) {
		handler.post(new Runnable() {
			@Override public void run() {
				listener.onIabSetupFinished(new IabResult(
						disposed ? BILLING_RESPONSE_RESULT_ERROR : BILLING_RESPONSE_RESULT_OK, "setup"));
			}
		});
	}

	public void queryInventoryAsync(final QueryInventoryFinishedListener listener)
			throws IabAsyncInProgressException {
		final Inventory inventory = new Inventory();
		for (String sku : owned) inventory.addPurchase(new Purchase(sku));
		handler.post(new Runnable() {
			@Override public void run() {
				listener.onQueryInventoryFinished(new IabResult(BILLING_RESPONSE_RESULT_OK, "inventory"), inventory);
			}
		});
	}

	public void launchPurchaseFlow(Activity activity, String sku, String itemType, List<String> oldSkus,
			int requestCode, OnIabPurchaseFinishedListener listener, String extraData)
			throws IabAsyncInProgressException {
		if (pendingListener != null) throw new IabAsyncInProgressException("purchase in progress");
		pendingRequestCode = requestCode;
		pendingSku = sku;
		pendingListener = listener;
	}

	/** Ends the pending purchase flow with the request code it was launched with. */
	public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
		if (pendingListener == null || requestCode != pendingRequestCode) return false;
		OnIabPurchaseFinishedListener listener = pendingListener;
		pendingListener = null;
		if (owned.contains(pendingSku))
			listener.onIabPurchaseFinished(new IabResult(BILLING_RESPONSE_RESULT_OK, "purchased"), new Purchase(pendingSku));
		else
			listener.onIabPurchaseFinished(new IabResult(BILLING_RESPONSE_RESULT_ERROR, "not purchased"), null);
		return true;
	}

	public void dispose() {
		disposed = true;
		pendingListener = null;
	}
}
