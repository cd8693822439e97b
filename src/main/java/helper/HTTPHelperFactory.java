/*
 * Both methods return a new HTTPHelper on every call; nothing is cached.
 */
package helper;

public class HTTPHelperFactory {

	public static HTTPHelper getInstance() {
		return newInstance();
	}

	public static HTTPHelper newInstance() {
		return new HTTPHelper();
	}
}
