package helper;

import android.content.Context;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.util.Log;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpRequestBase;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.holoeverywhere.preference.PreferenceManager;

/**
 * Helfer-Klasse, um einfache POST- und GET-Request an den Server zu stellen.
 */
public class HTTPHelper {

	/**
	 * Every request URL is BASEURL followed by the relative path given by the caller, so changing
	 * it moves all three send methods at once.
	 */
	public static String	BASEURL			= JQuery.API_URL;

	private String CRLF = "\r\n";
	private String twoHyphens = "--";

	/**
	 * The same boundary goes into the Content-Type header and every part delimiter, so all of them
	 * must use this one field. The text must not appear inside any part.
	 */
	private String boundary = "*****mgd*****";
	/**
	 * httpRequestBase and dataStream hold per-request state on the instance. One HTTPHelper must
	 * therefore not run two requests at the same time.
	 */
	private HttpRequestBase httpRequestBase = null;
	private DataOutputStream dataStream = null;
	String TAG = "APPLOG!";

	/**
	 * Erzeugt aus der DAta und der Adresse einen URL und führt einen POST-Request
	 * (sofern Daten übertragen werden) oder einen GET-Request aus.
	 * 
	 * @param httpURL
	 * @param data
	 * @param sessionId
	 * @return
	 * @throws IOException
	 */
	public String SendPost(String httpURL, String data, String sessionId)
			throws IOException {
		// The session id is appended only when httpURL already has a query string. For example,
		// "foo?x=1" with session "s" becomes BASEURL + "foo?x=1&a2K3j8G1=s", while "foo" is sent
		// without a session.
		String url;
		if (httpURL.contains("?")) {
			url = BASEURL + httpURL + "&a2K3j8G1=" + sessionId;
		} else {
			url = BASEURL + httpURL;
		}

		DefaultHttpClient httpclient = HttpClientFactory.getThreadSafeClient();
		httpRequestBase = null;
		StringBuilder buffer = new StringBuilder();
		boolean POST = false;
		// Session-ID nicht mitloggen
		Log.v(TAG, "URL: " + BASEURL + httpURL + data);

		// die letzten 68 Zeichen der URL werden beim Loggen abgeschnitten
		if (data.length() > 2) {
			// A POST is made whenever data is longer than 2 characters, whatever the URL's length.
			// Otherwise a GET is sent and data is not transmitted. data must not be null.
			POST = true;
			Log.v(TAG, "URL: " + url.substring(0, Math.max(0, url.length() - 68)) + " || data: " + data);
		} else {
			if (url.length() > 68) {
				Log.v(TAG, "URL: " + url.substring(0, url.length() - 68));
			}
		}

		if (POST) {

			httpRequestBase = new HttpPost(url);
			httpRequestBase.addHeader("User-Agent", "Android");
			try {
				List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();
				// data must look like "k1=v1&k2=v2"; "a=" sends an empty value. "a=b=c" keeps
				// only "b". The placeholders are turned back into "&" and "=" after splitting, so
				// values can carry those characters.
				String[] postdataArray = data.split("&");
				for (String aPostdataArray : postdataArray) {
					String[] postdataSequenceArray = aPostdataArray.split("=", -1);
					nameValuePairs.add(new BasicNameValuePair(postdataSequenceArray[0],
							postdataSequenceArray[1].replace("€€€€€€€and€€€€€","&").replace("€€€€€€€equals€€€€€","=")));
				}

				// Entity erzeugen
				InputStream entityStream;
				entityStream = new UrlEncodedFormEntity(nameValuePairs, "UTF-8").getContent();
				StringBuilder content = new StringBuilder();
				byte[] chunk = new byte[256];

				int len;
				while (-1 != (len = entityStream.read(chunk))) {
					content.append(new String(chunk, 0, len));
				}
				entityStream.close();

				// UrlEncodedFormEntity setzen
				((HttpPost) httpRequestBase).setEntity(new UrlEncodedFormEntity(nameValuePairs, "UTF-8"));
			} catch (UnsupportedEncodingException usee) {
				// The request still goes out as a POST, just without a body.
				Log.e(TAG, "Could not encode the nameVaulePairs.", usee);
			}
		} else {
			httpRequestBase = new HttpGet(url);
		}

		if (httpRequestBase != null) {
			HttpResponse httpResponse = httpclient.execute(httpRequestBase);
			// The answer is decoded as UTF-8 by one reader, so a character split across two reads
			// stays whole.
			InputStreamReader inputStream = new InputStreamReader(httpResponse.getEntity().getContent(), "UTF-8");
			char[] chunk = new char[256];
			int len;
			while (-1 != (len = inputStream.read(chunk))) {
				buffer.append(chunk, 0, len);
			}
			inputStream.close();
		}

		String response = buffer.toString();
		Log.v(TAG, "JSON: " + response);

		return response;
	}

