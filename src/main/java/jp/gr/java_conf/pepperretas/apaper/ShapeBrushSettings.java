/*
 * Holds an eraser width chosen in the popup in pendingWidth, and copies it to shapes.eraserWidth
 * only through OK. A width button sets pendingWidth and moves the tick with refresh, while shapes
 * is left unchanged. OK sets eraserWidth and resets the shape tool. Cancel calls prepare, which
 * reloads pendingWidth from eraserWidth, so a reopened popup shows the width in force.
 */
package jp.gr.java_conf.pepperretas.apaper;

import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.view.ContextThemeWrapper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;

import java.util.ArrayList;

/**
 * The eraser's settings popup: its width buttons choose a width, which OK (ConfirmDismissDialog)
 * applies and Cancel (ConfirmNegativeDialog) drops.
 */
class ShapeBrushSettings {
	final PaperActivity activity;
	final PaperEditor.Tools.Shapes shapes;
	final PopupWindow popup;
	/** The same window as popup. */
	final PopupWindow dialog;
	/**
	 * Holds the choice until OK applies it or Cancel drops it.
	 */
	float pendingWidth;
	private final ArrayList<Button> widthButtons = new ArrayList<Button>();

	ShapeBrushSettings(PaperActivity activity, PaperEditor.Tools.Shapes shapes) {
		this.activity = activity;
		this.shapes = shapes;
		LinearLayout layout = new LinearLayout(activity);
		layout.setOrientation(LinearLayout.VERTICAL);
		TextView title = new TextView(activity);
		title.setText(R.string.eraser_width);
		layout.addView(title);
		LinearLayout widthRow = new LinearLayout(activity);
		// Each listener captures its own final width value from eraserWidths.
		for (final float width : shapes.eraserWidths) {
			Button button = new Button(activity);
			button.setOnClickListener(new View.OnClickListener() {
				@Override public void onClick(View v) {
					pendingWidth = width;
					refresh();
				}
			});
			widthRow.addView(button);
			widthButtons.add(button);
		}
		layout.addView(widthRow);
		LinearLayout actionRow = new LinearLayout(activity);
		Button ok = new ConfirmDismissDialog(this, activity, R.style.DialogBaseTheme).button;
		ok.setText(R.string.confirm);
		Button cancel = new ConfirmNegativeDialog(this, activity, R.style.DialogBaseTheme).button;
		cancel.setText(R.string.negative);
		actionRow.addView(ok);
		actionRow.addView(cancel);
		layout.addView(actionRow);
		popup = new PopupWindow(layout, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, true);
		popup.setBackgroundDrawable(new ColorDrawable(0xFFFAFAFA));
		popup.setOutsideTouchable(true);
		dialog = popup;
		// Sets pendingWidth before the popup is first shown, so the tick starts on the current
		// eraser width.
		prepare();
	}

	/** Starts the popup from the eraser's current width. */
	void prepare() {
		pendingWidth = shapes.eraserWidth;
		refresh();
	}

	private void refresh() {
		// The float test is exact, so if eraserWidth is 8.0 but the widths are 4, 10 and 20, no
		// button gets a tick.
		for (int i = 0; i < widthButtons.size(); i++)
			widthButtons.get(i).setText(String.format("%s%.0f",
					(shapes.eraserWidths[i] == pendingWidth) ? "✓" : "", shapes.eraserWidths[i]));
	}

	/** Applies the chosen width. */
	class ConfirmDialogBase {
		final Button button;

		ConfirmDialogBase(Context context, int theme) {
			button = new Button(new ContextThemeWrapper(context, theme));
			button.setOnClickListener(new View.OnClickListener() {
				@Override public void onClick(View v) { onAction(); }
			});
		}

		protected void onAction() {
			// Cancel's subclass replaces this whole method, so Cancel never writes eraserWidth or
			// resets the tool.
			shapes.eraserWidth = pendingWidth;
			activity.resetShapeTool();
		}
	}

	/** Drops the chosen width. */
	class ConfirmNegativeBase extends ConfirmDialogBase {
		ConfirmNegativeBase(Context context, int theme) {
			super(context, theme);
		}

		@Override
		protected void onAction() {
			// Throws away the pending choice and re-marks the buttons from the stored width.
			prepare();
		}
	}
}
