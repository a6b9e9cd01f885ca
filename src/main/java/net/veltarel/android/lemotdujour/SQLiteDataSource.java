/*
 * Stores dictionary words and a separate set of favorite word ids in a writable SQLite database,
 * and turns query rows into Word objects. open() must be called before any other method, since
 * every query goes through the db field it sets; close() releases it through the helper. List
 * queries turn a SORT_ code into an ORDER BY clause and pass each cursor row through cursorToWord,
 * which picks columns by the cursor's column count. Methods that write increment the static
 * dataSetVersion so other code can notice that the data changed.
 */
package net.veltarel.android.lemotdujour;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import java.sql.Date;
import java.sql.Timestamp;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.TimeZone;

public class SQLiteDataSource {

	/**
	 * Sort codes read only by getOrderBy; any other value gives no ORDER BY clause.
	 */
	public   static final int SORT_ALPHABETIC_ASC            = 0;
	public   static final int SORT_ALPHABETIC_DESC           = 1;
	public   static final int SORT_PUBLICATION_OLDER_TO_RECENT     = 2;
	public   static final int SORT_PUBLICATION_RECENT_TO_OLDER   = 3;
	/**
	 * Filter codes read by getAllIds; any value other than 0 or 1 behaves like
	 * FILTER_ONLY_NONE_READ.
	 */
	public   static final int FILTER_ALL_WORDS               = 0;
	public   static final int FILTER_ONLY_FAVORITES          = 1;
	public   static final int FILTER_ONLY_NONE_READ          = 2;

	// Current version of the data set, incremented on every modification
	public static long dataSetVersion = 0;
	
	// Database fields
	private SQLiteDatabase db;
	/**
	 * Opens the database in open() and closes it in close().
	 */
	private WordSQLiteHelper dbHelper;
  
    private Context context;
    
    /**
     * Eleven columns in the order cursorToWord's full branch reads them; word_id comes from the
     * favorites table when joined and tells whether the word is a favorite.
     */
    private final static String[] allColumns =
    	{ "_id",
    	  "word",
    	  "category",
    	  "description",
    	  "etymology",
    	  "sources",
    	  "author",
    	  "creation",
    	  "publication",
    	  "read",
    	  "word_id" };
    
    /**
     * Six columns with no favorites column, so cursorToWord leaves the favorite flag unset for
     * these rows.
     */
    private final static String[] partialColumns =
    	{ "_id",
    	  "word", 
    	  "category", 
    	  "description", 
    	  "publication",
    	  "read" };

    /**
     * Seven columns; the seventh, word_id, is null for words missing from favorites, which
     * cursorToWord reads as not favorite.
     */
    private final static String[] partialColumnsForJoin =
    	{ "_id",
    	  "word", 
    	  "category", 
    	  "description", 
    	  "publication",
    	  "read",
    	  "word_id" };

    private final static String[] onlyIdColumn =
    	{ "_id" };

    /**
     * Shared static formatter whose time zone is set just before each use in isWordForTodayExists.
     */
    private static final SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd");

    /**
	 * Crée la source de données, sans ouvrir la base de données
	 * @param context contexte utilisé pour accéder à la base de données
	 */
	public SQLiteDataSource(final Context context) {
		this.context = context;
        this.dbHelper = new WordSQLiteHelper(context);
	}
	/**
	 * Until this runs db is null, so every other method depends on it.
	 */
	public void open() throws SQLException {
		db = dbHelper.getWritableDatabase();
	}
	public void close() {
		dbHelper.close();
	}
	
	/**
	 * The id comes from the Word itself. Creation is stored as epoch milliseconds and publication
	 * as a yyyy-mm-dd string, the forms cursorToWord reads back; read is stored as 1 or 0. Returns
	 * false when insert reports -1, and dataSetVersion is incremented even then.
	 */
	public boolean insertWord(final Word word) {
	    final ContentValues values = new ContentValues();
	    values.put("_id", word.getId());
	    values.put("word", word.getWord());
	    values.put("category", word.getCategory());
	    values.put("description", word.getDescription());
	    values.put("etymology", word.getEtymology());
	    values.put("sources", word.getSources());
	    values.put("author", word.getAuthor());
	    values.put("creation", word.getCreation().getTime());
	    values.put("publication", word.getPublication().toString());
	    values.put("read", word.getRead() ? 1 : 0);
	    long result = db.insert("words", null, values);
	    dataSetVersion++;
	    
	    return result != -1;
	}
	
	public boolean setFavorite(final Word word) {
		return setFavorite(word.getId());
	}

