/*
 * Hosts a preference screen in a fragment and keeps each entry's summary in step with its stored
 * value. The activity only installs the fragment and offers activity results to the billing
 * manager, so a purchase started from the ads entry can finish. The fragment loads the XML layout,
 * records the current texts of two edit fields, and wires click handlers that copy or reset stored
 * strings and confirm with a dialog. Summaries are recomputed on resume and on every
 * shared-preference change while resumed. The change listener is registered in onResume and
 * removed in onPause, so it only runs while the screen is visible.
 */
package jp.gr.java_conf.pepperretas.apaper;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.EditTextPreference;
import android.preference.ListPreference;
import android.preference.MultiSelectListPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceFragment;
import android.preference.PreferenceManager;
import android.view.ContextThemeWrapper;
import android.widget.ListAdapter;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

import net.margaritov.preference.colorpicker.ColorPickerPreference;

@SuppressWarnings("deprecation")
public class GlobalSettingsActivity extends PreferenceActivity {

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Pass on the activity result to the helper for handling
		BillingManager billingManager = ((aPaperApplication) getApplication()).licenseManager.checker;
		if (billingManager != null) {
			if (!billingManager.handleActivityResult(requestCode, resultCode, data)) {
				// not handled by the billing manager
				super.onActivityResult(requestCode, resultCode, data);
			}
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Putting the fragment in android.R.id.content makes it fill the activity's content area,
		// so the activity needs no layout of its own.
		getFragmentManager().beginTransaction()
				.replace(android.R.id.content, new SettingsFragment()).commit();
	}

	public static class SettingsFragment extends PreferenceFragment {
		/**
		 * Texts the label and resolution fields held when the fragment was created, used to refill
		 * either field if it is later emptied.
		 */
		String defaultLabelText;
		String defaultSizeText;

		/**
		 * Kept in a field so the same instance can be unregistered in onPause, and because
		 * SharedPreferences does not hold a strong reference to its listeners.
		 */
		private SharedPreferences.OnSharedPreferenceChangeListener prefChangeListener = new SharedPreferences.OnSharedPreferenceChangeListener() {
			public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
				updateSummaries();
			}
		};

