/*
 * Stand-in for the colour picker preference library: a Preference that stores an int colour.
 * onColorChanged(int) sets, persists and shows it; a click lets the user enter a colour as #AARRGGBB.
 */
package net.margaritov.preference.colorpicker;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.preference.Preference;
import android.util.AttributeSet;
import android.widget.EditText;

public class ColorPickerPreference extends Preference {
	private int value = Color.BLACK;

	public ColorPickerPreference(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	protected Object onGetDefaultValue(TypedArray a, int index) {
		return a.getColor(index, Color.BLACK);
	}

	@Override
	protected void onSetInitialValue(boolean restoreValue, Object defaultValue) {
		onColorChanged(restoreValue ? getPersistedInt(value) : (Integer) defaultValue);
	}

	/** Sets, persists and shows the colour. */
	public void onColorChanged(int color) {
		value = color;
		persistInt(color);
		setSummary(String.format("#%08X", color));
		notifyChanged();
	}

	public int getValue() {
		return value;
	}

	@Override
	protected void onClick() {
		final EditText input = new EditText(getContext());
		input.setText(String.format("#%08X", value));
		new AlertDialog.Builder(getContext())
				.setTitle(getTitle())
				.setView(input)
				.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
					@Override public void onClick(DialogInterface dialog, int which) {
						try {
							int color = Color.parseColor(input.getText().toString().trim());
							if (callChangeListener(color)) onColorChanged(color);
						} catch (IllegalArgumentException ignored) {
						}
					}
				})
				.setNegativeButton(android.R.string.cancel, null)
				.show();
	}
}
