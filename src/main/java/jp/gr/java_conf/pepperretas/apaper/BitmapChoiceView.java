/*
 * Choice tile of a fixed 50-unit square size, converted by aPaperApplication.toPixels, that shows
 * a bitmap centred in the view. When selected, it fills with the text colour before the image is
 * drawn, so the bitmap sits on the highlight. A bitmap smaller than the padded area is drawn at
 * natural size; any other bitmap is scaled down uniformly to fit inside the padding.
 */
package jp.gr.java_conf.pepperretas.apaper;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;

import jp.gr.java_conf.pepperretas.android.util.ChoiceView;

class BitmapChoiceView extends ChoiceView {
	
	/**
	 * Margin kept on each side between a scaled bitmap and the view edges.
	 */
	static int padding = (int)aPaperApplication.toPixels(5);
	static int textColor;
	
	Bitmap bitmap;
	
	public BitmapChoiceView(Context context, Bitmap bitmap) {
		super(context, (int)aPaperApplication.toPixels(50), (int)aPaperApplication.toPixels(50));
		// Static, so all instances share it, and each new instance reloads it from resources.
		textColor = context.getResources().getColor(R.color.text);
		
		this.bitmap = bitmap;
	}
	
	protected void drawBackground(Canvas canvas) {
		if (selected) canvas.drawColor(textColor);
	}
	
	protected void drawImage(Canvas canvas) {
		if (bitmap != null) {
			// Strict comparison: a bitmap exactly as large as the padded area goes through the
			// scaling branch.
			if (bitmap.getWidth() < getWidth() - padding * 2 && bitmap.getHeight() < getHeight() - padding * 2) {
				canvas.drawBitmap(bitmap, (getWidth() - bitmap.getWidth()) / 2.0f, (getHeight() - bitmap.getHeight()) / 2.0f, null);
				
			} else {
				canvas.save();
				
				// shrink the bitmap to fit inside the padded view, keeping its aspect ratio
				float scale;
				// A bitmap proportionally taller than the view is limited by height, otherwise by
				// width. For a 100×100 view with padding 5 and a 200×100 bitmap, 0.5 < 1, so scale
				// = 90/200 = 0.45.
				if ((float)bitmap.getHeight() / bitmap.getWidth() > (float)getHeight() / getWidth())
					scale = (float)(getHeight() - padding * 2) / bitmap.getHeight();
				else scale = (float)(getWidth() - padding * 2) / bitmap.getWidth();
				canvas.scale(scale, scale);
				
				// Offsets are in scaled coordinates. For the example, left = (100/0.45 − 200)/2 ≈
				// 11.1 and top ≈ 61.1, which land at 5 and 27.5 view pixels, so the 90×45 result
				// is centred.
				float bitmapLeft = ((float)getWidth() / scale - bitmap.getWidth()) / 2;
				float bitmapTop = ((float)getHeight() / scale - bitmap.getHeight()) / 2;
				canvas.drawBitmap(bitmap, bitmapLeft, bitmapTop, null);
				
				// Restoring drops the scale so it does not affect later drawing on this canvas.
				canvas.restore();
			}
		}
	}
	
	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		drawBackground(canvas);
		drawImage(canvas);
	}
	
	public void refresh() {
		invalidate();
	}
	
	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		// The fit depends on the view size, so a resize needs a redraw.
		invalidate();
	}
}
