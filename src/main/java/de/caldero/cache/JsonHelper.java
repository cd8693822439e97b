/*
 * Reads and clears the friends and JSON tables through a ContentResolver, using the Json column
 * names and the provider's content URIs. The one shared instance keeps no state, so its methods
 * can be called in any order.
 */
package de.caldero.cache;

import android.content.ContentResolver;
import android.database.Cursor;

import java.util.ArrayList;
import java.util.List;

public class JsonHelper {

	private static final JsonHelper instance = new JsonHelper();

	public static JsonHelper getInstance() {
		return instance;
	}

	public List<String> getFRIENDS(ContentResolver cr) {
		List<String> ret = new ArrayList<String>();
		String select = null;
		String projection[] = { Json.PROFILE_NAME };

		// Sorting on lower(profile_name) makes the order ignore case, so "anna" comes before
		// "Bob".
		Cursor c = cr.query(CalderoProvider.getContentUriFriends(), projection, select, null, "lower(" + Json.PROFILE_NAME + ") ASC"); // sort by name

		// A null cursor or an empty result leaves the list empty.
		if (c != null && c.moveToNext()) {
			int index = c.getColumnIndex(Json.PROFILE_NAME);
			ret.add(c.getString(index));
			while (c.moveToNext()) {
				ret.add(c.getString(index));
			}
		}
		if (c != null) {
			c.close();
		}

		return ret;
	}

	public List<String> getFRIENDS(ContentResolver cr, String profile_name) {

		List<String> ret = new ArrayList<String>();
		String select = null;
		String projection[] = { Json.PROFILE_NAME };

		select = Json.PROFILE_NAME + " like ?";
		// The trailing % makes LIKE a prefix match, so "an" matches names that start with "an"; a
		// % or _ inside the given prefix also acts as a wildcard.
		String[] selectArgs = { profile_name + "%" };
		Cursor c = cr.query(CalderoProvider.getContentUriFriends(), projection, select, selectArgs, "lower(" + Json.PROFILE_NAME + ") ASC"); // sort by name

		if (c != null) {
			int index = c.getColumnIndex(Json.PROFILE_NAME);
			for (int i = 0; i < c.getCount(); i++) {
				c.moveToNext();

				ret.add(c.getString(index));
			}
		}
		if (c != null) {
			c.close();
		}

		return ret;
	}

	/**
	 * A null selection removes every row, first from the JSON table and then from the friends
	 * table.
	 */
	public void deleteALL(ContentResolver cr) {

		cr.delete(CalderoProvider.getContentUriJson(), null, null);
		cr.delete(CalderoProvider.getContentUriFriends(), null, null);
	}
}
