/*
 * Robolectric tests of start-up for each state of the stored version code: no code, an older code,
 * or the current one. restartWithStoredVersion writes the code and runs onCreate again on the
 * shared application, which recomputes welcomeFlag and ready. start builds the activity, waits for
 * the licence manager and idles the main looper. Each test then checks the title of the latest
 * alert dialog.
 */
package jp.gr.java_conf.pepperretas.apaper;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.Space;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class AppStartTest {
	/** Starts PaperActivity and waits for the advertising id to reach the licence manager. */
	static PaperActivity start() throws InterruptedException {
		return startController().get();
	}

	static ActivityController<PaperActivity> startController() throws InterruptedException {
		ActivityController<PaperActivity> controller = Robolectric.buildActivity(PaperActivity.class).setup();
		PaperActivity activity = controller.get();
		// Polls up to 500 times with 10 ms sleeps, about 5 s in all, running queued main-thread
		// work each time, and carries on without failing if configuration never arrives.
		for (int i = 0; i < 500 && !activity.app.licenseManager.isConfigured(); i++) {
			Thread.sleep(10);
			shadowOf(Looper.getMainLooper()).idle();
		}
		// Advancing the looper clock by a second lets work posted with a delay, such as the
		// start-up dialogs, run before the assertions.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		return controller;
	}

	private static String latestDialogTitle() {
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		// Null when no alert dialog has been shown.
		return dialog == null ? null : shadowOf(dialog).getTitle().toString();
	}

	/** Restarts the application's own start on the stored version code. */
	private static aPaperApplication restartWithStoredVersion(int versionCode) {
		aPaperApplication app = (aPaperApplication) RuntimeEnvironment.getApplication();
		// The key matches VERSION_CODE_KEY, and commit writes it synchronously, so onCreate reads
		// the new value.
		PreferenceManager.getDefaultSharedPreferences(app).edit().putInt("version_code", versionCode).commit();
		app.onCreate();
		return app;
	}

	@Test
	public void firstStartShowsPaperPensShapesAndWelcome() throws Exception {
		PaperActivity activity = start();
		assertSame(activity.document.state.paperView,
				((FrameLayout) activity.findViewById(R.id.paper_container)).getChildAt(0));
		LinearLayout pens = activity.findViewById(R.id.pen_container);
		// Three pen lines, one Space, then one view per ShapeMode: 3 + 1 + 9 = 13 children.
		assertEquals(3 + 1 + ShapeMode.values().length, pens.getChildCount());
		for (int i = 0; i < 3; i++) assertTrue(pens.getChildAt(i) instanceof PaperLineView);
		assertTrue(pens.getChildAt(3) instanceof Space);
		assertTrue(pens.getChildAt(3 + 1 + ShapeMode.ERASER.ordinal()) instanceof LineHintView);
		assertEquals(aPaperApplication.WELCOME_FLAG.NEW_APP, activity.app.welcomeFlag);
		assertFalse(activity.app.initialized);
		assertEquals(LicenseManager.LICENSE_STATE.EXEMPTED, activity.app.licenseManager.getState());
		assertEquals(activity.getString(R.string.welcome), latestDialogTitle());
	}

	@Test
	public void newVersionShowsWhatIsNew() throws Exception {
		// Because 42 is below VERSION_CODE 43, the stored code counts as a new version.
		aPaperApplication app = restartWithStoredVersion(42);
		assertEquals(aPaperApplication.WELCOME_FLAG.NEW_VERSION, app.welcomeFlag);
		assertTrue(app.ready);
		start();
		assertEquals("ver. 1.3.3", latestDialogTitle());
	}

	@Test
	public void plainStartShowsNoDialog() throws Exception {
		// Because 43 equals VERSION_CODE, no welcome flag is set and no dialog is due.
		aPaperApplication app = restartWithStoredVersion(43);
		assertEquals(aPaperApplication.WELCOME_FLAG.NONE, app.welcomeFlag);
		assertFalse(app.ready);
		assertFalse(app.initialized);
		start();
		assertNull(latestDialogTitle());
	}
}
