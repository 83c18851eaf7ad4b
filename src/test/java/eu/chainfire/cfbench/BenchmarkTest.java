/*
 * Drives MainActivity through whole benchmark runs against a local BenchServer, then checks what
 * the screen shows, what is stored and what the server kept. Each test calls startServer before
 * building the activity, so the run's submission reaches a server reading a fresh temporary copy
 * of stubs/results.txt. The row helpers split the screen into the Results section, keyed by row
 * name, and the Comparison section. The scoring helpers recompute the scores from the measured
 * values, so the shown scores are checked against the formulas rather than against fixed numbers.
 */
package eu.chainfire.cfbench;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.widget.ListView;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import benchserver.BenchServer;

/**
 * Benchmark runs through the native library, the getprop stand-in and the results server
 * stand-in, which runs here on a copy of its shipped file. Each full run takes over two minutes.
 */
@RunWith(RobolectricTestRunner.class)
public class BenchmarkTest {
	/**
	 * The custom-run test relies on this order matching the items of the selection dialog: indices
	 * 1 and 7 are Java MIPS and Native Memory Read.
	 */
	private static final List<String> MEASURED = Arrays.asList("Native MIPS", "Java MIPS", "Native MSFLOPS",
			"Java MSFLOPS", "Native MDFLOPS", "Java MDFLOPS", "Native MALLOCS", "Native Memory Read",
			"Java Memory Read", "Native Memory Write", "Java Memory Write", "Native Disk Read", "Native Disk Write");
	/**
	 * Matches a comparison row as Screen prints it, e.g. "Name (900, 600, 720) | bar 100 | bar 80
	 * | bar 90": groups 2 to 4 are the native, java and overall scores, and groups 5 to 7 are the
	 * three bar weights.
	 */
	private static final Pattern SCORE_ROW = Pattern.compile("(.*) \\((\\d+), (\\d+), (\\d+)\\) \\| bar (\\d+) \\| bar (\\d+) \\| bar (\\d+)");

	/**
	 * A fresh folder each test means the file the server appends to always starts as an unchanged
	 * copy, and the shipped file is never written.
	 */
	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	private Path results;
	private BenchServer server;

	/**
	 * testVersion is the lowest test_version the server accepts: the tests expect the app's
	 * submission to be accepted with 3 and refused as outdated with 4.
	 */
	private void startServer(int testVersion) throws Exception {
		results = folder.getRoot().toPath().resolve("results.txt");
		Files.copy(Paths.get("stubs/results.txt"), results, StandardCopyOption.REPLACE_EXISTING);
		server = new BenchServer(results, testVersion);
	}

	@After
	public void stopServer() {
		// The server binds port 80, so it must be stopped after each test for the next one to bind
		// again; it stays null if startServer failed before creating it.
		if (server != null) server.stop();
	}

	/** Result rows by name. */
	private static Map<String, String> results(List<String> rows) {
		Map<String, String> values = new HashMap<String, String>();
		for (String row : rows.subList(rows.indexOf("== Results") + 1, rows.indexOf("== Comparison"))) {
			String[] parts = row.split(" \\| ", 2);
			values.put(parts[0], parts.length > 1 ? parts[1] : "");
		}
		return values;
	}

	private static List<String> comparison(List<String> rows) {
		return rows.subList(rows.indexOf("== Comparison") + 1, rows.size());
	}

	/**
	 * Throws NumberFormatException on "N/A", so call it only for rows the run measured.
	 */
	private static long value(Map<String, String> values, String name) {
		return Long.parseLong(values.get(name));
	}

