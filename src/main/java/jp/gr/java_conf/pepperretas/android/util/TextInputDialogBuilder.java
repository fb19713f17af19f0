/*
 * Builds a themed dialog holding one single-line text field, prefilled with the message argument.
 * It hands the field's text to onConfirmInput or onCancelInput when the matching button is
 * pressed. Neither button closes the dialog, so subclasses call dismissDialog when done.
 * showAndFocus selects the text, shows the dialog and raises the keyboard.
 */
package jp.gr.java_conf.pepperretas.android.util;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Handler;
import android.util.TypedValue;
import android.view.ContextThemeWrapper;
import android.view.Gravity;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;

public abstract class TextInputDialogBuilder {
	private final Context    context;
	private final AlertDialog dialog;
	public final EditText input;

	protected void dismissDialog() {
		dialog.dismiss();
	}

	public abstract void onCancelInput(String text);

	public abstract void onConfirmInput(String text);

	public TextInputDialogBuilder(Context context_, int theme, int inputType, String title, String message, String ok, String cancel) {
		context = context_;
		AlertDialog.Builder builder = new AlertDialog.Builder(new ContextThemeWrapper(context, theme));

		// The field uses the builder's themed context, so it takes on the dialog's theme.
		input = new EditText(builder.getContext());
		input.setSingleLine();
		input.setInputType(inputType);

		input.setGravity(Gravity.CENTER);
		input.setTextSize(TypedValue.COMPLEX_UNIT_SP, 30);
		builder.setTitle(title)
			.setPositiveButton(ok, null)			//null as below processing will be overrided in dialog.setOnShowListener
			.setNegativeButton(cancel, null);

		dialog = builder.create();
		dialog.setOnShowListener(new DialogInterface.OnShowListener() {
			@Override
			public void onShow(DialogInterface dialogInterface) {
				// The buttons only exist once the dialog is shown, so their listeners are replaced
				// here rather than in the builder.
				dialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						//overriding the listener here keeps the dialog from dismissing automatically.
						onConfirmInput(input.getText().toString());
					}
				});

				dialog.getButton(DialogInterface.BUTTON_NEGATIVE).setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						onCancelInput(input.getText().toString());
					}
				});
			}
		});

		input.setText(message);
		dialog.setView(input);
	}

	public void hideKeyboard() {
		InputMethodManager imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
		imm.hideSoftInputFromWindow(input.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
	}

	/**
	 * Shows the dialog with the text selected and brings up the keyboard shortly after.
	 */
	public TextInputDialogBuilder showAndFocus() {
		input.selectAll();
		dialog.show();
		// new Handler() binds to the calling thread's Looper, so this must run on a thread that
		// has one, normally the UI thread. The keyboard request runs 10 ms after show returns.
		new Handler().postDelayed(new Runnable() {
			public void run() {
				showKeyboard();
			}
		}, 10);
		return this;
	}

	/**
	 * Hides any soft keyboard for the field's window first, then asks for the keyboard to be shown
	 * for the field.
	 */
	public void showKeyboard(){
		InputMethodManager imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
		imm.hideSoftInputFromWindow(input.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
		imm.showSoftInput(input, 0);
	}
}
