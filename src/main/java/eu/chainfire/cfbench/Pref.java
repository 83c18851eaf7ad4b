package eu.chainfire.cfbench;

import android.content.Context;
import android.preference.Preference;
import android.preference.PreferenceCategory;
import android.preference.PreferenceScreen;

/**
 * Builds the rows of the preference screen.
 */
public class Pref {
	/**
	 * Adds a titled category to the screen; rows can be added to it once it is attached.
	 */
	public static PreferenceCategory Category(Context context, PreferenceScreen root, String title) {
		PreferenceCategory retval = new PreferenceCategory(context);
		retval.setTitle(title);
		root.addPreference(retval);
		return retval;
	}

	/**
	 * Adds a row to the category; a null listener leaves the row without a click action.
	 */
	public static Preference Preference(Context context, PreferenceCategory category,
			String title, String summary, boolean enabled,
			Preference.OnPreferenceClickListener clickListener) {
		Preference retval = new Preference(context);
		retval.setTitle(title);
		retval.setSummary(summary);
		retval.setEnabled(enabled);
		retval.setOnPreferenceClickListener(clickListener);
		category.addPreference(retval);
		return retval;
	}
}
