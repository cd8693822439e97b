/*
 * Column names and content MIME types for the cached JSON and friends rows, used by provider
 * queries; JSON_ID matches BaseColumns._ID.
 */
package de.caldero.cache;

import android.provider.BaseColumns;

public class Json implements BaseColumns {

	public static final String JSON_ID = "_id";
	public static final String TITLE = "title";
	public static final String JSON = "text";
	public static final String PROFILE_NAME = "profile_name";

	public static final String CONTENT_TYPE_JSON = "vnd.android.cursor.item/de.caldero.json";
	public static final String CONTENT_TYPE_FRIENDS = "vnd.android.cursor.dir/de.caldero.friends";

}
