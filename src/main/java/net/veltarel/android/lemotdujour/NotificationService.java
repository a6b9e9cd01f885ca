/*
 * Fetches words from the web API, stores them locally and tells the user about them.
 * onStartCommand checks the local table. An empty table asks for all words. Otherwise it asks for
 * the word after the highest stored id, and only when no word for today is stored yet. A
 * successful response goes to extractData, which saves the batch, posts a notification, refreshes
 * the last-word widgets and can update a badge count. A failed request or batch ends in
 * setReminder, and the service stops itself once the request finishes or when no request is
 * needed.
 */
package net.veltarel.android.lemotdujour;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.IBinder;
import android.preference.PreferenceManager;
import android.support.v4.app.NotificationCompat;
import android.support.v4.app.TaskStackBuilder;
import android.util.Log;

import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.JsonHttpResponseHandler;

import java.text.SimpleDateFormat;
import java.util.Locale;

import org.apache.http.Header;
import org.json.JSONArray;
import org.json.JSONObject;

public class NotificationService extends Service {

	/**
	 * Created once in onCreate and reused by every start of the service.
	 */
	private AsyncHttpClient client;
	/**
	 * Opened and closed around each use: onStartCommand closes it before the asynchronous request,
	 * and extractData opens it again.
	 */
	private SQLiteDataSource dataSource;