	/**
	 * CPU part (MIPS*74 + MSFLOPS*13 + MDFLOPS*13)*9, plus native MALLOCS*3, memory read*65 and
	 * write*32, all divided by 100 in long arithmetic; disk results don't count. E.g. MIPS 100,
	 * MSFLOPS 50, MDFLOPS 50, MALLOCS 10, read 200, write 100: (8700*9 + 30 + 13000 + 3200)/100 =
	 * 94530/100 = 945.
	 */
	private static long index(Map<String, String> v, String kind, String memoryKind) {
		return ((value(v, kind + " MIPS") * 74 + value(v, kind + " MSFLOPS") * 13 + value(v, kind + " MDFLOPS") * 13) * 9
				+ value(v, "Native MALLOCS") * 3 + value(v, memoryKind + " Memory Read") * 65
				+ value(v, memoryKind + " Memory Write") * 32) / 100;
	}

	/**
	 * The float percentage is truncated by the int cast, e.g. Java 30 against native 40 gives
	 * 75.0, shown as "75 %".
	 */
	private static String efficiency(Map<String, String> v, String java, String nativeName) {
		return (int)(((float)value(v, java) / (float)value(v, nativeName)) * 100f) + " %";
	}

	@Test
	public void fullRunScoresAndRanksAgainstServerDevices() throws Exception {
		startServer(3);
		MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
		// tap waits while the progress dialog shows, so the rows read next hold the finished run.
		Screen.tap(activity, "Full Benchmark");
		List<String> rows = Screen.rows(activity);
		Map<String, String> v = results(rows);

		assertEquals("Sample Phone X1", v.get("Product Model"));
		assertEquals("4.1.2", v.get("Build Release"));
		assertEquals("N/A", v.get("Board Platform"));
		assertTrue(value(v, "Cores") > 0);
		for (String name : MEASURED) assertTrue(name, value(v, name) > 0);
		assertEquals(efficiency(v, "Java MIPS", "Native MIPS"), v.get("Java Efficiency MIPS"));
		assertEquals(efficiency(v, "Java Memory Write", "Native Memory Write"), v.get("Java Efficiency Memory Write"));
		long nativeIndex = index(v, "Native", "Native");
		long javaIndex = index(v, "Java", "Java");
		// Overall is 40% native and 60% Java with integer division, e.g. native 945, Java 600:
		// (3780 + 3600)/10 = 738.
		long index = (nativeIndex * 4 + javaIndex * 6) / 10;
		assertEquals(nativeIndex, value(v, "Native Score"));
		assertEquals(javaIndex, value(v, "Java Score"));
		assertEquals(index, value(v, "Overall Score"));
		// The run also stores its results in the default shared preferences under snake_case keys;
		// the pro screen reads them back from there.
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(activity);
		assertEquals(v.get("Overall Score"), prefs.getString("overall_score", null));
		assertEquals(v.get("Native Disk Write"), prefs.getString("native_disk_write", null));

		// The five server devices and this one, best overall first, bars in percent of the best.
		List<String> comparison = comparison(rows);
		// Five rows come from the server's reply and one is this device.
		assertEquals(6, comparison.size());
		Matcher[] scores = new Matcher[6];
		// Per column, the highest of all six scores, which stands for a full bar.
		int[] max = new int[3];
		for (int i = 0; i < 6; i++) {
			scores[i] = SCORE_ROW.matcher(comparison.get(i));
			assertTrue(comparison.get(i), scores[i].matches());
			for (int k = 0; k < 3; k++) max[k] = Math.max(max[k], Integer.parseInt(scores[i].group(k + 2)));
		}
		int own = 0;
		for (int i = 0; i < 6; i++) {
			if (scores[i].group(1).equals("Your device")) {
				own++;
				assertEquals(nativeIndex + ", " + javaIndex + ", " + index,
						scores[i].group(2) + ", " + scores[i].group(3) + ", " + scores[i].group(4));
			}
			// Rows must be in non-increasing overall order; equal scores may appear in either
			// order.
			if (i > 0) assertTrue(Integer.parseInt(scores[i - 1].group(4)) >= Integer.parseInt(scores[i].group(4)));
			for (int k = 0; k < 3; k++) {
				// Each bar is its score as a truncated percentage of its column's best, e.g.
				// 120000 of 150000 gives 80.
				int percent = (int)(Integer.parseInt(scores[i].group(k + 2)) / (float)max[k] * 100f);
				assertEquals(comparison.get(i), percent, Integer.parseInt(scores[i].group(k + 5)));
			}
		}
		assertEquals(1, own);
		// The top row is either the best result held in the copied file or this device, if it
		// scored higher.
		assertTrue(comparison.get(0).startsWith("Sample Tablet T7 (150000, 120000, 132000)") || comparison.get(0).startsWith("Your device"));
		List<String> held = Files.readAllLines(results);
		assertEquals(6, held.size());
		// The copy starts with five results and the server appended this run as a sixth
		// "model:native:java:overall" line.
		assertEquals("Sample Phone X1:" + nativeIndex + ":" + javaIndex + ":" + index, held.get(5));
	}

