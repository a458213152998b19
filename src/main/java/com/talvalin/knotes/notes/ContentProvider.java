/*
 * Wraps the app's SQLite database through a private SQLiteOpenHelper, with a notes table and a
 * settings table of key, type and value rows. open() must run before any query or write, since it
 * sets mDatabase, and close() closes the helper. Reads return Cursors, and writes return a row id
 * or whether a row changed. BackupProvider copies the file named by DATABASE_NAME.
 */
package com.talvalin.knotes.notes;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/*
 * The app's SQLite database: the notes, and the settings saved with a backup.
 * Opened with open() and closed with close() around the work.
 */
public class ContentProvider {
	public static final String DATABASE_NAME = "knotes.db";
	/**
	 * onUpgrade is empty, so raising this number leaves the existing tables as they are.
	 */
	private static final int DATABASE_VERSION = 1;
	private static final String TABLE_NOTES = "notes";
	private static final String TABLE_SETTINGS = "settings";

	private final Context mContext;
	private DatabaseHelper mDatabaseHelper;
	private SQLiteDatabase mDatabase;

	private static class DatabaseHelper extends SQLiteOpenHelper {

		DatabaseHelper(Context context) {
			super(context, DATABASE_NAME, null, DATABASE_VERSION);
		}

		@Override
		public void onCreate(SQLiteDatabase db) {
			// date is declared INTEGER but noteValues puts a String, which SQLite's integer
			// affinity stores as an integer when it is numeric.
			db.execSQL("CREATE TABLE " + TABLE_NOTES + " (_id INTEGER PRIMARY KEY AUTOINCREMENT, title TEXT, body TEXT, "
					+ "date INTEGER, tagColor INTEGER, encrypt INTEGER)");
			// Nothing makes key unique, so each saveSettings call adds a row even for a key
			// already present.
			db.execSQL("CREATE TABLE " + TABLE_SETTINGS + " (_id INTEGER PRIMARY KEY AUTOINCREMENT, key TEXT, type TEXT, "
					+ "value TEXT)");
		}

		@Override
		public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		}
	}

	public ContentProvider(Context context) {
		mContext = context;
	}

	/**
	 * Each call builds a new helper, and returns this so it can be chained after the constructor.
	 */
	public ContentProvider open() {
		mDatabaseHelper = new DatabaseHelper(mContext);
		mDatabase = mDatabaseHelper.getWritableDatabase();
		return this;
	}

	public void close() {
		mDatabaseHelper.close();
	}

	public Cursor fetchNoteList() {
		return mDatabase.query(TABLE_NOTES, new String[] { "_id", "title", "body", "date", "tagColor", "encrypt" }, null,
				null, null, null, null);
	}

	/**
	 * moveToFirst leaves the cursor on the matching row so callers can read columns at once; for
	 * an unknown id the cursor has no rows.
	 */
	public Cursor fetchNoteContent(long rowId) {
		Cursor cursor = mDatabase.query(TABLE_NOTES, new String[] { "_id", "title", "body", "date", "tagColor", "encrypt" },
				"_id=" + rowId, null, null, null, null);
		cursor.moveToFirst();
		return cursor;
	}

	/**
	 * Only rows with encrypt equal to 1, and without the tagColor and encrypt columns.
	 */
	public Cursor fetchEncryptedNoteList() {
		return mDatabase.query(TABLE_NOTES, new String[] { "_id", "title", "body", "date" }, "encrypt=1", null, null, null,
				null);
	}

	private ContentValues noteValues(String title, String body, String date, int tagColor, int encrypt) {
		ContentValues values = new ContentValues();
		values.put("title", title);
		values.put("body", body);
		values.put("date", date);
		values.put("tagColor", tagColor);
		values.put("encrypt", encrypt);
		return values;
	}

	public long newNote(String title, String body, String date, int tagColor, int encrypt) {
		// insert gives the new _id, or -1 when the row could not be added.
		return mDatabase.insert(TABLE_NOTES, null, noteValues(title, body, date, tagColor, encrypt));
	}

	public boolean rewriteNote(long rowId, String title, String body, String date, int tagColor, int encrypt) {
		// update counts changed rows, so an id with no row gives false.
		return mDatabase.update(TABLE_NOTES, noteValues(title, body, date, tagColor, encrypt), "_id=" + rowId, null) > 0;
	}

	public boolean deleteNote(long rowId) {
		return mDatabase.delete(TABLE_NOTES, "_id=" + rowId, null) > 0;
	}

	public long saveSettings(String key, String type, String value) {
		ContentValues values = new ContentValues();
		values.put("key", key);
		values.put("type", type);
		values.put("value", value);
		return mDatabase.insert(TABLE_SETTINGS, null, values);
	}

	public void wipeoutSettings() {
		// A null where clause deletes every settings row.
		mDatabase.delete(TABLE_SETTINGS, null, null);
	}

	public Cursor fetchSettings() {
		return mDatabase.query(TABLE_SETTINGS, new String[] { "key", "type", "value" }, null, null, null, null, null);
	}
}
