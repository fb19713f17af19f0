/*
 * Checks how the licence manager picks a state from the stored key, billing ownership and old
 * preferences, and how each state shows or hides the ad bar. Tests use the application's
 * LicenseManager and the default SharedPreferences, store keys under their preference name, and
 * parse them back with LicenseManager2 against a fixed ID. Ownership is set through
 * IabHelper.setOwned and cleared after every test. Billing answers arrive on the main looper, so
 * tests idle it for a second before reading the result. Expiry times are compared in whole minutes
 * from now.
 */
package jp.gr.java_conf.pepperretas.apaper;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.SharedPreferences;
import android.os.Looper;
import android.preference.Preference;
import android.preference.PreferenceFragment;
import android.preference.PreferenceManager;
import android.view.ViewGroup;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

import java.time.Duration;
import java.util.Calendar;

import jp.gr.java_conf.pepperretas.android.billing.IabHelper;
import jp.gr.java_conf.pepperretas.apaper.LicenseManager.LICENSE_STATE;

@RunWith(RobolectricTestRunner.class)
public class LicenseTest {
	/**
	 * The product whose ownership setOwned toggles.
	 */
	private static final String SKU = "jp.gr.java_conf.pepperretas.apaper.ad_remove";
	/**
	 * Every stored key is made and checked against this ID.
	 */
	private static final String ID = "00000000-0000-0000-0000-000000000000";

	private aPaperApplication app;
	private SharedPreferences prefs;

	@Before
	public void setUp() {
		app = (aPaperApplication) RuntimeEnvironment.getApplication();
		prefs = PreferenceManager.getDefaultSharedPreferences(app);
	}

	@After
	public void tearDown() {
		// Clears ownership so a purchase set in one test does not carry into the next.
		IabHelper.setOwned(SKU, false);
	}

	private static void idle() {
		// Advances the main looper by one second of virtual time, running tasks posted with delays
		// up to that, such as billing answers.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
	}

	/**
	 * Parses whatever key is stored now against ID; an absent key is parsed from the empty string.
	 */
	private LicenseManager2 storedKey() {
		return new LicenseManager2(prefs.getString(app.getString(R.string.ptakari_setting_system_key_name), ""), ID);
	}

	private static long minutesFromNow(Calendar c) {
		// Rounds to the nearest minute, so an expiry set 5 minutes ahead and read a few
		// milliseconds later still gives 5: 299,990 ms divided by 60,000 is 4.9998, rounded to 5.
		return Math.round((c.getTimeInMillis() - System.currentTimeMillis()) / 60000.0);
	}

	private void storeKey(String key) {
		// commit writes synchronously, so the licence manager sees the key at once.
		prefs.edit().putString(app.getString(R.string.ptakari_setting_system_key_name), key).commit();
	}

	private void storeOldShareSettings() {
		// Old share-image keys; their presence makes the user an early user, and on start they are
		// moved to the new preference keys.
		prefs.edit().putString("share_image_base", "Screen").putBoolean("share_image_background_paper_usage", false)
				.putInt("share_image_background_color", 0xFF102030).putString("share_image_max_size", "2048").commit();
	}

	private static int adHeight(PaperActivity activity) {
		// A height of 0 hides the ad bar while keeping it in the layout; premium and early users
		// instead have it removed from its parent.
		return activity.adView.getLayoutParams().height;
	}

	@Test
	public void firstStartExemptsShortlyAdClickLongerAndExpiryShowsAds() throws Exception {
		ActivityController<PaperActivity> controller = AppStartTest.startController();
		PaperActivity activity = controller.get();
		// The first start grants a five-minute exemption with a zero-height ad bar.
		assertEquals(LICENSE_STATE.EXEMPTED, app.licenseManager.getState());
		assertEquals(0, adHeight(activity));
		assertEquals(5, minutesFromNow(storedKey().getExpiry()));

		// Clicking the ad extends the exemption to six hours, 360 minutes.
		activity.adView.performClick();
		assertEquals(360, minutesFromNow(storedKey().getExpiry()));

		// A key that expired a minute ago is picked up on resume, drops the state to FREE and
		// gives the bar back its wrap-content height.
		LicenseManager2.saveKeyAfterMinutes(ID, -1, app);
		controller.pause().resume();
		idle();
		assertEquals(LICENSE_STATE.FREE, app.licenseManager.getState());
		assertEquals(ViewGroup.LayoutParams.WRAP_CONTENT, adHeight(activity));
	}

	@Test
	public void ownedAdRemovalRemovesTheAdBar() throws Exception {
		// Ownership set before start gives PREMIUM once billing answers, and the bar is detached.
		IabHelper.setOwned(SKU, true);
		PaperActivity activity = AppStartTest.start();
		idle();
		assertEquals(LICENSE_STATE.PREMIUM, app.licenseManager.getState());
		assertNull(activity.adView.getParent());
	}

	@Test
	public void earlyUserHidesAdsAndOldShareSettingsMove() throws Exception {
		// Old share settings make this an early user and are moved to the new keys, e.g.
		// share_image_max_size becomes the image size preference and the old key is removed.
		storeOldShareSettings();
		PaperActivity activity = AppStartTest.start();
		assertEquals(LICENSE_STATE.EARLY_USER, app.licenseManager.getState());
		assertNull(activity.adView.getParent());
		assertFalse(prefs.contains("share_image_max_size"));
		assertEquals("2048", prefs.getString(app.getString(R.string.pref_image_size_key), ""));
		assertEquals("Screen", prefs.getString(app.getString(R.string.pref_image_base_key), ""));
		assertFalse(prefs.getBoolean(app.getString(R.string.pref_use_alpha_key), true));
		assertEquals(0xFF102030, prefs.getInt(app.getString(R.string.pref_background_color_key), 0));
	}

