/*
 * Runs NotificationService against ApiFixture's server from chosen stored words and preferences,
 * then checks the requests sent, what was stored, the notification posted and the widget and badge
 * side effects. JUnit makes a new instance per test, so each test gets its own server, closed in
 * @After, and Robolectric gives each a fresh application with an empty database and preferences.
 */
package net.veltarel.android.lemotdujour;

import static net.veltarel.android.lemotdujour.ApiFixture.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.Intent;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.TextView;

import java.util.Arrays;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNotificationManager;

@RunWith(RobolectricTestRunner.class)
public class NotificationServiceTest {

	private final Application app = RuntimeEnvironment.getApplication();
	private final ShadowNotificationManager notifications =
			shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE));
	private final ApiFixture api;

	public NotificationServiceTest() throws Exception {
		api = new ApiFixture();
	}

	@After
	public void stopServer() {
		api.close();
	}

	private String notificationText() {
		// Reads the notification posted with id 0 and no tag.
		return notifications.getNotification(0).extras.getString(Notification.EXTRA_TEXT);
	}

	@Test
	public void emptyTableGetsAllWordsAGenericNotificationAndTheLastWordWidget() throws Exception {
		// Registers a last-word widget so the update after the fetch has one to redraw.
		int widgetId = shadowOf(AppWidgetManager.getInstance(app)).createWidget(LastWordAppWidgetProvider.class, R.layout.appwidget_word);
		api.reply(200, "[" + json(1, "flâner", "2024-01-01") + "," + json(2, "vergogne", "2024-01-02") + "]");
		runService(null);

		// An empty table brings one request for all words, with no body.
		assertEquals(Arrays.asList("GET /api/words "), api.requests);
		assertEquals(app.getString(R.string.notification_new_words), notificationText());
		assertEquals(MainActivity.class.getName(),
				shadowOf(notifications.getNotification(0).contentIntent).getSavedIntent().getComponent().getClassName());
		View widget = shadowOf(AppWidgetManager.getInstance(app)).getViewFor(widgetId);
		// The widget shows id 2, the highest id stored.
		assertEquals("vergogne", ((TextView) widget.findViewById(R.id.textViewWord)).getText().toString());
	}

	@Test
	public void missingWordOfTheDayAsksForTheNextIdAndNamesIt() throws Exception {
		// The only stored word is old, so the day's word is missing; the test expects a request
		// for id 2, one past the highest stored id.
		store(word(1, "flâner", "2024-01-01"));
		PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("display_counter", true).apply();
		api.reply(200, "[" + json(2, "vergogne", askedDay(0)) + "]");
		runService(null);

		assertEquals(Arrays.asList("GET /api/words/2 "), api.requests);
		assertEquals(app.getString(R.string.notification_new_word).replace("%s", "vergogne"), notificationText());
		// Two saved intents: MainActivity under DetailActivity, so back from the detail lands on
		// the list.
		Intent[] stack = shadowOf(notifications.getNotification(0).contentIntent).getSavedIntents();
		assertEquals(MainActivity.class.getName(), stack[0].getComponent().getClassName());
		assertEquals(DetailActivity.class.getName(), stack[1].getComponent().getClassName());
		assertEquals(2L, stack[1].getLongExtra("id", -1));

		Intent badge = shadowOf(app).getBroadcastIntents().get(0);
		assertEquals("android.intent.action.BADGE_COUNT_UPDATE", badge.getAction());
		// Count 2: the stored word and the fetched one are both unread.
		assertEquals(2, badge.getIntExtra("badge_count", -1));
	}

	@Test
	public void aBadEntryKeepsNoneOfTheBatchAndReminds() throws Exception {
		PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("display_reminder_notification", true).apply();
		// "demain" is not a yyyy-MM-dd date; the test then expects the table empty, so the valid
		// first entry is not kept either.
		api.reply(200, "[" + json(1, "flâner", "2024-01-01") + "," + json(2, "vergogne", "demain") + "]");
		runService(null);

		SQLiteDataSource dataSource = new SQLiteDataSource(app);
		dataSource.open();
		assertTrue(dataSource.isTableEmpty());
		dataSource.close();
		assertEquals(app.getString(R.string.notification_reminder), notificationText());
	}

	@Test
	public void aFailedFetchRemindsOnlyWhenAsked() throws Exception {
		api.reply(500, "erreur");
		runService(null);
		// A 500 with the reminder preference off posts nothing.
		assertEquals(0, notifications.size());

		PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("display_reminder_notification", true).apply();
		runService(null);
		assertEquals(app.getString(R.string.notification_reminder), notificationText());
	}

	@Test
	public void wordOfTheDayPresentAsksNothing() throws Exception {
		store(word(1, "flâner", askedDay(0)));
		runService(null);
		// The day asked for is already stored, so the server sees no request.
		assertTrue(api.requests.isEmpty());
	}
}
