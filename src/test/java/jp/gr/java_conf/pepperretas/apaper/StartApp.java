package jp.gr.java_conf.pepperretas.apaper;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;

/**
 * Starts the app under Robolectric as Android would (aPaperApplication and PaperActivity from the
 * manifest), then opens the paper list, the paper settings and the global settings through the
 * app's own menu actions, writing a PNG of each screen to target/screens/.
 * Run: mvn -q test -Dtest=StartApp
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {
	@Test
	public void start() throws Exception {
		PaperActivity paper = Robolectric.buildActivity(PaperActivity.class).setup().get();
		idle();
		shoot(paper, "paper");

		paper.openPaperList();
		shoot(open(paper.getClass(), shadowOf(paper).getNextStartedActivity()), "paper_list");
		paper.onItemSelected(0, 9);
		shoot(open(paper.getClass(), shadowOf(paper).getNextStartedActivity()), "paper_settings");
		paper.onItemSelected(0, 10);
		shoot(open(paper.getClass(), shadowOf(paper).getNextStartedActivity()), "global_settings");
	}

	private static Activity open(Class<?> from, Intent intent) throws Exception {
		@SuppressWarnings("unchecked")
		Class<? extends Activity> type = (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
		Activity activity = Robolectric.buildActivity(type, intent).setup().get();
		idle();
		activity.onWindowFocusChanged(true);
		idle();
		return activity;
	}

	private static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	private static void shoot(Activity activity, String name) throws Exception {
		View root = activity.getWindow().getDecorView();
		Bitmap bitmap = Bitmap.createBitmap(Math.max(root.getWidth(), 1), Math.max(root.getHeight(), 1), Bitmap.Config.ARGB_8888);
		root.draw(new Canvas(bitmap));
		File dir = new File("target/screens");
		dir.mkdirs();
		File file = new File(dir, name + ".png");
		try (FileOutputStream out = new FileOutputStream(file)) {
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		System.out.println(file.getAbsolutePath());
	}
}
