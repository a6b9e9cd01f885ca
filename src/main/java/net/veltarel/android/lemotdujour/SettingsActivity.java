/*
 * Shows the app's preference screen, built from R.xml.preferences by one PreferenceFragment that
 * fills the activity's content area.
 */
package net.veltarel.android.lemotdujour;

import android.os.Bundle;
import android.preference.PreferenceFragment;
import android.support.v7.app.ActionBarActivity;

/**
 * The settings that NotificationService reads, on one preference screen.
 */
public class SettingsActivity extends ActionBarActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// replace rather than add, so a recreated activity swaps out the restored fragment instead
		// of stacking a second one.
		getFragmentManager().beginTransaction()
				.replace(android.R.id.content, new SettingsFragment())
				.commit();
	}

	public static class SettingsFragment extends PreferenceFragment {

		@Override
		public void onCreate(Bundle savedInstanceState) {
			super.onCreate(savedInstanceState);
			addPreferencesFromResource(R.xml.preferences);
		}
	}
}
