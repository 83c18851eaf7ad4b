/*
 * Opens MainActivity in a single test that can be run from the command line and driven by a system
 * property. A very tall window keeps every row laid out, and native graphics mode lets the screen
 * be drawn into a real bitmap. After the taps it prints the rows, the intents started, any open
 * dialog and whether the activity is finishing.
 */
package eu.chainfire.cfbench;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;

import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;

/**
 * The start command: opens MainActivity as Android would (free version), taps the rows named in
 * -Dtap (comma separated, in order), then prints the screen and writes target/screen.png.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w400dp-h2800dp")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Launch {
	@Test
	public void start() throws Exception {
		MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
		// The default empty property splits into one empty title, which is skipped; trimming lets
		// titles be written as "A, B".
		for (String title : System.getProperty("tap", "").split(",")) {
			if (!title.trim().isEmpty()) {
				System.out.println("tap: " + title.trim());
				Screen.tap(activity, title.trim());
			}
		}
		shadowOf(Looper.getMainLooper()).idle();
		for (String row : Screen.rows(activity)) {
			System.out.println(row);
		}
		List<String> intents = new ArrayList<String>();
		Intent intent;
		while ((intent = shadowOf(activity).getNextStartedActivity()) != null) {
			// Inserting each intent at the front reverses the order getNextStartedActivity hands
			// them out in.
			intents.add(0, "intent started: " + intent.getAction() + " " + intent.getDataString()
					+ (intent.getComponent() == null ? "" : " " + intent.getComponent().getClassName()));
		}
		for (String line : intents) {
			System.out.println(line);
		}
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		if (dialog != null && dialog.isShowing()) {
			System.out.println("dialog open: " + shadowOf(dialog).getTitle() + ": " + shadowOf(dialog).getMessage());
		}
		System.out.println("activity finished: " + activity.isFinishing());

		View screen = activity.getWindow().getDecorView();
		// The size comes from the laid-out decor view, which the tall qualifier makes long enough
		// to hold the whole list.
		Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
		screen.draw(new Canvas(bitmap));
		// The target directory must already exist, because FileOutputStream does not create
		// missing parent directories.
		try (FileOutputStream out = new FileOutputStream("target/screen.png")) {
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		System.out.println("screenshot: target/screen.png");
	}
}
