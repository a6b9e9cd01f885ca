package net.veltarel.android.lemotdujour;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * favorites has no _id, so the joins in SQLiteDataSource may select an unqualified _id.
 */
public class WordSQLiteHelper extends SQLiteOpenHelper {

	private static final String DATABASE_NAME = "words.db";
	/**
	 * SQLiteOpenHelper calls onUpgrade only when this number is higher than the one stored in the
	 * database file.
	 */
	private static final int DATABASE_VERSION = 1;

	public WordSQLiteHelper(final Context context) {
		super(context, DATABASE_NAME, null, DATABASE_VERSION);
	}

	@Override
	public void onCreate(final SQLiteDatabase db) {
		// creation holds epoch milliseconds, publication yyyy-MM-dd text.
		db.execSQL("CREATE TABLE words (_id INTEGER PRIMARY KEY, word TEXT, category TEXT, "
				+ "description TEXT, etymology TEXT, sources TEXT, author TEXT, "
				+ "creation INTEGER, publication TEXT, read INTEGER)");
		// word_id as the primary key allows one row per word, so a word is a favorite at most
		// once.
		db.execSQL("CREATE TABLE favorites (word_id INTEGER PRIMARY KEY)");
	}

	@Override
	public void onUpgrade(final SQLiteDatabase db, final int oldVersion, final int newVersion) {
		// Version 1 is the only one: nothing to upgrade yet.
	}
}
