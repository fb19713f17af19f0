/*
 * Drives each drawing tool through taps and drags on the paper view and checks the objects added
 * to the history, their vertices, kind, colour and width, and what stays shown after undo and
 * redo. Touch positions are given in view units and compared with document points scaled by
 * PaperEditor.baseScale, within 0.01. A tool is picked by clicking its shape view, and the object
 * under test is read through WritingTest.last. A final test builds DrawObjects directly to check
 * point containment and intersection.
 */
package jp.gr.java_conf.pepperretas.apaper;

import static jp.gr.java_conf.pepperretas.apaper.WritingTest.drag;
import static jp.gr.java_conf.pepperretas.apaper.WritingTest.last;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import jp.gr.java_conf.pepperretas.android.util.Point;
import jp.gr.java_conf.pepperretas.android.util.PopupMenuWindow;

@RunWith(RobolectricTestRunner.class)
public class ShapeToolsTest {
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
	 * Shape buttons are indexed by the mode's ordinal.
	 */
	private void choose(ShapeMode mode) {
		activity.shapeViews[mode.ordinal()].performClick();
	}

	private static Point at(float x, float y) {
		// Expected document position of a touch at (x, y) on the paper view: both coordinates
		// times baseScale.
		return new Point(x * PaperEditor.baseScale, y * PaperEditor.baseScale);
	}

	private static void assertAt(Point expected, Point actual) {
		assertEquals(expected.getX(), actual.getX(), 0.01);
		assertEquals(expected.getY(), actual.getY(), 0.01);
	}

	private int steps() {
		// drawn_step is an index, so adding one gives the number of steps done.
		return document.history.stack.drawn_step + 1;
	}

	@Test
	public void lineRectangleEllipseAndFreehandByDrag() {
		choose(ShapeMode.LINE);
		drag(paper, 20, 100, 60, 120, 120, 100);
		DrawObject line = last(activity);
		// A three-point line drag yields four vertices, the last one at the release point.
		assertEquals(4, line.getVertexCount());
		assertAt(at(120, 100), line.getVertex(3));

		choose(ShapeMode.RECTANGLE);
		drag(paper, 20, 100, 120, 160);
		DrawObject rectangle = last(activity);
		// A rectangle has nine vertices; vertex 1 lies at the drag's end x on the start y, and
		// vertex 8 returns to the start point.
		assertEquals(9, rectangle.getVertexCount());
		assertAt(at(120, 100), rectangle.getVertex(1));
		assertAt(at(20, 100), rectangle.getVertex(8));

		choose(ShapeMode.ELLIPSE);
		drag(paper, 20, 100, 120, 160);
		DrawObject ellipse = last(activity);
		// The ellipse is a 34-vertex polygon whose bounding box matches the drag within half a
		// unit.
		assertEquals(34, ellipse.getVertexCount());
		assertEquals(at(20, 100).getX(), ellipse.getTransformedBox().getLeft(), 0.5);
		assertEquals(at(120, 160).getY(), ellipse.getTransformedBox().getBottom(), 0.5);

		choose(ShapeMode.FREEHAND);
		drag(paper, 20, 100, 40, 130, 90, 110);
		DrawObject path = last(activity);
		// Freehand keeps every drag point, three here.
		assertEquals(3, path.getVertexCount());
		assertAt(at(40, 130), path.getVertex(1));
		// Four objects make four steps; one undo leaves the ellipse last.
		assertEquals(4, steps());
		activity.undoButton.performClick();
		assertSame(ellipse, last(activity));
	}

