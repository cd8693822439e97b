package helper;

import org.apache.http.conn.ClientConnectionManager;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.conn.tsccm.ThreadSafeClientConnManager;
import org.apache.http.params.HttpParams;

/**
 * Diese Klasse ermöglicht es, zu einer beliebigen Zeit einen HTTP-Client zu
 * erzeugen oder einen schon vorhandenen zu nehmen.
 * 
 */
public class HttpClientFactory {

	private static DefaultHttpClient	client;

	/**
	 * Diese Methode gibt einen vorhandenen oder einen neuen Client zurück
	 * 
	 * @return
	 */
	public static synchronized DefaultHttpClient getThreadSafeClient() {

		// Built lazily once; synchronized so that concurrent first callers all receive the same
		// client.
		if (client != null)
			return client;

		client = new DefaultHttpClient();
		ClientConnectionManager mgr = client.getConnectionManager();

		HttpParams params = client.getParams();
		// The first client only supplies default params and the scheme registry. The returned
		// client uses ThreadSafeClientConnManager so that threads can share it.
		client = new DefaultHttpClient(new ThreadSafeClientConnManager(params,
				mgr.getSchemeRegistry()), params);

		return client;
	}

}
