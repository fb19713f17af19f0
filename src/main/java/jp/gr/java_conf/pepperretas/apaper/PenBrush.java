/*
 * Builds one pen's popup from two rows of buttons, and keeps every button in one list whose
 * position is its index. Colours come first, then widths, then a close button that is not in the
 * list. A click goes from ChoiceDialog's listener to onAction; IndexedChoiceDialog sends it on to
 * onItemChosen, which subclasses such as WidthChoiceDialog override to call selectIndex.
 * selectIndex updates pen.values, and refresh then marks the current choice.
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

import java.util.ArrayList;

/**
 * A pen's panel: a popup with the pen's colour buttons (chosen through ColorChoiceDialog), its
 * width buttons (WidthChoiceDialog, indexed after the colours) and a close button
 * (ChoiceDismissDialog).
 */
class PenBrush {
	final PaperActivity activity;
	final PaperEditor.Tools.Pen pen;
	final PopupWindow popup;
	/** The same window as popup. */
	final PopupWindow dialog;
	/**
	 * Colour buttons sit at 0 to colours-1 and width buttons follow, so refresh and selectIndex
	 * can map a position back to the arrays from getColorButtons and getWidthButtons.
	 */
	private final ArrayList<Button> buttons = new ArrayList<Button>();

	PenBrush(PaperActivity activity, PaperEditor.Tools.Pen pen) {
		this.activity = activity;
		this.pen = pen;
		// Colour buttons are squares of 40 dp, converted to pixels.
		int size = (int) aPaperApplication.toPixels(40);
		LinearLayout layout = new LinearLayout(activity);
		layout.setOrientation(LinearLayout.VERTICAL);
		LinearLayout colorRow = new LinearLayout(activity);
		LinearLayout widthRow = new LinearLayout(activity);
		int[] colors = pen.values.getColorButtons();
		for (int i = 0; i < colors.length; i++) {
			Button button = new ColorChoiceDialog(this, activity, R.style.DialogBaseTheme).withIndex(i).button;
			button.setBackgroundColor(colors[i]);
			colorRow.addView(button, new LinearLayout.LayoutParams(size, size));
			buttons.add(button);
		}
		float[] widths = pen.values.getWidthButtons();
		for (int i = 0; i < widths.length; i++) {
			Button button = new WidthChoiceDialog(this, activity, R.style.DialogBaseTheme)
					.withIndex(colors.length + i).button;
			widthRow.addView(button);
			buttons.add(button);
		}
		Button close = new ChoiceDismissDialog(this, activity, R.style.DialogBaseTheme).button;
		close.setText(R.string.close);
		widthRow.addView(close);
		layout.addView(colorRow);
		layout.addView(widthRow);
		popup = new PopupWindow(layout, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, true);
		popup.setBackgroundDrawable(new ColorDrawable(0xFFFAFAFA));
		popup.setOutsideTouchable(true);
		dialog = popup;
		// Marks the starting colour and width before the popup is first shown.
		refresh();
	}

	/** Marks the pen's colour and width among the buttons. */
	void refresh() {
		int[] colors = pen.values.getColorButtons();
		float[] widths = pen.values.getWidthButtons();
		for (int i = 0; i < buttons.size(); i++) {
			// With 4 colours, button 2 shows a tick only if colorIndex is 2, and button 5 shows
			// widths[1]: a width of 3.0 prints as "3", or "✓3" if it equals the pen's width.
			if (i < colors.length)
				buttons.get(i).setText((i == pen.values.colorIndex) ? "✓" : "");
			else
				buttons.get(i).setText(String.format("%s%.0f", (widths[i - colors.length] == pen.values.width) ? "✓" : "",
						widths[i - colors.length]));
		}
	}

	/**
	 * Index i below the colour count chooses that colour, and recolours the selection if there is
	 * one; a larger index chooses width i - (colour count).
	 */
	void selectIndex(int index) {
		int[] colors = pen.values.getColorButtons();
		if (index < colors.length) {
			pen.values.setColorIndex(index);
			activity.document.recolorSelection(colors[index]);
		} else {
			pen.values.setWidth(pen.values.getWidthButtons()[index - colors.length]);
		}
		// The buttons are re-marked before the pen tool is reset with the new values.
		refresh();
		activity.resetPenTool(pen.penType);
	}

	/**
	 * The button takes the dialog theme through a ContextThemeWrapper, and a click on a base
	 * ChoiceDialog only refreshes the marks.
	 */
	class ChoiceDialog {
		final Button button;

		ChoiceDialog(Context context, int theme) {
			button = new Button(new ContextThemeWrapper(context, theme));
			button.setOnClickListener(new View.OnClickListener() {
				@Override public void onClick(View v) { onAction(); }
			});
		}

		protected void onAction() {
			refresh();
		}
	}

	/**
	 * The click goes to onItemChosen, which does nothing here, so a subclass has to override it to
	 * act.
	 */
	class IndexedChoiceDialog extends ChoiceDialog {
		IndexedChoiceDialog(Context context, int theme) {
			super(context, theme);
		}

		@Override
		protected void onAction() {
			onItemChosen();
		}

		protected void onItemChosen() {
		}
	}
}