	private static Preference preference(Activity settings, int keyId) {
		// Preference screens put their fragment in the content container, so it is found by that
		// id.
		PreferenceFragment fragment = (PreferenceFragment) settings.getFragmentManager().findFragmentById(android.R.id.content);
		return fragment.findPreference(settings.getString(keyId));
	}

	private static void click(Preference preference) {
		// Calls the click listener directly instead of going through the preference's view.
		preference.getOnPreferenceClickListener().onPreferenceClick(preference);
	}

	@Test
	public void globalSettingsBuyAboutAndCounter() throws Exception {
		AppStartTest.start();
		ActivityController<GlobalSettingsActivity> controller = Robolectric.buildActivity(GlobalSettingsActivity.class).setup();
		GlobalSettingsActivity settings = controller.get();
		Preference counter = preference(settings, R.string.pref_ads_counter);
		// Before any purchase the counter shows its plain title.
		assertEquals(settings.getString(R.string.pref_ads_counter_title), counter.getTitle().toString());

		// The version dialog ends with the current licence line.
		click(preference(settings, R.string.pref_info_app_version));
		assertTrue(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString()
				.endsWith("- License: Free (ads are hidden)"));

		// Clicking the counter and returning request 1001 as OK grants an exemption while the
		// product is not owned and PREMIUM once it is; after resume the counter shows its premium
		// title.
		click(counter);
		settings.onActivityResult(1001, Activity.RESULT_OK, null);
		assertEquals(LICENSE_STATE.EXEMPTED, app.licenseManager.getState());

		IabHelper.setOwned(SKU, true);
		click(counter);
		settings.onActivityResult(1001, Activity.RESULT_OK, null);
		assertEquals(LICENSE_STATE.PREMIUM, app.licenseManager.getState());
		controller.pause().resume();
		assertEquals(settings.getString(R.string.pref_ads_counter_premium_title), counter.getTitle().toString());
	}

	/** Sets the licence key, so the billing answer is still unknown at the first check. */
	private LICENSE_STATE checkWith(String storedKey) {
		storeKey(storedKey);
		app.licenseManager.setLicenseKey(ID);
		return app.licenseManager.getState();
	}

	@Test
	public void checkLicenseBranches() {
		// Without a licence key the check leaves the state UNDEFINED.
		app.licenseManager.checkLicense();
		assertEquals("no licence key", LICENSE_STATE.UNDEFINED, app.licenseManager.getState());

		// With nothing stored, a FREE key is written that parses and whose expiry is not after
		// now.
		assertEquals("no stored key", LICENSE_STATE.FREE, checkWith(""));
		assertTrue(storedKey().isParsed());
		assertFalse(storedKey().getExpiry().after(Calendar.getInstance()));

		// Old share settings turn an empty store into EARLY_USER with an expiry in year 9999, and
		// that stored key keeps EARLY_USER when checked again.
		storeOldShareSettings();
		assertEquals("early user", LICENSE_STATE.EARLY_USER, checkWith(""));
		assertEquals(9999, storedKey().getExpiry().get(Calendar.YEAR));
		assertEquals("early user's key", LICENSE_STATE.EARLY_USER, checkWith(
				prefs.getString(app.getString(R.string.ptakari_setting_system_key_name), "")));

		// Keys from saveKeyAfterMinutes are exempt while the minutes are positive and FREE once
		// they are negative.
		LicenseManager2.saveKeyAfterMinutes(ID, 10, app);
		assertEquals("exempted key", LICENSE_STATE.EXEMPTED, checkWith(
				prefs.getString(app.getString(R.string.ptakari_setting_system_key_name), "")));
		LicenseManager2.saveKeyAfterMinutes(ID, -1, app);
		assertEquals("expired key", LICENSE_STATE.FREE, checkWith(
				prefs.getString(app.getString(R.string.ptakari_setting_system_key_name), "")));
		// An unparsable time or a different ID gives FREE; after the corrupt key a parseable one
		// is stored again.
		assertEquals("corrupt key", LICENSE_STATE.FREE, checkWith("T:not-a-time:" + ID));
		assertTrue(storedKey().isParsed());
		assertEquals("another id's key", LICENSE_STATE.FREE, checkWith("T:99999999999999:someone-else"));

		// Billing saying not owned keeps FREE; once owned, setLicenseKey and a second of looper
		// time promote to PREMIUM and store a valid key.
		idle();
		assertEquals("billing false keeps FREE", LICENSE_STATE.FREE, app.licenseManager.getState());
		IabHelper.setOwned(SKU, true);
		app.licenseManager.setLicenseKey(ID);
		idle();
		assertEquals("billing true", LICENSE_STATE.PREMIUM, app.licenseManager.getState());
		assertTrue(storedKey().isValid());

		// A stored valid key gives PREMIUM before billing answers; when billing then reports not
		// owned, the state drops to FREE and the stored key stops being valid.
		IabHelper.setOwned(SKU, false);
		assertEquals("valid key, billing unknown", LICENSE_STATE.PREMIUM, checkWith(
				prefs.getString(app.getString(R.string.ptakari_setting_system_key_name), "")));
		idle();
		assertEquals("billing false demotes", LICENSE_STATE.FREE, app.licenseManager.getState());
		assertFalse(storedKey().isValid());
	}
}
