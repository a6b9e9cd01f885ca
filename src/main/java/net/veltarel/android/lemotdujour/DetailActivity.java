/*
 * Shows one stored word in full, marks it read, and lets the user flip its favorite state and step
 * to the neighbouring word. onCreate wires the checkbox and the two buttons, then hands the
 * launching intent to showWordOf, which onNewIntent reuses for any later intent. Both paths end in
 * showWord, which queries SQLiteDataSource and fills the views. The fields wordId, previousId and
 * nextId are written by showWord and read by the click listeners, so a click acts on the word last
 * shown.
 */
package net.veltarel.android.lemotdujour;

import android.content.Intent;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v7.app.ActionBarActivity;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.TextView;

import java.text.DateFormat;
import java.util.Locale;

/**
 * One word in full; previous and next follow the order and filter of the list it came from.
 */
public class DetailActivity extends ActionBarActivity {

	private SQLiteDataSource dataSource;
	/**
	 * Kept between showWord calls so previous and next keep the sort order and filter of the
	 * screen that opened this one.
	 */
	private int orderBy;
	private int filter;
	private long wordId;
	/**
	 * Neighbour ids from getPreviousAndNextIds; -1 means there is none and disables the matching
	 * button.
	 */
	private long previousId;
	private long nextId;

	private CheckBox checkBoxFavorite;
	private Button buttonPrevious;
	private Button buttonNext;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_detail);

		dataSource = new SQLiteDataSource(this);

		checkBoxFavorite = (CheckBox) findViewById(R.id.checkBoxFavorite);
		buttonPrevious = (Button) findViewById(R.id.buttonPrevious);
		buttonNext = (Button) findViewById(R.id.buttonNext);

		// By the time onClick runs the checkbox has already toggled, so checked means the user has
		// just added the favorite.
		checkBoxFavorite.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				dataSource.open();
				if (checkBoxFavorite.isChecked()) {
					dataSource.setFavorite(wordId);
				} else {
					dataSource.deleteFavorite(wordId);
				}
				dataSource.close();
			}
		});

		buttonPrevious.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				showWord(previousId);
			}
		});

		buttonNext.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				showWord(nextId);
			}
		});

		showWordOf(getIntent());
	}

	// The notification opens this screen again with only the new word's id.
	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		// Replacing the stored intent makes getIntent return this one instead of the first.
		setIntent(intent);
		showWordOf(intent);
	}

	// The notification and the widgets pass only "id".
	private void showWordOf(Intent intent) {
		// Absent extras fall back to recent-to-older and all words, the same defaults MainActivity
		// starts with.
		orderBy = intent.getIntExtra("orderBy", SQLiteDataSource.SORT_PUBLICATION_RECENT_TO_OLDER);
		filter = intent.getIntExtra("filter", SQLiteDataSource.FILTER_ALL_WORDS);
		showWord(intent.getLongExtra("id", -1));
	}

	private void showWord(long id) {
		wordId = id;

		dataSource.open();
		// Looked up before the word is marked read, so it is still in the unread list.
		long[] ids = dataSource.getPreviousAndNextIds(id, orderBy, filter);
		Word word = dataSource.getWord(id);
		boolean favorite = dataSource.isFavorite(id);
		// Each display marks the word read, including one reached by previous or next.
		dataSource.setRead(id, true);
		if (PreferenceManager.getDefaultSharedPreferences(this).getBoolean("display_counter", false)) {
			Utils.setBadgeCount(this, dataSource.getUnreadCount());
		}
		dataSource.close();

		previousId = ids[0];
		nextId = ids[1];

		setText(R.id.textViewWord, word.getWord());
		setText(R.id.textViewCategory, word.getCategory());
		// For a publication of 2024-01-02 the French long format gives "2 janvier 2024".
		setText(R.id.textViewPublication, DateFormat.getDateInstance(DateFormat.LONG, Locale.FRANCE).format(word.getPublication()));
		setText(R.id.textViewDescription, word.getDescription());
		setText(R.id.textViewEtymology, getString(R.string.label_etymology, word.getEtymology()));
		setText(R.id.textViewSources, getString(R.string.label_sources, word.getSources()));
		setText(R.id.textViewAuthor, getString(R.string.label_author, word.getAuthor()));
		checkBoxFavorite.setChecked(favorite);
		buttonPrevious.setEnabled(previousId != -1);
		buttonNext.setEnabled(nextId != -1);
	}

	private void setText(int viewId, String text) {
		((TextView) findViewById(viewId)).setText(text);
	}
}
