package jp.gr.java_conf.pepperretas.apaper;

import android.app.Application;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.preference.PreferenceManager;

/**
 * Compares the version code stored by the last start with this one to decide whether the welcome
 * dialog (first start) or the what's-new dialog (new version) is due.
 */
public class aPaperApplication extends Application {
	enum WELCOME_FLAG {
		NEW_APP,
		NEW_VERSION,
		NONE
	}

	static final int VERSION_CODE = 43;
	private static final String VERSION_CODE_KEY = "version_code";

	/**
	 * Test device ids for the ad request configuration; none is shipped.
	 */
	static String[] licenseKeys = new String[] {};

	LicenseManager licenseManager;
	WELCOME_FLAG welcomeFlag = WELCOME_FLAG.NONE;
	/** A welcome or what's-new dialog is due. */
	boolean ready = false;
	/** This is the first start. */
	boolean initialized = false;

	/**
	 * Reads the system's display density, so static initialisers may call it before any activity
	 * exists.
	 */
	public static float toPixels(float dp) {
		return dp * Resources.getSystem().getDisplayMetrics().density;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		licenseManager = new LicenseManager(this);

		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
		int storedVersion = prefs.getInt(VERSION_CODE_KEY, -1);
		if (storedVersion == -1) {
			welcomeFlag = WELCOME_FLAG.NEW_APP;
		} else if (storedVersion < VERSION_CODE) {
			welcomeFlag = WELCOME_FLAG.NEW_VERSION;
		} else {
			welcomeFlag = WELCOME_FLAG.NONE;
		}
		initialized = welcomeFlag == WELCOME_FLAG.NEW_APP;
		ready = welcomeFlag != WELCOME_FLAG.NONE;
		prefs.edit().putInt(VERSION_CODE_KEY, VERSION_CODE).commit();
	}
}
