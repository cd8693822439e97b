/*
 * Serves two SQLite tables behind one authority. uriMatcher maps a path to FRIENDS or JSON, and
 * getTable turns that into a table name, throwing IllegalArgumentException for any other URI.
 * Every write notifies the URI it was given, and cursors from query watch that URI, so observers
 * reload after inserts, updates and deletes.
 */
package de.caldero.cache;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.net.Uri;

/**
 * The app's cache: the friends' names (for the receiver autocomplete) and JSON texts, each in its
 * own SQLite table. See Json for the columns and MIME types.
 */
public class CalderoProvider extends ContentProvider {

	private static final String AUTHORITY = "de.caldero.cache.CalderoProvider";

	private static final String TABLE_FRIENDS = "friends";
	private static final String TABLE_JSON = "json";

	private static final int FRIENDS = 1;
	private static final int JSON = 2;

	private static final UriMatcher uriMatcher = new UriMatcher(UriMatcher.NO_MATCH);
	static {
		uriMatcher.addURI(AUTHORITY, TABLE_FRIENDS, FRIENDS);
		uriMatcher.addURI(AUTHORITY, TABLE_JSON, JSON);
	}

	private DatabaseHelper databaseHelper;

	private static class DatabaseHelper extends SQLiteOpenHelper {

		DatabaseHelper(Context context) {
			// Version 1 with an empty onUpgrade, so raising the version leaves the existing tables
			// unchanged.
			super(context, "caldero.db", null, 1);
		}

		@Override
		public void onCreate(SQLiteDatabase db) {
			// A friend's name is kept once, however often the list is stored.
			db.execSQL("CREATE TABLE " + TABLE_FRIENDS + " (" + Json.PROFILE_NAME + " TEXT UNIQUE)");
			// The INTEGER PRIMARY KEY is the rowid: an insert without it gets a new id, and one
			// with an existing id replaces that row.
			db.execSQL("CREATE TABLE " + TABLE_JSON + " (" + Json.JSON_ID + " INTEGER PRIMARY KEY, "
					+ Json.TITLE + " TEXT, " + Json.JSON + " TEXT)");
		}

		@Override
		public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		}
	}

	public static Uri getContentUriFriends() {
		return Uri.parse("content://" + AUTHORITY + "/" + TABLE_FRIENDS);
	}

	public static Uri getContentUriJson() {
		return Uri.parse("content://" + AUTHORITY + "/" + TABLE_JSON);
	}

	@Override
	public boolean onCreate() {
		databaseHelper = new DatabaseHelper(getContext());
		return true;
	}

	@Override
	public String getType(Uri uri) {
		switch (uriMatcher.match(uri)) {
			case FRIENDS:
				return Json.CONTENT_TYPE_FRIENDS;
			case JSON:
				return Json.CONTENT_TYPE_JSON;
			default:
				throw new IllegalArgumentException("Unknown URI " + uri);
		}
	}

	@Override
	public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
		Cursor cursor = databaseHelper.getReadableDatabase().query(getTable(uri), projection, selection, selectionArgs, null, null, sortOrder);
		// The cursor watches the requested URI, which the write methods' notifyChange calls
		// target.
		cursor.setNotificationUri(getContext().getContentResolver(), uri);
		return cursor;
	}

	@Override
	public Uri insert(Uri uri, ContentValues values) {
		// CONFLICT_REPLACE turns a duplicate friend name or json id into a replacement of the old
		// row; on failure the row id is -1, and that is appended to the URI.
		long rowId = databaseHelper.getWritableDatabase().insertWithOnConflict(getTable(uri), null, values, SQLiteDatabase.CONFLICT_REPLACE);
		getContext().getContentResolver().notifyChange(uri, null);
		return ContentUris.withAppendedId(uri, rowId);
	}

	@Override
	public int bulkInsert(Uri uri, ContentValues[] values) {
		String table = getTable(uri);
		SQLiteDatabase db = databaseHelper.getWritableDatabase();
		int count = 0;
		// One transaction for all rows rolls everything back if an exception escapes before
		// setTransactionSuccessful; null entries are skipped, and rows returning -1 are not
		// counted.
		db.beginTransaction();
		try {
			for (ContentValues value : values) {
				if (value != null && db.insertWithOnConflict(table, null, value, SQLiteDatabase.CONFLICT_REPLACE) != -1) {
					count++;
				}
			}
			db.setTransactionSuccessful();
		} finally {
			db.endTransaction();
		}
		// Observers are told once for the whole batch, even when no row was inserted.
		getContext().getContentResolver().notifyChange(uri, null);
		return count;
	}

	@Override
	public int delete(Uri uri, String selection, String[] selectionArgs) {
		int count = databaseHelper.getWritableDatabase().delete(getTable(uri), selection, selectionArgs);
		getContext().getContentResolver().notifyChange(uri, null);
		return count;
	}

	@Override
	public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
		int count = databaseHelper.getWritableDatabase().update(getTable(uri), values, selection, selectionArgs);
		getContext().getContentResolver().notifyChange(uri, null);
		return count;
	}

	private String getTable(Uri uri) {
		switch (uriMatcher.match(uri)) {
			case FRIENDS:
				return TABLE_FRIENDS;
			case JSON:
				return TABLE_JSON;
			default:
				throw new IllegalArgumentException("Unknown URI " + uri);
		}
	}
}
