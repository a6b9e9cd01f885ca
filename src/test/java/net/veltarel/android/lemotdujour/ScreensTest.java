/*
 * Robolectric tests of the app's screens: the word list with its sort and filter menu, the detail
 * screen with its previous and next buttons, and the settings screen. Each test stores the three
 * fixture words and opens its own data source, so it can change flags behind the screens and check
 * what they stored. The results are read from the rendered views and from the intents and
 * broadcasts the activities send.
 */
package net.veltarel.android.lemotdujour;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.graphics.Typeface;
import android.preference.PreferenceFragment;
import android.preference.PreferenceManager;
import android.preference.SwitchPreference;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class ScreensTest {

	private final Application app = RuntimeEnvironment.getApplication();
	/**
	 * This data source is used to set read flags before a screen reloads and to check the flags a
	 * screen writes.
	 */
	private final SQLiteDataSource dataSource = new SQLiteDataSource(app);

	@Before
	public void storeThree() {
		ApiFixture.storeThree();
		dataSource.open();
	}

	/** The rows that the list shows, unread ones marked with a star. */
	private static List<String> rows(Activity activity) {
		ListView listView = (ListView) activity.findViewById(R.id.listViewWords);
		List<String> rows = new ArrayList<String>();
		// Each row is built through the adapter's getView, as the list would draw it. A bold
		// typeface becomes a trailing star, so the read state fits into the compared string.
		for (int i = 0; i < listView.getAdapter().getCount(); i++) {
			TextView text = (TextView) listView.getAdapter().getView(i, null, listView).findViewById(android.R.id.text1);
			// A null typeface counts as not bold.
			rows.add(text.getText() + (text.getTypeface() != null && text.getTypeface().getStyle() == Typeface.BOLD ? "*" : ""));
		}
		return rows;
	}

	private static String shown(Activity activity, int id) {
		return ((TextView) activity.findViewById(id)).getText().toString();
	}

	@Test
	public void listShowsTheWordsInTheChosenOrderAndFilter() {
		ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
		MainActivity activity = controller.get();
		// Opening the main screen must schedule two alarms.
		assertEquals(2, shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE)).getScheduledAlarms().size());
		// All three words start unread, so every row is starred.
		assertEquals(Arrays.asList("avion*", "banane*", "cerise*"), rows(activity));

		dataSource.setRead(1, true);
		// Pausing and resuming must make the list reload, so the read flag set directly in the
		// database shows.
		controller.pause().resume();
		activity.onOptionsItemSelected(new RoboMenuItem(R.id.action_sort_alphabetic_desc));
		// Banane, word 1, is now read, so it loses its star.
		assertEquals(Arrays.asList("cerise*", "banane", "avion*"), rows(activity));
		activity.onOptionsItemSelected(new RoboMenuItem(R.id.action_filter_none_read));
		// The unread filter drops banane and keeps the Z to A order.
		assertEquals(Arrays.asList("cerise*", "avion*"), rows(activity));

		((ListView) activity.findViewById(R.id.listViewWords)).performItemClick(null, 1, 0);
		// Row 1 of the filtered list is avion, id 2. The detail intent must carry that id with the
		// current sort and filter, so the detail screen walks the same list.
		Intent details = shadowOf(activity).getNextStartedActivity();
		assertEquals(DetailActivity.class.getName(), details.getComponent().getClassName());
		assertEquals(Arrays.asList(2L, SQLiteDataSource.SORT_ALPHABETIC_DESC, SQLiteDataSource.FILTER_ONLY_NONE_READ),
				Arrays.asList(details.getLongExtra("id", -1), details.getIntExtra("orderBy", -1), details.getIntExtra("filter", -1)));

		// Once every word is marked read, the unread-filtered list is empty.
		activity.onOptionsItemSelected(new RoboMenuItem(R.id.action_mark_all_read));
		assertTrue(rows(activity).isEmpty());
	}

	@Test
	public void detailsShowTheWordAndMoveAlongTheList() {
		// With the counter on, opening a word must broadcast the unread count. Opening word 1
		// marks it read, which leaves 2.
		PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("display_counter", true).apply();
		// No filter extra is given, yet the walk below reaches all three words, so no filter is
		// expected to mean every word.
		Intent intent = new Intent(app, DetailActivity.class).putExtra("id", 1L).putExtra("orderBy", SQLiteDataSource.SORT_ALPHABETIC_ASC);
		Activity activity = Robolectric.buildActivity(DetailActivity.class, intent).setup().get();

		assertEquals("sens de banane", shown(activity, R.id.textViewDescription));
		assertTrue(dataSource.getWord(1).getRead());
		assertEquals(2, shadowOf(app).getBroadcastIntents().get(0).getIntExtra("badge_count", -1));
		// Each click toggles the favorite flag and stores it at once, first on and then off.
		activity.findViewById(R.id.checkBoxFavorite).performClick();
		assertTrue(dataSource.isFavorite(1));
		activity.findViewById(R.id.checkBoxFavorite).performClick();
		assertFalse(dataSource.isFavorite(1));

		// A to Z: avion, banane, cerise.
		activity.findViewById(R.id.buttonNext).performClick();
		// Next from banane reaches cerise, the last word, so Next is disabled; two steps back
		// reach avion, the first, which disables Previous.
		assertEquals("cerise", shown(activity, R.id.textViewWord));
		assertFalse(activity.findViewById(R.id.buttonNext).isEnabled());
		activity.findViewById(R.id.buttonPrevious).performClick();
		activity.findViewById(R.id.buttonPrevious).performClick();
		assertEquals("avion", shown(activity, R.id.textViewWord));
		assertFalse(activity.findViewById(R.id.buttonPrevious).isEnabled());
	}

	@Test
	public void detailsOpenedWithOnlyAnIdFollowTheListsFirstOrder() {
		Intent intent = new Intent(app, DetailActivity.class).putExtra("id", 2L);
		Activity activity = Robolectric.buildActivity(DetailActivity.class, intent).setup().get();

		// Newest first: avion, banane, cerise.
		assertFalse(activity.findViewById(R.id.buttonPrevious).isEnabled());
		// Avion, word 2, opens first in this order, so Previous starts disabled and Next goes to
		// banane.
		activity.findViewById(R.id.buttonNext).performClick();
		assertEquals("banane", shown(activity, R.id.textViewWord));
	}

	@Test
	public void settingsChangeWhatTheServiceReads() {
		Activity activity = Robolectric.buildActivity(SettingsActivity.class).setup().get();
		// Idling lets the preference fragment attach, so it can be found under the content view
		// id.
		ShadowLooper.idleMainLooper();
		PreferenceFragment fragment = (PreferenceFragment) activity.getFragmentManager().findFragmentById(android.R.id.content);

		// The notifications switch is expected to be on by default.
		assertTrue(((SwitchPreference) fragment.findPreference("display_notifications")).isChecked());
		((SwitchPreference) fragment.findPreference("display_counter")).setChecked(true);
		// Checking the switch must write through to the default shared preferences at once.
		assertTrue(PreferenceManager.getDefaultSharedPreferences(app).getBoolean("display_counter", false));
	}
}
