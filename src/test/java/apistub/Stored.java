package apistub;

import com.google.gson.JsonObject;

import java.util.List;

/**
 * What the API replacement stored where the app has no path to read it back or change it. It reads
 * the server of the tests' own class loader (the Robolectric sandbox that all test classes share).
 */
public final class Stored {

	public static List<JsonObject> rates() {
		return ApiServer.store.rates;
	}

	/** Stores a generated picture of that size under /img/key. */
	public static void picture(String key, int width, int height) {
		ApiServer.store.genImage(key, "#3366cc", width, height);
	}

	/** The reports sent (socialobject/<type>/<id>/report), oldest first. */
	public static List<JsonObject> reports() {
		return ApiServer.store.reports;
	}

	/** Adds n copies of one of the user's photos to its album, as n uploads would (not shown in the feed). */
	public static void copyPhoto(int uid, int n) {
		JsonObject p = ApiServer.store.sosOf("Profile_Photos_Photo", uid).get(0);
		for (int k = 0; k < n; k++) {
			JsonObject c = ApiServer.store.addSo("Profile_Photos_Photo", uid + "___" + ApiServer.store.nextId(), uid, false);
			for (String key : new String[] { "album", "title", "img" })
				c.add(key, p.get(key));
		}
	}

	/** The seasonal promotion that config/seasonal/promotion answers; a test may switch it. */
	public static JsonObject promotion() {
		return ApiServer.store.promotion;
	}
}
