/*
 * Shows a dialog whose ListItem entries are laid out in two grid columns, with an icon above each
 * label. Tapping an entry closes the dialog and reports the entry's position and id to a Listener.
 * The ListAdapter builds and recycles the cell views.
 */
package jp.gr.java_conf.pepperretas.android.util;

import android.app.AlertDialog;
import android.content.Context;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.util.TypedValue;
import android.view.ContextThemeWrapper;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

public class MenuDialogBuilder {
	public static class ListItem {
		public final int    id;
		public final String text;
		public final int    iconRes;
		public final int	tint;

		/**
		 * iconRes_ is unboxed here, so it must not be null; a tint of 0 means the icon is drawn
		 * untinted.
		 */
		public ListItem(int id_, String text_, Integer iconRes_, int tint_) {
			id    = id_;
			text  = text_;
			iconRes = iconRes_;
			tint = tint_;
		}

		@Override
		public String toString() {
			return text;
		}
	}

	public interface Listener {
		void onItemSelected(int index, int id);
	}


	public static void showMenuDialog(Context context, Listener lsn, String title, ListItem[] items) {
		AlertDialog.Builder mb = new AlertDialog.Builder(new ContextThemeWrapper(context, 2131558562));
		if (title != null){
			mb.setTitle(title);
		}

		GridView gridView = new GridView(context);
		final ListAdapter adapter = new ListAdapter(context, items);

		int columnNum = 2;
		gridView.setNumColumns(columnNum);

		gridView.setAdapter(adapter);
		mb.setView(gridView);
		final AlertDialog dialog = mb.create();

		// The dialog is dismissed before the listener runs. The id comes from the item at the
		// tapped position, so it can differ from that position.
		gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
				dialog.dismiss();
				lsn.onItemSelected(i, adapter.getItem(i).id);
			}
		});

		dialog.show();
	}

	// -----------------------------------------------------------------------------------

	public static class ListAdapter extends ArrayAdapter<ListItem> {
		/**
		 * Keeps a cell's label and icon views in the cell's tag, so a recycled cell can be filled
		 * without searching its children.
		 */
		static class ViewHolder {
			TextView label;
			ImageView icon;
		}

		private Context context = null;
		public ListAdapter(Context context, ListItem[] data) {
			super(context, 0, data);
			this.context = context;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent ) {
			View view;

			// Sizes are scaled by density and rounded to the nearest pixel: at density 2, padding
			// is (int)(10.5) = 10 and the icon is (int)(70.5) = 70.
			float density = context.getResources().getDisplayMetrics().density;
			int padding = (int)(5 * density+0.5f);
			int iconSize = (int)(35 * density+0.5f);

			if ( null == convertView ) {
				view = new LinearLayout(context);
				ViewHolder holder = new ViewHolder();

				holder.label = new TextView(context);
				holder.label.setGravity(Gravity.CENTER);
				holder.label.setTextSize(TypedValue.COMPLEX_UNIT_SP, 15);
				holder.label.setTextColor(context.getResources().getColor(2131034214));
				holder.label.setPadding(0, padding, 0, 0);
				holder.icon = new ImageView(context);
				LinearLayout.LayoutParams iconLayout = new LinearLayout.LayoutParams(iconSize,iconSize);
				LinearLayout.LayoutParams textLayout = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,ViewGroup.LayoutParams.WRAP_CONTENT);
				iconLayout.gravity = Gravity.CENTER;
				textLayout.gravity = Gravity.CENTER;
				((LinearLayout)view).setOrientation(LinearLayout.VERTICAL);
				((LinearLayout)view).addView(holder.icon,iconLayout);
				((LinearLayout)view).addView(holder.label, textLayout);
				// Vertical padding is three times the horizontal padding, e.g. 30 versus 10 pixels
				// at density 2.
				view.setPadding(padding, padding * 3, padding, padding * 3);
				view.setTag(holder);
			} else {
				view = convertView;
			}

			// New and recycled cells both reach this point, so label and icon are refilled here
			// for the current position.
			ViewHolder holder = (ViewHolder) view.getTag();
			ListItem entry = getItem(position);
			if ( null != entry ) {
				holder.label.setText(entry.text);

				Drawable icon = context.getResources().getDrawable(entry.iconRes);

				if(entry.tint != 0){
					// mutate gives this drawable its own state, so the color filter does not tint
					// other drawables loaded from the same resource.
					icon.mutate().setColorFilter(entry.tint, PorterDuff.Mode.SRC_ATOP);
				}
				holder.icon.setImageDrawable(icon);
			}

			return view;
		}
	}
}
