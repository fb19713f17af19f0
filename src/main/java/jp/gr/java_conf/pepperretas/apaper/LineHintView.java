package jp.gr.java_conf.pepperretas.apaper;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;

/**
 * The eraser's button: a dot as wide as the eraser at the lower left, under the icon.
 */
class LineHintView extends BitmapChoiceView {
	final PaperEditor.Tools.Shapes shapes;

	public LineHintView(Context context, Bitmap bitmap, PaperEditor.Tools.Shapes shapes) {
		super(context, bitmap);
		this.shapes = shapes;
	}

	@Override
	protected void onDraw(Canvas canvas) {
		drawBackground(canvas);
		Paint p = new Paint();
		p.setAntiAlias(true);
		p.setColor(0xFF616161);
		float r = shapes.eraserWidth / PaperEditor.baseScale / 2;
		canvas.drawCircle(padding + r, getHeight() * PaperLineView.linePosition.getY(), r, p);
		drawImage(canvas);
	}
}
