/*
 * On every widget update, loads the word with the highest id, or none when the table is empty, and
 * passes it to Utils.updateLastWordWidgets, which redraws all last-word widgets, not only those in
 * appWidgetIds.
 */
package net.veltarel.android.lemotdujour;

import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.Context;

public class LastWordAppWidgetProvider extends AppWidgetProvider {

	@Override
	public void onUpdate(Context context, AppWidgetManager appWidgetManager,
			int[] appWidgetIds) {
		SQLiteDataSource dataSource = new SQLiteDataSource(context);
		Word word = null;

		dataSource.open();
		if (!dataSource.isTableEmpty()) {
			word = dataSource.getWord(dataSource.getMaxId());
		}
		dataSource.close();

		Utils.updateLastWordWidgets(context, word);
	}
}
