/*
 * Serializable snapshot of a PaperEditor. populateFrom copies the title, background rules, drawing
 * history, pen palettes, view position and a PNG thumbnail into plain fields, and restoreTo writes
 * them back into an editor. The constructor always populates, so each instance starts as a full
 * capture of one editor. restoreTo rebuilds the background and history from this object, restores
 * as many pens as both sides have, and sets the view. Last, it patches the eraser objects in
 * papers saved with version code 8 or older.
 */
package jp.gr.java_conf.pepperretas.apaper;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.ByteArrayOutputStream;
import java.io.Serializable;
import java.util.ArrayList;

import jp.gr.java_conf.pepperretas.android.util.Point;

class PaperData implements Serializable {
	protected static final long serialVersionUID = 1L;
	
	/**
	 * Set to the app's VERSION_CODE on every save. restoreTo compares it to decide which
	 * migrations a loaded paper needs.
	 */
	int version_code;

	String paper_name;
	String args; //currently dummy field

	int background_color;
	RuleMode background_rule_mode;
	int background_rule_color;
	float background_rule_period, background_rule_width;
	
	/**
	 * Position in drawn_objs up to which objects count as drawn; migrateEraserLayers checks the
	 * erasers at or before it.
	 */
	int drawn_step;
	ArrayList<DrawObject> drawn_objs = new ArrayList<DrawObject>();
	
	//from palette
	float[] palette_selection_width;
	/**
	 * One entry per pen; the six palette arrays are indexed alike and sized from the editor's pen
	 * count in populateFrom.
	 */
	int[] palette_selection_color_index;

	float[] palette_width_min;
	float[] palette_width_max;
	float[][] palette_width_button_values;
	
	int[][] palette_color_button_values;
	
	//from tool and view state
	Point viewAttitude_center;
	float viewAttitude_scale, viewAttitude_rotation;

	ArrayList<?> viewMarkerDatas; //currently dummy field

	byte[] thumbnail_bitmap_array;
	public PaperData(PaperEditor paperEditor) {
		populateFrom(paperEditor);
	}

	/**
	 * For papers written with version code 8 or lower, calls restoreErased on each StrongEraser
	 * and marks it checked only if its index is at or before drawn_step. For example, with
	 * drawn_step 4, an eraser at index 2 is checked and one at index 6 is not. It reads the
	 * editor's history, so it must run after restoreTo has rebuilt that history.
	 */
	private void migrateEraserLayers(PaperEditor paperEditor)
	{
		if (version_code <= 8)
		{
			for (int i = 0; i < paperEditor.history.stack.drawn_objs.size(); i++)
			{
				DrawObject obj = paperEditor.history.stack.get(i);
				if (obj instanceof StrongEraser)
				{
					((StrongEraser)(obj)).restoreErased();
					if (i <= paperEditor.history.stack.drawn_step)
						((StrongEraser)(obj)).setChecked(true);
					else
						((StrongEraser)(obj)).setChecked(false);
				}
			}
		}
	}

	/**
	 * PNG is lossless, and the stream buffers the whole encoded image in memory before returning
	 * it.
	 */
	private byte[] compressBitmap(Bitmap bitmap) {
		ByteArrayOutputStream baos = new ByteArrayOutputStream();  
		bitmap.compress(Bitmap.CompressFormat.PNG, 100, baos);
		return baos.toByteArray();
	}
	
	public void restoreTo(PaperEditor paperEditor) {
		paperEditor.title = paper_name;
		
		paperEditor.background = paperEditor.new RuleSettings(this);
		paperEditor.history = paperEditor.new History(this);
		
		// Pen counts can differ between the saved paper and the editor. With 3 saved pens and 5 in
		// the editor, only pens 0 to 2 are restored and pens 3 and 4 keep their current values;
		// extra saved entries are ignored.
		int maxPenEntries = Math.min(palette_selection_width.length, paperEditor.tools.pens.entries.length);
		for (int i = 0; i < maxPenEntries; i++)
		{
			paperEditor.tools.pens.entries[i].values = paperEditor.tools.pens.entries[i].new StyleValues
					( palette_width_min[i]
					, palette_width_max[i]
					, palette_width_button_values[i]
					, palette_color_button_values[i]
					);
			// Set after the StyleValues are built, so the color index applies to the restored
			// color buttons.
			paperEditor.tools.pens.entries[i].values.setColorIndex(palette_selection_color_index[i]);
			paperEditor.tools.pens.entries[i].values.setWidth(palette_selection_width[i]);
		};
		
		paperEditor.state.view.attitude.setCenter(viewAttitude_center);
		paperEditor.state.view.attitude.setScale(viewAttitude_scale);
		paperEditor.state.view.attitude.setRotation(viewAttitude_rotation);
		
		// Runs last because it walks the history installed above.
		migrateEraserLayers(paperEditor);
	}
	
	/**
	 * Decodes a new Bitmap on every call; returns null when no thumbnail was stored.
	 */
	public Bitmap getThumbnail() {
		if (thumbnail_bitmap_array == null)
			return null;
		else
			return BitmapFactory.decodeByteArray(thumbnail_bitmap_array, 0, thumbnail_bitmap_array.length);
	}
	
	public void populateFrom(PaperEditor paperEditor) {
		version_code = aPaperApplication.VERSION_CODE;
		final int THUMBNAIL_MAX_WIDTH = 480;
		// Rendered and stored on every save, so the thumbnail matches the drawing at the time of
		// capture.
		thumbnail_bitmap_array = compressBitmap(paperEditor.renderBitmap(null, THUMBNAIL_MAX_WIDTH, ImageBase.SCREEN));
		
		paper_name = paperEditor.title;
		args = "";
		
		background_color = paperEditor.background.color;
		background_rule_mode = paperEditor.background.getRuleMode();
		background_rule_color = paperEditor.background.getRulePaint(1.0f).getColor();
		background_rule_period = paperEditor.background.getPeriod();
		background_rule_width = paperEditor.background.getRuleWidth();
		
		// Holds the editor's own list, not a copy, so changes made to it before serialization are
		// also written.
		drawn_objs = paperEditor.history.stack.drawn_objs;
		drawn_step = paperEditor.history.stack.drawn_step;

		int numPenEntries = paperEditor.tools.pens.entries.length;
		palette_selection_width = new float[numPenEntries];
		palette_selection_color_index = new int[numPenEntries];
		palette_width_min = new float[numPenEntries];
		palette_width_max = new float[numPenEntries];
		palette_width_button_values = new float[numPenEntries][];
		palette_color_button_values = new int[numPenEntries][];
		for (int i = 0; i < numPenEntries; i++)
		{
			palette_selection_width[i] = paperEditor.tools.pens.entries[i].values.width;
			palette_selection_color_index[i] = paperEditor.tools.pens.entries[i].values.colorIndex;
			palette_width_min[i] = paperEditor.tools.pens.entries[i].values.getWidthMin();
			palette_width_max[i] = paperEditor.tools.pens.entries[i].values.getWidthMax();
			palette_width_button_values[i] = paperEditor.tools.pens.entries[i].values.getWidthButtons();
			palette_color_button_values[i] = paperEditor.tools.pens.entries[i].values.getColorButtons();
		}

		viewAttitude_center = paperEditor.state.view.attitude.getCenter();
		viewAttitude_scale = paperEditor.state.view.attitude.getScale();
		viewAttitude_rotation = paperEditor.state.view.attitude.getRotation();
	}
};
