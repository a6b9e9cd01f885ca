/*
 * Checks MessageReceiver against the "Message" preferences: a set display flag with no url starts
 * no activity but gets cleared, and once a url is stored a broadcast opens it with ACTION_VIEW.
 */
package net.veltarel.android.lemotdujour;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class MessageReceiverTest {

	private final Application app = RuntimeEnvironment.getApplication();
	private final SharedPreferences message = app.getSharedPreferences("Message", Context.MODE_PRIVATE);

	@Test
	public void opensTheStoredUrlOnlyAndClearsTheFlag() {
		message.edit().putBoolean("display", true).apply();
		app.sendBroadcast(new Intent(app, MessageReceiver.class));
		// Idling runs the receiver before the assertions.
		ShadowLooper.idleMainLooper();
		assertNull(shadowOf(app).getNextStartedActivity());
		// The default true means a false result proves false was written, not that the key is
		// missing.
		assertFalse(message.getBoolean("display", true));

		message.edit().putString("url", "https://example.org/message").apply();
		// This second broadcast runs with the display flag already cleared.
		app.sendBroadcast(new Intent(app, MessageReceiver.class));
		ShadowLooper.idleMainLooper();
		Intent started = shadowOf(app).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, started.getAction());
		assertEquals("https://example.org/message", started.getDataString());
	}
}
