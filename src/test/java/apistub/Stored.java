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

	/** The seasonal promotion that config/seasonal/promotion answers; a test may switch it. */
	public static JsonObject promotion() {
		return ApiServer.store.promotion;
	}
}
