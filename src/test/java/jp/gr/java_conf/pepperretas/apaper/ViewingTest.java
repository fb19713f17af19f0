/*
 * Drives a started PaperActivity with synthetic one- and two-finger MotionEvents and checks how
 * viewing and writing respond. One-finger drags pan the view, pinches change its scale, and later
 * strokes must land at the paper point under the finger. The tests also cover the zoom tool view,
 * where a two-finger left swipe moves its box down by a height that depends on a setting. Every
 * test starts from the state AppStartTest.start() leaves, so the expected numbers assume that
 * starting view and default layout.
 */
package jp.gr.java_conf.pepperretas.apaper;

import static jp.gr.java_conf.pepperretas.apaper.WritingTest.drag;
import static jp.gr.java_conf.pepperretas.apaper.WritingTest.last;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import jp.gr.java_conf.pepperretas.android.util.Box;
import jp.gr.java_conf.pepperretas.android.util.Point;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ViewingTest {
	/**
	 * Fresh per test from setUp; the document and its paper view are read once, so a test that
	 * swaps them would need to re-read these.
	 */
	private PaperActivity activity;
	private PaperEditor document;
	private View paper;

	@Before
	public void setUp() throws Exception {
		activity = AppStartTest.start();
		document = activity.document;
		paper = document.state.paperView;
	}

	/**
	 * Builds a MotionEvent carrying two finger pointers with ids 0 and 1, so the touch code sees a
	 * real pinch or swipe rather than two separate touches.
	 */
	private static MotionEvent twoFingers(int action, float x0, float y0, float x1, float y1) {
		MotionEvent.PointerProperties[] properties = new MotionEvent.PointerProperties[2];
		MotionEvent.PointerCoords[] coords = new MotionEvent.PointerCoords[2];
		float[] xy = { x0, y0, x1, y1 };
		for (int i = 0; i < 2; i++) {
			properties[i] = new MotionEvent.PointerProperties();
			properties[i].id = i;
			properties[i].toolType = MotionEvent.TOOL_TYPE_FINGER;
			coords[i] = new MotionEvent.PointerCoords();
			coords[i].x = xy[2 * i];
			coords[i].y = xy[2 * i + 1];
		}
		long t = SystemClock.uptimeMillis();
		// Pointer count 2, no meta or button state, precision 1 and no device, edge or source
		// flags; only the action and the coordinates vary between calls.
		return MotionEvent.obtain(t, t, action, 2, properties, coords, 0, 0, 1, 1, 0, 0, 0, 0);
	}

	/**
	 * Pointer-down and pointer-up with pointer index 1 packed into the action, i.e. the second
	 * finger arriving or leaving while the first stays down.
	 */
	private static final int SECOND_DOWN = MotionEvent.ACTION_POINTER_DOWN | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT);
	private static final int SECOND_UP = MotionEvent.ACTION_POINTER_UP | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT);

	@Test
	public void viewingPansAndZoomsAndWritingLandsUnderTheFinger() {
		activity.findViewById(R.id.drawing_button).performClick();
		// With the drawing button toggled to viewing, a drag of +30, +40 pans the view's centre by
		// exactly that and writes no stroke.
		drag(paper, 100, 100, 130, 140);
		PaperEditor.Attitude attitude = document.state.view.attitude;
		assertEquals(30, attitude.getCenter().getX(), 0.01);
		assertEquals(40, attitude.getCenter().getY(), 0.01);
		assertEquals(0, document.history.stack.drawn_objs.size());

		float midX = paper.getWidth() / 2f, midY = paper.getHeight() / 2f;
		// Pinch about the view's middle: the fingers start 100 px apart and end 200 px apart, so
		// the expected scale is 200 / 100 = 2.
		paper.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, midX - 50, midY, 0));
		paper.dispatchTouchEvent(twoFingers(SECOND_DOWN, midX - 50, midY, midX + 50, midY));
		paper.dispatchTouchEvent(twoFingers(MotionEvent.ACTION_MOVE, midX - 100, midY, midX + 100, midY));
		paper.dispatchTouchEvent(twoFingers(SECOND_UP, midX - 100, midY, midX + 100, midY));
		paper.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, midX - 100, midY, 0));
		assertEquals(2, attitude.getScale(), 0.001);

		activity.findViewById(R.id.drawing_button).performClick();
		drag(paper, 200, 300, 250, 300);
		// Back in writing mode, a view point maps to paper as (view − centre) × baseScale / scale,
		// the scale being 2 here; e.g. x = (200 − 30) × baseScale / 2.
		Point written = last(activity).getVertex(0);
		Point center = attitude.getCenter();
		assertEquals((200 - center.getX()) * PaperEditor.baseScale / 2, written.getX(), 0.01);
		assertEquals((300 - center.getY()) * PaperEditor.baseScale / 2, written.getY(), 0.01);
	}

	private void toggleTools() {
		activity.toolToggleButton.performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void zoomViewWritesInsideTheMarkedBoxAndCollapses() {
		toggleTools();
		assertTrue(activity.toolsExpanded);
		PaperEditor.ZoomView zoom = document.state.toolView;
		assertTrue(zoom.getHeight() > 0);
		// Renders the paper view itself to check that the zoom box is marked on it; the test
		// expects this blue at pixel (0, 20).
		Bitmap shown = Bitmap.createBitmap(paper.getWidth(), paper.getHeight(), Bitmap.Config.ARGB_8888);
		paper.draw(new Canvas(shown));
		assertEquals(0xFF1E88E5, shown.getPixel(0, 20));

		Box box = zoom.bounds.box;
		// Paper units per zoom-view pixel, so a touch at (10, 20) in the zoom view should start a
		// stroke at box.left + 10 × scale, box.top + 20 × scale.
		float scale = box.getWidth() / zoom.getWidth();
		drag(zoom, 10, 20, 100, 20);
		Point start = last(activity).getVertex(0);
		assertEquals(box.getLeft() + 10 * scale, start.getX(), 0.01);
		assertEquals(box.getTop() + 20 * scale, start.getY(), 0.01);
		assertEquals(document.tools.pens.current.getWidth(), last(activity).getWidth(), 0);

		toggleTools();
		assertFalse(activity.toolsExpanded);
		assertEquals(0, zoom.getHeight());
	}

	/** A finger's tap at the centre of v, through the window as the screen delivers it. */
	private void tap(View v) {
		// Dispatches through the decor view at window coordinates, so the window's own hit testing
		// must find the button, as on a device.
		int[] at = new int[2];
		v.getLocationInWindow(at);
		float x = at[0] + v.getWidth() / 2f, y = at[1] + v.getHeight() / 2f;
		View window = activity.getWindow().getDecorView();
		long t = SystemClock.uptimeMillis();
		window.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
		window.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, x, y, 0));
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void everyShapeButtonAndTheToolToggleTakeATapOnTheTabletScreen() {
		for (int i = 0; i < activity.shapeViews.length; i++) {
			tap(activity.shapeViews[i]);
			assertEquals(document.tools.shapes.modes[i], document.tools.shapes.current);
		}
		tap(activity.toolToggleButton);
		assertTrue(activity.toolsExpanded);
		tap(activity.toolToggleButton);
		assertFalse(activity.toolsExpanded);
	}

	/**
	 * Performs a two-finger swipe 150 px to the left inside the zoom view under the given setting.
	 * It then checks that the box returned to left 0 and gives how far its top moved down.
	 */
	private float returnBy(ReturnHeight height) {
		PaperActivity.settings.returnHeight = height;
		View zoom = document.state.toolView;
		Box box = document.state.toolView.bounds.box;
		float top = box.getTop();
		zoom.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 200, 30, 0));
		zoom.dispatchTouchEvent(twoFingers(SECOND_DOWN, 200, 30, 220, 60));
		zoom.dispatchTouchEvent(twoFingers(MotionEvent.ACTION_MOVE, 50, 30, 70, 60));
		zoom.dispatchTouchEvent(twoFingers(SECOND_UP, 50, 30, 70, 60));
		zoom.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 50, 30, 0));
		assertEquals(0, box.getLeft(), 0.01);
		return box.getTop() - top;
	}

	@Test
	public void twoFingerLeftSwipeReturnsTheBoxByTheChosenHeight() {
		toggleTools();
		Box box = document.state.toolView.bounds.box;
		// Starts the box at 500 across and 0 down with its own size, so each return can be checked
		// against a left of 0.
		box.set(500, 500 + box.getWidth(), 0, box.getHeight());
		float h = box.getHeight();
		// The box keeps moving between calls, so each result is the step of one swipe: 80 % or 100
		// % of the box height, or the 300-unit rule period from the default layout.
		assertEquals(h * 0.8f, returnBy(ReturnHeight.ZOOM_VIEW_HEIGHT_80), 0.01);
		assertEquals(h, returnBy(ReturnHeight.ZOOM_VIEW_HEIGHT_100), 0.01);
		assertEquals(300, returnBy(ReturnHeight.RULE_LINE_HEIGHT_100), 0.01);
		// AUTO follows the rule period while the paper is ruled and falls back to 80 % of the box
		// height once the rule mode is NONE.
		assertEquals(300, returnBy(ReturnHeight.AUTO), 0.01);
		document.background.setRuleMode(RuleMode.NONE);
		assertEquals(h * 0.8f, returnBy(ReturnHeight.AUTO), 0.01);
		assertEquals(0, document.history.stack.drawn_objs.size());
	}
}
