/*
 * On any broadcast, ignoring the intent, reschedules the app's service alarm and its random-word
 * alarm through Utils.
 */
package net.veltarel.android.lemotdujour;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class StartUpReceiver extends BroadcastReceiver {

	@Override
	public void onReceive(final Context context, final Intent unused) {
		Utils.setServiceAlarm(context, false);
		Utils.setRandomWordAlarm(context);
	}
}
