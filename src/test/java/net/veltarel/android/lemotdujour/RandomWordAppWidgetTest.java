/*
 * Robolectric tests of the home-screen word widget, each starting from a newly created widget and
 * the three fixture words. The tests drive the configuration activity, the boot broadcast with the
 * alarms it schedules, and the deletion broadcast. They check the result in the word the widget's
 * views show and in the widget's own preference file, which is named from its id. Settings tied to
 * one widget live in that file rather than in the app's default preferences, so two widgets cannot
 * overwrite each other's period or word.
 */
package net.veltarel.android.lemotdujour;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.Application;
import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.widget.Spinner;
import android.widget.TextView;

import java.io.File;
import java.util.HashSet;
import java.util.Set;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;
import org.robolectric.shadows.ShadowAppWidgetManager;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class RandomWordAppWidgetTest {

	private final Application app = RuntimeEnvironment.getApplication();
	/**
	 * The shadow lets the tests create widgets without a launcher and read back the views the
	 * provider last pushed to a widget.
	 */
	private final ShadowAppWidgetManager widgets = shadowOf(AppWidgetManager.getInstance(app));
	private int widgetId;
	private SharedPreferences preferences;

	@Before
	public void createWidget() {
		widgetId = widgets.createWidget(RandomWordAppWidgetProvider.class, R.layout.appwidget_word);
		// The tests write lastUpdate, id and updatePeriod here and expect the provider and the
		// configuration activity to use the same keys; updatePeriod is in minutes.
		preferences = app.getSharedPreferences("appwidget_" + widgetId, Context.MODE_PRIVATE);
		// The tests below rely on ids 1, 2 and 3 being banane, avion and cerise.
		ApiFixture.storeThree();
	}

	private Activity configure(int appWidgetId) {
		// setup runs the whole create, start and resume cycle, so an activity that rejects its id
		// has already finished when it is returned.
		Intent intent = new Intent(app, RandomWordAppWidgetActivity.class).putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId);
		return Robolectric.buildActivity(RandomWordAppWidgetActivity.class, intent).setup().get();
	}

	private String shownWord() {
		// Reads the word from the views last applied to this widget, so it reflects only what the
		// provider has actually drawn.
		return ((TextView) widgets.getViewFor(widgetId).findViewById(R.id.textViewWord)).getText().toString();
	}

	@Test
	public void configurationCreatesOrCancels() {
		Activity activity = configure(widgetId);
		((Spinner) activity.findViewById(R.id.spinner)).setSelection(3);
		// Spinner position 3 is expected to give a 360-minute period.
		activity.findViewById(R.id.buttonCreateWidget).performClick();
		assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
		assertTrue(activity.isFinishing());
		assertEquals(360, preferences.getInt("updatePeriod", 0));
		// The configured word is drawn at random, so the stored id is read back and turned into
		// its word by the index id - 1.
		assertEquals(new String[] { "banane", "avion", "cerise" }[preferences.getInt("id", 0) - 1], shownWord());

		activity = configure(widgetId);
		activity.findViewById(R.id.buttonCancel).performClick();
		assertEquals(Activity.RESULT_CANCELED, shadowOf(activity).getResultCode());
		assertTrue(activity.isFinishing());
		// An invalid widget id must make the activity finish during setup, with no click needed.
		assertTrue(configure(AppWidgetManager.INVALID_APPWIDGET_ID).isFinishing());
	}

	/** Boots, checks that both alarms are set, and fires the random-word one. */
	private void bootAndFireAlarm() throws Exception {
		app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
		// The boot receiver runs only when the main looper is idled, and only then are the alarms
		// scheduled.
		ShadowLooper.idleMainLooper();
		Set<String> targets = new HashSet<String>();
		for (ScheduledAlarm alarm : shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE)).getScheduledAlarms()) {
			targets.add(shadowOf(alarm.operation).getSavedIntent().getComponent().getClassName());
			// Only broadcast alarms are sent; the other target is the notification service, so
			// sending it would start that service instead of redrawing the widget.
			if (shadowOf(alarm.operation).isBroadcast()) {
				alarm.operation.send();
			}
		}
		assertTrue(targets.size() == 2 && targets.contains(NotificationService.class.getName()));
		// The broadcast sent by the alarm is handled only on this idle, so the caller can read the
		// redrawn word afterwards.
		ShadowLooper.idleMainLooper();
	}

	@Test
	public void bootAlarmsRedrawTheWidgetAfterItsPeriodOnly() throws Exception {
		// A lastUpdate of now with a 60-minute period means the period has not run out, so the
		// alarm must redraw the stored word 2 without drawing a new one.
		preferences.edit().putLong("lastUpdate", System.currentTimeMillis()).putInt("id", 2).putInt("updatePeriod", 60).commit();
		bootAndFireAlarm();
		assertEquals("avion", shownWord());

		// After the period any word may be drawn, the newest included.
		Set<String> drawn = new HashSet<String>();
		// Draws are random, so up to 60 rounds run until all three words have been seen. Each
		// round backdates lastUpdate by 61 minutes, one past the period, so every round must draw
		// again.
		for (int i = 0; i < 60 && drawn.size() < 3; i++) {
			preferences.edit().putLong("lastUpdate", System.currentTimeMillis() - 61 * 60000).commit();
			bootAndFireAlarm();
			drawn.add(shownWord());
		}
		assertEquals(3, drawn.size());
		// The last draw must have stamped lastUpdate with the current time.
		assertTrue(preferences.getLong("lastUpdate", 0) > System.currentTimeMillis() - 60000);
	}

	@Test
	public void deletingTheWidgetRemovesItsPreferenceFile() {
		// commit writes the file to disk right away, so its existence can be checked before the
		// deletion.
		preferences.edit().putInt("id", 1).commit();
		File file = new File(app.getApplicationInfo().dataDir, "shared_prefs/appwidget_" + widgetId + ".xml");
		assertTrue(file.exists());

		// The broadcast is addressed to the provider with the widget's id, as the system sends it
		// when the widget is removed.
		app.sendBroadcast(new Intent(AppWidgetManager.ACTION_APPWIDGET_DELETED).setClass(app, RandomWordAppWidgetProvider.class)
				.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, widgetId));
		ShadowLooper.idleMainLooper();
		assertFalse(file.exists());
	}
}
