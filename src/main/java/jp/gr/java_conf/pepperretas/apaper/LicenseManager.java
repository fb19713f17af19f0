/*
 * Works out which license tier the app runs under and reports each change to a single listener.
 * setLicenseKey stores the key, creates a BillingManager and runs checkLicense. Until both the key
 * and the BillingManager exist, the state stays UNDEFINED. checkLicense reads the saved key from
 * the default SharedPreferences and classifies it through LicenseManager2, writing a matching key
 * back. It then moves the legacy share settings to their new names and lets a non-null answer from
 * the billing server override the local result. The two exemption requests move FREE or EXEMPTED
 * users to EXEMPTED for a set number of minutes, and all state changes go through setState.
 */
package jp.gr.java_conf.pepperretas.apaper;

import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import java.util.Calendar;

class LicenseManager
{
	/**
	 * License tiers, each fixing two capabilities: whether ads are hidden and whether premium
	 * features are unlocked. EXEMPTED is the only tier that hides ads without premium features;
	 * FREE and UNDEFINED have neither, and the other three tiers have both. toString gives the
	 * label shown for the tier.
	 */
	enum LICENSE_STATE {
		ADMINISTRATOR {
			@Override
			public boolean hidesAds() {
				return true;
			}

			@Override
			public boolean hasPremiumFeatures() {
				return true;
			}

			@Override
			public String toString() {
				return "Administrator";
			}
		},
		UNDEFINED {
			@Override
			public boolean hidesAds() {
				return false;
			}
		
			@Override
			public boolean hasPremiumFeatures() {
				return false;
			}

			@Override
			public String toString() {
				return "Undefined";
			}
		},
		FREE {
			@Override
			public boolean hidesAds() {
				return false;
			}

			@Override
			public boolean hasPremiumFeatures() {
				return false;
			}

			@Override
			public String toString() {
				return "Free";
			}
		},
		EXEMPTED { //ads are only hidden temporary free of charge
			@Override
			public boolean hidesAds() {
				return true;
			}

			@Override
			public boolean hasPremiumFeatures() {
				return false;
			}

			@Override
			public String toString() {
				return "Free (ads are hidden)";
			}
		},
		EARLY_USER {
			@Override
			public boolean hidesAds() {
				return true;
			}

			@Override
			public boolean hasPremiumFeatures() {
				return true;
			}

			@Override
			public String toString() {
				return "Free (beta tester)";
			}
		},
		PREMIUM {
			@Override
			public boolean hidesAds() {
				return true;
			}

			@Override
			public boolean hasPremiumFeatures() {
				return true;
			}

			@Override
			public String toString() {
				return "Ad-free";
			}
		};

		public abstract boolean hidesAds();
		public abstract boolean hasPremiumFeatures();
	};

	/**
	 * Called synchronously from setState, on the thread that changed the state; before and after
	 * can be equal.
	 */
	static interface StateChangeListener {
		public void onStateChanged(LICENSE_STATE before, LICENSE_STATE after);
	}

	/**
	 * Billing client, null until setLicenseKey runs; isConfigured needs it to be non-null, and
	 * checkLicense asks it for the server-side ad removal answer.
	 */
	BillingManager checker = null;

	private final aPaperApplication app;
	private String licenseKey = null;
	private LICENSE_STATE state = LICENSE_STATE.UNDEFINED;
	/**
	 * Only one listener is held; setting a new one replaces the old one, and null turns
	 * notification off.
	 */
	private StateChangeListener stateListener = null;

	public LicenseManager(aPaperApplication app)
	{
		this.app = app;
		this.state = LICENSE_STATE.UNDEFINED;
	}

	/**
	 * Copies each legacy share setting present under its old literal key to the key named by the
	 * string resource, then removes the old key. checkLicense runs this only after its early-user
	 * test, which relies on those old keys, so the move must not happen earlier. commit writes
	 * synchronously.
	 */
	private void migrateShareSettings()
	{
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(app.getApplicationContext());
		SharedPreferences.Editor edit = prefs.edit();
		if (prefs.contains("share_image_base"))
		{
			edit.putString(app.getString(R.string.share_image_base_name), new String(prefs.getString("share_image_base", "")));
			edit.remove("share_image_base");
		}
		if (prefs.contains("share_image_background_paper_usage"))
		{
			edit.putBoolean(app.getString(R.string.share_image_background_paper_usage_name), prefs.getBoolean("share_image_background_paper_usage", true));
			edit.remove("share_image_background_paper_usage");
		}
		if (prefs.contains("share_image_background_color"))
		{
			edit.putInt(app.getString(R.string.share_image_background_color_name), prefs.getInt("share_image_background_color", app.getResources().getColor(R.color.white)));
			edit.remove("share_image_background_color");
		}
		if (prefs.contains("share_image_max_size"))
		{
			edit.putString(app.getString(R.string.share_image_max_size_name), new String(prefs.getString("share_image_max_size", "")));
			edit.remove("share_image_max_size");
		}
		edit.commit();
	}
	
	/**
	 * The field is updated before the listener is called, so a listener that calls getState
	 * already sees the new value.
	 */
	private void setState(LICENSE_STATE state)
	{
		LICENSE_STATE before = this.state;
		this.state = state;
		if (stateListener != null)
			stateListener.onStateChanged(before, state);
	}
	