		/**
		 * Recomputes summaries from current values, then applies the checkbox-dependent enabling
		 * and the license-dependent text of the ads entry.
		 */
		private void updateSummaries() {
			ListAdapter adapter = getPreferenceScreen().getRootAdapter();
			for (int i = 0; i < adapter.getCount(); i++) {
				Object item = adapter.getItem(i);
				if (item instanceof ListPreference) {
					ListPreference pref = (ListPreference) item;
					// ListPreference passes its summary through String.format, so each percent
					// sign is doubled to show literally; an entry "50%" is stored as "50%%" and
					// displayed as "50%". A value with no matching entry gives an empty summary.
					pref.setSummary(((pref.getEntry() != null) ? pref.getEntry().toString()
							.replace("%", "%%") : ""));
				} else if (item instanceof MultiSelectListPreference) {
					MultiSelectListPreference pref = (MultiSelectListPreference) item;
					StringBuilder valuesStr = new StringBuilder();
					boolean first = true;
					Set<String> values = pref.getValues();
					CharSequence[] entries = pref.getEntries();
					CharSequence[] entryValues = pref.getEntryValues();
					// Walking entryValues rather than the value set keeps the declared order: with
					// entries A, B, C and selected values {C, A}, the summary is "A, C". An empty
					// selection gives an empty summary. The loop assumes entries and entryValues
					// have the same length.
					for (int j = 0; j < entryValues.length; j++) {
						if (values.contains(entryValues[j])) {
							if (!first) {
								valuesStr.append(", ");
							}
							valuesStr.append(entries[j]);
							first = false;
						}
					}
					pref.setSummary(valuesStr.toString());
				}
				else if (item instanceof EditTextPreference) {
					EditTextPreference pref = (EditTextPreference) item;
					String key = pref.getKey();
					// setText persists the restored text, which fires the change listener and
					// calls this method again; the text is no longer empty then, so the second
					// pass only sets the summary and the recursion stops.
					if(pref.getText().equals("")) {
						if(key.equals(getString(R.string.pref_hand_label))) {
							pref.setText(defaultLabelText);
						}
						else if(key.equals(getString(R.string.pref_hand_resolution))) {
							pref.setText(defaultSizeText);
						}
					}
					pref.setSummary(pref.getText());
				}
			}

			// the color picker is only enabled while the checkbox is unchecked
			CheckBoxPreference customIcon = (CheckBoxPreference) getPreferenceScreen().findPreference(
					getString(R.string.pref_hand_use_default_icon));
			if (customIcon.isChecked()) {
				getPreferenceScreen().findPreference(
						getString(R.string.pref_hand_bgcolor)).setEnabled(false);
			} else {
				getPreferenceScreen().findPreference(
						getString(R.string.pref_hand_bgcolor)).setEnabled(true);
			}
			
			Preference pref_counter = getPreferenceScreen().findPreference(
					getString(R.string.pref_ads_counter));
			// Premium and administrator share one title and summary, early users get a thanks
			// line, and every other state falls to the default text, which asks the user to sign
			// in.
			switch (((aPaperApplication) getActivity().getApplication()).licenseManager.getState()) {
			case PREMIUM:
			case ADMINISTRATOR:
				pref_counter.setTitle(R.string.pref_ads_counter_premium_title);
				pref_counter.setSummary(R.string.pref_ads_counter_premium_summary);
				break;
			case EARLY_USER:
				pref_counter.setTitle(R.string.pref_ads_counter_early_user_title);				
				pref_counter.setSummary(getString(R.string.pref_ads_counter_early_user_summary) + "\n\n"
						+ getString(R.string.appreciation));
				break;
			default:
				pref_counter.setTitle(R.string.pref_ads_counter_title);				
				pref_counter.setSummary(getString(R.string.pref_ads_counter_summary) + "\n\n"
						+ getString(R.string.sign_in_message));
			}
		}

