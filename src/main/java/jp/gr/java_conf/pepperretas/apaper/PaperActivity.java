/*
 * Hosts one drawing document (a PaperEditor), the row of pen and shape choice views bound to its
 * tools, file actions reached through menu dialogs and tool buttons, and an ad banner whose
 * visibility follows the license state. onCreate builds the views and the first document, and
 * onResume re-reads settings from shared preferences, applies the layout, takes in per-paper
 * values handed over through preferences, and refreshes every view. Saving writes a PaperData
 * snapshot to an app-private "<name>.apaper" file on a background worker, and loading reads one
 * back, swaps in a fresh document with newDocument and restores the data into it. penViews and
 * shapeViews run index for index with the document's pen entries and shape modes, so replacing the
 * document always rebuilds them.
 */
package jp.gr.java_conf.pepperretas.apaper;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Shader;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.text.InputType;
import android.util.Base64;
import android.view.ContextThemeWrapper;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.Space;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.FileProvider;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.MobileAds;
import com.google.android.gms.ads.RequestConfiguration;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.HashSet;
import java.util.Set;
import java.util.Timer;
import java.util.TimerTask;

import jp.gr.java_conf.pepperretas.android.util.BackgroundProgressWorker;
import jp.gr.java_conf.pepperretas.android.util.MenuDialogBuilder;
import jp.gr.java_conf.pepperretas.android.util.TextInputDialogBuilder;

/**
 * Implements MenuDialogBuilder.Listener so that menu dialog choices and the tool strip buttons all
 * arrive at onItemSelected, and LicenseManager.StateChangeListener so that license changes show,
 * hide or remove the ad view.
 */
