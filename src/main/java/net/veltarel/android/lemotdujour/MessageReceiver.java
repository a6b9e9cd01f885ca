/*
 * Runs on any broadcast it receives: it clears the "display" flag in the private "Message"
 * preferences, then opens the stored "url" in a viewing activity when that url is not empty.
 */
package net.veltarel.android.lemotdujour;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;

public class MessageReceiver extends BroadcastReceiver {
	
	@Override
	public void onReceive(Context context, Intent intent) {
		SharedPreferences preferences = context.getSharedPreferences("Message", Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = preferences.edit();
		editor.putBoolean("display", false);
		editor.apply();
		
		String url = preferences.getString("url", "");
		
		// A missing url reads as "" and opens nothing, but the flag is cleared either way.
		if (!url.equals("")) {
			Intent urlIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
			// NEW_TASK is required because the activity is started from a receiver context, not
			// from an activity.
			urlIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			context.startActivity(urlIntent);
		}
	}

}