	@Override
	public void onCreate() {
		dataSource = new SQLiteDataSource(this);
		client = new AsyncHttpClient();
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		dataSource.open();

		String url = null;
		boolean doRequest = true;

		// With a non-empty table, a request is made only when today's word is missing; with an
		// empty table, doRequest keeps its initial true.
		if (!dataSource.isTableEmpty()) {
			if (!dataSource.isWordForTodayExists()) {
				doRequest = true;
			} else {
				doRequest = false;
			}

			int maxId = dataSource.getMaxId();
			// Asks for the next id after the newest stored word, e.g. a highest id of 120 requests
			// word 121.
			url = Utils.getAPIWordFromID(maxId + 1);
		} else {
			url = Utils.getAPIAllWords();
		}
		
		dataSource.close();
		
		if (doRequest) {
			client.get(url, new JsonHttpResponseHandler() {

				@Override
				public void onSuccess(int statusCode, Header[] headers, JSONArray data) {
					extractData(data);
				}

				// The three onFailure overloads cover plain-text, JSON-object and JSON-array error
				// bodies, and each one only shows the reminder.
				@Override
				public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
					setReminder();
				}

				@Override
				public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
					setReminder();
				}

				@Override
				public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONArray errorResponse) {
					setReminder();
				}

				// Runs after success or failure, so the service stops only once the response has
				// been handled.
				@Override
				public void onFinish() {
					stopSelf();
				}
			});
		} else {
			stopSelf();
		}

		// START_STICKY lets the system recreate the service after killing it; the intent is never
		// read, so a null intent on restart does no harm.
		return START_STICKY;
	}

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	private void setNotification(Word lastWord) {		
		NotificationManager mNotifyMgr =
				(NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

		PendingIntent pendingIntent;
		String message;
		
		// A null word stands for a batch of several words: the message is generic and opens
		// MainActivity. A single word is named and opens its DetailActivity by id.
		if (lastWord == null) {
			message = getString(R.string.notification_new_words);
			
			Intent intent = new Intent(this, MainActivity.class);
			intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP |
					Intent.FLAG_ACTIVITY_SINGLE_TOP);
			
			pendingIntent = PendingIntent.getActivity(this, 0,
					intent, PendingIntent.FLAG_UPDATE_CURRENT);
		} else {
			message = String.format(getString(R.string.notification_new_word), lastWord.getWord());
			
			Intent intent = new Intent(this, DetailActivity.class);
			intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP |
					Intent.FLAG_ACTIVITY_SINGLE_TOP);
			intent.putExtra("id", lastWord.getId());

			TaskStackBuilder stackBuilder = TaskStackBuilder.create(this);
			// Add the intent, which inflates the back stack
			stackBuilder.addParentStack(DetailActivity.class);
			stackBuilder.addNextIntent(intent);

			pendingIntent = stackBuilder.getPendingIntent(0, PendingIntent.FLAG_UPDATE_CURRENT);
		}
			
		Notification noti = new NotificationCompat.Builder(this)
		.setContentIntent(pendingIntent)
		.setContentTitle(getString(R.string.app_name))
		.setContentText(message)
		.setSmallIcon(R.drawable.ic_launcher)
		.setAutoCancel(true)
		.setVisibility(Notification.VISIBILITY_PUBLIC)
		.build();
		
		// Uses the same fixed id 0 as setReminder, so each new notification replaces the previous
		// one.
		mNotifyMgr.notify(0, noti);
	}
	
	/**
	 * Shown only after a failed request or batch, and only if the user enabled
	 * "display_reminder_notification" (default off).
	 */
	private void setReminder() {
		SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(this);
		boolean displayReminder = sp.getBoolean("display_reminder_notification", false);
		
		if (displayReminder) {
			NotificationManager mNotifyMgr =
					(NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

			Intent intent = new Intent(this, MainActivity.class);
			intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP |
					Intent.FLAG_ACTIVITY_SINGLE_TOP);

			PendingIntent pendingIntent = PendingIntent.getActivity(this, 0,
					intent, PendingIntent.FLAG_UPDATE_CURRENT);

			Notification noti = new NotificationCompat.Builder(this)
			.setContentIntent(pendingIntent)
			.setContentTitle(getString(R.string.app_name))
			.setContentText(getString(R.string.notification_reminder))
			.setSmallIcon(R.drawable.ic_launcher)
			.setAutoCancel(true)
			.setVisibility(Notification.VISIBILITY_PUBLIC)
			.build();

			mNotifyMgr.notify(0, noti);
		}
	}
	
	/**
	 * Inserts all received words in one transaction; if any entry fails to parse, the transaction
	 * is not marked successful, no word from this batch is kept and the reminder is shown.
	 */
	private void extractData(JSONArray data) {
		try {
			// This pattern is used only for the publication date. Timestamp.valueOf needs
			// "yyyy-mm-dd hh:mm:ss" with optional fractions and throws IllegalArgumentException
			// otherwise, which the outer catch handles.
			SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd", Locale.getDefault());

			int len = data.length();
			
			dataSource.open();
			
			try {
				dataSource.beginTransaction();
				
				for (int i = 0; i < len; i++) {
					JSONObject jsonWord = (JSONObject) data.get(i);

					Long id = jsonWord.getLong("id");
					String word = jsonWord.getString("mot");
					String category = jsonWord.getString("categorie");
					String description = jsonWord.getString("description");
					String etymology = jsonWord.getString("etymologie");
					String sources = jsonWord.getString("sources");
					String author = jsonWord.getString("auteur");
					java.sql.Timestamp creation = java.sql.Timestamp.valueOf(jsonWord.getString("creation"));
					java.util.Date publication = sdf.parse(jsonWord.getString("publication"));

					Word wd = new Word(id, word, category, description, etymology, sources, author,
							creation, new java.sql.Date(publication.getTime()), false);

					dataSource.insertWord(wd);
				}
				
				dataSource.setTransactionSuccessful();
			} finally {
				// Ending the transaction in finally closes it even when parsing throws; the
				// exception then reaches the outer catch.
				dataSource.endTransaction();
			}

			SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(this);
			boolean displayNotifications = sp.getBoolean("display_notifications", true);
			boolean displayCounter = sp.getBoolean("display_counter", false);

			// An empty array posts no notification and updates no widget, but the badge count
			// below is still refreshed.
			if (len != 0) {
				// The word with the highest stored id is used as the newest one.
				Word lastWord = dataSource.getWord(dataSource.getMaxId());
				
				if (displayNotifications) {
					// Exactly one new word gets a notification that names it; a larger batch gets
					// the generic one.
					if (len == 1) {
						setNotification(lastWord);
					} else {
						setNotification(null);
					}
				}
				
				Utils.updateLastWordWidgets(this, lastWord);
			}
			
			if (displayCounter) {
				Utils.setBadgeCount(this, dataSource.getUnreadCount());
			}
		} catch (Exception e) {
			Log.e(NotificationService.class.getSimpleName(), e.toString());
			setReminder();
		} finally {
			// Closes the data source on both the success path and the failure path.
			dataSource.close();
		}
	}

}
