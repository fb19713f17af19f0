package jp.gr.java_conf.pepperretas.apaper;

import java.util.EventListener;

import jp.gr.java_conf.pepperretas.android.util.Point;

/**
 * Interface definition for an wrapper of callbacks to be invoked when a gesture have been performed on a
 * canvas.
 */

public interface CanvasGestureListener extends EventListener
{
	/**
	 * Each callback returns a boolean to the code that dispatches it; what that result means is
	 * decided there, not here.
	 */
	boolean isDrawing();

	boolean onDrawStart(Point p);

	boolean onDrawMove(Point p);

	boolean onDrawEnd(Point p);

	boolean onTap(Point p);

	boolean onRegionDrag(Point e, Point p);

	boolean onLongPress(Point e);

	boolean onSwipe(Point s, Point e);


	boolean onDoubleTap(Point e);

	boolean onHover(Point e);

	boolean onTouchCancel(Point e);

	boolean onFlingRange(Point sd, Point ed);

	boolean onPanRange(Point sd, Point ed);

	boolean onScrollTo(Point ed);

	/**
	 * canScroll and canZoom take no point, so they read as queries rather than gesture events.
	 */
	boolean canScroll();


	boolean onSelectRange(Point sd, Point ed);

	boolean canZoom();

	boolean onZoomScale(float scaleFactor);
}