	/**
	 * POST-Request
	 * 
	 * @param data
	 *            Daten, die übertragen werden sollen
	 * @param context
	 *            Kontext, für den gepostet wird
	 * @return
	 * @throws IOException
	 */
	@SuppressWarnings("resource")
	public String SendPostLogin(String data, Context context) throws IOException {
		// data is written as the raw body, so it must already be form-encoded. No session id is
		// added. For error status codes, getInputStream throws IOException.
		String httpURL = BASEURL + "login?__env=json";
		URL url = new URL(httpURL);
		HttpURLConnection connection = (HttpURLConnection) url.openConnection();
		connection.setDoOutput(true);
		connection.setRequestMethod("POST");

		Log.d(TAG, "URL: " + httpURL);

		OutputStreamWriter out = new OutputStreamWriter(connection.getOutputStream());
		out.write(data);
		out.flush();
		out.close();

		// Line breaks are dropped, so the response lines come back joined together.
		BufferedReader in = new BufferedReader(new InputStreamReader(connection.getInputStream()), 8192);
		String decodedString;
		String getData = "";

		while ((decodedString = in.readLine()) != null) {
			getData += decodedString;
		}

		in.close();
		return getData;
	}

	/**
	 * Eigentlicher POST-Request des Bilder an den Server
	 * 
	 * @param httpURL
	 *            Adresse auf dem Server
	 * @param title
	 *            Titel des Bildes
	 * @param description
	 *            Beschreibung des Bildes
	 * @param tmpFileName
	 *            Speicherpfad des zu versendenen Bildes
	 * @param asStatus
	 *            ob der Bild-Name als Status angezeigt wird
	 * @param folder
	 *            Ordner, in den das Bild geschoben werden soll
	 * @param context
	 *            Kontext des Posts
	 * @param mHochkant
	 *            Ausrichtung des Bildes (in 90-Grad-Schritten)
	 * @return
	 * @throws IOException
	 */
	public String SendPostWithPicture(String httpURL, String title, String description, String tmpFileName, String asStatus, String folder, Context context, int mHochkant)
			throws IOException {
		String getData = "";
		// The session id is read from the default preferences, or "" if none is stored. It is
		// always appended with "&", so httpURL must already contain "?".
		String url = BASEURL + httpURL	+ "&a2K3j8G1="
				+ PreferenceManager.getDefaultSharedPreferences(context).getString("sessionId", "");
		try {
			File tmpFile = new File(tmpFileName);
			// Strings containing "content:/" or "file:/" are opened as URIs through the
			// ContentResolver. Any other string must be an existing file path, otherwise a message
			// is returned instead of an exception.
			if (tmpFile.exists() || tmpFileName.contains("content:/") || tmpFileName.contains("file:/")) {

				InputStream fileInputStream;
				if (tmpFileName.contains("content:/") || tmpFileName.contains("file:/")) {
					fileInputStream = context.getContentResolver().openInputStream(Uri.parse(tmpFileName));
				} else {
					fileInputStream = new FileInputStream(tmpFile);
				}	



				// richtiges Bild einlesen und skalieren
				Image imageHelper = new Image();
				URL connectURL = new URL(url);
				HttpURLConnection conn = (HttpURLConnection) connectURL.openConnection();
				// Allow Inputs & Outputs
				conn.setDoInput(true);
				conn.setDoOutput(true);
				conn.setUseCaches(false);
				// Enable POST method
				conn.setRequestMethod("POST");
				conn.setRequestProperty("User-Agent", "Android");
				conn.setRequestProperty("Connection", "Keep-Alive");
				conn.setRequestProperty("Content-Type", "multipart/form-data;boundary=" + this.boundary);
				// Request properties must be set before connect(); after that the headers are
				// fixed.
				conn.connect();

				dataStream = new DataOutputStream(conn.getOutputStream());
				String pictureFileName = "picture.jpg";
				writeFormField("albumid", folder );
				writeFormField("title", title);
				Log.d("APPLOG!", "Ordner: " + folder);
				writeFormField("description",description);
				writeFormField("fileName", "anyName.jpg");
				if (asStatus.equals("true")) {
					writeFormField("returnShortUrl", "true");
				}
				// The picture is scaled to fit 800x800, rotated by 90 * mHochkant degrees and sent
				// as JPEG; for example, mHochkant 3 gives 270 degrees. The whole image is held in
				// memory.
				writeFileField("photo", pictureFileName, "image/jpg",
						new ByteArrayInputStream(imageHelper.resizeAndRotate(fileInputStream, 90 * mHochkant, 800, 800)
								.toByteArray()));
				// The closing delimiter "--boundary--" must follow the last part.
				dataStream.writeBytes(twoHyphens + boundary + twoHyphens + CRLF);
				fileInputStream.close();
				dataStream.flush();
				dataStream.close();
				// The stream belongs to a single upload and is cleared once it has been closed.
				dataStream = null;
				// Responses from the server (code and message)
				BufferedReader in = new BufferedReader(new InputStreamReader(conn.getInputStream()), 8192);
				String decodedString;
				while ((decodedString = in.readLine()) != null) {
					getData += decodedString;
				}
				in.close();

				Log.v(TAG, "JSON: " + getData);

				return getData;
			} else {
				return tmpFileName + " nicht gefunden.";
			}
		} catch (Exception e) {
			Log.w(TAG, "", e);
		}
		return getData;
	}