	/**
	 * Adds one favorites row for the id; false when insert returns -1, and the version counter
	 * moves either way.
	 */
	public boolean setFavorite(final long wordId) {
		final ContentValues values = new ContentValues();
		values.put("word_id", wordId);
		final long result = db.insert("favorites", null, values);
		dataSetVersion++;
		
		return result != -1;
	}

	/**
	 * Returns how many rows changed, so 0 means no word has this id.
	 */
	public int setRead(final long wordId, final boolean read) {
		final ContentValues values = new ContentValues();
		values.put("read", read ? 1 : 0);
		
	    int result = db.update("words", values, "_id = " + wordId, null);
	    dataSetVersion++;

	    return result;
	}

	public void deleteFavorite(final Word word) {
		deleteFavorite(word.getId());
	}
	
	/**
	 * Removes every favorites row for this id; an id that is not a favorite leaves the table
	 * unchanged.
	 */
	public void deleteFavorite(final long wordId) {
		db.delete("favorites", "word_id = " + wordId, null);
		dataSetVersion++;
	}

	public List<Word> getAllWords(final int orderBy) {
		final List<Word> words = new ArrayList<Word>();
	    final String orderByClause = getOrderBy(orderBy);
	    // The outer join keeps every word; words without a favorites row get a null word_id, which
	    // becomes favorite false.
	    final Cursor cursor = db.query("words LEFT OUTER JOIN favorites ON words._id = favorites.word_id",
	                                   SQLiteDataSource.partialColumnsForJoin, null, null, null, null, orderByClause);

	    cursor.moveToFirst();
	    while (!cursor.isAfterLast()) {
	    	final Word aWord = cursorToWord(cursor);
	    	words.add(aWord);
	    	cursor.moveToNext();
	    }
	    cursor.close();
	    return words;
    }
	
	/**
	 * No WHERE clause, so every word gets the new read state.
	 */
	public void changeReadState(final boolean state) {
		final ContentValues values = new ContentValues();
		values.put("read", state ? 1 : 0);
	    db.update("words", values, null, null);
	    dataSetVersion++;
	}

	/**
	 * Builds the id sequence a list screen shows for the same sort and filter, so
	 * getPreviousAndNextIds can find neighbours.
	 */
	private List<Long> getAllIds(final int orderBy, final int filter) {
		final List<Long>  ids = new ArrayList<Long>();
	    final String orderByClause = getOrderBy(orderBy);
	    Cursor cursor = null;
	    if (filter == SQLiteDataSource.FILTER_ALL_WORDS ) {
	    	cursor = db.query("words", onlyIdColumn, null, null, null, null, orderByClause);
	    } else if (filter == SQLiteDataSource.FILTER_ONLY_FAVORITES) {
	    	// The join condition keeps only words that have a favorites row.
	    	cursor = db.query("words, favorites",
	    			          onlyIdColumn, "words._id = favorites.word_id",
	    			          null, null, null, orderByClause);
	    } else {
	    	cursor = db.query("words", onlyIdColumn, "read = 0", null, null, null, orderByClause);
	    }

	    cursor.moveToFirst();
	    while (!cursor.isAfterLast()) {
	        ids.add(cursor.getLong(0));
	        cursor.moveToNext();
	    }
	    cursor.close();
	    return ids;
	}

	// If the previous/next id doesn't exist it will be returned as -1.
	// The orderBy and filter parameters should be the same as the ones used to populate the list
	// in which the previous/next word is looked up.
	public long[] getPreviousAndNextIds(final long wordId, final int orderBy, final int filter) {
		// Example: ids [5, 9, 2] and wordId 9 give {5, 2}; wordId 5 gives {-1, 9}; an absent id
		// gives {-1, -1}.
		final List<Long> allIds = getAllIds(orderBy, filter);
		final long[] result = { -1, -1 };
		
		for (int i=0;i<allIds.size(); i++) {
			// The Long from the list is unboxed here, so the ids are compared by value.
			if (allIds.get(i) == wordId) {
				if  (i != 0) {
					result[0] = allIds.get(i-1);
				}
				if  (i != allIds.size()-1) {
				    result[1] = allIds.get(i+1);
				}
				break;
			}
		}
		return result;
	}

    public List<Word> getAllFavorites(final int orderBy) {
    	final List<Word> words = new ArrayList<Word>();
        final String orderByClause = getOrderBy(orderBy);
        // This inner join only returns favorites, and with six columns cursorToWord does not set
        // the flag, so the loop sets it.
        Cursor cursor = db.query("words, favorites",
        		                 SQLiteDataSource.partialColumns, 
        		                 "words._id = favorites.word_id",
        	                     null, null, null, orderByClause);
        
        cursor.moveToFirst();
        while (!cursor.isAfterLast()) {
        	final Word aWord = cursorToWord(cursor);
        	aWord.setFavorite(true);
        	words.add(aWord);
        	cursor.moveToNext();
        }
        cursor.close();
        return words;
    }

