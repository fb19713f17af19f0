/*
 * Writes on a started PaperActivity through touch and button clicks and checks what lands in the
 * document history. The checks cover ink and marker strokes, the pen panel's colour and width
 * choices, undo and redo, and the default layouts. They also check background rules and bitmaps
 * rendered at several bases and sizes. drag and last are shared with ViewingTest: drag feeds a
 * down, moves and an up to a view, and last reads the object at the history's current step.
 * InkStroke's envelope is tested directly without an activity.
 */
package jp.gr.java_conf.pepperretas.apaper;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.PopupWindow;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.nio.ByteBuffer;

import jp.gr.java_conf.pepperretas.android.util.Point;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class WritingTest {
	/** A touch drag through the given view coordinates (x, y pairs). */
	static void drag(View view, float... xy) {
		// Needs at least one x, y pair. Move times grow with the array index and the up comes
		// last, so event times stay ordered.
		long t = SystemClock.uptimeMillis();
		view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, xy[0], xy[1], 0));
		for (int i = 2; i < xy.length; i += 2)
			view.dispatchTouchEvent(MotionEvent.obtain(t, t + i, MotionEvent.ACTION_MOVE, xy[i], xy[i + 1], 0));
		view.dispatchTouchEvent(MotionEvent.obtain(t, t + xy.length, MotionEvent.ACTION_UP, xy[xy.length - 2], xy[xy.length - 1], 0));
	}

	static DrawObject last(PaperActivity activity) {
		// drawn_step indexes the newest object still in effect, so after an undo this gives the
		// one before the undone stroke.
		PaperEditor.History.Stack stack = activity.document.history.stack;
		return stack.get(stack.drawn_step);
	}

	@Test
	public void dragWritesAnInkStrokeInThePensStyle() throws Exception {
		PaperActivity activity = AppStartTest.start();
		PaperEditor.Tools.Pen pen = activity.document.tools.pens.entries[0];
		drag(activity.document.state.paperView, 20, 100, 60, 110, 120, 100);
		DrawObject stroke = last(activity);
		assertTrue(stroke instanceof InkStroke);
		assertEquals(pen.getColor(), stroke.getColor());
		assertEquals(pen.getWidth(), stroke.getWidth(), 0);
		assertTrue(activity.document.modified);
		Point start = stroke.getVertex(0);
		// At the starting view a view coordinate maps to paper by multiplying by baseScale, e.g. x
		// 20 gives 20 × baseScale.
		assertEquals(20 * PaperEditor.baseScale, start.getX(), 0.01);
		assertEquals(100 * PaperEditor.baseScale, start.getY(), 0.01);
	}

	@Test
	public void penButtonChoosesPenAndItsPanelChangesColourAndWidth() throws Exception {
		PaperActivity activity = AppStartTest.start();
		// A first click selects a pen; clicking the already selected pen again (below) opens its
		// panel instead.
		activity.penViews[1].performClick();
		PaperEditor.Tools.Pen marker = activity.document.tools.pens.entries[1];
		assertEquals(PenType.MAKERPEN, marker.penType);
		drag(activity.document.state.paperView, 20, 100, 120, 100);
		// The marker pen writes a plain Stroke, not an InkStroke.
		assertEquals(Stroke.class, last(activity).getClass());
		assertEquals(marker.getWidth(), last(activity).getWidth(), 0);

		activity.penViews[1].performClick();
		PopupWindow panel = marker.panel.popup;
		assertTrue(panel.isShowing());
		ViewGroup rows = (ViewGroup) panel.getContentView();
		((Button) ((LinearLayout) rows.getChildAt(0)).getChildAt(2)).performClick();
		assertFalse(panel.isShowing());
		assertEquals(marker.values.getColorButtons()[2], marker.getColor());
		activity.penViews[1].performClick();
		((Button) ((LinearLayout) rows.getChildAt(1)).getChildAt(2)).performClick();
		assertEquals(marker.values.getWidthButtons()[2], marker.getWidth(), 0);
		drag(activity.document.state.paperView, 20, 150, 120, 150);
		assertEquals(marker.values.getColorButtons()[2], last(activity).getColor());
		assertEquals(marker.values.getWidthButtons()[2], last(activity).getWidth(), 0);
	}

	@Test
	public void undoRedoAndWritingAfterUndoDropsTheRedo() throws Exception {
		PaperActivity activity = AppStartTest.start();
		View paper = activity.document.state.paperView;
		// The undo and redo buttons carry a colour filter while their action is unavailable and
		// none while it is available.
		assertNotNull(activity.undoButton.getColorFilter());
		drag(paper, 20, 100, 120, 100);
		DrawObject first = last(activity);
		drag(paper, 20, 150, 120, 150);
		activity.undoButton.performClick();
		assertSame(first, last(activity));
		assertNull(activity.redoButton.getColorFilter());
		activity.redoButton.performClick();
		// After the redo the second stroke, index 1, is current again.
		assertEquals(1, activity.document.history.stack.drawn_step);
		assertNotNull(activity.redoButton.getColorFilter());

		activity.undoButton.performClick();
		// Writing after an undo drops the undone stroke, leaving 2 objects and nothing to redo.
		drag(paper, 20, 200, 120, 200);
		PaperEditor.History.Stack stack = activity.document.history.stack;
		assertEquals(2, stack.drawn_objs.size());
		assertFalse(stack.canRedo());
		activity.undoButton.performClick();
		activity.undoButton.performClick();
		assertFalse(stack.canUndo());
		assertNotNull(activity.undoButton.getColorFilter());
	}

	@Test
	public void newPaperReadsAndWritesTheDefaultLayouts() throws Exception {
		PaperActivity activity = AppStartTest.start();
		assertArrayEquals(PaperActivity.settings.penSettings, activity.document.background.toBytes());
		assertArrayEquals(PaperActivity.settings.shapeSettings, activity.document.tools.save());
		assertEquals(RuleMode.HORIZON, activity.document.background.getRuleMode());
		assertEquals(300f, activity.document.background.getPeriod(), 0);
		assertEquals(3, activity.document.tools.pens.entries.length);
		assertEquals(50f, activity.document.tools.shapes.eraserWidth, 0);
	}

	private static final int RED = 0xFFFF0000, PAPER = 0xFFFFFFF4;

	/** Ruled in red, 30 units wide, every 300 units. */
	private static PaperEditor.RuleSettings redRules(PaperEditor document, RuleMode mode) {
		// Lays out the 20 bytes RuleSettings reads: paper colour, a zero byte, the mode ordinal, a
		// zero short, rule colour, rule width 30 and period 300.
		return document.new RuleSettings(ByteBuffer.allocate(20).putInt(PAPER).put((byte) 0).put((byte) mode.ordinal())
				.putShort((short) 0).putInt(RED).putFloat(30f).putFloat(300f).array());
	}

	@Test
	public void backgroundRulesForEachMode() throws Exception {
		PaperEditor document = AppStartTest.start().document;
		// Pixel positions of paper units 300 and 375 in the rendered bitmap, assuming it is drawn
		// at baseScale.
		int at300 = Math.round(300 / PaperEditor.baseScale), at375 = Math.round(375 / PaperEditor.baseScale);
		for (RuleMode mode : RuleMode.values()) {
			document.background = redRules(document, mode);
			Bitmap b = document.renderBitmap(null, 1024, ImageBase.VIEW);
			// A horizontal rule crosses y 300 in HORIZON and CROSS and a vertical one x 300 in
			// VERTICAL and CROSS. MUSIC alone has a line at 375. The point off all these lines
			// stays paper colour in every mode.
			assertEquals(mode.name(), mode == RuleMode.HORIZON || mode == RuleMode.CROSS, b.getPixel(at300 + 10, at300) == RED);
			assertEquals(mode.name(), mode == RuleMode.VERTICAL || mode == RuleMode.CROSS, b.getPixel(at300, at300 + 35) == RED);
			assertEquals(mode.name(), mode == RuleMode.MUSIC, b.getPixel(at300 + 10, at375) == RED);
			assertEquals(mode.name(), PAPER, b.getPixel(at300 + 10, at300 + 35));
		}
	}

	@Test
	public void renderBitmapFramesPaperViewOrScreenWithinMaxSize() throws Exception {
		PaperActivity activity = AppStartTest.start();
		View paper = activity.document.state.paperView;
		drag(paper, 100, 100, 200, 150);
		// Rendering the whole paper with a green background at a 40 px maximum: the corner shows
		// the background and the middle row crosses the drawn stroke.
		Bitmap whole = activity.document.renderBitmap(0xFF00FF00, 40, ImageBase.PAPER);
		assertEquals(40, whole.getWidth());
		assertEquals(0xFF00FF00, whole.getPixel(0, 0));
		boolean ink = false;
		for (int x = 0; x < whole.getWidth(); x++)
			ink |= whole.getPixel(x, whole.getHeight() / 2) != 0xFF00FF00;
		assertTrue(ink);
		// The VIEW base keeps the paper view's aspect ratio at the requested width.
		Bitmap view = activity.document.renderBitmap(null, 100, ImageBase.VIEW);
		assertEquals(100, view.getWidth());
		assertEquals(paper.getHeight() * 100 / paper.getWidth(), view.getHeight(), 1);
		assertEquals(PAPER, view.getPixel(1, 1));
		// A 4096 maximum is larger than the screen, so the SCREEN base comes out at the view's own
		// size.
		Bitmap screen = activity.document.renderBitmap(null, 4096, ImageBase.SCREEN);
		assertEquals(paper.getWidth(), screen.getWidth());
		assertEquals(paper.getHeight(), screen.getHeight());
	}

	/** Width across the envelope at the stroke's last vertex. */
	private static float endWidth(InkStroke stroke) {
		// The envelope's points at j + 1 and j + 3 are taken as the two sides at the last vertex.
		int j = stroke.getVertexCount() - 1;
		return stroke.getEnvelopePoint(j + 1).distanceTo(stroke.getEnvelopePoint(j + 3));
	}

	@Test
	public void inkEnvelopeGrowsTwoPointsAVertexAndThinsWhenFast() {
		InkStroke slow = new InkStroke(null, new Point(), 0xFF000000, 10);
		InkStroke fast = new InkStroke(null, new Point(), 0xFF000000, 10);
		// The envelope holds 4 points after the first added vertex and gains 2 per vertex, so the
		// sixth added vertex makes 12.
		for (int i = 0; i < 5; i++) {
			slow.addVertex(new Point(i * 5, 0));
			fast.addVertex(new Point(i * 70, 0));
			assertEquals(4 + 2 * i, slow.getEnvelopeSize());
		}
		slow.addVertex(new Point(20, 0));
		assertEquals(12, slow.getEnvelopeSize());
		assertTrue(endWidth(fast) < endWidth(slow));
		// Fast 70-unit steps thin the end to 35 % of the width, i.e. 2 × 0.35 × 10 / 2 = 3.5
		// across.
		assertEquals(2 * 0.35f * 10 / 2, endWidth(fast), 0.01);
	}
}
