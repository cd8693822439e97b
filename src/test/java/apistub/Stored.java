package apistub;

import com.google.gson.JsonObject;

import java.util.List;

/**
 * What the API replacement stored where the app has no path to read it back. It reads the server
 * of the tests' own class loader (the Robolectric sandbox that all test classes share).
 */
public final class Stored {

	public static List<JsonObject> rates() {
		return ApiServer.store.rates;
	}
}
