/*
 * Exercises the global and per-paper settings screens and checks that values written there reach
 * the paper activity. Screens are started through the paper activity's menu items, rebuilt from
 * the recorded intent with Robolectric, and read through their PreferenceFragment by preference
 * key. Changes reach the paper only after the activity is paused and resumed; the values it reads
 * then are held in the static PaperActivity.settings. Preferences are written with commit, so they
 * are stored before the next step reads them.
 */
package jp.gr.java_conf.pepperretas.apaper;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.TypedArray;
import android.os.Looper;
import android.preference.CheckBoxPreference;
import android.preference.EditTextPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceFragment;
import android.preference.PreferenceManager;
import android.util.Base64;
import android.view.Gravity;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.Arrays;
import java.util.HashSet;

@RunWith(RobolectricTestRunner.class)
public class SettingsTest {
	/**
	 * Kept so tests can pause and resume the paper activity, making it reread preferences.
	 */
	private ActivityController<PaperActivity> controller;
	private PaperActivity activity;
	private SharedPreferences prefs;

	@Before
	public void setUp() throws Exception {
		controller = AppStartTest.startController();
		activity = controller.get();
		prefs = PreferenceManager.getDefaultSharedPreferences(activity);
	}

	/**
	 * Preference keys and expected texts are string resources, resolved here by id.
	 */
	private String key(int id) {
		return activity.getString(id);
	}

	/** Opens the screen that the menu item starts, as Android would. */
	private <T extends Activity> ActivityController<T> open(int menuItem, Class<T> type) {
		activity.onItemSelected(0, menuItem);
		Intent intent = shadowOf(activity).getNextStartedActivity();
		// Fails early when the item starts a different screen than expected.
		assertEquals(type.getName(), intent.getComponent().getClassName());
		ActivityController<T> screen = Robolectric.buildActivity(type, intent).setup();
		// Idles so work posted during setup has run before preferences are read.
		shadowOf(Looper.getMainLooper()).idle();
		return screen;
	}

	private static Preference find(Activity screen, int keyId) {
		// Preference screens put their fragment in the content container, so it is found by that
		// id.
		PreferenceFragment fragment = (PreferenceFragment) screen.getFragmentManager().findFragmentById(android.R.id.content);
		return fragment.findPreference(screen.getString(keyId));
	}