	@Test
	public void outdatedVersionPromptsUpdateAndShowsOwnDeviceAlone() throws Exception {
		// With 4 the server answers OLD_VERSION, so it sends no devices and stores nothing.
		startServer(4);
		MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
		Screen.tap(activity, "Full Benchmark");
		Map<String, String> v = results(Screen.rows(activity));
		List<String> comparison = comparison(Screen.rows(activity));
		assertEquals("Your device (" + v.get("Native Score") + ", " + v.get("Java Score") + ", "
				+ v.get("Overall Score") + ") | bar 100 | bar 100 | bar 100", comparison.get(0));
		// With no server devices, this device alone is the best in every column, and each
		// remaining row is an empty placeholder with zero bars.
		for (int i = 1; i < 6; i++) assertEquals("N/A | bar 0 | bar 0 | bar 0", comparison.get(i));
		assertEquals(Files.readAllLines(Paths.get("stubs/results.txt")), Files.readAllLines(results));

		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertTrue(dialog.isShowing());
		assertTrue(shadowOf(dialog).getMessage().toString().contains("too outdated"));
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		// Runs the work the click posted on the main looper before the started intent is read.
		shadowOf(Looper.getMainLooper()).idle();
		Intent intent = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, intent.getAction());
		assertEquals("market://details?id=eu.chainfire.cfbench", intent.getDataString());
		assertTrue(activity.isFinishing());
	}

	@Test
	public void customRunMeasuresOnlyTickedTestsAndPostsNothing() throws Exception {
		startServer(3);
		PackageInfo pro = new PackageInfo();
		pro.packageName = "eu.chainfire.cfbench.pro";
		// The Custom Benchmark row can only be tapped with the pro package installed.
		shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(pro);
		MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
		Screen.tap(activity, "Custom Benchmark");
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		ListView list = dialog.getListView();
		for (int i = 0; i < MEASURED.size(); i++) {
			// The assertions below expect exactly items 1 and 7 to be measured, so each click here
			// clears an item the dialog showed ticked.
			if (i != 1 && i != 7) list.performItemClick(list.getAdapter().getView(i, null, list), i, i);
		}
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		// The run starts from the dialog button rather than through Screen.tap, so it needs its
		// own wait.
		Screen.waitWhileBenchmarking();

		List<String> rows = Screen.rows(activity);
		Map<String, String> v = results(rows);
		assertTrue(value(v, "Java MIPS") > 0);
		assertTrue(value(v, "Native Memory Read") > 0);
		for (String name : v.keySet()) {
			// Every other native and Java row, scores and efficiencies included, must stay N/A.
			if (name.startsWith("Native") || name.startsWith("Java")) {
				if (!name.equals("Java MIPS") && !name.equals("Native Memory Read")) assertEquals(name, "N/A", v.get(name));
			}
		}
		assertEquals("N/A", v.get("Overall Score"));
		// A partial run posts nothing: the comparison keeps its placeholder rows and the results
		// file is left unchanged.
		assertEquals("Device #1 | bar 50 | bar 50 | bar 50", comparison(rows).get(0));
		assertEquals(Files.readAllLines(Paths.get("stubs/results.txt")), Files.readAllLines(results));
	}
}
