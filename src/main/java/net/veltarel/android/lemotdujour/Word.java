/*
 * Mutable holder for one stored word with its read and favorite flags, filled either by the full
 * constructor or field by field through the setters after the empty one.
 */
package net.veltarel.android.lemotdujour;

import java.sql.Date;
import java.sql.Timestamp;

public class Word {

	private long id;
	private String word;
	private String category;
	private String description;
	private String etymology;
	private String sources;
	private String author;
	/**
	 * Stored as epoch milliseconds, per the schema comment in WordSQLiteHelper.
	 */
	private Timestamp creation;
	/**
	 * A day without time; tests build it with Date.valueOf from yyyy-MM-dd text and DetailActivity
	 * prints it in the French long format.
	 */
	private Date publication;
	private boolean read;
	/**
	 * The constructor leaves this false; only setFavorite changes it.
	 */
	private boolean favorite;

	public Word() {
	}

	/**
	 * Sets every field but favorite, so a word built here starts as not a favorite.
	 */
	public Word(final long id, final String word, final String category, final String description,
			final String etymology, final String sources, final String author,
			final Timestamp creation, final Date publication, final boolean read) {
		this.id = id;
		this.word = word;
		this.category = category;
		this.description = description;
		this.etymology = etymology;
		this.sources = sources;
		this.author = author;
		this.creation = creation;
		this.publication = publication;
		this.read = read;
	}

	public long getId() {
		return id;
	}

	public void setId(long id) {
		this.id = id;
	}

	public String getWord() {
		return word;
	}

	public void setWord(String word) {
		this.word = word;
	}

	public String getCategory() {
		return category;
	}

	public void setCategory(String category) {
		this.category = category;
	}

	public String getDescription() {
		return description;
	}

	public void setDescription(String description) {
		this.description = description;
	}

	public String getEtymology() {
		return etymology;
	}

	public void setEtymology(String etymology) {
		this.etymology = etymology;
	}

	public String getSources() {
		return sources;
	}

	public void setSources(String sources) {
		this.sources = sources;
	}

	public String getAuthor() {
		return author;
	}

	public void setAuthor(String author) {
		this.author = author;
	}

	public Timestamp getCreation() {
		return creation;
	}

	public void setCreation(Timestamp creation) {
		this.creation = creation;
	}

	public Date getPublication() {
		return publication;
	}

	public void setPublication(Date publication) {
		this.publication = publication;
	}

	/**
	 * MainActivity uses it to draw unread words in bold.
	 */
	public boolean getRead() {
		return read;
	}

	public void setRead(boolean read) {
		this.read = read;
	}

	public void setFavorite(boolean favorite) {
		this.favorite = favorite;
	}
}
