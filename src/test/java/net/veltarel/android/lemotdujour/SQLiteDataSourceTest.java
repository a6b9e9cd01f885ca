/*
 * Robolectric tests of the SQLite word store, each starting from the three fixture words and an
 * opened data source. The tests check inserts, the read and favorite flags, the sorted and
 * filtered lists, the previous and next lookup, bulk favorites and the check for today's word.
 * Alphabetically the fixture gives avion (2), banane (1), cerise (3), and the expected id orders
 * below follow from that and from the dates.
 */
package net.veltarel.android.lemotdujour;

import static net.veltarel.android.lemotdujour.ApiFixture.askedDay;
import static net.veltarel.android.lemotdujour.ApiFixture.word;
import static org.junit.Assert.*;

import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class SQLiteDataSourceTest {

	/**
	 * The store is opened in the setup, after the fixture has stored its words.
	 */
	private final SQLiteDataSource dataSource = new SQLiteDataSource(RuntimeEnvironment.getApplication());

	@Before
	public void storeThree() {
		ApiFixture.storeThree();
		dataSource.open();
	}

	/**
	 * Reduces a list to its ids, so one assertion can compare both membership and order.
	 */
	private static List<Long> ids(List<Word> words) {
		List<Long> ids = new ArrayList<Long>();
		for (Word word : words) {
			ids.add(word.getId());
		}
		return ids;
	}

	@Test
	public void insertedWordComesBackWhole() {
		Word stored = new Word(7, "ubuesque", "adjectif", "absurde", "de Ubu roi", "TLF", "Inès",
				Timestamp.valueOf("2024-03-04 05:06:07"), java.sql.Date.valueOf("2024-03-05"), true);
		assertTrue(dataSource.insertWord(stored));
		// A second insert with the same id must be refused and return false.
		assertFalse(dataSource.insertWord(stored));
		dataSource.setFavorite(7);

		Word word = dataSource.getWord(7);
		// All fields are joined into one string, so a single failure shows which column was lost.
		// Timestamp prints ".0" for zero nanoseconds, and Date prints only the day.
		assertEquals("7 ubuesque adjectif absurde de Ubu roi TLF Inès 2024-03-04 05:06:07.0 2024-03-05 true",
				word.getId() + " " + word.getWord() + " " + word.getCategory() + " " + word.getDescription() + " "
				+ word.getEtymology() + " " + word.getSources() + " " + word.getAuthor() + " " + word.getCreation() + " "
				+ word.getPublication() + " " + word.getRead());
		// The favorite flag set on the inserted word must put it in the favorites list.
		assertEquals(Arrays.asList(7L), ids(dataSource.getAllFavorites(SQLiteDataSource.SORT_ALPHABETIC_ASC)));
	}

	@Test
	public void listsFollowTheirFilterAndOrder() {
		dataSource.setFavorite(1);
		dataSource.setFavorite(3);
		dataSource.setRead(3, true);
		// Three words with one read leaves two unread; the favorite flags do not affect the count.
		assertEquals(2, dataSource.getUnreadCount());

		assertEquals(Arrays.asList(2L, 1L, 3L), ids(dataSource.getAllWords(SQLiteDataSource.SORT_ALPHABETIC_ASC)));
		assertEquals(Arrays.asList(3L, 1L, 2L), ids(dataSource.getAllWords(SQLiteDataSource.SORT_PUBLICATION_OLDER_TO_RECENT)));
		assertEquals(Arrays.asList(2L, 1L, 3L), ids(dataSource.getAllWords(SQLiteDataSource.SORT_PUBLICATION_RECENT_TO_OLDER)));
		assertEquals(Arrays.asList(3L, 1L), ids(dataSource.getAllFavorites(SQLiteDataSource.SORT_PUBLICATION_OLDER_TO_RECENT)));
		// Word 3, read above, drops out of the unread list, and the order is unchanged.
		assertEquals(Arrays.asList(2L, 1L), ids(dataSource.getAllNoneReadWords(SQLiteDataSource.SORT_PUBLICATION_RECENT_TO_OLDER)));
	}

	@Test
	public void previousAndNextFollowTheListOrderAndFilter() {
		// The array holds the previous id, then the next one, and -1 stands where there is no
		// neighbour.
		final int byDate = SQLiteDataSource.SORT_PUBLICATION_OLDER_TO_RECENT;

		// By date: 3, 1, 2; the screens test walks the whole list.
		assertArrayEquals(new long[] { 3, 2 }, dataSource.getPreviousAndNextIds(1, byDate, SQLiteDataSource.FILTER_ALL_WORDS));
		dataSource.setRead(3, true);
		// Word 3 is read, so it is not in the unread list, and a word outside the filtered list
		// has no neighbours.
		assertArrayEquals(new long[] { -1, -1 }, dataSource.getPreviousAndNextIds(3, byDate, SQLiteDataSource.FILTER_ONLY_NONE_READ));
		dataSource.setFavorites(Arrays.asList(2L, 3L), false);
		// Favorites 2 and 3 by date come as 3 then 2, so word 2 has 3 before it and nothing after
		// it.
		assertArrayEquals(new long[] { 3, -1 }, dataSource.getPreviousAndNextIds(2, byDate, SQLiteDataSource.FILTER_ONLY_FAVORITES));
	}

	@Test
	public void setFavoritesSkipsDuplicatesAndMayReplaceTheExistingOnes() {
		dataSource.setFavorite(1);
		// Word 1 is already a favorite, so adding 1 and 2 without replacing counts only the new
		// word 2.
		assertEquals(1, dataSource.setFavorites(Arrays.asList(1L, 2L), false));
		assertEquals(Arrays.asList(1L, 2L), dataSource.getAllFavoritesIds());
		// Replacing with a list that holds 3 twice stores it once, returns 1 and drops the old
		// favorites.
		assertEquals(1, dataSource.setFavorites(Arrays.asList(3L, 3L), true));
		assertEquals(Arrays.asList(3L), dataSource.getAllFavoritesIds());
		// Replacing with an empty list clears every favorite.
		dataSource.setFavorites(Arrays.<Long>asList(), true);
		assertEquals(Arrays.asList(), dataSource.getAllFavoritesIds());
	}

	@Test
	public void wordForTodayIsTheOnePublishedOnTheDayTheRuleAsksFor() {
		// askedDay gives the day the store treats as today, offset by the given number of days.
		// Words published one day before and one day after must not count as today's word.
		dataSource.insertWord(word(4, "hier", askedDay(-1)));
		dataSource.insertWord(word(5, "demain", askedDay(1)));
		assertFalse(dataSource.isWordForTodayExists());
		dataSource.insertWord(word(6, "aujourd'hui", askedDay(0)));
		assertTrue(dataSource.isWordForTodayExists());
	}
}
