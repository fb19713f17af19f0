/*
 * A drop-down popup that lists text items, each pairing a label with a Runnable and an enabled
 * flag. addItem appends an item and returns its index, which setItemEnabled takes later. Tapping
 * an enabled row runs its action and closes the popup. A static flag, shared by all instances,
 * records whether one is shown: showAsDropDown sets it and dismiss clears it.
 */
package jp.gr.java_conf.pepperretas.android.util;

import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import jp.gr.java_conf.pepperretas.apaper.aPaperApplication;

public class PopupMenuWindow extends PopupWindow {
	/**
	 * Both sizes are computed once when the class loads and are used for every row and for the
	 * window.
	 */
	public static final int ITEM_MIN_HEIGHT = (int)aPaperApplication.toPixels(40f);
	public static final int WINDOW_WIDTH = (int)aPaperApplication.toPixels(150f);
	private class MenuItem {
		private String    label;
		private Runnable action;
		private boolean enabled;

		public MenuItem(String label_, Runnable action_) {
			enabled = true;
			label = label_;
			action = action_;
		}

		public MenuItem invoke() {
			action.run();
			return this;
		}

		public String getLabel() {
			return label;
		}

		public boolean isEnabled() {
			return enabled;
		}

		public MenuItem setEnabled(boolean b) {
			enabled = b;
			return this;
		}

		@Override
		public String toString() {
			return getLabel();
		}
	}

	private ArrayAdapter<MenuItem> adapter;
	private Context context;
	public static boolean showing = false;
	private ListView listView;
	public PopupMenuWindow(Context context_){
		super(context_);
		context = context_;

		adapter = new ArrayAdapter<MenuItem>(context, android.R.layout.simple_list_item_1, android.R.id.text1) {
			// A recycled row is reused as a TextView. A new row gets padding scaled by density,
			// e.g. (int)(5*1.5+0.5) = 8 pixels at density 1.5.
			@Override
			public View getView(int position, View view, ViewGroup parent) {
				MenuItem item = getItem(position);
				TextView textView;
				if (view != null) {
					textView = (TextView)view;

				} else {
					float density = context.getResources().getDisplayMetrics().density;
					int padding = (int)(5 * density+0.5f);

					textView = new TextView(context);
					textView.setGravity(Gravity.CENTER_VERTICAL|Gravity.LEFT);
					textView.setMinimumHeight(ITEM_MIN_HEIGHT);
					textView.setWidth(WINDOW_WIDTH);
					textView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 20f);
					textView.setPadding(padding, padding, padding, padding);
					textView.setBackground(context.getResources().getDrawable(2131165315));
				}
				// A recycled row gets this position's label and color too.
				textView.setText(item.getLabel());
				textView.setTextColor(
						getItem(position).isEnabled()
						? context.getResources().getColor(2131034214)
								: context.getResources().getColor(2131034155));

				return textView;
			}
			// Reporting a row as disabled stops the list from delivering clicks for it, so its
			// action cannot run.
			@Override
			public boolean isEnabled(int position) {
				return getItem(position).isEnabled();
			}
		};

		setWidth(WINDOW_WIDTH);
		setHeight(LinearLayout.LayoutParams.WRAP_CONTENT);
		setBackgroundDrawable(context.getResources().getDrawable(2131165314));
		setOutsideTouchable(true);
		setFocusable(true);

		listView = new ListView(context);
		listView.setAdapter(adapter);
		listView.setDivider(new ColorDrawable(context.getResources().getColor(2131034211)));
		listView.setDividerHeight(1);
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
				// The action runs before the popup is dismissed, so it still sees showing as true.
				adapter.getItem(i).invoke();
				dismiss();
			}
		});

		setContentView(listView);
	}


	/**
	 * Add an item to the menu with the given label and action
	 */
	public int addItem(String label, Runnable action){
		// The returned index is the item's position in the adapter, starting at 0 for the first
		// item.
		MenuItem item = new MenuItem(label, action);
		adapter.add(item);
		return adapter.getCount()-1;
	}
	public int getItemCount(){
		return adapter.getCount();
	}
	/**
	 * Clears the shared flag before closing, on every path that calls this method, including a row
	 * tap.
	 */
	public void dismiss(){
		showing = false;
		super.dismiss();
	}
	/**
	 * notifyDataSetChanged makes the list redraw, so the row's color and clickability follow the
	 * new flag.
	 */
	public void setItemEnabled(int i, boolean b){
		adapter.getItem(i).setEnabled(b);
		adapter.notifyDataSetChanged();
	}

	public void showAsDropDown(View anchor, int xOff, int yOff){
		super.showAsDropDown(anchor, xOff, yOff);
		showing = true;
	}
}
