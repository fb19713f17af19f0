/*
 * Keeps a billing helper that, once its setup succeeds, asks the store for owned purchases; the
 * inventory and purchase callbacks then set adRemoved. adRemoved is a three-way Boolean: null
 * until a query or purchase has answered, then true or false. dispose() clears the helper, and
 * both callbacks return early when it is null, so results arriving after disposal are dropped.
 * Activity results reach the helper through handleActivityResult.
 */
package jp.gr.java_conf.pepperretas.apaper;

import android.app.Activity;
import android.content.Intent;

import jp.gr.java_conf.pepperretas.android.billing.IabHelper;
import jp.gr.java_conf.pepperretas.android.billing.IabResult;
import jp.gr.java_conf.pepperretas.android.billing.Inventory;
import jp.gr.java_conf.pepperretas.android.billing.Purchase;

/**
 * Tracks whether the ad-removal item is owned and calls licenseManager.checkLicense() each time that
 * becomes known.
 */
public class BillingManager {
	
	final private aPaperApplication app;
	private IabHelper billingHelper;
	/**
	 * Null means ownership is not yet known, so callers of isAdRemoved() can tell unknown apart
	 * from not owned.
	 */
	private Boolean adRemoved = null;
	
	public BillingManager(aPaperApplication app) {
		this.app = app;
		billingHelper = new IabHelper(app, "BASE64_PUBLIC_KEY_PLACEHOLDER");
		billingHelper.startSetup(new IabHelper.OnIabSetupFinishedListener() {
			
			@Override
			public void onIabSetupFinished(IabResult result) {
				// On a failed setup no query runs, and adRemoved stays null.
				if (!result.isSuccess()) return;
				// Covers dispose() having been called before setup finished.
				if (billingHelper == null) return;
				
				try {
					// If another async operation is already running, the exception is dropped and
					// no query is made, so adRemoved keeps its previous value.
					billingHelper.queryInventoryAsync(inventoryListener);
				} catch (IabHelper.IabAsyncInProgressException ignored) {
				}
			}
		});
	}
	
	public void dispose() {
		if (billingHelper != null) {
			billingHelper.dispose();
			// Later callbacks test for this null to ignore results that arrive after disposal.
			billingHelper = null;
		}
	}
	
	public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
		// False when disposed, meaning billing did not consume the result.
		if (billingHelper != null) return billingHelper.handleActivityResult(requestCode, resultCode, data);
		return false;
	}
	
	public Boolean isAdRemoved() {
		return adRemoved;
	}
	
	public void purchaseAdRemoval(Activity activity, int requestCode) {
		try {
			// Buys the one-time in-app item with an empty developer payload; a busy helper skips
			// the launch without notice.
			billingHelper.launchPurchaseFlow(activity, "jp.gr.java_conf.pepperretas.apaper.ad_remove", "inapp", null, requestCode, purchaseListener, "");
		} catch (IabHelper.IabAsyncInProgressException ignored) {
		}
	}
	
	IabHelper.OnIabPurchaseFinishedListener purchaseListener = new IabHelper.OnIabPurchaseFinishedListener() {
		
		@Override
		public void onIabPurchaseFinished(IabResult result, Purchase info) {
			if (billingHelper == null) return;
			
			// A failed or cancelled purchase leaves adRemoved unchanged, including null.
			if (result.isFailure()) return;
			
			if (info.getSku().equals("jp.gr.java_conf.pepperretas.apaper.ad_remove")) {
				adRemoved = true;
				app.licenseManager.checkLicense();
			}
		}
	};
	
	IabHelper.QueryInventoryFinishedListener inventoryListener = new IabHelper.QueryInventoryFinishedListener() {
		
		@Override
		public void onQueryInventoryFinished(IabResult result, Inventory inventory) {
			if (billingHelper == null) return;
			
			if (result.isFailure()) return;
			
			// Unlike the purchase callback, this can also set false when there is no purchase
			// record for the item.
			adRemoved = inventory.getPurchase("jp.gr.java_conf.pepperretas.apaper.ad_remove") != null;
			app.licenseManager.checkLicense();
		}
	};
}