		@Override
		public void onCreate(Bundle savedInstanceState) {
			super.onCreate(savedInstanceState);
			// The preferences exist only after the XML is inflated, so every findPreference call
			// below depends on this line running first.
			addPreferencesFromResource(R.xml.settings_general);

			// set the version of a application
			getPreferenceScreen().findPreference(getString(R.string.pref_info_app_version))
					.setSummary("1.3.3");
			// getText here returns the stored value, or the XML default if none is stored yet, so
			// these are the values at creation time and not necessarily the XML defaults.
			defaultLabelText = ((EditTextPreference) getPreferenceScreen().findPreference(getString(R.string.pref_hand_label))).getText();
			defaultSizeText = ((EditTextPreference) getPreferenceScreen().findPreference(getString(R.string.pref_hand_resolution))).getText();

			// Restore this value from its saved copy
			getPreferenceScreen().findPreference(getString(R.string.pref_mail_approval_key))
					.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
						public boolean onPreferenceClick(Preference preference) {
							// The saved approved key is copied over the displayed approval key; if
							// none is saved, the empty string is written.
							SharedPreferences pref = PreferenceManager
									.getDefaultSharedPreferences(getActivity()
											.getApplicationContext());

							SharedPreferences.Editor editor = pref.edit();

							editor.putString(getString(R.string.pref_mail_approval_key),
									pref.getString(
											getString(R.string.pref_mail_approved_approval_key), ""));
							// commit writes synchronously, so the new value is stored before the
							// confirmation dialog appears.
							editor.commit();

							new AlertDialog.Builder(new ContextThemeWrapper(getView().getContext(),
									R.style.AlertDialogTheme))
									.setMessage(
											getResources().getString(R.string.pref_dialog_reset_num))
									.setPositiveButton(
											getResources().getString(R.string.pref_dialog_positive),
											new DialogInterface.OnClickListener() {
												// The button has no action; clicking it only closes
												// the dialog.
												public void onClick(DialogInterface dialog,
														int which) {
												}
											}).show();

							// Returning false leaves the preference's own click handling in place
							// after this handler runs.
							return false;
						}
					});

			// Restore this value from its saved copy
			getPreferenceScreen().findPreference(getString(R.string.pref_mail_device_id))
					.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
						public boolean onPreferenceClick(Preference preference) {
							SharedPreferences pref = PreferenceManager
									.getDefaultSharedPreferences(getActivity()
											.getApplicationContext());

							SharedPreferences.Editor editor = pref.edit();

							// Same pattern as the approval key: the stored real device id replaces
							// the displayed one, or an empty string if none is stored.
							editor.putString(getString(R.string.pref_mail_device_id),
									pref.getString(getString(R.string.pref_mail_real_device_id), ""));
							editor.commit();

							new AlertDialog.Builder(new ContextThemeWrapper(getView().getContext(),
									R.style.AlertDialogTheme))
									.setMessage(
											getResources().getString(R.string.pref_dialog_reset_num))
									.setPositiveButton(
											getResources().getString(R.string.pref_dialog_positive),
											new DialogInterface.OnClickListener() {
												public void onClick(DialogInterface dialog,
														int which) {
												}
											}).show();

							return false;
						}
					});

			// When pressing the reset button
			getPreferenceScreen().findPreference(getString(R.string.pref_hand_reset))
					.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
						// Each option is reset through its preference object so the value is both
						// persisted and shown. Those writes fire the change listener, which
						// refreshes the summaries and re-enables or disables the color picker.
						public boolean onPreferenceClick(Preference preference) {
							((CheckBoxPreference) getPreferenceScreen().findPreference(
									getString(R.string.pref_hand_preserve_ratio))).setChecked(false);
							((CheckBoxPreference) getPreferenceScreen().findPreference(
									getString(R.string.pref_hand_qr))).setChecked(false);
							((CheckBoxPreference) getPreferenceScreen().findPreference(
									getString(R.string.pref_hand_drawing_guide))).setChecked(false);
							((MultiSelectListPreference) getPreferenceScreen().findPreference(
									getString(R.string.pref_hand_pen_preset)))
									.setValues(new HashSet<String>(Arrays.asList(
											getString(R.string.pref_value_hand_classic),
											getString(R.string.pref_value_hand_ink))));
							((ListPreference) getPreferenceScreen().findPreference(
									getString(R.string.pref_hand_image_type))).setValue(getString(
										R.string.pref_value_hand_image_type_given));
							((ListPreference) getPreferenceScreen().findPreference(
									getString(R.string.pref_hand_image_base))).setValue(getString(
							         R.string.pref_value_hand_image_base_view));
							((CheckBoxPreference) getPreferenceScreen().findPreference(
									getString(R.string.pref_hand_use_default_icon))).setChecked(true);
							((ColorPickerPreference) getPreferenceScreen().findPreference(
									getString(R.string.pref_hand_bgcolor)))
									.onColorChanged(getResources().getColor(R.color.pref_value_hand_bgcolor));							
							((EditTextPreference) getPreferenceScreen().findPreference(
									getString(R.string.pref_hand_resolution))).setText("1024");
							// The two stored strings have no preference widget set here, so they
							// are overwritten in SharedPreferences directly with fixed values.
							SharedPreferences pref = PreferenceManager
									.getDefaultSharedPreferences(getActivity()
											.getApplicationContext());

							SharedPreferences.Editor editor = pref.edit();

							editor.putString(getString(R.string.pref_mail_approval_key),
									"////9AABAAD/0tLSQAAAAEOWAAA=");
							editor.putString(getString(R.string.pref_mail_device_id),
									"CgEBDwAI/wAAAP/CGBj/JCS0/we/B///jABA/wD/QAD//0D//wAAAANAoAAAQSAAAEGgAABBIAAAAQINAAj/AAAA/8IYGP8kJLT/B78H//+MAED/AP9AAP//QP//AAAAA0EgAABBoAAAQkgAAEGgAAABAw0ACP8AAAD/whgY/yQktP8Hvwf//4wAQP8A/0AA//9A//8AAAADQKAAAEEgAABBoAAAQSAAAAIBAwICAQIDAQIEAQMCAQMBGQNB8AAAQkgAAEKMAABCSAAAAz9///8EAQE=");
							editor.commit();

							new AlertDialog.Builder(new ContextThemeWrapper(getView().getContext(),
									R.style.AlertDialogTheme))
									.setMessage(
											getResources().getString(R.string.pref_dialog_reset_num))
									.setPositiveButton(
											getResources().getString(R.string.pref_dialog_positive),
											new DialogInterface.OnClickListener() {
												public void onClick(DialogInterface dialog,
														int which) {
												}
											}).show();

							return false;
						}
					});

			// When pressing `About the icon` button
			getPreferenceScreen().findPreference(getString(R.string.pref_hand_about_icon))
					.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
						public boolean onPreferenceClick(Preference preference) {
							// The dialog body is a separate layout inflated without a parent,
							// which AlertDialog then attaches as its content view.
							new AlertDialog.Builder(new ContextThemeWrapper(getView().getContext(),
									R.style.AlertDialogTheme))
									.setTitle(
											getResources().getString(
													R.string.pref_hand_about_icon_title))
									.setView(
											getActivity().getLayoutInflater().inflate(
													R.layout.dialog_about_icon, null))
									.setPositiveButton(
											getResources().getString(R.string.pref_dialog_positive),
											new DialogInterface.OnClickListener() {
												public void onClick(DialogInterface dialog,
														int which) {
												}
											}).show();

							return false;
						}
					});
			
			// When pressing `remove ads` button
			getPreferenceScreen().findPreference(getString(R.string.pref_ads_counter))
			.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
				public boolean onPreferenceClick (Preference preference) {
					// With no billing manager, the click does nothing. Otherwise the purchase flow
					// starts with request code 1001, and its result returns through the activity's
					// onActivityResult.
					BillingManager licenseManager = ((aPaperApplication) getActivity().getApplication()).licenseManager.checker;
					if(licenseManager != null) {
						licenseManager.purchaseAdRemoval(getActivity(), 1001);
					}
					return false;
				}
			});				

			// When pressing `about the app` button
			getPreferenceScreen().findPreference(getString(R.string.pref_info_app_version))
					.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
						public boolean onPreferenceClick(Preference preference) {
							aPaperApplication app = ((aPaperApplication) getActivity().getApplication());
							// Any exception while building or showing the info dialog is caught
							// and ignored, so the click then shows nothing.
							try {
								new AlertDialog.Builder(getActivity())
										.setMessage(
												"[INFO]"
														+ "\n"
														+ "- App name: "
														+ app.getString(R.string.app_name)
														+ "\n"
														+ "- Version: 1.3.3 (Version code:43)"
														+ "\n"
														+ "- License: "
														+ app.licenseManager.getState().toString())
										.show();
							} catch (Exception e) {
							}
							return false;
						}
					});
		}

		@Override
		public void onPause() {
			// The listener is removed after the base pause, so it stops firing once the fragment
			// leaves the foreground.
			super.onPause();

			// Stop listening for preference changes
			getPreferenceScreen().getSharedPreferences()
					.unregisterOnSharedPreferenceChangeListener(prefChangeListener);
		}

		@Override
		public void onResume() {
			// Summaries are refreshed before registering, so changes made while paused show up
			// even though no change event reached this fragment then.
			super.onResume();

			// Refresh the summaries and listen for preference changes
			updateSummaries();
			getPreferenceScreen().getSharedPreferences()
					.registerOnSharedPreferenceChangeListener(prefChangeListener);
		}
	}
}