	public List<Word> getAllNoneReadWords(final int orderBy) {
		final List<Word> words = new ArrayList<Word>();
	    final String orderByClause = getOrderBy(orderBy);
	    // Same join as getAllWords, narrowed to unread words.
	    final Cursor cursor = db.query("words LEFT OUTER JOIN favorites ON words._id = favorites.word_id",
	                                   SQLiteDataSource.partialColumnsForJoin, "read = 0", null, null, null, orderByClause);

	    cursor.moveToFirst();
	    while (!cursor.isAfterLast()) {
	    	final Word aWord = cursorToWord(cursor);
	    	words.add(aWord);
	    	cursor.moveToNext();
	    }
	    cursor.close();
	    return words;
	}

	/**
	 * Example: SORT_PUBLICATION_RECENT_TO_OLDER gives "publication DESC"; an unknown code gives
	 * null, which leaves the rows unsorted. Publication strings are yyyy-mm-dd, so text order is
	 * date order.
	 */
	private String getOrderBy(final int orderBy) {
	    String orderByClause = null;
	    if (orderBy == SORT_ALPHABETIC_ASC) {
	    	orderByClause = "word ASC";
	    } else if (orderBy == SORT_ALPHABETIC_DESC) {
	    	orderByClause = "word DESC";
		} else if (orderBy == SORT_PUBLICATION_OLDER_TO_RECENT) {
			orderByClause = "publication ASC";
		} else if (orderBy == SORT_PUBLICATION_RECENT_TO_OLDER) {
			orderByClause = "publication DESC";
	    }
	    return orderByClause;
	}

    public Word getWord(final long id) {
	    // With allColumns and the join the cursor has eleven columns, so cursorToWord fills every
	    // field including the favorite flag; the id is expected to exist.
	    final Cursor cursor = db.query("words LEFT OUTER JOIN favorites ON words._id = favorites.word_id",
                                       allColumns, "_id = " + id, null, null, null, null);

	    cursor.moveToFirst();
	    final Word word = cursorToWord(cursor);
	    cursor.close();
	    return word;
	}

    /**
     * Callers pair this with endTransaction, calling setTransactionSuccessful in between to
     * commit.
     */
    public void beginTransaction() {
    	db.beginTransaction();
    }
    
    public void setTransactionSuccessful() {
    	db.setTransactionSuccessful();
    }

    public void endTransaction() {
        db.endTransaction();
    }

	/**
	 * True when the words table has no rows.
	 */
	public boolean isTableEmpty() {
	    final Cursor cursor = db.rawQuery("SELECT count(*) FROM words", null);
	    cursor.moveToFirst();

	    final int count = cursor.getInt(0);
	    cursor.close();
	    return count <=0;
	}

	public int count() {
	    final Cursor cursor = db.rawQuery("SELECT count(*) FROM words", null);

	    cursor.moveToFirst();
	    final int count = cursor.getInt(0);
	    cursor.close();
	    return count;
	}

	public int getUnreadCount() {
	    final Cursor cursor = db.rawQuery("SELECT count(*) FROM words WHERE read = 0", null);

	    cursor.moveToFirst();
	    final int count = cursor.getInt(0);
	    cursor.close();
	    return count;
	}
	
	public boolean isWordForTodayExists() {
	    boolean wordExists = false;
	    
	    // 1st rule : if the table is empty, no word for today!
        if (!isTableEmpty()) {
           // 2nd rule : on weekends, the word of the day is Friday's one
           final Calendar calendar = Calendar.getInstance(TimeZone.getTimeZone("Europe/Paris"));
           // Example: on a Saturday in Paris the date moves back one day, on a Sunday two, both
           // landing on Friday.
           if (calendar.get(Calendar.DAY_OF_WEEK) == Calendar.SATURDAY) {
        	   calendar.add(Calendar.DATE, -1);
           } else if (calendar.get(Calendar.DAY_OF_WEEK) == Calendar.SUNDAY) {
        	   calendar.add(Calendar.DATE, -2);
           }
           final Date date = new Date(calendar.getTimeInMillis());
        
 	       // Formatted in the calendar's zone, so the day is the Paris calendar day.
 	       formatter.setTimeZone(calendar.getTimeZone());
 	       // Gives a yyyy-MM-dd string, matching how publication is stored.
 	       final String formattedDate = formatter.format(date);
 	       // 3rd rule, check if the table contains a word with the corrected date
           final Cursor cursor = db.query("words", onlyIdColumn,
 	                                      "publication = date('" + formattedDate + "')",
                                          null, null, null, null);
           // moveToFirst is true only if at least one word has that publication date.
           wordExists = cursor.moveToFirst();
           cursor.close();
        }
        return wordExists;
	}

