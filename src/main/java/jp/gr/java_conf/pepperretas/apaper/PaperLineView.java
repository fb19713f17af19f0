/*
 * Choice tile for a pen paper style that draws a sample stroke in the style's width and colour.
 * The stroke is drawn between the selection background and the bitmap, so the image stays on top.
 * The stroke width is the style width divided by the editor's baseScale.
 */
package jp.gr.java_conf.pepperretas.apaper;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;

import jp.gr.java_conf.pepperretas.android.util.Point;
import jp.gr.java_conf.pepperretas.apaper.PaperEditor.Tools.Pen.PaperStyle;

class PaperLineView extends BitmapChoiceView {
	
	/**
	 * Fractions of the view size. In a 100-pixel view, the sample line runs from x=0 to x=15 at
	 * y=77.5.
	 */
	static final Point linePosition = new Point(0.15f, 0.775f);
	
	PaperActivity activity;
	PaperStyle style;
	
	public PaperLineView(Context context, PaperActivity activity, Bitmap bitmap, PaperStyle style) {
		super(context, bitmap);
		this.activity = activity;
		this.style = style;
	}
	
	private void drawGuideLine(Canvas canvas) {
		float size = style.getWidth() / PaperEditor.baseScale;
		int color = style.getColor();
		
		Paint p = new Paint();
		p.setAntiAlias(true);
		p.setStyle(Paint.Style.STROKE);
		p.setStrokeCap(Paint.Cap.ROUND);
		// a wider line underneath acts as an outline for the sample line
		p.setColor(activity.document.background.color);
		// The underlay is 5 units wider, about 2.5 on each side, in the document's background
		// colour. It outlines the stroke against the selection fill.
		p.setStrokeWidth(size + aPaperApplication.toPixels(5));
		canvas.drawLine(0, getHeight() * linePosition.getY(), getWidth() * linePosition.getX(), getHeight() * linePosition.getY(), p);
		
		p.setColor(color);
		p.setStrokeWidth(size);
		canvas.drawLine(0, getHeight() * linePosition.getY(), getWidth() * linePosition.getX(), getHeight() * linePosition.getY(), p);
	}
	
	@Override
	protected void onDraw(Canvas canvas) {
		// Replaces BitmapChoiceView.onDraw so the guide line can go between background and image;
		// the superclass draw is not called.
		drawBackground(canvas);
		drawGuideLine(canvas);
		drawImage(canvas);
	}
}