	/**
	 * Each call replaces the BillingManager with a new one and re-runs checkLicense, so the state
	 * is recomputed at once.
	 */
	public void setLicenseKey(String licenseKey)
	{
		this.licenseKey = licenseKey;
		this.checker = new BillingManager(app);
		checkLicense();
	}
	
	public LICENSE_STATE getState() {
		return state;
	}
	
	public boolean isConfigured() {
		return licenseKey != null && checker != null;
	}

	/**
	 * Only FREE and EXEMPTED users can be exempted; any other state is left as it is. 360 minutes
	 * is six hours, against five minutes for the short request.
	 */
	public void requestLongExemption() {
		if (state == LICENSE_STATE.FREE || state == LICENSE_STATE.EXEMPTED) {
			setState(LICENSE_STATE.EXEMPTED);
			LicenseManager2.saveKeyAfterMinutes(licenseKey, 360, app);
		}
	}

	public void requestShortExemption() {
		if (state == LICENSE_STATE.FREE || state == LICENSE_STATE.EXEMPTED) {
			setState(LICENSE_STATE.EXEMPTED);
			LicenseManager2.saveKeyAfterMinutes(licenseKey, 5, app);
		}
	}

	public void setStateListener(StateChangeListener listener) {
		this.stateListener = listener;
	}

	/**
	 * Picks a state from the saved key, then from the billing server. With no key, the result is
	 * EARLY_USER if all four legacy share keys exist, otherwise FREE. A parsed and valid key gives
	 * PREMIUM. A parsed but invalid key is judged by its expiry: past 9999-01-01 gives EARLY_USER,
	 * in the past gives FREE, and anything else gives EXEMPTED. A key that cannot be parsed gives
	 * FREE. Each branch also writes a key back through LicenseManager2, and when unconfigured the
	 * result is UNDEFINED.
	 */
	public void checkLicense()
	{
		LICENSE_STATE newState = LICENSE_STATE.UNDEFINED;
		if (isConfigured())
		{
			SharedPreferences prefs_ = PreferenceManager.getDefaultSharedPreferences(app);
			// Trimmed, so a key made only of spaces counts as no license.
			String key = prefs_.getString(app.getString(R.string.ptakari_setting_system_key_name), "").trim();
			
			if (key.equals("")) //no license
			{
				boolean isEarlyUser =
					   prefs_.contains("share_image_base")
					&& prefs_.contains("share_image_background_paper_usage")
					&& prefs_.contains("share_image_background_color")
					&& prefs_.contains("share_image_max_size");
				
				if (isEarlyUser) {
					newState = LICENSE_STATE.EARLY_USER;
					LicenseManager2.saveFarFutureKey(licenseKey, app);
				}
				else {
					newState = LICENSE_STATE.FREE;
					LicenseManager2.saveExpiredKey(licenseKey, app);
				}
			}
			else //check key
			{
				LicenseManager2 lc = new LicenseManager2(key, licenseKey);
				if (lc.isParsed()) // license key found
				{
					if (lc.isValid()) // verified
					{
						newState = LICENSE_STATE.PREMIUM;
						lc.saveKeyAsTrial(licenseKey, app);
					}
					else // invalid
					{
						Calendar minimum = Calendar.getInstance();
						// Month 0 is January, and the time of day stays that of now, so the bound
						// is 9999-01-01 at the current clock time.
						minimum.set(9999, 0, 1);
						if (lc.getExpiry().after(minimum)) // expiry is after 9999-01-01
						{
							newState = LICENSE_STATE.EARLY_USER;
							lc.saveKeyNow(licenseKey, app);
						}
						else if (!lc.getExpiry().after(Calendar.getInstance())) // expired
						{
							// Reached when the expiry is not after now; an expiry equal to now
							// counts as expired because Calendar.after is strict.
							newState = LICENSE_STATE.FREE;
							LicenseManager2.saveExpiredKey(licenseKey, app);
						}
						else
						{
							newState = LICENSE_STATE.EXEMPTED;
							lc.saveKeyNow(licenseKey, app);
						}
					}
				}
				else // corrupt key
				{
					newState = LICENSE_STATE.FREE;
					LicenseManager2.saveExpiredKey(licenseKey, app);
				}
			}
			
			// Runs after the early-user test above, which would fail once the legacy keys are
			// removed.
			migrateShareSettings();

			// do SERVER check
			Boolean isRemoved = checker.isAdRemoved();
			// null means the server gave no answer, and the local result stands. true forces
			// PREMIUM; false only demotes PREMIUM to FREE, so EARLY_USER and EXEMPTED stay as they
			// are.
			if (isRemoved != null) {
				//server logic prioritized
				if (isRemoved) {
					if (!newState.equals(LICENSE_STATE.PREMIUM)) {
						newState = LICENSE_STATE.PREMIUM;
						new LicenseManager2(key, licenseKey).saveKeyAsTrial(licenseKey, app);
					}
				}
				else if (newState.equals(LICENSE_STATE.PREMIUM)) {
					newState = LICENSE_STATE.FREE;
					new LicenseManager2(key, licenseKey).saveKeyNow(licenseKey, app);
				}
			}
		}
		// Reached even when unconfigured, so the listener is told about UNDEFINED as well.
		setState(newState);
	}
}
