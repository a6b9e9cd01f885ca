/*
 * Refreshes the random-word widgets. For each widget it reads that widget's preferences, picks and
 * saves a new random id once the stored period has passed, and draws the widget with that word.
 * When the table is empty, widgets are drawn with no word. On deletion it removes each widget's
 * preference file.
 */
package net.veltarel.android.lemotdujour;

import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.Context;
import android.content.SharedPreferences;
import android.widget.RemoteViews;

import java.io.File;
import java.util.Calendar;
import java.util.Date;
import java.util.Random;

public class RandomWordAppWidgetProvider extends AppWidgetProvider {

	@Override
	public void onUpdate(Context context, AppWidgetManager appWidgetManager,
			int[] appWidgetIds) {
		final int n = appWidgetIds.length;
		Random rand = new Random();

		SQLiteDataSource dataSource = new SQLiteDataSource(context);
		dataSource.open();
		// The highest id and the emptiness check are read once and shared by all widgets in this
		// update.
		int maxId = dataSource.getMaxId();
		boolean empty = dataSource.isTableEmpty();
		dataSource.close();

		for (int i = 0; i < n; i++) {
			int appWidgetId = appWidgetIds[i];

			Word word = null;
			int id;

			if (!empty) {
				String name = "appwidget_" + appWidgetId;
				SharedPreferences sp = context.getSharedPreferences(name, Context.MODE_PRIVATE);
				long lastUpdate = sp.getLong("lastUpdate", 0);
				// A widget with no saved preferences gets lastUpdate 0, which forces a new pick at
				// once, along with id 1 and a 60-minute period.
				id = sp.getInt("id", 1);
				int updatePeriod = sp.getInt("updatePeriod", 60);

				Date lastUpdateDate = new Date(lastUpdate);
				Calendar nextUpdate = Calendar.getInstance();
				nextUpdate.add(Calendar.MINUTE, -updatePeriod);

				// For example, with a 60-minute period, a last update 90 minutes ago falls before
				// now minus 60 minutes and picks a new id, while one 30 minutes ago keeps the
				// stored id.
				if (lastUpdateDate.before(nextUpdate.getTime())) {
					// Same range as in the configuration activity: 1..maxId.
					id = rand.nextInt(maxId) + 1;

					updatePreferences(sp, id, updatePeriod);
				}

				// An id below 1, such as the -1 saved when the widget was configured on an empty
				// table, skips the lookup and leaves the word null.
				if (id >= 1) {
					dataSource.open();
					word = dataSource.getWord(id);
					dataSource.close();
				}
			}

			RemoteViews remoteViews = Utils.createAppWidgetViews(context, appWidgetId, word);

			appWidgetManager.updateAppWidget(appWidgetId, remoteViews);
		}
	}

	@Override
	public void onDeleted(Context context, int[] appWidgetIds) {
		final int n = appWidgetIds.length;

		// Preference files are deleted directly from the app's shared_prefs directory; when that
		// directory is missing, there is nothing to remove.
		File f = new File(context.getApplicationInfo().dataDir, "shared_prefs");

		if (!f.exists() || !f.isDirectory()) {
			return;
		}
		
		for (int i = 0; i < n; i++) {
			int appWidgetId = appWidgetIds[i];

			File prefFile = new File(f, "appwidget_" + appWidgetId + ".xml");

			if (prefFile.exists() && prefFile.isFile()) {
				// The result of delete is ignored, so a file that can't be removed just stays.
				prefFile.delete();
			}
		}
	}

	private void updatePreferences(SharedPreferences sp, int randomId, int updatePeriod) {
		SharedPreferences.Editor editor = sp.edit();
		editor.putLong("lastUpdate", new Date().getTime());
		editor.putInt("id", randomId);
		editor.putInt("updatePeriod", updatePeriod);
		editor.apply();
	}

}
