/*
 * Drives the paper activity under Robolectric through saving, opening, deleting, exporting and
 * thumbnail upkeep, and checks the resulting files in the app's files and cache directories. Each
 * test starts a fresh activity in setUp, draws on its paper view with the shared drag helper, and
 * reaches menu actions through onItemSelected with item numbers. Work that finishes later is
 * awaited by polling a flag or the current document while idling the main looper. Each poll is
 * bounded at 500 rounds of 10 ms, so a save or open that never completes fails an assertion
 * instead of hanging. Dialogs are read back as Robolectric's latest AlertDialog after idling.
 */
package jp.gr.java_conf.pepperretas.apaper;

import static jp.gr.java_conf.pepperretas.apaper.WritingTest.drag;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectOutputStream;
import java.nio.file.DirectoryStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.HashSet;
import java.util.Set;

/**
 * Native graphics mode gives rendered bitmaps real pixels, which the round-trip test compares with
 * sameAs.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class DiskTest {
	/**
	 * Rebuilt for every test; paper is the view that all drag gestures are sent to.
	 */
	private PaperActivity activity;
	private View paper;

	@Before
	public void setUp() throws Exception {
		activity = AppStartTest.start();
		paper = activity.document.state.paperView;
	}

	/**
	 * Runs every task queued on the paused main looper, so posted callbacks such as dialog display
	 * and save completion take effect before the next assertion.
	 */
	private static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	/**
	 * Idles first because a dialog may be shown from a posted task; it returns the most recent
	 * dialog, which is not necessarily one opened by the last call.
	 */
	private static AlertDialog dialog() {
		idle();
		return ShadowAlertDialog.getLatestAlertDialog();
	}

	/** Buttons of a plain AlertDialog answer through the main looper. */
	private static void press(AlertDialog dialog, int which) {
		dialog.getButton(which).performClick();
		idle();
	}

	/**
	 * Also used by ShapeToolsTest for the text dialog; it searches the dialog's whole view tree
	 * and returns the first EditText found, or null if there is none.
	 */
	static EditText input(AlertDialog dialog) {
		return findEditText(dialog.getWindow().getDecorView());
	}

	private static EditText findEditText(View view) {
		if (view instanceof EditText) return (EditText) view;
		// Children are searched depth first in order, so the first EditText in layout order wins.
		if (view instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				EditText found = findEditText(((ViewGroup) view).getChildAt(i));
				if (found != null) return found;
			}
		return null;
	}

	/**
	 * Polls up to 500 times with 10 ms sleeps, about five seconds, while the modified flag is set,
	 * idling between sleeps so a save finishing off the main thread can post its result; the final
	 * assert fails the test if the flag never clears.
	 */
	private void awaitSaved() throws InterruptedException {
		for (int i = 0; i < 500 && activity.document.modified; i++) {
			Thread.sleep(10);
			idle();
		}
		assertFalse(activity.document.modified);
	}

	/**
	 * Paper files sit directly in the files directory with the .apaper suffix, so "memo" maps to
	 * files/memo.apaper.
	 */
	private File file(String name) {
		return new File(activity.getFilesDir(), name + ".apaper");
	}

	/** Answers the name dialog of Save (menu item 4) or Save as (6). */
	private AlertDialog answerNameDialog(int menuItem, String name) {
		// The dialog is fetched after idling, its field is overwritten and OK is clicked without
		// idling, so any follow-up work stays queued for the caller.
		activity.onItemSelected(0, menuItem);
		AlertDialog dialog = dialog();
		input(dialog).setText(name);
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		return dialog;
	}

	@Test
	public void saveAsksForANameRefusesBadOnesAndSavesInPlaceLater() throws Exception {
		// One stroke gives the saved file some content.
		drag(paper, 20, 100, 120, 100);
		activity.onItemSelected(0, 4);
		// The first Save on an unnamed paper proposes the new-paper default name.
		assertEquals(activity.getString(R.string.new_paper), input(dialog()).getText().toString());
		// A slash is rejected with the invalid-name toast before the valid name is tried.
		answerNameDialog(4, "a/b");
		assertEquals(activity.getString(R.string.invalid_filename), ShadowToast.getTextOfLatestToast());
		answerNameDialog(4, "memo");
		awaitSaved();
		assertTrue(file("memo").exists());
		// Saving also writes a thumbnail into the cache directory, named after the paper file plus
		// a .thumbnail suffix.
		assertTrue(new File(activity.getCacheDir(), "memo.apaper.thumbnail").exists());
		assertEquals("memo", activity.document.title);

		// Once the paper has a name, a second Save writes in place without a dialog; the file
		// growing after the extra stroke shows it was rewritten.
		long size = file("memo").length();
		drag(paper, 20, 200, 120, 200);
		activity.onItemSelected(0, 4);
		awaitSaved();
		assertTrue(file("memo").length() > size);
	}

	@Test
	public void saveAsSuggestsACopyAndAnExistingNameOffersTheFirstFreeOne() throws Exception {
		drag(paper, 20, 100, 120, 100);
		answerNameDialog(4, "memo");
		awaitSaved();
		// Occupies memo(1), so the first free numbered name becomes memo(2).
		file("memo(1)").createNewFile();
		activity.onItemSelected(0, 6);
		AlertDialog nameDialog = dialog();
		// Save as proposes the current name with a (copy) suffix.
		assertEquals("memo(copy)", input(nameDialog).getText().toString());
		input(nameDialog).setText("memo");
		// Confirming an existing name raises a second dialog; its negative button keeps the name
		// dialog open and fills in the first free name, memo(2) here because memo and memo(1) both
		// exist.
		nameDialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		press(dialog(), AlertDialog.BUTTON_NEGATIVE);
		assertEquals("memo(2)", input(nameDialog).getText().toString());
	}

	@Test
	public void validateFileNameCases() {
		// validateFileName returns the empty-name message for "", the invalid-name message for
		// each of the nine reserved characters, and "" for an accepted name such as one with
		// parentheses, a space, dashes, an underscore and a dot.
		assertEquals(activity.getString(R.string.empty_filename), activity.validateFileName(""));
		for (String bad : new String[] { "a\\b", "a/b", "a:b", "a*b", "a?b", "a\"b", "a<b", "a>b", "a|b" })
			assertEquals(bad, activity.getString(R.string.invalid_filename), activity.validateFileName(bad));
		assertEquals("", activity.validateFileName("memo(1) 2026-12-16_a.b"));
	}

	/** Opens the paper list from the menu and taps the paper shown first. */
	private void chooseFromList(int expectedPapers) {
		activity.onItemSelected(0, 5);
		// The list is started for a result; Robolectric only records the intent, so the list
		// activity is built from it by hand.
		Intent request = shadowOf(activity).getNextStartedActivityForResult().intent;
		PaperListActivity list = Robolectric.buildActivity(PaperListActivity.class, request).setup().get();
		idle();
		// Focus is reported by hand before the grid is counted; the delete test reports it again
		// to see the grid after a change.
		list.onWindowFocusChanged(true);
		assertEquals(expectedPapers, list.gridLayout.getChildCount());
		list.gridLayout.getChildAt(0).performClick();
		assertTrue(list.isFinishing());
		// Hands the list's result back to the paper activity, as Android would once the list
		// finishes, which starts the open.
		shadowOf(activity).receiveResult(request, Activity.RESULT_OK, shadowOf(list).getResultIntent());
	}

	/**
	 * Polls like awaitSaved, but waits for the activity to swap in a new PaperEditor, which is how
	 * a completed open shows.
	 */
	private void openFromList(int expectedPapers) throws Exception {
		PaperEditor before = activity.document;
		chooseFromList(expectedPapers);
		for (int i = 0; i < 500 && activity.document == before; i++) {
			Thread.sleep(10);
			idle();
		}
		assertNotSame(before, activity.document);
	}

	@Test
	public void everyKindOfObjectRoundTripsThroughSaveAndOpen() throws Exception {
		// The first stroke uses the default pen; the second pen then draws another one.
		drag(paper, 20, 100, 60, 110, 120, 100);
		activity.penViews[1].performClick();
		drag(paper, 20, 140, 120, 150);
		// Every listed shape mode draws one object with the same three-point drag.
		for (ShapeMode mode : new ShapeMode[] { ShapeMode.LINE, ShapeMode.RECTANGLE, ShapeMode.ELLIPSE, ShapeMode.FREEHAND, ShapeMode.ERASER }) {
			activity.shapeViews[mode.ordinal()].performClick();
			drag(paper, 30, 180, 90, 230, 130, 200);
		}
		// A strong eraser stroke crossing the earlier strokes adds an object of its own kind.
		activity.shapeViews[ShapeMode.STRONG_ERASER.ordinal()].performClick();
		drag(paper, 60, 90, 60, 160);
		activity.shapeViews[ShapeMode.SELECT.ordinal()].performClick();
		// Lassoes the lower area, then drags inside the lasso to move the selection.
		drag(paper, 10, 170, 150, 170, 150, 260, 10, 260);
		drag(paper, 50, 200, 70, 220);
		// Recolours the selection, runs menu items 2, 3 and 1 and undoes once, so both the object
		// count and the current step have to survive the reload.
		activity.document.tools.pens.current.panel.selectIndex(3);
		activity.onItemSelected(0, 2);
		activity.onItemSelected(0, 3);
		activity.document.applySelection();
		activity.onItemSelected(0, 1);
		activity.undoButton.performClick();
		// Background rule, pen colour and view scale are changed too, so their persistence is
		// checked as well.
		activity.document.background.setRuleMode(RuleMode.CROSS);
		activity.document.tools.pens.entries[0].values.setColorIndex(2);
		activity.document.state.view.attitude.setScale(1.5f);
		PaperEditor.History.Stack saved = activity.document.history.stack;
		int count = saved.drawn_objs.size(), step = saved.drawn_step;
		// Reference rendering before saving; the reopened paper must render pixel for pixel the
		// same.
		Bitmap before = activity.document.renderBitmap(null, 480, ImageBase.SCREEN);

		answerNameDialog(4, "every");
		awaitSaved();
		// Only one paper exists, so the first grid item is the one just saved.
		openFromList(1);

		PaperEditor opened = activity.document;
		assertEquals("every", opened.fileName);
		assertEquals(count, opened.history.stack.drawn_objs.size());
		assertEquals(step, opened.history.stack.drawn_step);
		assertEquals(RuleMode.CROSS, opened.background.getRuleMode());
		assertEquals(2, opened.tools.pens.entries[0].values.colorIndex);
		assertEquals(1.5f, opened.state.view.attitude.getScale(), 0);
		idle();
		assertTrue(before.sameAs(opened.renderBitmap(null, 480, ImageBase.SCREEN)));
	}

	/** The files that this process holds open, read from /proc/self/fd. */
	private static Set<String> openFiles() throws IOException {
		Set<String> paths = new HashSet<String>();
		try (DirectoryStream<Path> fds = Files.newDirectoryStream(Paths.get("/proc/self/fd"))) {
			for (Path fd : fds)
				try { paths.add(Files.readSymbolicLink(fd).toString()); } catch (IOException closedMeanwhile) { }
		}
		return paths;
	}

	@Test
	public void anEmptiedPaperFileGivesALoadErrorAndNoFileStaysOpen() throws Exception {
		drag(paper, 20, 100, 120, 100);
		answerNameDialog(4, "emptied");
		awaitSaved();
		// Both files emptied: the first keeps the thumbnail the list shows, the second has none.
		new FileOutputStream(file("emptied")).close();
		new FileOutputStream(file("bare")).close();
		// The list shows one paper, the one with a cached thumbnail.
		chooseFromList(1);
		String error = activity.getString(R.string.load_error);
		// Polls until the latest toast starts with the load-error text; String.valueOf turns a
		// missing toast into "null", so startsWith does not throw.
		for (int i = 0; i < 500 && !String.valueOf(ShadowToast.getTextOfLatestToast()).startsWith(error); i++) {
			Thread.sleep(10);
			idle();
		}
		assertTrue(ShadowToast.getTextOfLatestToast().startsWith(error));
		// A failed load keeps the current document, which is still the one saved as emptied.
		assertEquals("emptied", activity.document.fileName);
		// Neither paper file nor the thumbnail may stay open after the failed load.
		Set<String> open = openFiles();
		assertFalse(open.contains(file("emptied").getCanonicalPath()));
		assertFalse(open.contains(file("bare").getCanonicalPath()));
		assertFalse(open.contains(new File(activity.getCacheDir(), "emptied.apaper.thumbnail").getCanonicalPath()));
	}

	@Test
	public void longPressInTheListDeletesThePaper() throws Exception {
		drag(paper, 20, 100, 120, 100);
		answerNameDialog(4, "gone");
		awaitSaved();
		activity.onItemSelected(0, 5);
		Intent request = shadowOf(activity).getNextStartedActivityForResult().intent;
		PaperListActivity list = Robolectric.buildActivity(PaperListActivity.class, request).setup().get();
		idle();
		list.onWindowFocusChanged(true);
		// A long press asks for confirmation, and its positive button deletes the paper file.
		list.gridLayout.getChildAt(0).performLongClick();
		press(dialog(), AlertDialog.BUTTON_POSITIVE);
		assertFalse(file("gone").exists());
		// Reporting focus again refreshes the grid, which is then empty.
		list.onWindowFocusChanged(true);
		assertEquals(0, list.gridLayout.getChildCount());
	}

	@Test
	public void refreshThumbnailsMakesMissingAndDropsStaleCaches() throws Exception {
		drag(paper, 20, 100, 120, 100);
		// Writes a paper file by serializing PaperData directly, so no thumbnail is made for it.
		try (ObjectOutputStream out = new ObjectOutputStream(new FileOutputStream(file("bare")))) {
			out.writeObject(new PaperData(activity.document));
		}
		// A thumbnail with no matching paper file is stale.
		File stale = new File(activity.getCacheDir(), "old.apaper.thumbnail");
		stale.createNewFile();
		// refreshThumbnails creates the missing thumbnail for bare and deletes the stale one.
		PaperListActivity.refreshThumbnails(activity);
		assertTrue(new File(activity.getCacheDir(), "bare.apaper.thumbnail").exists());
		assertFalse(stale.exists());
	}

	@Test
	public void newPaperAsksToDiscardChanges() {
		drag(paper, 20, 100, 120, 100);
		PaperEditor before = activity.document;
		activity.onItemSelected(0, 7);
		// Declining keeps the very same document object; accepting replaces it with an empty one
		// on RuleMode.HORIZON.
		press(dialog(), AlertDialog.BUTTON_NEGATIVE);
		assertTrue(before == activity.document);
		activity.onItemSelected(0, 7);
		press(dialog(), AlertDialog.BUTTON_POSITIVE);
		assertNotSame(before, activity.document);
		assertEquals(0, activity.document.history.stack.drawn_objs.size());
		assertEquals(RuleMode.HORIZON, activity.document.background.getRuleMode());
	}

	@Test
	public void exportSharesAPngThroughTheFileProvider() {
		drag(paper, 20, 100, 120, 100);
		// exportImage writes a PNG named after the title into the external cache directory and
		// starts a chooser wrapping an ACTION_SEND whose stream URI uses the file provider's
		// authority.
		assertTrue(activity.exportImage());
		Intent chooser = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SEND, send.getAction());
		assertEquals("image/png", send.getType());
		Uri uri = send.getParcelableExtra(Intent.EXTRA_STREAM);
		assertEquals("jp.gr.java_conf.pepperretas.apaper.provider", uri.getAuthority());
		assertTrue(new File(activity.getExternalCacheDir(), activity.document.title + ".png").length() > 0);
	}

	@Test
	public void backKeyCautionsThenLongPressSavesAndFinishes() throws Exception {
		drag(paper, 20, 100, 120, 100);
		// A short back press only shows both cautions joined by a newline and keeps the activity;
		// a long press finishes it and saves, after which a file exists under the document's file
		// name.
		activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
		assertEquals(activity.getString(R.string.auto_save_caution) + "\n" + activity.getString(R.string.back_button_caution),
				ShadowToast.getTextOfLatestToast());
		assertFalse(activity.isFinishing());
		activity.onKeyLongPress(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		assertTrue(activity.isFinishing());
		awaitSaved();
		assertTrue(file(activity.document.fileName).exists());
	}
}
