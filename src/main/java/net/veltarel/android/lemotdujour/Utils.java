/*
 * Static helpers shared by the screens, widgets and service: API URLs built on one base, a
 * per-installation id kept in the default preferences, the two hourly alarms, widget views and the
 * launcher badge broadcast. The only state they keep is that preference value and the alarms
 * registered with AlarmManager.
 */
package net.veltarel.android.lemotdujour;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.widget.RemoteViews;

import java.util.UUID;

public class Utils {

	// The real server can't be had here: stubs/server/ApiServer.java answers at this address.
	private static final String API_BASE_URL = "http://localhost:8080/api/";

	public static String getAPIAllWords() {
		return API_BASE_URL + "words";
	}

	/**
	 * For id 2 this gives the path /api/words/2, the request NotificationServiceTest expects.
	 */
	public static String getAPIWordFromID(int id) {
		return API_BASE_URL + "words/" + id;
	}

	public static String getAPIPropositions() {
		return API_BASE_URL + "propositions";
	}

	// Made at the first call and kept in the app's preferences.
	public static String getInstallationID(Context context) {
		SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
		String installationId = sp.getString("installation_id", null);

		// apply writes to disk later but updates the in-memory preferences at once, so a second
		// call in the same process returns the same id.
		if (installationId == null) {
			installationId = UUID.randomUUID().toString();
			sp.edit().putString("installation_id", installationId).apply();
		}
		return installationId;
	}

	// The first run comes at once when now is true, after one interval otherwise.
	public static void setServiceAlarm(Context context, boolean now) {
		Intent intent = new Intent(context, NotificationService.class);
		// Request code 0 and the same intent give an equal PendingIntent on every call, so a new
		// alarm replaces the previous one.
		PendingIntent pendingIntent = PendingIntent.getService(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);

		// With now false the first run lands one hour (3,600,000 ms) later; inexact repeating lets
		// the system shift it.
		long firstRun = System.currentTimeMillis() + (now ? 0 : AlarmManager.INTERVAL_HOUR);
		AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
		alarmManager.setInexactRepeating(AlarmManager.RTC_WAKEUP, firstRun, AlarmManager.INTERVAL_HOUR, pendingIntent);
	}

	// Hourly, the shortest period that the widgets offer; the provider checks each widget's own.
	public static void setRandomWordAlarm(Context context) {
		// The ids are read now and travel in the broadcast extra, so each alarm reports the
		// random-word widgets that existed when it was set.
		int[] appWidgetIds = AppWidgetManager.getInstance(context).getAppWidgetIds(
				new ComponentName(context, RandomWordAppWidgetProvider.class));

		Intent intent = new Intent(context, RandomWordAppWidgetProvider.class);
		intent.setAction(AppWidgetManager.ACTION_APPWIDGET_UPDATE);
		intent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, appWidgetIds);
		PendingIntent pendingIntent = PendingIntent.getBroadcast(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);

		AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
		// RTC rather than RTC_WAKEUP: the widget refresh waits until the device is next awake.
		alarmManager.setInexactRepeating(AlarmManager.RTC, System.currentTimeMillis() + AlarmManager.INTERVAL_HOUR,
				AlarmManager.INTERVAL_HOUR, pendingIntent);
	}

	// For a null word, the "no word yet" text, and a click opens the list.
	public static RemoteViews createAppWidgetViews(Context context, int appWidgetId, Word word) {
		RemoteViews remoteViews = new RemoteViews(context.getPackageName(), R.layout.appwidget_word);
		Intent intent;

		if (word == null) {
			remoteViews.setTextViewText(R.id.textViewWord, context.getString(R.string.appwidget_no_word));
			remoteViews.setTextViewText(R.id.textViewCategory, "");
			intent = new Intent(context, MainActivity.class);
		} else {
			remoteViews.setTextViewText(R.id.textViewWord, word.getWord());
			remoteViews.setTextViewText(R.id.textViewCategory, word.getCategory());
			intent = new Intent(context, DetailActivity.class);
			// Only the id travels, so DetailActivity falls back to its default order and filter
			// for previous and next.
			intent.putExtra("id", word.getId());
		}

		// The widget id as request code keeps one PendingIntent per widget; with a shared code,
		// FLAG_UPDATE_CURRENT would give every widget the extras of the last one built.
		PendingIntent pendingIntent = PendingIntent.getActivity(context, appWidgetId, intent, PendingIntent.FLAG_UPDATE_CURRENT);
		remoteViews.setOnClickPendingIntent(R.id.appwidget, pendingIntent);
		return remoteViews;
	}

	public static void updateLastWordWidgets(Context context, Word word) {
		AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(context);
		int[] appWidgetIds = appWidgetManager.getAppWidgetIds(new ComponentName(context, LastWordAppWidgetProvider.class));

		for (int appWidgetId : appWidgetIds) {
			appWidgetManager.updateAppWidget(appWidgetId, createAppWidgetViews(context, appWidgetId, word));
		}
	}

	public static void setBadgeCount(Context context, int count) {
		// The extras name this package and MainActivity as the launcher entry whose icon shows the
		// count.
		Intent intent = new Intent("android.intent.action.BADGE_COUNT_UPDATE");
		intent.putExtra("badge_count", count);
		intent.putExtra("badge_count_package_name", context.getPackageName());
		intent.putExtra("badge_count_class_name", MainActivity.class.getName());
		context.sendBroadcast(intent);
	}
}
