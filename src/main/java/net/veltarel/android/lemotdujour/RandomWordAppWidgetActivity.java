/*
 * Configuration screen for the random-word widget. It reads the widget id from the launching
 * intent and sets a canceled result at once. Pressing Create picks a random stored word, draws the
 * widget, saves that widget's preferences with the chosen refresh period and returns RESULT_OK.
 * RandomWordAppWidgetProvider later reads the same preferences to decide when to pick a new word.
 */
package net.veltarel.android.lemotdujour;

import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v7.app.ActionBarActivity;
import android.view.View;
import android.widget.Button;
import android.widget.RemoteViews;
import android.widget.Spinner;

import java.util.Date;
import java.util.Random;

public class RandomWordAppWidgetActivity extends ActionBarActivity {

	private int appWidgetId;
	private Spinner spinner;
	private Intent resultIntent;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_random_word_appwidget);

		spinner = (Spinner) findViewById(R.id.spinner);
		Button buttonCreate = (Button) findViewById(R.id.buttonCreateWidget);
		Button buttonCancel = (Button) findViewById(R.id.buttonCancel);

		Intent intent = getIntent();
		appWidgetId = intent.getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, AppWidgetManager.INVALID_APPWIDGET_ID);
		
		resultIntent = new Intent();
		resultIntent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId);
		// Setting the canceled result first means that backing out, Cancel or an early finish all
		// make the host discard the widget; only createAppWidget replaces it with RESULT_OK.
		setResult(RESULT_CANCELED, resultIntent);
		
		if (appWidgetId != AppWidgetManager.INVALID_APPWIDGET_ID) {
			buttonCreate.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					createAppWidget(appWidgetId);
				}
			});
			
			buttonCancel.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					finish();
				}
			});
		} else {
			// Without a valid widget id there is nothing to configure, so the screen closes with
			// the canceled result.
			finish();
		}
	}

	/**
	 * Maps the spinner position to minutes: 0→60, 1→120, 2→180, 3→360, 4→720, 5→1440; any other
	 * position keeps 60.
	 */
	private int getUpdatePeriod() {
		int updatePeriod = 60;
		int position = spinner.getSelectedItemPosition();

		switch (position) {
		case 0:
			updatePeriod = 60;
			break;
		case 1:
			updatePeriod = 120;
			break;
		case 2:
			updatePeriod = 180;
			break;
		case 3:
			updatePeriod = 360;
			break;
		case 4:
			updatePeriod = 720;
			break;
		case 5:
			updatePeriod = 1440;
			break;
		}

		return updatePeriod;
	}

	private void createAppWidget(int appWidgetId) {
		SQLiteDataSource dataSource = new SQLiteDataSource(this);
		Word word = null;
		// Stays -1 with a null word when the table holds no id above 0. That stored -1 makes the
		// provider skip the lookup until a refresh picks a new id.
		int randomId = -1;

		dataSource.open();
		int maxId = dataSource.getMaxId();

		if (maxId > 0) {
			Random rand = new Random();
			// Picks an id in 1..maxId, the highest included.
			randomId = rand.nextInt(maxId) + 1;

			word = dataSource.getWord(randomId);
		}
		dataSource.close();

		AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(this);
		RemoteViews remoteViews = Utils.createAppWidgetViews(this, appWidgetId, word);

		appWidgetManager.updateAppWidget(appWidgetId, remoteViews);
		
		createPreferences(appWidgetId, randomId, getUpdatePeriod());

		setResult(RESULT_OK, resultIntent);
		finish();
	}

	private void createPreferences(int appWidgetId, int randomId, int updatePeriod) {
		// The preference file name "appwidget_<id>" is the same one the provider reads and
		// deletes.
		String name = "appwidget_" + appWidgetId;
		SharedPreferences sp = getSharedPreferences(name, Context.MODE_PRIVATE);
		
		SharedPreferences.Editor editor = sp.edit();
		// Storing the current time makes the provider wait a full period before it changes the
		// word.
		editor.putLong("lastUpdate", new Date().getTime());
		editor.putInt("id", randomId);
		editor.putInt("updatePeriod", updatePeriod);
		editor.apply();
	}

}
