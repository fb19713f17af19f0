package jp.gr.java_conf.pepperretas.apaper;

import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import java.util.Calendar;

/**
 * The stored licence key: "T" (a cached purchase, written only by saveKeyAsTrial) or "K" (an
 * exemption or plain key), its expiry in milliseconds, and the licence key (advertising id) it is
 * bound to, joined by ':'. A key bound to another id does not parse.
 */
class LicenseManager2 {
	private static final String TRIAL = "T";
	private static final String PLAIN = "K";
	/** How long a cached purchase holds before the billing client must confirm it again. */
	private static final int TRIAL_DAYS = 7;

	private boolean parsed = false;
	private boolean trial = false;
	private final Calendar expiry = Calendar.getInstance();

	public LicenseManager2(String storedKey, String licenseKey) {
		if (storedKey == null || licenseKey == null) return;
		String[] parts = storedKey.split(":", 3);
		if (parts.length != 3 || !parts[2].equals(licenseKey)) return;
		if (!parts[0].equals(TRIAL) && !parts[0].equals(PLAIN)) return;
		try {
			expiry.setTimeInMillis(Long.parseLong(parts[1]));
		} catch (NumberFormatException e) {
			return;
		}
		trial = parts[0].equals(TRIAL);
		parsed = true;
	}

	private static void save(String kind, Calendar expiry, String licenseKey, aPaperApplication app) {
		SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(app).edit();
		editor.putString(app.getString(R.string.ptakari_setting_system_key_name),
				kind + ":" + expiry.getTimeInMillis() + ":" + licenseKey);
		editor.commit();
	}

	static void saveKeyAfterMinutes(String licenseKey, int minutes, aPaperApplication app) {
		Calendar expiry = Calendar.getInstance();
		expiry.add(Calendar.MINUTE, minutes);
		save(PLAIN, expiry, licenseKey, app);
	}

	/** An early user's key, expiring on the last day of 9999. */
	static void saveFarFutureKey(String licenseKey, aPaperApplication app) {
		Calendar expiry = Calendar.getInstance();
		expiry.set(9999, Calendar.DECEMBER, 31);
		save(PLAIN, expiry, licenseKey, app);
	}

	static void saveExpiredKey(String licenseKey, aPaperApplication app) {
		save(PLAIN, Calendar.getInstance(), licenseKey, app);
	}

	boolean isParsed() {
		return parsed;
	}

	boolean isValid() {
		return parsed && trial && expiry.after(Calendar.getInstance());
	}

	Calendar getExpiry() {
		return (Calendar) expiry.clone();
	}

	/** Caches a confirmed purchase for TRIAL_DAYS from now. */
	void saveKeyAsTrial(String licenseKey, aPaperApplication app) {
		Calendar until = Calendar.getInstance();
		until.add(Calendar.DAY_OF_MONTH, TRIAL_DAYS);
		save(TRIAL, until, licenseKey, app);
	}

	/** Saves this key again as a plain key with its expiry; an unparsed one as expired now. */
	void saveKeyNow(String licenseKey, aPaperApplication app) {
		save(PLAIN, parsed ? expiry : Calendar.getInstance(), licenseKey, app);
	}
}