	private static void click(Preference preference) {
		preference.getOnPreferenceClickListener().onPreferenceClick(preference);
		// Idles so a dialog shown by the click is available as the latest dialog.
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void globalSettingsSummariesColourPickerResetRestoreAndIcon() {
		Activity screen = open(10, GlobalSettingsActivity.class).get();
		ListPreference returnHeight = (ListPreference) find(screen, R.string.pref_hand_image_type);
		// A list preference shows its current entry as its summary and follows changes.
		assertEquals(key(R.string.return_height_auto), returnHeight.getSummary().toString());
		returnHeight.setValue(key(R.string.return_height_zoom_80));
		assertEquals(key(R.string.return_height_zoom_80), returnHeight.getSummary().toString());
		assertEquals("Save, Open", find(screen, R.string.pref_hand_pen_preset).getSummary().toString());

		// The colour preference is disabled while this box is checked and enabled once it is
		// unchecked.
		CheckBoxPreference useAlpha = (CheckBoxPreference) find(screen, R.string.pref_hand_use_default_icon);
		Preference colour = find(screen, R.string.pref_hand_bgcolor);
		assertFalse(colour.isEnabled());
		useAlpha.setChecked(false);
		assertTrue(colour.isEnabled());

		((CheckBoxPreference) find(screen, R.string.pref_hand_preserve_ratio)).setChecked(true);
		// Reset shows the reset message and restores defaults, e.g. left-handed false, the
		// checkbox checked again and the default return height.
		click(find(screen, R.string.pref_hand_reset));
		assertEquals(key(R.string.pref_dialog_reset_num),
				shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
		assertFalse(prefs.getBoolean(key(R.string.pref_left_handed_key), true));
		assertTrue(useAlpha.isChecked());
		assertEquals(key(R.string.pref_default_return_height), returnHeight.getValue());

		// The stored background setting is the Base64 encoding of the paper background's bytes.
		String paperBackground = prefs.getString(key(R.string.pref_background_settings_key), null);
		assertArrayEquals(activity.document.background.toBytes(), Base64.decode(paperBackground, Base64.DEFAULT));
		// Each of these two clicks copies one stored setting string into another: background into
		// pen, then function into shape.
		prefs.edit().putString(key(R.string.pref_background_settings_key), "AAAA").commit();
		click(find(screen, R.string.pref_mail_approval_key));
		assertEquals("AAAA", prefs.getString(key(R.string.pref_pen_settings_key), null));
		prefs.edit().putString(key(R.string.pref_function_settings_key), "BBBB").commit();
		click(find(screen, R.string.pref_mail_device_id));
		assertEquals("BBBB", prefs.getString(key(R.string.pref_shape_settings_key), null));

		// The icon info preference opens a dialog with its title.
		click(find(screen, R.string.pref_hand_about_icon));
		assertEquals(key(R.string.pref_hand_about_icon_title),
				shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());
	}

	@Test
	public void summaryRules() {
		Activity screen = open(10, GlobalSettingsActivity.class).get();
		ListPreference base = (ListPreference) find(screen, R.string.pref_hand_image_base);
		// An unknown value gives an empty summary.
		base.setValue("no such base");
		assertEquals("", base.getSummary().toString());
		EditTextPreference label = (EditTextPreference) find(screen, R.string.pref_hand_label);
		// An empty label falls back to the new-paper name, both as its text and as its summary.
		label.setText("");
		assertEquals(key(R.string.new_paper), label.getText());
		assertEquals(key(R.string.new_paper), label.getSummary().toString());
	}

	@Test
	public void globalSettingsReachThePaperOnResume() {
		PaperActivity.SettingsState defaults = PaperActivity.settings;
		// Copies the default bytes and sets byte 5 to VERTICAL's ordinal; a new paper then shows
		// that rule.
		byte[] background = defaults.penSettings.clone();
		background[5] = (byte) RuleMode.VERTICAL.ordinal();
		// Stores two visible tool groups, a left-handed layout, the paper name, image base and
		// size, alpha off, a colour, the return height and the encoded bytes, all committed before
		// the resume.
		prefs.edit()
				.putStringSet(key(R.string.pref_visible_tool_arrays_key),
						new HashSet<>(Arrays.asList(key(R.string.tab_export), key(R.string.tab_save))))
				.putBoolean(key(R.string.pref_left_handed_key), true)
				.putString(key(R.string.pref_paper_name_key), "Notes")
				.putString(key(R.string.pref_image_base_key), key(R.string.pref_value_hand_image_base_screen))
				.putString(key(R.string.pref_image_size_key), "300")
				.putBoolean(key(R.string.pref_use_alpha_key), false)
				.putInt(key(R.string.pref_background_color_key), 0xFF336699)
				.putString(key(R.string.pref_return_height_key), key(R.string.return_height_rule_line))
				.putString(key(R.string.pref_pen_settings_key), Base64.encodeToString(background, Base64.DEFAULT))
				.commit();
		controller.pause().resume();

		LinearLayout buttons = activity.findViewById(R.id.button_container);
		// Only the two chosen tool buttons appear, and the second one exports by starting a
		// chooser.
		assertEquals(2, buttons.getChildCount());
		buttons.getChildAt(1).performClick();
		assertEquals(Intent.ACTION_CHOOSER, shadowOf(activity).getNextStartedActivity().getAction());
		// Left-handed layout places the scroll view at the top left.
		assertEquals(Gravity.TOP | Gravity.LEFT,
				((FrameLayout.LayoutParams) activity.findViewById(R.id.scrollView).getLayoutParams()).gravity);
		PaperActivity.SettingsState settings = PaperActivity.settings;
		assertEquals(ImageBase.SCREEN, settings.imageBase);
		assertEquals(300, settings.imageSize);
		assertEquals(Integer.valueOf(0xFF336699), settings.backgroundColor);
		assertEquals(ReturnHeight.RULE_LINE_HEIGHT_100, settings.returnHeight);

		// A new paper takes its title and rule from the stored settings.
		activity.confirmNewDocument();
		assertEquals("Notes", activity.document.title);
		assertEquals(RuleMode.VERTICAL, activity.document.background.getRuleMode());
	}

	/**
	 * Reads the theme's colorBackground and recycles the TypedArray, as the API requires.
	 */
	private static int windowBackground(Activity screen) {
		TypedArray a = screen.getTheme().obtainStyledAttributes(new int[] { android.R.attr.colorBackground });
		int color = a.getColor(0, 0);
		a.recycle();
		return color;
	}

	@Test
	public void darkThemeForThePaperAndTheList() {
		// A dark theme preference changes the background of a newly built paper activity, and the
		// list started from it gets the same background.
		int light = windowBackground(activity);
		prefs.edit().putBoolean(key(R.string.pref_dark_theme_key), true).commit();
		PaperActivity dark = Robolectric.buildActivity(PaperActivity.class).setup().get();
		assertTrue(windowBackground(dark) != light);
		dark.openPaperList();
		Activity list = Robolectric.buildActivity(PaperListActivity.class,
				shadowOf(dark).getNextStartedActivityForResult().intent).setup().get();
		assertEquals(windowBackground(dark), windowBackground(list));
	}

	@Test
	public void paperSettingsShowThePaperAndApplyOnReturn() {
		activity.document.title = "Draft";
		Activity screen = open(9, PaperSettingsActivity.class).get();
		assertEquals("Draft", find(screen, R.string.pref_title_key).getSummary().toString());
		// A paper never saved shows <unsaved> as its path.
		assertEquals("<unsaved>", find(screen, R.string.pref_path_key).getSummary().toString());
		ListPreference type = (ListPreference) find(screen, R.string.pref_background_type_key);
		assertEquals(RuleMode.HORIZON.getLabel(screen), type.getSummary().toString());

		((EditTextPreference) find(screen, R.string.pref_title_key)).setText(" Final ");
		type.setValue(RuleMode.MUSIC.getLabel(screen));
		assertEquals(RuleMode.MUSIC.getLabel(screen), type.getSummary().toString());
		((net.margaritov.preference.colorpicker.ColorPickerPreference) find(screen, R.string.pref_color_key)).onColorChanged(0xFFEEDDCC);
		controller.pause().resume();
		assertEquals("Final", activity.document.title);
		assertEquals(RuleMode.MUSIC, activity.document.background.getRuleMode());
		assertEquals(0xFFEEDDCC, activity.document.background.color);
		assertFalse(prefs.contains(key(R.string.pref_title_key)));
	}
}
