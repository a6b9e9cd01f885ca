/*
 * Runs the app once end to end under Robolectric with native graphics: MainActivity starts, the
 * service alarm it scheduled is fired, NotificationService runs against whatever answers at the
 * API base, and the activity pauses and resumes so onResume can reload. The list rows and
 * notification texts are then printed and a screenshot saved; nothing is asserted. The order
 * matters, since the alarm exists only after MainActivity's onCreate.
 */
package net.veltarel.android.lemotdujour;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import java.io.FileOutputStream;
import java.io.OutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;
import org.robolectric.shadows.ShadowLooper;

/**
 * Not a test: the README's start command, against the running server stand-in.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppRunner {

	@Test
	public void start() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setClass(app, MainActivity.class);
		// setup runs create, start and resume, so onCreate has scheduled both alarms.
		ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class, launcher).setup();

		// The host's part: the service alarm that MainActivity set goes off and starts the service.
		for (ScheduledAlarm alarm : shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE)).getScheduledAlarms()) {
			// Only the service alarm is sent; the random-word alarm is a broadcast and is skipped.
			if (shadowOf(alarm.operation).isService()) {
				alarm.operation.send();
			}
		}
		// Sending the PendingIntent only records the service start in the shadow application;
		// runService builds and runs the service with that intent.
		ApiFixture.runService(shadowOf(app).getNextStartedService());
		controller.pause().resume();
		ShadowLooper.idleMainLooper();

		ListView listView = (ListView) controller.get().findViewById(R.id.listViewWords);
		for (int i = 0; i < listView.getAdapter().getCount(); i++) {
			// A null convertView makes the adapter build a fresh row for each position.
			View row = listView.getAdapter().getView(i, null, listView);
			System.out.println("Row: " + ((TextView) row.findViewById(android.R.id.text1)).getText()
					+ " (" + ((TextView) row.findViewById(android.R.id.text2)).getText() + ")");
		}
		for (Notification notification : shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications()) {
			System.out.println("Notification: " + notification.extras.getString(Notification.EXTRA_TEXT));
		}

		View root = controller.get().getWindow().getDecorView();
		Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
		root.draw(new Canvas(bitmap));
		// The path is relative to the working directory, whose target folder must already exist.
		try (OutputStream out = new FileOutputStream("target/screenshot.png")) {
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
	}
}