	/**
	 * Writes one multipart field: the delimiter line, the header, a blank line, the value and
	 * CRLF. writeBytes keeps only the low byte of each char. A null value is logged and leaves the
	 * part incomplete.
	 */
	private void writeFormField(String fieldName, String fieldValue) {
		try {
			dataStream.writeBytes(twoHyphens + this.boundary + this.CRLF);
			dataStream.writeBytes("Content-Disposition: form-data; name=\"" + fieldName + "\"" + this.CRLF);
			dataStream.writeBytes(this.CRLF);
			dataStream.writeBytes(fieldValue.replace("€€€€€€€and€€€€€","&").replace("€€€€€€€equals€€€€€","="));
			dataStream.writeBytes(this.CRLF);
		} catch (Exception e) {
			Log.w(TAG, "", e);
		}
	}

	/**
	 * Writes a file part with filename and content type, copies the stream, then ends with CRLF.
	 * Chunk size follows available(), capped at 1024. The loop stops when read returns 0 or -1, so
	 * an empty stream writes no bytes.
	 */
	private void writeFileField(String fieldName, String fieldValue, String type, InputStream fileInputStream) {
		try {
			// opening boundary line
			dataStream.writeBytes(this.twoHyphens + this.boundary + this.CRLF);
			dataStream.writeBytes("Content-Disposition: form-data; name=\"" + fieldName
					+ "\";filename=\"" + fieldValue + "\"" + this.CRLF);
			dataStream.writeBytes("Content-Type: " + type + this.CRLF);
			dataStream.writeBytes(this.CRLF);

			// create a buffer of maximum size
			int bytesAvailable = fileInputStream.available();
			int maxBufferSize = 1024;
			int bufferSize = Math.min(bytesAvailable, maxBufferSize);
			byte[] buffer = new byte[bufferSize];

			// read file and write it into form...
			int bytesRead = fileInputStream.read(buffer, 0, bufferSize);
			while (bytesRead > 0) {
				dataStream.write(buffer, 0, bufferSize);
				bufferSize = Math.min(fileInputStream.available(), maxBufferSize);
				bytesRead = fileInputStream.read(buffer, 0, bufferSize);
			}

			// closing CRLF
			dataStream.writeBytes(this.CRLF);

		} catch (Exception e) {
			Log.w(TAG, "", e);
		}
	}

	/**
	 * Decoding only the bounds reads the stream without loading pixels, so the caller needs a new
	 * stream for the real decode. inSampleSize is the nearest power of two. For example, longest
	 * side 3200 with limit 800 gives factor 0.25, exponent 2, and sample size 4. With maxHeight 0,
	 * only maxWidth is checked.
	 */
	public static BitmapFactory.Options getOptions(InputStream instream, int maxWidth, int maxHeight) {
		float scale;

		BitmapFactory.Options options = new BitmapFactory.Options();
		options.inJustDecodeBounds = true;
		BitmapFactory.decodeStream(instream, null, options);

		if (maxHeight == 0) {
			scale = 1;
			if (options.outWidth > maxWidth) {
				int longest = Math.max(options.outHeight, options.outWidth);
				double factor = ((double) maxWidth) / longest;
				scale = (int) Math.pow(2, (int) Math.round(Math.log(factor) / Math.log(0.5)));
			}
		} else {
			scale = 1;
			if ((options.outHeight > maxWidth) || (options.outWidth > maxHeight)) {
				int max1 = Math.max(maxWidth, maxHeight);
				int longest = Math.max(options.outHeight, options.outWidth);
				double factor = (double) max1 / longest;
				scale =  (int) Math.pow(2, (int) Math.round(Math.log(factor) / Math.log(0.5)));
			}
		}

		// A fresh Options object is returned, so inJustDecodeBounds is false on it.
		BitmapFactory.Options opts = new BitmapFactory.Options();
		opts.inSampleSize = (int) scale;
		return opts;
	}
}
