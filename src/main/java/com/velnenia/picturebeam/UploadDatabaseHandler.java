/*
 * Keeps a local SQLite table of upload records, each with a URI, a date, a destination, a tag and
 * a status flag. addImage inserts a row with the pending flag -1 unless the same URI and date pair
 * already exists, waitingForUpload reads all pending rows, and updateUploadedStatus marks one row
 * by id as uploaded. onUpgrade drops the table and creates it again, so all stored rows are lost
 * on a version change.
 */
package com.velnenia.picturebeam;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.util.ArrayList;

public class UploadDatabaseHandler extends SQLiteOpenHelper {

	// All Static variables
	// Database Version
	private static final int DATABASE_VERSION = 1;

	// Database Name
	private static final String DATABASE_NAME = "idarupload";

	// message table name
	private static final String TABLE_UPLOAD = "upload";

	// message Table Columns names
	private static final String KEY_ID = "upload_id";
	private static final String KEY_URI = "uri";
	private static final String KEY_DATE = "datetime";
	private static final String KEY_DEST = "destination";
	private static final String KEY_TAG = "tag";
	private static final String KEY_UPLOAD_STATUS = "flag";

	private static final int UPLOADED = 1;

	public UploadDatabaseHandler(final Context context) {
		super(context, UploadDatabaseHandler.DATABASE_NAME, null, UploadDatabaseHandler.DATABASE_VERSION);
	}

	// Creating Tables
	@Override
	public void onCreate(final SQLiteDatabase db) {

		// waitingForUpload reads columns by index, so this column order (id, uri, datetime,
		// destination, tag, flag) must stay as it is.
		final String CREATE_HISTORY_TABLE = "CREATE TABLE " + TABLE_UPLOAD + "(" + KEY_ID + " INTEGER PRIMARY KEY AUTOINCREMENT," + KEY_URI
				+ " TEXT," + KEY_DATE + " TEXT, " + KEY_DEST + " TEXT," + KEY_TAG + " TEXT, " + KEY_UPLOAD_STATUS + " INTEGER" + " )";

		db.execSQL(CREATE_HISTORY_TABLE);
	}

	// Upgrading database
	@Override
	public void onUpgrade(final SQLiteDatabase db, final int oldVersion, final int newVersion) {
		// Drops every stored row; there is no data migration.
		db.execSQL("DROP TABLE IF EXISTS " + TABLE_UPLOAD);
		this.onCreate(db);
	}

	public void addImage(final UploadObject message) {

		final SQLiteDatabase db = this.getWritableDatabase();
		// Rows are treated as duplicates when both the URI and the date match; for a duplicate,
		// nothing is inserted.
		if (!checkIfAlreadyExist(message.uri, message.dateTime)) {
			final ContentValues values = new ContentValues();
			values.put(KEY_URI, message.uri);
			values.put(KEY_DATE, message.dateTime);
			values.put(KEY_DEST, message.destination);
			values.put(KEY_TAG, message.tag);
			// -1 marks the row as pending, and this is the value the query in waitingForUpload
			// selects.
			values.put(KEY_UPLOAD_STATUS, -1);

			// Inserting Row
			db.insert(TABLE_UPLOAD, null, values);
			db.close(); // Closing database connection
		}
	}

	public ArrayList<UploadObject> waitingForUpload() {

		final ArrayList<UploadObject> messages = new ArrayList<UploadObject>();
		// Select All Query
		final String selectQuery = "SELECT  * FROM " + TABLE_UPLOAD + " WHERE " + KEY_UPLOAD_STATUS + " = -1";

		final SQLiteDatabase db = this.getWritableDatabase();
		final Cursor cursor = db.rawQuery(selectQuery, null);

		// looping through all rows and adding to list
		if (cursor.moveToFirst()) {
			do {
				final UploadObject obj = new UploadObject();
				// The indices 0..5 follow the column order of the CREATE statement, which SELECT *
				// returns.
				obj.setId(cursor.getInt(0));
				obj.setUri(cursor.getString(1));
				obj.setDateTime(cursor.getString(2));
				obj.setDestination(cursor.getString(3));
				obj.setTag(cursor.getString(4));
				obj.setFlag(cursor.getInt(5));
				messages.add(obj);
			} while (cursor.moveToNext());
		}
		cursor.close();
		db.close(); // Closing database connection
		return messages;
	}

	public void updateUploadedStatus(final UploadObject message) {

		final SQLiteDatabase db = this.getWritableDatabase();
		final ContentValues values = new ContentValues();
		// Setting the flag to UPLOADED (1) removes the row from the results of waitingForUpload.
		values.put(KEY_UPLOAD_STATUS, UPLOADED);
		// updating row
		db.update(TABLE_UPLOAD, values, KEY_ID + " =? ", new String[] { String.valueOf(message.id) });
		db.close();
	}

	public boolean checkIfAlreadyExist(final String uri, final String datetime) {

		final String selectQuery = "SELECT  * FROM " + TABLE_UPLOAD + " WHERE " + KEY_URI + "=? AND " + KEY_DATE + "=?";
		final SQLiteDatabase db = this.getWritableDatabase();
		// String.valueOf turns a null uri or date into the text "null", which is then matched
		// literally.
		final Cursor cursor = db.rawQuery(selectQuery, new String[] { String.valueOf(uri), String.valueOf(datetime) });
		final boolean ans = cursor.getCount() > 0;
		cursor.close();
		return ans;
	}

}
