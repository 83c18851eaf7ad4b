package eu.chainfire.cfbench;

import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.os.Looper;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceCategory;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import org.robolectric.shadows.ShadowDialog;

/**
 * Reads and taps the rows of the activity's list the way a user sees and touches them.
 */
class Screen {
	/**
	 * One line a row: "== " before a category, the texts of its bound views, "bar N" for each
	 * score bar's weight, and "(disabled)" after a row that can't be tapped.
	 */
	static List<String> rows(PreferenceActivity activity) {
		ListView list = activity.getListView();
		ListAdapter adapter = list.getAdapter();
		List<String> rows = new ArrayList<String>();
		for (int i = 0; i < adapter.getCount(); i++) {
			Preference preference = (Preference)adapter.getItem(i);
			List<String> texts = new ArrayList<String>();
			collect(adapter.getView(i, null, list), texts);
			String text = String.join(" | ", texts).replace("\n", " ");
			if (preference instanceof PreferenceCategory) text = "== " + text;
			else if (!preference.isEnabled()) text += " (disabled)";
			rows.add(text);
		}
		return rows;
	}

	private static void collect(View view, List<String> texts) {
		int id = view.getId();
		if (id == R.id.score_preference_native || id == R.id.score_preference_java || id == R.id.score_preference_overall) {
			texts.add("bar " + (int)((LinearLayout.LayoutParams)view.getLayoutParams()).weight);
		} else if (view instanceof TextView) {
			CharSequence text = ((TextView)view).getText();
			if (view.getVisibility() == View.VISIBLE && text.length() > 0) texts.add(text.toString());
		} else if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup)view).getChildCount(); i++) {
				collect(((ViewGroup)view).getChildAt(i), texts);
			}
		}
	}

	/**
	 * Taps the row with this title and waits while a benchmark's progress dialog shows.
	 */
	static void tap(PreferenceActivity activity, String title) throws InterruptedException {
		ListView list = activity.getListView();
		ListAdapter adapter = list.getAdapter();
		for (int i = 0; i < adapter.getCount(); i++) {
			if (title.equals(String.valueOf(((Preference)adapter.getItem(i)).getTitle()))) {
				list.performItemClick(adapter.getView(i, null, list), i, adapter.getItemId(i));
				waitWhileBenchmarking();
				return;
			}
		}
		throw new IllegalArgumentException("no row titled " + title);
	}

	static void waitWhileBenchmarking() throws InterruptedException {
		shadowOf(Looper.getMainLooper()).idle();
		Dialog dialog;
		while ((dialog = ShadowDialog.getLatestDialog()) instanceof ProgressDialog && dialog.isShowing()) {
			Thread.sleep(100);
			shadowOf(Looper.getMainLooper()).idle();
		}
	}
}