	public boolean isFavorite(final long id) {
		final Cursor cursor = db.query("favorites",
				                       new String[] {"word_id"},
				                       "word_id = " + id,
				                       null, null, null, null);
	    // True when at least one favorites row holds this id.
	    final boolean isFavorite = cursor.moveToFirst();
	    cursor.close();
	    return isFavorite;
	}
	
	public List<Long> getAllFavoritesIds() {
		// No ORDER BY, so ids come back in whatever order the table yields.
		final Cursor cursor = db.query("favorites",
				                       new String[] {"word_id"},
				                       null, null, null, null, null);
	    final List<Long>  ids = new ArrayList<Long>();
	    cursor.moveToFirst();
	    while (!cursor.isAfterLast()) {
	        ids.add(cursor.getLong(0));
	        cursor.moveToNext();
	    }
	    cursor.close();
	    return ids;
	}

	/**
	 * Returns how many rows were inserted, or 0 after any exception, when the whole transaction is
	 * rolled back. Example: [3, 7] with delete true leaves exactly 3 and 7 as favorites and
	 * returns 2; an empty list with delete true clears the table and returns 0; an empty list with
	 * false does nothing.
	 */
	public int setFavorites(final List<Long> favorites, final boolean deleteAllExistingFavorites) {
		int result = 0;
		
		// Inserts all favorites in a transaction.
		if (favorites.size() > 0 || deleteAllExistingFavorites) {
			try {
				db.beginTransaction();
				if (deleteAllExistingFavorites) {
					db.delete("favorites", null, null);
				}
			    final ContentValues values = new ContentValues();
		
				for (int i = 0; i < favorites.size(); i++) {
			        // One ContentValues is reused, so it is cleared before each id.
			        values.clear();
					values.put("word_id", favorites.get(i));
					if (db.insert("favorites", null, values) != -1) {
						result++;
					}
				}
			
				// Mark the work as successful.
				db.setTransactionSuccessful();
				// Only reached when nothing threw, so a rolled-back change leaves the version as
				// it was.
				dataSetVersion++;
		    } catch (Exception ex) {
		    	Log.e(SQLiteDataSource.class.getSimpleName(), ex.toString());
		    	result = 0;
		    } finally {
		    	// If the successful flag was not set, this will roll back the transaction.
		    	db.endTransaction();
		    }
		}
		return result;
	}
	
	public int getMaxId() {
	    final Cursor c = db.rawQuery("SELECT MAX(_id) FROM words", null);
	
	    c.moveToFirst();
	    final int max = c.getInt(0);
	    c.close();
	    return max;
	}
	
	// Cursors built with the partial columns hold fewer than 10 columns, those built with all columns hold 10 or more.
	private Word cursorToWord(final Cursor cursor) {
	    final Word word = new Word();

	    // Partial cursors hold 6 or 7 columns and full ones 10 or 11; a seventh or eleventh column
	    // means the favorites join is present.
	    if (cursor.getColumnCount() < 10) {
	    	word.setId(cursor.getLong(0));
	    	word.setWord(cursor.getString(1));
	    	word.setCategory(cursor.getString(2));
	    	word.setDescription(cursor.getString(3));
			// Date.valueOf parses the yyyy-mm-dd text insertWord stored.
			word.setPublication(Date.valueOf(cursor.getString(4)));
			word.setRead(cursor.getLong(5) == 1);
		    if (cursor.getColumnCount() == 7) {
		    	// favorites and words tables have been joined
		    	word.setFavorite(! (cursor.getString(6) == null));
		    }
		} else {
	    	word.setId(cursor.getLong(0));
	    	word.setWord(cursor.getString(1));
	    	word.setCategory(cursor.getString(2));
	    	word.setDescription(cursor.getString(3));
	    	word.setEtymology(cursor.getString(4));
	    	word.setSources(cursor.getString(5));
	    	word.setAuthor(cursor.getString(6));
	    	// Creation was stored as epoch milliseconds, so it is rebuilt directly from that long.
	    	word.setCreation(new Timestamp(cursor.getLong(7)));
	    	word.setPublication(Date.valueOf(cursor.getString(8)));
	    	word.setRead(cursor.getLong(9) == 1);
	    	if (cursor.getColumnCount() == 11) {
		    	// favorites and words tables have been joined
		    	word.setFavorite(! (cursor.getString(10) == null));
		    }
	    }
	    return word;
	}
}