	@Test
	public void linesByTapsAndTextByTap() {
		// In lines mode each tap extends one polyline and only one step is recorded; three taps
		// give five vertices here.
		choose(ShapeMode.LINES);
		drag(paper, 20, 100);
		drag(paper, 80, 100);
		drag(paper, 80, 160);
		DrawObject polyline = last(activity);
		assertEquals(5, polyline.getVertexCount());
		assertAt(at(80, 160), polyline.getVertex(4));
		assertEquals(1, steps());

		choose(ShapeMode.TEXT);
		// A tap in text mode asks for text; the object takes the entry, the current pen colour and
		// the tap position.
		drag(paper, 30, 200);
		shadowOf(Looper.getMainLooper()).idle();
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		DiskTest.input(dialog).setText("memo");
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		DrawObject text = last(activity);
		assertEquals("memo", text.getText());
		assertEquals(document.tools.pens.current.getColor(), text.getColor());
		assertAt(at(30, 200), text.getVertex(0));
	}

	@Test
	public void eraserErasesWithItsWidthChosenInItsPopup() {
		choose(ShapeMode.ERASER);
		// The first click selects the eraser and the second opens its width popup.
		choose(ShapeMode.ERASER);
		ShapeBrushSettings settings = document.tools.shapes.shapeTool;
		assertTrue(settings.popup.isShowing());
		ViewGroup rows = (ViewGroup) settings.popup.getContentView();
		((LinearLayout) rows.getChildAt(1)).getChildAt(2).performClick();
		((LinearLayout) rows.getChildAt(2)).getChildAt(1).performClick();
		assertFalse(settings.popup.isShowing());
		assertEquals(50f, document.tools.shapes.eraserWidth, 0);

		choose(ShapeMode.ERASER);
		((LinearLayout) rows.getChildAt(1)).getChildAt(2).performClick();
		((LinearLayout) rows.getChildAt(2)).getChildAt(0).performClick();
		assertEquals(70f, document.tools.shapes.eraserWidth, 0);
		// Erasing records an InkStrokeEraser object with the chosen width.
		drag(paper, 20, 100, 120, 100);
		assertTrue(last(activity) instanceof InkStrokeEraser);
		assertEquals(70f, last(activity).getWidth(), 0);
	}

	@Test
	public void strongEraserHidesWhatItCrossesUntilUndone() {
		// The strong eraser crosses only the first of two strokes and hides it from shownObjects;
		// undo and redo toggle that.
		drag(paper, 20, 100, 120, 100);
		DrawObject crossed = last(activity);
		drag(paper, 20, 200, 120, 200);
		choose(ShapeMode.STRONG_ERASER);
		drag(paper, 70, 60, 70, 140);
		assertTrue(last(activity) instanceof StrongEraser);
		assertEquals(1, document.shownObjects().size());
		assertFalse(document.shownObjects().contains(crossed));
		activity.undoButton.performClick();
		assertEquals(2, document.shownObjects().size());
		activity.redoButton.performClick();
		assertEquals(1, document.shownObjects().size());
	}

	@Test
	public void selectMoveRecolourCopyPaste() {
		drag(paper, 40, 100, 80, 100);
		DrawObject stroke = last(activity);
		drag(paper, 40, 250, 80, 250);
		Point before = stroke.getVertex(0);
		choose(ShapeMode.SELECT);
		// A four-point lasso around the first stroke enters multi-selection.
		drag(paper, 20, 80, 100, 80, 100, 120, 20, 120);
		assertEquals(Status.MULTI_SELECTING, document.state.status);

		// Dragging inside the selection records a Translator and moves the stroke 30 units down,
		// still inside the lasso.
		drag(paper, 60, 100, 60, 130);
		assertTrue(last(activity) instanceof Translator);
		assertAt(before.plus(at(0, 30)), stroke.getVertex(0));
		for (int i = 0; i < stroke.getVertexCount(); i++)
			assertTrue(document.lasso.containsPoint(stroke.getVertex(i)));

		// Picking a palette colour while selecting records a ColorChanger and recolours the
		// stroke.
		document.tools.pens.current.panel.selectIndex(1);
		assertTrue(last(activity) instanceof ColorChanger);
		assertEquals(document.tools.pens.current.getColor(), stroke.getColor());

		// Copies the selection through the menus, then pastes it from the drawing button's
		// long-press menu; the paste is a DrawObjectPack holding a new object placed below the
		// original, which stays where it was.
		activity.findViewById(R.id.button_left).performClick();
		activity.onItemSelected(5, 20);
		activity.onItemSelected(0, 2);
		assertEquals(Status.NEWTRAL, document.state.status);
		activity.findViewById(R.id.drawing_button).performLongClick();
		ListView menu = (ListView) shadowOf(activity.getApplication()).getLatestPopupWindow().getContentView();
		menu.performItemClick(null, 2, 2);
		DrawObject pack = last(activity);
		assertTrue(pack instanceof DrawObjectPack);
		DrawObject copy = ((DrawObjectPack) pack).getObject(0);
		assertNotSame(stroke, copy);
		assertTrue(copy.getVertex(0).getY() > stroke.getVertex(0).getY());
		assertAt(before.plus(at(0, 30)), stroke.getVertex(0));
		assertEquals(3, document.shownObjects().size());

		document.applySelection();
		assertEquals(Status.NEWTRAL, document.state.status);
		// Three undos restore the stroke's original position and its black colour.
		activity.undoButton.performClick();
		activity.undoButton.performClick();
		activity.undoButton.performClick();
		assertAt(before, stroke.getVertex(0));
		assertEquals(0xFF000000, stroke.getColor());
	}

