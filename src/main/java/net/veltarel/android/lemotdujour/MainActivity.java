/*
 * Lists the stored words, unread ones in bold, under a sort order and filter picked from the
 * options menu, and opens DetailActivity on a tap with the word's id, orderBy and filter so its
 * previous and next follow this list. onCreate also schedules the service and random-word alarms.
 * The list reloads in onResume only when SQLiteDataSource.dataSetVersion differs from
 * loadedVersion, and directly after each menu choice that changes order, filter or read state.
 */
package net.veltarel.android.lemotdujour;

import android.content.Intent;
import android.graphics.Typeface;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v7.app.ActionBarActivity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import java.util.List;

public class MainActivity extends ActionBarActivity {

	private ListView listView;
	private int orderBy = SQLiteDataSource.SORT_PUBLICATION_RECENT_TO_OLDER;
	private int filter = SQLiteDataSource.FILTER_ALL_WORDS;
	// Version of the data set shown, -1 before the first load.
	private long loadedVersion = -1;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_main);

		listView = (ListView) findViewById(R.id.listViewWords);
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// For an ArrayAdapter the id argument is just the position, so the word's own id
				// comes from the item.
				Word word = (Word) parent.getItemAtPosition(position);

				Intent intent = new Intent(MainActivity.this, DetailActivity.class);
				intent.putExtra("id", word.getId());
				intent.putExtra("orderBy", orderBy);
				intent.putExtra("filter", filter);
				startActivity(intent);
			}
		});

		// The first start sets the alarms and fetches the words.
		Utils.setServiceAlarm(this, true);
		// Both alarms are set again on each onCreate; AlarmManager replaces an alarm whose
		// PendingIntent is equal, so they don't pile up.
		Utils.setRandomWordAlarm(this);
	}

	@Override
	protected void onResume() {
		super.onResume();

		// Words fetched meanwhile, or reads and favorites changed in the details, show.
		if (loadedVersion != SQLiteDataSource.dataSetVersion) {
			loadWords();
		}
	}

	private void loadWords() {
		SQLiteDataSource dataSource = new SQLiteDataSource(this);
		List<Word> words;

		dataSource.open();
		// Any filter value other than the two special ones, FILTER_ALL_WORDS included, lists every
		// word.
		if (filter == SQLiteDataSource.FILTER_ONLY_FAVORITES) {
			words = dataSource.getAllFavorites(orderBy);
		} else if (filter == SQLiteDataSource.FILTER_ONLY_NONE_READ) {
			words = dataSource.getAllNoneReadWords(orderBy);
		} else {
			words = dataSource.getAllWords(orderBy);
		}
		dataSource.close();
		// Recorded after loading so onResume skips the next reload until the version moves again.
		loadedVersion = SQLiteDataSource.dataSetVersion;

		listView.setAdapter(new ArrayAdapter<Word>(this, android.R.layout.simple_list_item_2, android.R.id.text1, words) {

			@Override
			public View getView(int position, View convertView, ViewGroup parent) {
				// super.getView reuses convertView and puts the word's toString into text1 first;
				// the lines below overwrite it.
				View view = super.getView(position, convertView, parent);
				Word word = getItem(position);

				TextView textViewWord = (TextView) view.findViewById(android.R.id.text1);
				textViewWord.setText(word.getWord());
				// Both styles are set explicitly because a recycled row keeps whatever style its
				// last word had.
				textViewWord.setTypeface(null, word.getRead() ? Typeface.NORMAL : Typeface.BOLD);
				((TextView) view.findViewById(android.R.id.text2)).setText(word.getCategory());
				return view;
			}
		});
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.main, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Order, filter and mark-all cases break to the reload below; the two screens return early
		// and reload nothing.
		switch (item.getItemId()) {
		case R.id.action_sort_alphabetic_asc:
			orderBy = SQLiteDataSource.SORT_ALPHABETIC_ASC;
			break;
		case R.id.action_sort_alphabetic_desc:
			orderBy = SQLiteDataSource.SORT_ALPHABETIC_DESC;
			break;
		case R.id.action_sort_older_to_recent:
			orderBy = SQLiteDataSource.SORT_PUBLICATION_OLDER_TO_RECENT;
			break;
		case R.id.action_sort_recent_to_older:
			orderBy = SQLiteDataSource.SORT_PUBLICATION_RECENT_TO_OLDER;
			break;
		case R.id.action_filter_all:
			filter = SQLiteDataSource.FILTER_ALL_WORDS;
			break;
		case R.id.action_filter_favorites:
			filter = SQLiteDataSource.FILTER_ONLY_FAVORITES;
			break;
		case R.id.action_filter_none_read:
			filter = SQLiteDataSource.FILTER_ONLY_NONE_READ;
			break;
		case R.id.action_mark_all_read:
			markAllAsRead();
			break;
		case R.id.action_propositions:
			startActivity(new Intent(this, PropositionsActivity.class));
			return true;
		case R.id.action_settings:
			startActivity(new Intent(this, SettingsActivity.class));
			return true;
		default:
			return super.onOptionsItemSelected(item);
		}

		// Reloads at once because onResume only compares data set versions and would not notice a
		// changed orderBy or filter.
		loadWords();
		return true;
	}

	private void markAllAsRead() {
		SQLiteDataSource dataSource = new SQLiteDataSource(this);

		dataSource.open();
		// The badge is refreshed with the new unread count only when the display_counter
		// preference is on, as in DetailActivity.
		dataSource.changeReadState(true);
		if (PreferenceManager.getDefaultSharedPreferences(this).getBoolean("display_counter", false)) {
			Utils.setBadgeCount(this, dataSource.getUnreadCount());
		}
		dataSource.close();
	}
}
