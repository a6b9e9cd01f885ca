package android.support.v4.app;

import android.app.Activity;
import android.content.Intent;

/**
 * Stand-in for the support library's NavUtils (not served in the version the app needs): goes up to
 * the parent that the manifest declares (Activity.getParentActivityIntent), as the support library
 * does where the framework has no up navigation of its own.
 */
public class NavUtils {

	/**
	 * An activity with no parent gives a NullPointerException here, where the support library
	 * throws IllegalArgumentException.
	 */
	public static void navigateUpFromSameTask(Activity sourceActivity) {
		Intent upIntent = sourceActivity.getParentActivityIntent();
		upIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		sourceActivity.startActivity(upIntent);
		sourceActivity.finish();
	}
}