	@Test
	public void clearHidesEverythingUndoably() {
		drag(paper, 40, 100, 80, 100);
		drag(paper, 40, 250, 80, 250);
		// Menu item 1 records a Deleter that hides every shown object; undo brings both back.
		activity.onItemSelected(0, 1);
		assertTrue(last(activity) instanceof Deleter);
		assertTrue(document.shownObjects().isEmpty());
		activity.undoButton.performClick();
		assertEquals(2, document.shownObjects().size());
	}

	@Test
	public void paperMenuDisablesWhatCannotApply() {
		drag(paper, 40, 100, 80, 100);
		// With one object drawn, the paper menu has three rows and only the first is enabled.
		activity.findViewById(R.id.drawing_button).performLongClick();
		PopupMenuWindow menu = (PopupMenuWindow) org.robolectric.Shadows.shadowOf(activity.getApplication()).getLatestPopupWindow();
		assertTrue(menu.isShowing());
		ListView list = (ListView) menu.getContentView();
		assertEquals(3, list.getAdapter().getCount());
		assertTrue(list.getAdapter().isEnabled(0));
		assertFalse(list.getAdapter().isEnabled(1));
		assertFalse(list.getAdapter().isEnabled(2));
		// A row that the list recycles from another position shows this position's item.
		TextView copy = (TextView) list.getAdapter().getView(1, null, list);
		TextView recycled = (TextView) list.getAdapter().getView(1, list.getAdapter().getView(0, null, list), list);
		assertEquals(activity.getString(R.string.copy_paper), recycled.getText().toString());
		assertEquals(copy.getCurrentTextColor(), recycled.getCurrentTextColor());
		// The first row clears the paper.
		list.performItemClick(null, 0, 0);
		assertTrue(document.shownObjects().isEmpty());
	}

	@Test
	public void lassoAndEraserGeometry() {
		// Builds geometry without a paper: a 10 by 10 square contains (5,5) but not (15,5),
		// intersects a segment crossing it and misses one outside it.
		DrawObject square = new DrawObject(null, new Point(), 0, 1);
		square.buildPolyline(new Point[] { new Point(0, 0), new Point(10, 0), new Point(10, 10), new Point(0, 10) }, 4);
		assertTrue(square.containsPoint(new Point(5, 5)));
		assertFalse(square.containsPoint(new Point(15, 5)));
		DrawObject crossing = new DrawObject(null, new Point(), 0, 1);
		crossing.setVertexes(new Point[] { new Point(-5, 5), new Point(15, 5) });
		assertTrue(square.intersects(crossing));
		DrawObject outside = new DrawObject(null, new Point(), 0, 1);
		outside.setVertexes(new Point[] { new Point(20, 20), new Point(30, 25) });
		assertFalse(square.intersects(outside));
	}
}
