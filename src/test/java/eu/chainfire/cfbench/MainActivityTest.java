/*
 * Checks the main screen's rows and what tapping them starts, in both the free and the pro
 * variant, reading and tapping through Screen and catching started intents through Robolectric
 * shadows. Pro is chosen by installing a package named eu.chainfire.cfbench.pro into the shadow
 * package manager before the activity opens. One test instead installs it while the activity is
 * stopped, to check that the activity restarts itself. None of these tests starts a benchmark or a
 * server.
 */
package eu.chainfire.cfbench;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.PackageInfo;
import android.preference.Preference;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
	/**
	 * setup runs create, start and resume, so the list is filled when the activity is returned.
	 */
	private static MainActivity open() {
		return Robolectric.buildActivity(MainActivity.class).setup().get();
	}

	/** Test code alone installs the pro package, the app's purchase. */
	private static void installPro() {
		// It must run before open() for the activity to build the pro screen.
		PackageInfo pro = new PackageInfo();
		pro.packageName = "eu.chainfire.cfbench.pro";
		shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(pro);
	}

	private static Intent tapAndGetIntent(MainActivity activity, String title) throws Exception {
		Screen.tap(activity, title);
		// Null if the tap started nothing, so assertions on the returned intent would then fail
		// with a NullPointerException.
		return shadowOf(activity).getNextStartedActivity();
	}

	@Test
	public void opensFreeScreenWithEveryRow() {
		List<String> rows = Screen.rows(open());
		assertTrue(rows.get(0).startsWith("CF-Bench v1.3 | Copyright"));
		assertTrue(rows.contains("== Ads"));
		assertTrue(rows.contains("Custom Benchmark | Only available in Pro (disabled)"));
		assertTrue(rows.contains("Upgrade to Pro version | Support my efforts, disable ads, allows custom benchmark, shows results from last benchmark"));
		List<String> results = rows.subList(rows.indexOf("== Results") + 1, rows.indexOf("== Comparison"));
		// Fresh preferences hold no stored results, so all 32 result rows, Product Model first and
		// Overall Score last, show N/A.
		assertEquals(32, results.size());
		assertEquals("Product Model | N/A", results.get(0));
		assertEquals("Overall Score | N/A", results.get(31));
		for (String row : results) assertTrue(row, row.endsWith(" | N/A"));
		List<String> comparison = rows.subList(rows.indexOf("== Comparison") + 1, rows.size());
		assertEquals(6, comparison.size());
		// Without a server reply, the comparison shows six numbered placeholders, each with half
		// bars.
		for (int i = 0; i < 6; i++) {
			assertEquals("Device #" + (i + 1) + " | bar 50 | bar 50 | bar 50", comparison.get(i));
		}
	}

	@Test
	public void adsRowShowsLoadedBanner() {
		MainActivity activity = open();
		List<String> rows = Screen.rows(activity);
		// The banner row directly follows the Ads category header.
		int position = rows.indexOf("== Ads") + 1;
		assertEquals("Ad", rows.get(position));
		// A list that recycles rows binds the same view again, e.g. on scroll: it keeps one banner.
		ListView list = activity.getListView();
		Preference ads = (Preference)list.getAdapter().getItem(position);
		View row = ads.getView(null, list);
		// Binding the returned row view a second time must reuse its banner, so the layout still
		// holds one child instead of two.
		ads.getView(row, list);
		assertEquals(1, ((ViewGroup)row.findViewById(R.id.admob_preference_layout)).getChildCount());
	}

	@Test
	public void titleRowOpensWebsite() throws Exception {
		Intent intent = tapAndGetIntent(open(), "CF-Bench v1.3");
		assertEquals(Intent.ACTION_VIEW, intent.getAction());
		assertEquals("http://forum.xda-developers.com/showthread.php?t=1134768", intent.getDataString());
	}

	@Test
	public void upgradeOpensProStorePage() throws Exception {
		MainActivity activity = open();
		Intent intent = tapAndGetIntent(activity, "Upgrade to Pro version");
		assertEquals(Intent.ACTION_VIEW, intent.getAction());
		assertEquals("market://details?id=eu.chainfire.cfbench.pro", intent.getDataString());
		// Unlike Open Google Play, the upgrade row leaves the activity open.
		assertFalse(activity.isFinishing());
	}

	@Test
	public void openGooglePlayShowsListingAndFinishes() throws Exception {
		MainActivity activity = open();
		Intent intent = tapAndGetIntent(activity, "Open Google Play");
		assertEquals(Intent.ACTION_VIEW, intent.getAction());
		assertEquals("market://search?q=pub:ExampleDev", intent.getDataString());
		assertTrue(activity.isFinishing());
	}

	@Test
	public void proVersionShowsStoredResultsWithoutAds() {
		// commit writes synchronously, so the value is stored before the activity reads it; only
		// this one key is set, so the other rows stay N/A.
		PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
				.putString("native_mips", "1234").commit();
		installPro();
		List<String> rows = Screen.rows(open());
		assertTrue(rows.get(0).startsWith("CF-Bench Pro v1.3 | "));
		assertFalse(rows.contains("== Ads"));
		assertFalse(rows.stream().anyMatch(row -> row.startsWith("Upgrade to Pro version")));
		assertTrue(rows.contains("Custom Benchmark | Select which benchmark parts to run"));
		assertTrue(rows.contains("Native MIPS | 1234"));
		assertTrue(rows.contains("Java MIPS | N/A"));
	}

	@Test
	public void restartsWhenProIsInstalledWhileStopped() {
		ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
		// Pro is installed only after the activity has paused and stopped, so the change must be
		// noticed when it starts again.
		controller.pause().stop();
		installPro();
		controller.start();
		Intent intent = shadowOf(controller.get()).getNextStartedActivity();
		assertEquals(Intent.ACTION_MAIN, intent.getAction());
		assertEquals("eu.chainfire.cfbench.MainActivity", intent.getComponent().getClassName());
		// On start the activity launches a new MainActivity with ACTION_MAIN and finishes itself.
		assertTrue(controller.get().isFinishing());
	}
}
