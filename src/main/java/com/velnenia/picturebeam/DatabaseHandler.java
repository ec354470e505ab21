/*
 * Keeps the scan history in one SQLite table through SQLiteOpenHelper. onCreate makes the table,
 * addEntry inserts one row per picture, getEntries feeds the history list newest first, and
 * getIdarFromId and getImagePath each read one column of a row found by its _id. An upgrade drops
 * the table and recreates it, so every entry is lost.
 */
package com.velnenia.picturebeam;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * The history of scanned beams: one row a picture, with the beam it came from (idar) and its
 * local path.
 */
public class DatabaseHandler extends SQLiteOpenHelper {

	// Database Version
	private static final int DATABASE_VERSION = 1;

	// Database Name
	private static final String DATABASE_NAME = "history";

	// history table name
	private static final String TABLE_HISTORY = "history";

	// history Table Columns names; "_id" is the name that list adapters read
	private static final String KEY_ID = "_id";
	/**
	 * Package access lets HistoryActivity bind this column to the text of each list row.
	 */
	static final String KEY_IDAR = "idar";
	private static final String KEY_PATH = "path";

	public DatabaseHandler(final Context context) {
		super(context, DatabaseHandler.DATABASE_NAME, null, DatabaseHandler.DATABASE_VERSION);
	}

	@Override
	public void onCreate(final SQLiteDatabase db) {
		// AUTOINCREMENT keeps new ids rising, which is what lets getEntries sort by _id DESC to
		// put the newest scan first.
		db.execSQL("CREATE TABLE " + TABLE_HISTORY + "(" + KEY_ID + " INTEGER PRIMARY KEY AUTOINCREMENT," + KEY_IDAR + " TEXT,"
				+ KEY_PATH + " TEXT)");
	}

	@Override
	public void onUpgrade(final SQLiteDatabase db, final int oldVersion, final int newVersion) {
		db.execSQL("DROP TABLE IF EXISTS " + TABLE_HISTORY);
		this.onCreate(db);
	}

	public void addEntry(final String idar, final String path) {
		final ContentValues values = new ContentValues();
		values.put(KEY_IDAR, idar);
		values.put(KEY_PATH, path);
		this.getWritableDatabase().insert(TABLE_HISTORY, null, values);
	}

	/** All entries, the newest first. */
	public Cursor getEntries() {
		return this.getReadableDatabase().query(TABLE_HISTORY, null, null, null, null, null, KEY_ID + " DESC");
	}

	public String getIdarFromId(final int id) {
		return this.getColumn(KEY_IDAR, id);
	}

	public String getImagePath(final int id) {
		return this.getColumn(KEY_PATH, id);
	}

	/**
	 * Both lookups go through here with the wanted column. The id is bound as a query argument,
	 * not spliced into the SQL. The cursor is closed in finally even when reading throws.
	 */
	private String getColumn(final String column, final int id) {
		final Cursor cursor = this.getReadableDatabase().query(TABLE_HISTORY, new String[] { column }, KEY_ID + "=?",
				new String[] { String.valueOf(id) }, null, null, null);
		try {
			cursor.moveToFirst();
			return cursor.getString(0);
		} finally {
			cursor.close();
		}
	}
}