public class PaperActivity extends Activity
		implements MenuDialogBuilder.Listener, LicenseManager.StateChangeListener {
	// item ids of the menu dialogs and tool buttons
	private static final int MENU_CLEAR = 1;
	private static final int MENU_COPY = 2;
	private static final int MENU_PASTE = 3;
	private static final int MENU_SAVE = 4;
	private static final int MENU_OPEN = 5;
	private static final int MENU_SAVE_AS = 6;
	private static final int MENU_NEW = 7;
	private static final int MENU_EXPORT = 8;
	private static final int MENU_PAPER_SETTINGS = 9;
	private static final int MENU_GLOBAL_SETTINGS = 10;
	/**
	 * Unlike the other ids, MENU_TOOLBOX performs no action itself: it opens a second menu dialog
	 * whose items come back through onItemSelected.
	 */
	private static final int MENU_TOOLBOX = 20;

	/**
	 * Passed to startActivityForResult in openPaperList and matched again in onActivityResult to
	 * tell the paper list result apart.
	 */
	private static final int REQUEST_OPEN_PAPER = 1002;

	aPaperApplication app;

	/**
	 * Static, so one instance is shared across activity instances. Each onCreate replaces it with
	 * a fresh SettingsState that has already loaded from preferences.
	 */
	static SettingsState settings;
	/**
	 * newDocument replaces this field wholesale, and every listener reads it at call time, so
	 * handlers created earlier act on whichever document is current.
	 */
	PaperEditor document;

	AdRequest adRequest;
	AdView adView;

	FrameLayout paperContainer;
	private FrameLayout toolContainer;
	private LinearLayout penContainer, buttonContainer;
	ImageButton toolToggleButton;
	private ScrollView scrollView;
	private HorizontalScrollView horizontalScrollView;
	ImageButton undoButton, redoButton;

	/**
	 * penViews[i] stands for document.tools.pens.entries[i], and shapeViews[i] stands for
	 * document.tools.shapes.modes[i]. Both arrays are rebuilt by buildPenViews.
	 */
	PaperLineView[] penViews;
	BitmapChoiceView[] shapeViews;

	/**
	 * Created with the activity on its thread. Background workers post their toasts through it,
	 * and ad loads are delayed through it.
	 */
	final Handler handler = new Handler();

	/**
	 * Kept in step by setToolsExpanded, and read by the toggle button to flip the state.
	 */
	boolean toolsExpanded = false;

	// set while the back button caution is shown
	boolean backPressed = false;

	/**
	 * A disabled direction is shown by tinting its button with GrayLight, and an enabled one by
	 * clearing the tint. The buttons stay clickable either way. A button that is still null, as
	 * before onCreate looks it up, is skipped.
	 */
	void updateHistoryButtons(boolean canUndo, boolean canRedo) {
		if (undoButton != null)
			if (canUndo)
				undoButton.clearColorFilter();
			else
				undoButton.setColorFilter(getResources().getColor(R.color.GrayLight));
		if (redoButton != null)
			if (canRedo)
				redoButton.clearColorFilter();
			else
				redoButton.setColorFilter(getResources().getColor(R.color.GrayLight));
	}

	/**
	 * Cuts at the last dot only, so "memo.apaper" gives "memo" and "a.b.apaper" gives "a.b". A
	 * name without a dot, or whose only dot is its first character such as ".apaper", is returned
	 * whole.
	 */
	private static String stripExtension(String s) {
		int pos = s.lastIndexOf('.');
		if (pos == -1) return s;
		if (pos == 0) return s;
		return s.substring(0, pos);
	}

	/**
	 * Pending selection is committed first so the snapshot includes it. The PaperData is built on
	 * the calling thread before the worker starts, and only the writing happens in the background.
	 */
	private void saveDocument(final String fileName, boolean saveTitle) {
		if (document == null) return;
		document.applySelection();
		// The title is replaced only when it is empty or saveTitle is set. With title "" and
		// fileName "notes", the title becomes "notes". saveCurrent passes false, so an existing
		// title survives a save to its own file.
		if (document.title.equals("") || saveTitle) document.title = fileName;
		document.fileName = fileName;
		PaperData data = new PaperData(document);
		new BackgroundProgressWorker<PaperData, Boolean>(
				PaperActivity.this, R.style.DialogBaseTheme
				, getString(R.string.saving), handler) {
			@Override public void onPreExecute() { }
			@Override public Boolean doInBackground(PaperData... params) {
				ObjectOutputStream oos = null;
				try {
					// openFileOutput with MODE_PRIVATE writes into the app's files directory and
					// replaces any earlier content of "<fileName>.apaper". This is the same
					// location that saveCurrent and promptSaveAs check with getFilesDir().
					FileOutputStream fos = openFileOutput(
							document.fileName + ".apaper"
							, MODE_PRIVATE);
					oos = new ObjectOutputStream(fos);
					oos.writeObject(params[0]);
					// キャッシュへ保存
					new PaperDataThumbnailCache(params[0],
							new File(getFilesDir()
									, document.fileName + ".apaper"))
							.saveToCache(PaperActivity.this);
				} catch (final Exception e) {
					// The toast is posted through the handler because doInBackground is not meant
					// to touch views directly. Returning false keeps onResult from clearing the
					// modified flag.
					handler.post(new Runnable(){ @Override public void run() {
						Toast.makeText(PaperActivity.this
								, getApplicationContext().getResources().getString(R.string.save_error)
								+ "\n" + e.toString(), Toast.LENGTH_LONG).show();
					}});
					return false;
				} finally {
					// Closing the object stream also closes the file stream beneath it. Close
					// failures are ignored so they cannot turn a finished write into a failure.
					if (oos != null) try { oos.close(); } catch (Exception e) { }
				}
				return true;
			}
			@Override public void onResult(Boolean result) {
				// Only a successful write clears document.modified, which is what confirmUnsaved,
				// the back caution and the long-press auto-save test.
				if (result != null && result) {
					document.modified = false;
					handler.post(new Runnable(){ @Override public void run() {
						Toast.makeText(PaperActivity.this
								, getApplicationContext().getResources().getString(R.string.saved_as)
								+ "\n\"" + document.title + "\""
								, Toast.LENGTH_LONG).show();
					}});
				}
			}
		}.execute(data);
	}

	/**
	 * Keeps the on-screen choice and the model's selected pen at the same index. Both must move
	 * together or drawing would use a pen other than the highlighted one.
	 */
	private void selectPen(int index) {
		penViews[index].selectExclusively();
		document.tools.pens.selectAt(index);
	}

	private void selectShape(int index) {
		shapeViews[index].selectExclusively();
		document.tools.shapes.selectAt(index);
	}

	/**
	 * Buttons follow the order of the visible_tab_arrays resource, not the order of the stored
	 * set. A tab name present in the set but matching no branch below adds nothing. Each button
	 * commits pending selection and then dispatches the same id its menu item uses, with group id
	 * 0.
	 */
	private void rebuildToolButtons() {
		buttonContainer.removeAllViews();
		String[] visibleTabArray = getResources().getStringArray(R.array.visible_tab_arrays);
		for(String tabName : visibleTabArray) {
			if (!settings.visibleTools.contains(tabName)) continue;

			if (tabName.equals(getString(R.string.tab_save))) {
				ToolButton button = new ToolButton(this, R.mipmap.ic_save_bk_24dp);
				button.setOnClickListener(new View.OnClickListener() {
					@Override public void onClick(View v) {
						if (document != null) document.applySelection();
						onItemSelected(0, MENU_SAVE);
					}
				});
				buttonContainer.addView(button);
			} else if (tabName.equals(getString(R.string.tab_open))) {
				ToolButton button = new ToolButton(this, R.mipmap.ic_folder_bk_24dp);
				button.setOnClickListener(new View.OnClickListener() {
					@Override public void onClick(View v) {
						if (document != null) document.applySelection();
						onItemSelected(0, MENU_OPEN);
					}
				});
				buttonContainer.addView(button);
			} else if (tabName.equals(getString(R.string.tab_new))) {
				ToolButton button = new ToolButton(this, R.mipmap.ic_note_add_bk_24dp);
				button.setOnClickListener(new View.OnClickListener() {
					@Override public void onClick(View v) {
						if (document != null) document.applySelection();
						onItemSelected(0, MENU_NEW);
					}
				});
				buttonContainer.addView(button);
			} else if (tabName.equals(getString(R.string.tab_save_as))) {
				ToolButton button = new ToolButton(this, R.mipmap.ic_content_copy_bk_24dp);
				button.setOnClickListener(new View.OnClickListener() {
					@Override public void onClick(View v) {
						if (document != null) document.applySelection();
						onItemSelected(0, MENU_SAVE_AS);
					}
				});
				buttonContainer.addView(button);
			} else if (tabName.equals(getString(R.string.tab_clear))) {
				ToolButton button = new ToolButton(this, R.mipmap.ic_clear_bk_24dp);
				button.setOnClickListener(new View.OnClickListener() {
					@Override public void onClick(View v) {
						if (document != null) document.applySelection();
						onItemSelected(0, MENU_CLEAR);
					}
				});
				buttonContainer.addView(button);
			} else if (tabName.equals(getString(R.string.tab_copy))) {
				ToolButton button = new ToolButton(this, R.mipmap.ic_copy_bk_24dp);
				button.setOnClickListener(new View.OnClickListener() {
					@Override public void onClick(View v) {
						if (document != null) document.applySelection();
						onItemSelected(0, MENU_COPY);
					}
				});
				buttonContainer.addView(button);
			} else if (tabName.equals(getString(R.string.tab_export))) {
				ToolButton button = new ToolButton(this, R.mipmap.ic_photo_library_bk_24dp);
				button.setOnClickListener(new View.OnClickListener() {
					@Override public void onClick(View v) {
						if (document != null) document.applySelection();
						onItemSelected(0, MENU_EXPORT);
					}
				});
				buttonContainer.addView(button);
			}
		}
	}

	/**
	 * For each pen entry, adds a choice view, then a spacer, then one view per shape mode. Every
	 * later view is linked to the first of its kind, making pens one choice group and shapes
	 * another. It must run after a document exists and after onCreate has found penContainer and
	 * toolToggleButton.
	 */
	private void buildPenViews() {
		penViews = new PaperLineView[document.tools.pens.entries.length];
		for (int i = 0; i < penViews.length; i++) {
			penViews[i] = new PaperLineView(
					this, this
					, loadPenBitmap(document.tools.pens.entries[i].penType)
					, document.tools.pens.entries[i]) {
				// Anonymous classes take no constructor arguments, so the position is set
				// afterwards through the chained setIndex call.
				private int index;
				@Override protected void onChoiceClicked() {
					// selected still holds the state from before this click, so the settings popup
					// opens only when the user taps a pen that was already chosen. A first tap
					// merely selects it.
					if (selected) {
						document.tools.pens.entries[index].panel.refresh();
						int[] location = new int[2];
						this.getLocationOnScreen(location);
						// 左下に表示
						document.tools.pens.entries[index]
								.panel.popup.showAtLocation(penContainer, Gravity.BOTTOM | Gravity.LEFT
								, location[0], getHeight());
					}
					super.onChoiceClicked();
					// Runs after super.onChoiceClicked(), calling selectExclusively on this view
					// and selectAt on the pens with the same index.
					selectPen(index);
				}
				public PaperLineView setIndex(int index) {
					this.index = index;
					return this;
				}
			}.setIndex(i);
			// Linking view i to view 0 groups all pens together, which is what selectExclusively
			// works on.
			if (i != 0) penViews[0].link(penViews[i]);
			penContainer.addView(penViews[i]);
		}
		Space spacer = new Space(this);
		// A 10-unit gap, converted to pixels and stretched to full height, separates the pen group
		// from the shape group.
		spacer.setLayoutParams(new LinearLayout.LayoutParams((int) aPaperApplication.toPixels(10.0f), LinearLayout.LayoutParams.FILL_PARENT));
		penContainer.addView(spacer);

		shapeViews = new BitmapChoiceView[document.tools.shapes.modes.length];
		for (int i = 0; i < shapeViews.length; i++) {
			// Only the ERASER mode gets a view with a settings popup. Every other shape mode gets
			// a plain bitmap choice.
			if (document.tools.shapes.modes[i] == ShapeMode.ERASER) {
				shapeViews[i] = new LineHintView(this, loadShapeBitmap(document.tools.shapes.modes[i])
						, document.tools.shapes) {
					private int index;
					@Override protected void onChoiceClicked() {
						// As with pens, the tool settings are prepared and the popup is shown only
						// on a second tap of an already selected eraser.
						if (selected) {
							document.tools.shapes.shapeTool.prepare();
							int[] location = new int[2];
							this.getLocationOnScreen(location);
							// 左下に表示
							document.tools.shapes.shapeTool
									.popup.showAtLocation(penContainer
									, Gravity.BOTTOM | Gravity.LEFT
									, location[0], getHeight());
						}
						super.onChoiceClicked();
						// Pending selection is committed before the shape mode changes, so a
						// selection made in one mode is finalized before another mode takes over.
						document.applySelection();
						selectShape(index);
					}
					public BitmapChoiceView setIndex(int index) {
						this.index = index;
						return this;
					}
				}.setIndex(i);
			} else {
				shapeViews[i] = new BitmapChoiceView(this, loadShapeBitmap(document.tools.shapes.modes[i])) {
					private int index;
					@Override protected void onChoiceClicked() {
						super.onChoiceClicked();
						document.applySelection();
						selectShape(index);
					}
					public BitmapChoiceView setIndex(int index) {
						this.index = index;
						return this;
					}
				}.setIndex(i);
			}
			if (i != 0) shapeViews[0].link(shapeViews[i]);
			penContainer.addView(shapeViews[i]);
		}

		// The toggle works only while the editor state is NEWTRAL, so the tool area cannot be
		// expanded or collapsed in the middle of another operation. Assigning a listener again on
		// each rebuild replaces the previous one.
		toolToggleButton.setOnClickListener(new View.OnClickListener() {
			@Override public void onClick(View v) {
				if (document != null && document.state.status == Status.NEWTRAL)
					setToolsExpanded(!toolsExpanded);
			}
		});

	}

	/**
	 * Expanded, the tool container takes weight 1 and fills the remaining space. Collapsed, it
	 * gets height 0 and weight 0, leaving the paper all the room. The toggle button is tinted with
	 * HintHigh only while expanded.
	 */
	private void setToolsExpanded(boolean expand) {
		if (expand) {
			toolContainer.setLayoutParams(new LinearLayout.LayoutParams(
					ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT, 1.0f));
			toolToggleButton.setColorFilter(getResources().getColor(R.color.HintHigh));
			toolsExpanded = true;
		} else {
			toolContainer.setLayoutParams(new LinearLayout.LayoutParams(
					ViewGroup.LayoutParams.MATCH_PARENT, 0, 0.0f));
			toolToggleButton.clearColorFilter();
			toolsExpanded = false;
		}
	}

	/**
	 * Deletes each top-level entry of the external cache directory, which is where shareBitmap
	 * writes exported PNGs. The result of each delete is ignored.
	 */
	private static void clearCacheFiles(Activity activity) {
		File cache = activity.getExternalCacheDir();
		File[] cacheFiles = cache.listFiles();
		for (int i = 0; i < cacheFiles.length; i++)
			cacheFiles[i].delete();
	}

	/**
	 * The pattern gives eight date digits, an underscore, and then hours, minutes and seconds
	 * joined by hyphens. It contains no colon, so these names pass validateFileName.
	 */
	private static String formatTimestamp(Date date) {
		SimpleDateFormat format = new SimpleDateFormat("yyyyMMdd_HH-mm-ss");
		return format.format(date);
	}

	/**
	 * Decodes a fresh bitmap on every call. Pen types without their own icon fall back to the
	 * generic pen background image.
	 */
	private Bitmap loadPenBitmap(PenType type) {
		Bitmap penBitmap;
		switch(type) {
			case INKPEN:
				penBitmap = BitmapFactory.decodeResource(getResources(), R.mipmap.ic_pen_filler_bk_48dp);
				break;
			case MAKERPEN:
				penBitmap = BitmapFactory.decodeResource(getResources(), R.mipmap.ic_mode_edit_bk_48dp);
				break;
			case BALLPEN:
				penBitmap = BitmapFactory.decodeResource(getResources(), R.mipmap.ic_edit_bk_48dp);
				break;
			default:
				penBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.ic_pen_bg_48dp);
				break;
		}
		return penBitmap;
	}

	/**
	 * Picks the icon for a shape mode, with the same fallback image as pens for modes not listed.
	 */
	private Bitmap loadShapeBitmap(ShapeMode mode) {
		Bitmap storedBitmap;
		switch(mode) {
			case SELECT:
				storedBitmap = BitmapFactory.decodeResource(getResources(), R.mipmap.ic_property_bk_48dp);
				break;
			case FREEHAND:
				storedBitmap = BitmapFactory.decodeResource(getResources(), R.mipmap.ic_gesture_bk_48dp);
				break;
			case STRONG_ERASER:
				storedBitmap = BitmapFactory.decodeResource(getResources(), R.mipmap.ic_earth_bk_48dp);
				break;
			case ERASER:
				storedBitmap = BitmapFactory.decodeResource(getResources(), R.mipmap.ic_eraser_bk_48dp);
				break;
			case RECTANGLE:
				storedBitmap = BitmapFactory.decodeResource(getResources(), R.mipmap.ic_rrectangle_bk_48dp);
				break;
			case ELLIPSE:
				storedBitmap = BitmapFactory.decodeResource(getResources(), R.mipmap.ic_circle_bk_48dp);
				break;
			case TEXT:
				storedBitmap = BitmapFactory.decodeResource(getResources(), R.mipmap.ic_text_bk_48dp);
				break;
			case LINES:
				storedBitmap = BitmapFactory.decodeResource(getResources(), R.mipmap.ic_lines_bk_48dp);
				break;
			case LINE:
				storedBitmap = BitmapFactory.decodeResource(getResources(), R.mipmap.ic_line_bk_48dp);
				break;
			default:
				storedBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.ic_pen_bg_48dp);
				break;
		}
		return storedBitmap;
	}

	/**
	 * Asks only when the document has unsaved changes, then runs onConfirm for the positive button
	 * and onCancel for the negative one. Dismissing the dialog any other way runs neither. An
	 * unmodified document runs onConfirm at once, on the calling thread.
	 */
	private void confirmUnsaved(final Runnable onConfirm, final Runnable onCancel) {
		if (document.modified) {
			AlertDialog.Builder builder = new AlertDialog.Builder(new ContextThemeWrapper(this, R.style.DialogBaseTheme));
			builder.setTitle(getResources().getString(R.string.save_question))
					.setMessage(getResources().getString(R.string.confirm_discard_content))
					.setPositiveButton(getResources().getString(R.string.confirm)
							, new DialogInterface.OnClickListener() {
								@Override public void onClick(DialogInterface dialog, int which) {
									onConfirm.run();
								}
							})
					.setNegativeButton(getResources().getString(R.string.negative)
							, new DialogInterface.OnClickListener() {
								@Override public void onClick(DialogInterface dialog, int which) {
									onCancel.run();
								}
							})
					.show();
		} else {
			onConfirm.run();
		}
	}

	/**
	 * fileName includes the extension, as delivered in the paper list's "file_name" extra, and is
	 * opened from the app's files directory. A read failure is reported by toast and returns null,
	 * which onResult ignores, leaving the current document untouched.
	 */
	private void loadDocument(final String fileName) {
		BackgroundProgressWorker<String, PaperData> worker = new BackgroundProgressWorker<String, PaperData>(
				this, R.style.DialogBaseTheme
				, getString(R.string.loading), handler) {
			@Override public void onPreExecute() { }
			@Override public PaperData doInBackground(String... params) {
				ObjectInputStream ois = null;
				// try-with-resources closes the file stream, and the object stream is closed
				// separately in the finally block.
				try (FileInputStream fis = openFileInput(params[0])) {
					ois = new ObjectInputStream(fis);
					return (PaperData) ois.readObject();
				} catch (final Exception e) {
					handler.post(new Runnable(){ @Override public void run() {
						Toast.makeText(PaperActivity.this
								, getApplicationContext().getResources().getString(R.string.load_error)
								+ "\n" + e.toString()
								, Toast.LENGTH_LONG).show();
					}});
				} finally {
					if (ois != null) try { ois.close(); } catch (Exception ignore) { }
				}
				return null;
			}
			@Override public void onResult(final PaperData result) {
				if (result == null) return;
				try {
					// The current document is discarded before restoring. If restoreTo throws, the
					// user is left with a blank new document rather than the previous one.
					newDocument();
					result.restoreTo(document);
					// Stored without the extension, as saveCurrent and saveDocument expect:
					// "memo.apaper" becomes "memo", and saving later appends ".apaper" again.
					document.fileName = stripExtension(fileName);
					refreshAllViews();
				} catch (final Exception e) {
					handler.post(new Runnable(){ @Override public void run() {
						Toast.makeText(PaperActivity.this
								, getApplicationContext().getResources().getString(R.string.load_error)
								+ "\n" + e.toString()
								, Toast.LENGTH_LONG).show();
					}});
				}
			}
		};
		worker.execute(fileName);
	}

	/**
	 * Discards the current document and swaps in a new one built from settings.paperName. The
	 * document's paper and tool views are always at index 0 of their containers, as onCreate and
	 * the re-adds below place them. Pen and shape views are rebuilt because the old ones are bound
	 * to the released document's tools.
	 */
	private void newDocument() {
		// 現在のpaperを破棄して新しいpaperに置き換える
		paperContainer.removeViewAt(0);
		toolContainer.removeViewAt(0);
		penContainer.removeAllViews();
		document.release();
		document = null;
		// Only a request to the runtime to collect the released document early. Nothing depends on
		// it taking effect.
		System.gc();
		document = new PaperEditor(this, settings.paperName);
		document.state.paperView.setLayoutParams(new LinearLayout.LayoutParams(
				ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT, 1.0f));
		paperContainer.addView(document.state.paperView, 0);
		toolContainer.addView(document.state.toolView, 0);
		setToolsExpanded(false);
		buildPenViews();
		refreshAllViews();
	}

	/**
	 * A document whose file still exists is saved silently under its name, keeping its title.
	 * Otherwise the user is asked for a name, suggested from the title or, when the title is
	 * empty, from the current time.
	 */
	public void saveCurrent() {
		if (document.fileName != null
				&& new File(getFilesDir()
				, document.fileName + ".apaper").exists()) {
			saveDocument(document.fileName, false);
		} else {
			promptSaveAs((document.title.equals(""))?formatTimestamp(new Date()):document.title);
		}
	}

	/**
	 * Offers a text dialog pre-filled with suggested. The trimmed text is validated, and a name
	 * whose file already exists gets a second dialog that either overwrites it or proposes a free
	 * numbered variant.
	 */
	public void promptSaveAs(String suggested) {
		(new TextInputDialogBuilder(this, R.style.DialogBaseTheme, InputType.TYPE_CLASS_TEXT
				, getString(R.string.filename) + " (" + getString(R.string.apaper) + ")"
				, suggested
				, getString(R.string.confirm)
				, getString(R.string.negative)) {

			@Override public void onCancelInput(String text) {
				dismissDialog();
				hideKeyboard();
			}

			@Override public void onConfirmInput(String text) {
				String errorMsg = validateFileName(text.trim());
				// validateFileName returns an empty string for a valid name and an error message
				// otherwise.
				if (errorMsg.equals("")) {
					final String name = text.trim();
					if (new File(getFilesDir(), name + ".apaper").exists()) {
						AlertDialog.Builder builder = new AlertDialog.Builder(new ContextThemeWrapper(PaperActivity.this, R.style.DialogBaseTheme));
						builder.setTitle(getString(R.string.save_question))
								.setMessage(getString(R.string.existing_file_warning))
								.setPositiveButton(getString(R.string.overwrite)
										, new DialogInterface.OnClickListener() {
									@Override public void onClick(DialogInterface dialog, int which) {
										// saveTitle is true here, so saving under a chosen name
										// also makes that name the document title.
										saveDocument(name, true);
										dismissDialog();
										hideKeyboard();
									}
								})
								.setNegativeButton(getString(R.string.rename)
										, new DialogInterface.OnClickListener() {
									@Override public void onClick(DialogInterface dialog, int which) {
										// Finds the first free numbered name. With
										// "memo(1).apaper" present, the input becomes "memo(2)".
										// The input dialog stays open so the user confirms again,
										// and that goes through the same checks.
										long tmpCounter = 1;
										while (new File(getFilesDir()
												, name + "(" + tmpCounter + ").apaper").exists()) {
											tmpCounter++;
										}
										input.setText(name + "(" + tmpCounter + ")");
									}
								}).show();
					} else {
						saveDocument(name, true);
						dismissDialog();
						hideKeyboard();
					}
				} else {
					Toast.makeText(PaperActivity.this, errorMsg, Toast.LENGTH_LONG).show();
				}
			}
		}).showAndFocus();
	}

	// Method in order to share a Bitmap image
	protected void shareBitmap(Context context, Bitmap bitmap) throws IOException {
		// A null bitmap silently shares nothing. The PNG is named after the title when the title
		// is a valid file name, and otherwise after the image_file_name string resource.
		if (bitmap == null) return;
		String validateResult = validateFileName(document.title);

		String fileName = validateResult.equals("") ? (document.title + ".png") : getResources().getString(R.string.image_file_name);

		String path = getExternalCacheDir().getPath() + File.separator + fileName;
		File file = new File(path);
		// mkdirs creates the whole path, including a directory with the file's own name. The
		// following delete removes that directory, or an earlier PNG of the same name, so
		// createNewFile starts from an empty file.
		file.mkdirs();
		if (file.exists()) file.delete();
		file.createNewFile();

		FileOutputStream out = null;
		try {
			out = new FileOutputStream(file);
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
			out.flush();
			// The authority is the package name plus ".provider", and it has to match a
			// FileProvider declared with that authority, or getUriForFile throws.
			Uri uri = FileProvider.getUriForFile(this
					, getApplicationContext().getPackageName() + ".provider"
					, file);

			Intent intent = new Intent(Intent.ACTION_SEND);
			intent.setType("image/png");
			intent.putExtra(Intent.EXTRA_STREAM, uri);
			// The read grant lets the receiving app open the content URI. NEW_TASK allows starting
			// from a context that is not an activity.
			intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
			intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

			try {
				// When no app can handle the share, nothing is shown and no error is reported, so
				// exportImage still returns true.
				context.startActivity(Intent.createChooser(intent, null));
			} catch (ActivityNotFoundException e) {
			}
		} finally {
			// The stream is closed only after the chooser starts. The PNG was already compressed
			// and flushed before the URI was handed out.
			try {
				if (out != null) out.close();
			} catch (IOException e) {
			}
		}
	}

	/**
	 * Renders either the paper or the current view, depending on settings.imageBase, at
	 * settings.imageSize. backgroundColor is null when the use-alpha preference is on. Returns
	 * false only when writing the PNG throws an IOException.
	 */
	public boolean exportImage() {
		try {
			shareBitmap(this, (settings.imageBase == ImageBase.PAPER)
					? document.renderBitmap(
					settings.backgroundColor, settings.imageSize, ImageBase.PAPER)
					: document.renderBitmap(
					settings.backgroundColor, settings.imageSize, ImageBase.VIEW));
			return true;
		} catch (IOException e) {
			Toast.makeText(this
					, getApplicationContext().getResources().getString(R.string.export_error)
					+ "\n" + e.toString(), Toast.LENGTH_LONG).show();
		}
		return false;
	}

	/**
	 * UNDEFINED always schedules an ad load after 200 ms. For any other state, nothing happens
	 * unless the state actually changed. Premium removes the ad view from its layout and pauses
	 * it. A state that hides ads shrinks the view to zero height. Any other state restores the
	 * view's height and loads an ad.
	 */
	@Override public void onStateChanged(LicenseManager.LICENSE_STATE oldState, LicenseManager.LICENSE_STATE newState) {
		if (newState.equals(LicenseManager.LICENSE_STATE.UNDEFINED)) {
			handler.postDelayed(new Runnable(){ @Override public void run() {
				adView.loadAd(adRequest);
			}}, 200);
		} else if (!newState.equals(oldState)) {
			if (newState.hasPremiumFeatures()) {
				((LinearLayout) findViewById(R.id.layout_upper)).removeView(adView);
				adView.pause();
			} else if (newState.hidesAds()) {
				adView.setLayoutParams(new LinearLayout.LayoutParams(
						ViewGroup.LayoutParams.MATCH_PARENT, 0));
			} else {
				adView.setLayoutParams(new LinearLayout.LayoutParams(
						ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
				handler.postDelayed(new Runnable(){ @Override public void run() {
					adView.loadAd(adRequest);
				}}, 200);
			}
		}
	}

	/**
	 * holderGroupId is not used, since all menus share one id space. MENU_TOOLBOX opens a submenu
	 * whose choices come back into this method.
	 */
	@Override public void onItemSelected(int holderGroupId, int itemId) {
		Intent intent;
		switch (itemId) {
			case MENU_TOOLBOX:
				MenuDialogBuilder.showMenuDialog(this, this, null
						, new MenuDialogBuilder.ListItem[] {
								new MenuDialogBuilder.ListItem(MENU_COPY, getString(R.string.copy_paper)
										, R.mipmap.ic_copy_bk_24dp, getResources().getColor(R.color.IconHigh))
								, new MenuDialogBuilder.ListItem(MENU_SAVE_AS, getString(R.string.save_as)
								, R.mipmap.ic_content_copy_bk_24dp, getResources().getColor(R.color.IconLow))
								, new MenuDialogBuilder.ListItem(MENU_PAPER_SETTINGS, getString(R.string.default_paper_settings)
								, R.mipmap.ic_settings_page_bk_24dp, getResources().getColor(R.color.IconHigh))
								, new MenuDialogBuilder.ListItem(MENU_GLOBAL_SETTINGS, getString(R.string.global_setting)
								, R.mipmap.ic_settings_bk_24dp, getResources().getColor(R.color.IconHigh))
						});
				break;
			case MENU_CLEAR:
				document.state.paperView.clearPage();
				break;
			case MENU_COPY:
				document.state.paperView.copySelection();
				break;
			case MENU_PASTE:
				document.state.paperView.pasteSelection();
				break;
			case MENU_SAVE:
				saveCurrent();
				break;
			case MENU_OPEN:
				openPaperList();
				break;
			case MENU_SAVE_AS:
				promptSaveAs(document.title + "(copy)");
				break;
			case MENU_NEW:
				confirmNewDocument();
				break;
			case MENU_EXPORT:
				exportImage();
				break;
			case MENU_PAPER_SETTINGS:
				// The current document's per-paper values are written to preferences before the
				// settings screen opens. On return, onResume reads them back through
				// loadPreferences.
				PreferenceStore.savePreferences(this);
				intent = new Intent(this, PaperSettingsActivity.class);
				startActivity(intent);
				break;
			case MENU_GLOBAL_SETTINGS:
				// The current settings, plus the document's background and tool data, are
				// persisted so the global settings screen starts from them.
				settings.saveSettings();
				intent = new Intent(this, GlobalSettingsActivity.class);
				startActivity(intent);
				break;
			default: break;
		}
	}

	/**
	 * The first back-key release is consumed and only shows a caution, adding an auto-save note
	 * when the document is modified. For the next three seconds, back events go to the default
	 * handling.
	 */
	@Override public boolean dispatchKeyEvent(KeyEvent event) {
		if (event.getKeyCode() == KeyEvent.KEYCODE_BACK
				&& event.getAction() == KeyEvent.ACTION_UP
				&& !backPressed) {
			backPressed = true;
			// The Timer clears the flag on its own thread after 3000 ms. Later presses are then
			// caught by the caution again.
			Timer t = new Timer();
			TimerTask task = new TimerTask() {
				@Override public void run() { PaperActivity.this.backPressed = false; }
			};
			t.schedule(task, 3000L);
			Toast.makeText(this, ((document.modified)?(getResources().getString(R.string.auto_save_caution) + "\n"):("")) + getResources().getString(R.string.back_button_caution), Toast.LENGTH_SHORT).show();
			return true;
		} else return super.dispatchKeyEvent(event);
	}

	/**
	 * Only the paper list request is handled. A cancelled result, or one without data, leaves the
	 * current document as it is.
	 */
	@Override protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		switch(requestCode) {
			case REQUEST_OPEN_PAPER:
				if (resultCode == RESULT_OK && data != null) {
					loadDocument(data.getStringExtra("file_name"));
				}
				break;
			default: break;
		}
	}


	/**
	 * The welcome or what's-new dialog appears only while app.ready is set, and confirming it
	 * clears app.ready. Settings are created before setContentView because the dark theme must be
	 * applied before the content view is inflated.
	 */
	@Override public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		app = (aPaperApplication) getApplication();
		if (app.welcomeFlag.equals(aPaperApplication.WELCOME_FLAG.NEW_APP) && app.ready) {
			View dialogView = getLayoutInflater().inflate(R.layout.dialog_welcome, null);
			((TextView) dialogView.findViewById(R.id.caution)).setText(getString(R.string.welcome_caution));
			// The new-app welcome collapses two of the dialog's icons to zero height and shows
			// only the main one.
			dialogView.findViewById(R.id.icon_rebirth)
					.setLayoutParams(new LinearLayout.LayoutParams(
				ViewGroup.LayoutParams.MATCH_PARENT, 0, 0));
			dialogView.findViewById(R.id.icon_action_end)
					.setLayoutParams(new LinearLayout.LayoutParams(
				ViewGroup.LayoutParams.MATCH_PARENT, 0, 0));
			dialogView.findViewById(R.id.icon).setLayoutParams(new LinearLayout.LayoutParams(
					ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
			AlertDialog.Builder builder = new AlertDialog.Builder(new ContextThemeWrapper(this, R.style.DialogBaseTheme));
			builder.setTitle(getResources().getString(R.string.welcome))
					.setView(dialogView)
					.setPositiveButton(getResources().getString(R.string.confirm)
							, new DialogInterface.OnClickListener() {
						@Override public void onClick(DialogInterface dialog, int which) {
							app.ready = false;
						}
					})
					.show();
		} else if (app.welcomeFlag.equals(aPaperApplication.WELCOME_FLAG.NEW_VERSION) && app.ready) {
			// Failures while building or showing this dialog are ignored so they cannot stop
			// onCreate.
			try {
				AlertDialog.Builder builder = new AlertDialog.Builder(new ContextThemeWrapper(this, R.style.DialogBaseTheme));
				builder.setTitle("ver. 1.3.3")
						.setMessage(R.string.what_is_new)
						.setPositiveButton(getResources().getString(R.string.confirm)
								, new DialogInterface.OnClickListener() {
							@Override public void onClick(DialogInterface dialog, int which) {
								app.ready = false;
							}
						})
						.show();
			} catch (Exception e) {}
		}
		settings = new SettingsState();
		if (settings.darkTheme) setTheme(R.style.DarkTheme);
		setContentView(R.layout.activity_apaper);

		paperContainer = (FrameLayout) findViewById(R.id.paper_container);

		adView = (AdView) findViewById(R.id.ad_view);

		scrollView = (ScrollView) findViewById(R.id.scrollView);
		// Both scroll views consume every touch, so the user cannot drag-scroll them.
		scrollView.setOnTouchListener(new View.OnTouchListener() {
			@Override public boolean onTouch(View v, MotionEvent event) { return true; }
		});
		horizontalScrollView = (HorizontalScrollView) findViewById(R.id.horizontalScrollView2);
		horizontalScrollView.setOnTouchListener(new View.OnTouchListener() {
			@Override public boolean onTouch(View v, MotionEvent event) { return true; }
		});
		buttonContainer = (LinearLayout) findViewById(R.id.button_container);
		toolContainer = (FrameLayout) findViewById(R.id.tool_container);
		penContainer = (LinearLayout) findViewById(R.id.pen_container);
		toolToggleButton = (ImageButton) findViewById(R.id.tool_toggle_button);

		// The listener is registered before the ad id fetch supplies the license key, so state
		// changes caused by that key reach onStateChanged.
		app.licenseManager.setStateListener(this);

		new AdIdFetchTask(this) {
			// Once the id is known, it becomes the license key. An ad click asks for a long
			// exemption, and on a first install a short exemption is requested once, guarded by
			// app.initialized.
			@Override void onIdReady(String adId) {
				app.licenseManager.setLicenseKey(adId);
				adView.setAdListener(new AdListener() {
					@Override public void onAdClicked() {
						super.onAdClicked();
						app.licenseManager.requestLongExemption();
					}
					@Override public void onAdLoaded() {
						super.onAdLoaded();
					}
				});
				if (app.welcomeFlag.equals(aPaperApplication.WELCOME_FLAG.NEW_APP)
						&& app.initialized) {
					app.licenseManager.requestShortExemption();
					app.initialized = false;
				}
			}
		}.execute();

		// The request configuration is applied before the shared AdRequest is built. Every later
		// loadAd in onStateChanged reuses that one request.
		MobileAds.setRequestConfiguration(new RequestConfiguration.Builder()
				.setTestDeviceIds(Arrays.asList(aPaperApplication.licenseKeys))
				.build());
		adRequest = new AdRequest.Builder().build();

		// The first document's paper view is inserted at index 0, the position newDocument later
		// removes and refills.
		document = new PaperEditor(this, settings.paperName);
		document.state.paperView.setLayoutParams(new LinearLayout.LayoutParams(
				ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT, 1.0f));

		paperContainer.addView(document.state.paperView, 0);

		final View.OnClickListener listener = new View.OnClickListener() {
			// The main menu items are built once, when the listener is created, and reused on
			// every click.
			private final MenuDialogBuilder.ListItem[] items = new MenuDialogBuilder.ListItem[] {
					new MenuDialogBuilder.ListItem(MENU_SAVE, getString(R.string.save)
							, R.mipmap.ic_save_bk_24dp, getResources().getColor(R.color.IconLow))
					, new MenuDialogBuilder.ListItem(MENU_OPEN, getString(R.string.open_apaper)
							, R.mipmap.ic_folder_bk_24dp, getResources().getColor(R.color.IconLow))
					, new MenuDialogBuilder.ListItem(MENU_NEW
							, getString(R.string.create_new)
							, R.mipmap.ic_note_add_bk_24dp, getResources().getColor(R.color.IconLow))
					, new MenuDialogBuilder.ListItem(MENU_CLEAR, getString(R.string.clear)
							, R.mipmap.ic_clear_bk_24dp, getResources().getColor(R.color.IconHigh))
					, new MenuDialogBuilder.ListItem(MENU_EXPORT, getString(R.string.export)
							, R.mipmap.ic_photo_library_bk_24dp, getResources().getColor(R.color.IconHigh))
					, new MenuDialogBuilder.ListItem(MENU_TOOLBOX, getString(R.string.toolbox)
							, R.mipmap.ic_brush_bk_24dp, getResources().getColor(R.color.IconHigh))
			};
			@Override public void onClick(View v) {
				// Pending selection is committed before the menu opens, so menu actions work on
				// finished content.
				if (document != null) document.applySelection();
				MenuDialogBuilder.showMenuDialog(PaperActivity.this, PaperActivity.this, null, items);
			}
		};
		findViewById(R.id.button_left).setOnClickListener(listener);

		undoButton = (ImageButton) findViewById(R.id.undo_button);
		redoButton = (ImageButton) findViewById(R.id.redo_button);
		undoButton.setOnClickListener(new View.OnClickListener() {
			@Override public void onClick(View v) { document.undo(); }
		});
		redoButton.setOnClickListener(new View.OnClickListener() {
			@Override public void onClick(View v) { document.redo(); }
		});

		toolContainer.addView(document.state.toolView, 0);

		setToolsExpanded(false);

		// A short press toggles the paper view's mode, and a long press opens its menu.
		findViewById(R.id.drawing_button).setOnClickListener(new View.OnClickListener() {
			@Override public void onClick(View v) { document.state.paperView.toggleMode(); }
		});

		findViewById(R.id.drawing_button).setOnLongClickListener(new View.OnLongClickListener() {
			@Override public boolean onLongClick(View v) {
				document.state.paperView.showMenu();
				return true;
			}
		});

		// The pattern is mirrored in both directions to tile the main container's background.
		BitmapDrawable tile = new PaperBackgroundDrawable(this.getResources(), R.drawable.ic_pattern_bk_48dp);
		tile.setTileModeX(Shader.TileMode.MIRROR);
		tile.setTileModeY(Shader.TileMode.MIRROR);
		findViewById(R.id.main_container).setBackground(tile);
		// Built last, because it needs the document, penContainer and toolToggleButton, all
		// assigned above.
		buildPenViews();
	}

	@Override protected void onDestroy() {
		// Pen setting popups still showing are dismissed so none outlives the activity's window.
		// Then the ad view is destroyed and the exported images in the cache are deleted.
		for (int i = 0; i < document.tools.pens.entries.length; i++)
			if (document.tools.pens.entries[i].panel.popup != null)
				if (document.tools.pens.entries[i].panel.popup.isShowing())
					document.tools.pens.entries[i].panel.popup.dismiss();
		if (adView != null) adView.destroy();
		clearCacheFiles(this);
		super.onDestroy();
	}

	/**
	 * Holding back saves a modified document, either to its existing file or to a new file named
	 * from the current time with that name as its title, and then finishes. The save runs on a
	 * worker, and finish is called without waiting for it.
	 */
	@Override public boolean onKeyLongPress(int keyCode, KeyEvent event) {
		if (event.getKeyCode() == KeyEvent.KEYCODE_BACK) {
			backPressed = true;
			if (document != null && document.modified) {
				if (document.fileName != null
						&& new File(getFilesDir()
						, document.fileName + ".apaper").exists()) {
					saveDocument(document.fileName, false);
				} else {
					saveDocument(formatTimestamp(new Date()), true);
				}
			}
			finish();
		}
		return super.onKeyLongPress(keyCode, event);
	}

	@Override protected void onResume() {
		super.onResume();

		// Settings are re-read on every resume so that values changed in preferences while away
		// take effect. applyLayout must follow because it uses leftHanded and visibleTools.
		settings.loadSettings();
		settings.applyLayout();

		// Picks up per-paper values handed over through preferences, then removes them.
		PreferenceStore.loadPreferences(this);

		document.state.refresh();
		updateHistoryButtons(document.history.stack.canUndo(), document.history.stack.canRedo());

		app.licenseManager.checkLicense();
	}


	/**
	 * Passes per-paper values through default shared preferences. savePreferences writes them, and
	 * loadPreferences reads them back into the document and then clears the keys. Because loading
	 * uses the document's current values as defaults, a resume with no prior save changes nothing.
	 */
	static class PreferenceStore {
		static void clearPreferences(final PaperActivity activity) {
			SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(activity);
			SharedPreferences.Editor editor = prefs.edit();
			editor.remove(activity.getString(R.string.pref_title_key));
			editor.remove(activity.getString(R.string.pref_path_key));
			editor.remove(activity.getString(R.string.pref_grid_size_key));
			editor.remove(activity.getString(R.string.pref_background_type_key));
			editor.remove(activity.getString(R.string.pref_color_key));
			editor.commit();
		}

		static void loadPreferences(final PaperActivity activity) {
			SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(activity);
			// The title is trimmed on the way back in. The path key is not read here, though
			// clearPreferences removes it together with the rest.
			activity.document.title = prefs.getString(
					activity.getString(R.string.pref_title_key)
					, activity.document.title).trim();
			activity.document.background.gridSpacing = prefs.getInt(
					activity.getString(R.string.pref_grid_size_key)
					, activity.document.background.gridSpacing);
			activity.document.background.setRuleMode(
					RuleMode.fromLabel(activity, prefs.getString(
							activity.getString(R.string.pref_background_type_key)
							, activity.document.background.getRuleMode().getLabel(activity))));
			activity.document.background.setColor(prefs.getInt(
					activity.getString(R.string.pref_color_key)
					, activity.document.background.getPaint(1.0f).getColor()));
			clearPreferences(activity);
		}

		static void savePreferences(final PaperActivity activity) {
			SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(activity);
			SharedPreferences.Editor editor = prefs.edit();
			editor.putString(activity.getString(R.string.pref_title_key)
					, activity.document.title);
			editor.putString(activity.getString(R.string.pref_path_key)
					, (activity.document.fileName == null)
					? ""
					: activity.document.fileName + ".apaper");
			editor.putInt(activity.getString(R.string.pref_grid_size_key)
					, activity.document.background.gridSpacing);
			editor.putString(activity.getString(R.string.pref_background_type_key)
					, activity.document.background.getRuleMode().getLabel(activity) );
			editor.putInt(activity.getString(R.string.pref_color_key)
					, activity.document.background.getPaint(1.0f).getColor());
			editor.commit();
		}
	}

	/**
	 * A mutable holder for the default paper name. loadSettings updates its text in place rather
	 * than replacing the object, and setText always returns true.
	 */
	class PaperName {
		private String text;
		private int flags;

		public PaperName(String fallback) { this(fallback, 0); }
		public PaperName(String fallback, int flags) {
			this.text = fallback;
			this.flags = flags;
		}

		String getText() { return text; }

		boolean setText(String text) {
			this.text = text;
			return true;
		}
	}

	/**
	 * An inner class, so applyLayout and saveSettings can reach the activity's scroll views, tool
	 * buttons and current document.
	 */
	class SettingsState {
		// 以下を読み込む
		PaperName paperName;
		boolean leftHanded, showHints, darkTheme;
		Set<String> visibleTools;
		ReturnHeight returnHeight;
		ImageBase imageBase;
		/**
		 * Null means the use-alpha preference is on. Otherwise it holds the chosen background
		 * color for exported images.
		 */
		Integer backgroundColor;
		int imageSize;
		byte[] penSettings, shapeSettings;

		Resources resources;
		SharedPreferences prefs;

		/**
		 * Copies the current layout params of the two scroll views and swaps their gravity. With
		 * leftHanded set, the vertical bar sits top-left and the horizontal one top-right, and
		 * without it the reverse. Tool buttons are rebuilt because visibleTools may have changed.
		 */
		void applyLayout() {
			FrameLayout.LayoutParams leftLayout
					= new FrameLayout.LayoutParams(scrollView.getLayoutParams());
			FrameLayout.LayoutParams rightLayout
					= new FrameLayout.LayoutParams(horizontalScrollView.getLayoutParams());
			if (leftHanded) {
				leftLayout.gravity = Gravity.TOP | Gravity.LEFT;
				rightLayout.gravity = Gravity.TOP | Gravity.RIGHT;
			} else {
				leftLayout.gravity = Gravity.TOP | Gravity.RIGHT;
				rightLayout.gravity = Gravity.TOP | Gravity.LEFT;
			}
			scrollView.setLayoutParams(leftLayout);
			horizontalScrollView.setLayoutParams(rightLayout);
			rebuildToolButtons();
		}

		void loadSettings() {
			paperName.setText(prefs.getString(resources.getString(R.string.pref_paper_name_key)
					, getString(R.string.new_paper)));
			leftHanded = prefs.getBoolean(resources.getString(R.string.pref_left_handed_key)
					, false);
			showHints = prefs.getBoolean(resources.getString(R.string.pref_tool_hints_key)
					, false);
			darkTheme = prefs.getBoolean(resources.getString(R.string.pref_dark_theme_key)
					, false);
			// With nothing stored, only the save and open tabs are visible.
			visibleTools = prefs.getStringSet(resources.getString(R.string.pref_visible_tool_arrays_key)
					, new HashSet<>(Arrays.asList(new String[] {
							resources.getString(R.string.tab_save)
							, resources.getString(R.string.tab_open)
					})));
			returnHeight = ReturnHeight.fromLabel(PaperActivity.this
					, prefs.getString(resources.getString(R.string.pref_return_height_key)
							, resources.getString(R.string.pref_default_return_height)));
			imageBase = ImageBase.fromLabel(PaperActivity.this
					, prefs.getString(resources.getString(R.string.pref_image_base_key)
							, resources.getString(R.string.pref_default_image_base)));
			// When use-alpha is absent or true, the color is null. When it is false, the stored
			// color is used, or White if none is stored.
			backgroundColor = (prefs.getBoolean(resources.getString(R.string.pref_use_alpha_key)
					, true))?null:prefs.getInt(resources.getString(R.string.pref_background_color_key)
					, resources.getColor(R.color.White));
			// The size is stored as a string and defaults to 1024. A non-numeric stored value
			// makes parseInt throw.
			imageSize = Integer.parseInt(
					prefs.getString(resources.getString(R.string.pref_image_size_key), "1024"));
			// The literal is used only when the preference is absent. It is decoded like a stored
			// value.
			String encodedPenSettings = prefs.getString(resources.getString(R.string.pref_pen_settings_key)
					, "////9AABAAD/0tLSQAAAAEOWAAA=");
			penSettings = Base64.decode(encodedPenSettings, Base64.DEFAULT);
			{
				// Each load removes the legacy pen color, size and type keys, and commit writes
				// the removal at once.
				SharedPreferences.Editor editor = prefs.edit();
				editor.remove(resources.getString(R.string.pref_legacy_pen_color_key));
				editor.remove(resources.getString(R.string.pref_legacy_pen_size_key));
				editor.remove(resources.getString(R.string.pref_legacy_pen_type_key));
				editor.commit();
			}
			String encodedShapeSettings = prefs.getString(resources.getString(R.string.pref_shape_settings_key)
					, "CgEBDwAI/wAAAP/CGBj/JCS0/we/B///jABA/wD/QAD//0D//wAAAANAoAAAQSAAAEGgAABBIAAAAQINAAj/AAAA/8IYGP8kJLT/B78H//+MAED/AP9AAP//QP//AAAAA0EgAABBoAAAQkgAAEGgAAABAw0ACP8AAAD/whgY/yQktP8Hvwf//4wAQP8A/0AA//9A//8AAAADQKAAAEEgAABBoAAAQSAAAAIBAwICAQIDAQIEAQMCAQMBGQNB8AAAQkgAAEKMAABCSAAAAz9///8EAQE=");
			shapeSettings = Base64.decode(encodedShapeSettings, Base64.DEFAULT);
		}

		/**
		 * Besides the fields loaded above, this writes the current document's background bytes and
		 * tool data, each Base64-encoded, under their own keys. With no use-alpha, the color key
		 * is written and otherwise left as it was.
		 */
		void saveSettings() {
			SharedPreferences.Editor editor = prefs.edit();
			editor.putString(resources.getString(R.string.pref_paper_name_key)
					, paperName.getText());
			editor.putBoolean(resources.getString(R.string.pref_left_handed_key)
					, leftHanded);
			editor.putBoolean(resources.getString(R.string.pref_tool_hints_key)
					, showHints);
			editor.putBoolean(resources.getString(R.string.pref_dark_theme_key)
					, darkTheme);
			editor.putStringSet(resources.getString(R.string.pref_visible_tool_arrays_key)
					, visibleTools);
			editor.putString(resources.getString(R.string.pref_return_height_key)
					, returnHeight.getLabel(PaperActivity.this));
			editor.putString(resources.getString(R.string.pref_image_base_key)
					, imageBase.getLabel(PaperActivity.this));
			if (backgroundColor == null) {
				editor.putBoolean(resources.getString(R.string.pref_use_alpha_key)
						, true);
			} else {
				editor.putBoolean(resources.getString(R.string.pref_use_alpha_key)
						, false);
				editor.putInt(resources.getString(R.string.pref_background_color_key)
						, backgroundColor);
			}
			editor.putString(resources.getString(R.string.pref_image_size_key)
					, String.valueOf(imageSize));
			String encodedPenSettings = Base64.encodeToString(penSettings, Base64.DEFAULT);
			editor.putString(resources.getString(R.string.pref_pen_settings_key)
					, encodedPenSettings);
			byte[] backgroundSettings = document.background.toBytes();
			String encodedBackgroundSettings = Base64.encodeToString(backgroundSettings, Base64.DEFAULT);
			editor.putString(resources.getString(R.string.pref_background_settings_key)
					, encodedBackgroundSettings);
			String encodedShapeSettings = Base64.encodeToString(shapeSettings, Base64.DEFAULT);
			editor.putString(resources.getString(R.string.pref_shape_settings_key)
					, encodedShapeSettings);
			String encodedToolSettings = Base64.encodeToString(
					document.tools.save(), Base64.DEFAULT);
			editor.putString(resources.getString(R.string.pref_function_settings_key)
					, encodedToolSettings);
			editor.commit();
		}

		/**
		 * prefs and resources are assigned, and paperName is created, before loadSettings runs,
		 * since it reads all three.
		 */
		public SettingsState() {
			prefs = PreferenceManager.getDefaultSharedPreferences(PaperActivity.this);
			resources = PaperActivity.this.getResources();
			paperName = new PaperName(getString(R.string.new_paper));
			loadSettings();
		}
	}


	/**
	 * Returns an empty string when the name is valid. An empty name gets the empty-name message,
	 * and a name containing any of \ / : * ? " < > or | gets the invalid-name message. For
	 * example, "memo" passes and "a:b" fails. Callers trim before calling.
	 */
	public String validateFileName(String fileName) {
		if (fileName.equals("")) {
			return getResources().getString(R.string.empty_filename);
		} else {
			if (fileName.matches("^.*[\\\\|/|:|\\*|?|\"|<|>|\\|].*$")) {
				return getResources().getString(R.string.invalid_filename);
			} else {
				return "";
			}
		}
	}

	public void openPaperList() {
		// Opening the list does not save. The toast only warns when changes are pending.
		if (document.modified)
			Toast.makeText(this, getString(R.string.auto_save_caution), Toast.LENGTH_SHORT).show();
		// Thumbnails are refreshed before the list activity starts, so it shows the current state
		// of the files.
		PaperListActivity.refreshThumbnails(this);
		Intent intent = new Intent(PaperActivity.this, PaperListActivity.class);
		startActivityForResult(intent, REQUEST_OPEN_PAPER);
	}

	public void confirmNewDocument() {
		// Cancelling keeps the current document unchanged, and confirming, or having nothing
		// unsaved, replaces it with a blank one.
		confirmUnsaved(new Runnable() {
			@Override public void run() { newDocument(); }
		}, new Runnable() {
			@Override public void run() { }
		});
	}

	/**
	 * Refreshes the view of the first ERASER mode, the only shape view with its own settings
	 * popup.
	 */
	protected void resetShapeTool() {
		int i;
		for (i = 0; i < document.tools.shapes.modes.length; i++)
			if (document.tools.shapes.modes[i] == ShapeMode.ERASER) break;
		shapeViews[i].refresh();
	}

	/**
	 * Refreshes the view of the first pen entry whose type matches penType.
	 */
	protected void resetPenTool(PenType penType) {
		int i;
		for (i = 0; i < document.tools.pens.entries.length; i++)
			if (document.tools.pens.entries[i].penType == penType) break;
		penViews[i].refresh();
	}

	protected void refreshShapeViews() {
		for (BitmapChoiceView shapeView : shapeViews) shapeView.refresh();
	}

	/**
	 * Brings the editor state, every pen and shape view, and the undo and redo tints in line with
	 * the current document. It runs after a load or after newDocument.
	 */
	public void refreshAllViews() {
		document.state.refresh();
		for (int i = 0; i < penViews.length; i++)
			penViews[i].refresh();
		for (int i = 0; i < shapeViews.length; i++)
			shapeViews[i].refresh();
		updateHistoryButtons(document.history.stack.canUndo(), document.history.stack.canRedo());
	}

}
