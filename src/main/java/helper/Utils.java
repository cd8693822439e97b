/*
 * Static helpers: DES encryption paired with a hand-written Base64 codec, checks and cleanups of
 * server responses, date conversions, an MD5 hex digest, and rewriting of YouTube anchors into
 * thumbnail images. encrypt and decrypt must share the same key and the tables map1 and map2,
 * which static initializers fill before any call. The other methods are independent and keep no
 * state.
 */
package helper;

import android.util.Log;

import java.math.BigInteger;
import java.security.MessageDigest;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.crypto.Cipher;
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESKeySpec;

import org.json.JSONException;
import org.json.JSONObject;

public class Utils {

	/**
	 * The 64 Base64 digits in order: A to Z for 0 to 25, a to z for 26 to 51, 0 to 9 for 52 to 61,
	 * then '+' and '/'.
	 */
	private static char[] map1 = new char[64];
	static {
		int i = 0;
		for (char c = 'A'; c <= 'Z'; c++)
			map1[i++] = c;
		for (char c = 'a'; c <= 'z'; c++)
			map1[i++] = c;
		for (char c = '0'; c <= '9'; c++)
			map1[i++] = c;
		map1[i++] = '+';
		map1[i++] = '/';
	}

	/**
	 * Reverse lookup from a character code below 128 to its 6-bit value; every other slot stays
	 * -1.
	 */
	private static byte[] map2 = new byte[128];
	static {
		for (int i = 0; i < map2.length; i++)
			map2[i] = -1;
		for (int i = 0; i < 64; i++)
			map2[map1[i]] = (byte) i;
	}

	/**
	 * Verschluesselt einen String.
	 *
	 * @param input
	 *            String der verschluesselt werden soll
	 * @return Verschluesselter String
	 */
	public static String encrypt(String input) {
		// If any step below throws, the exception is logged and this preset 64-character array is
		// what gets returned.
		char[] output = new char[64];
		try {
			final String secretKey = "PLACEHOLDER_KEY";

			DESKeySpec keySpec = new DESKeySpec(secretKey.getBytes("UTF8"));
			SecretKeyFactory keyFactory = SecretKeyFactory.getInstance("DES");
			SecretKey key = keyFactory.generateSecret(keySpec);

			char[] table = map1;

			byte[] cleartext = input.getBytes("UTF8");
			Cipher cipher = Cipher.getInstance("DES"); // cipher is not thread safe
			cipher.init(Cipher.ENCRYPT_MODE, key);
			byte[] in = cipher.doFinal(cleartext);

			int iLen = in.length;
			int iOff = 0;
			// Worked example: 8 ciphertext bytes give oDataLen (32+2)/3 = 11 and oLen ((8+2)/3)*4
			// = 12, so the last of the 12 characters is '='.
			int oDataLen = (iLen * 4 + 2) / 3; // output length without padding
			int oLen = ((iLen + 2) / 3) * 4; // output length including padding
			char[] out = new char[oLen];
			int ip = iOff;
			int iEnd = iOff + iLen;
			int op = 0;
			// Each pass packs three bytes into four 6-bit indices; missing tail bytes count as 0,
			// and positions at or past oDataLen get '='.
			while (ip < iEnd) {
				int i0 = in[ip++] & 0xff;
				int i1 = ip < iEnd ? in[ip++] & 0xff : 0;
				int i2 = ip < iEnd ? in[ip++] & 0xff : 0;
				int o0 = i0 >>> 2;
				int o1 = ((i0 & 3) << 4) | (i1 >>> 4);
				int o2 = ((i1 & 0xf) << 2) | (i2 >>> 6);
				int o3 = i2 & 0x3f;
				out[op++] = table[o0];
				out[op++] = table[o1];
				out[op] = op < oDataLen ? table[o2] : '=';
				op++;
				out[op] = op < oDataLen ? table[o3] : '=';
				op++;
			}
			output = out;
		} catch (Exception e) {
			Log.w("CALDERO!", "", e);
		}
		return String.valueOf(output);
	}

	/**
	 * Entschluesselt einen verschluesselten String
	 *
	 * @param encrypted
	 *            Verschluesselter String
	 * @return Klartext
	 */
	public static String decrypt(String encrypted) {
		// Stays empty when any step throws, for example on a character code of 128 or more, which
		// indexes past map2.
		String recovered = "";
		try {
			int iLen = encrypted.toCharArray().length;
			int iOff = 0;
			char[] in = encrypted.toCharArray();

			// remove padding characters from input length
			while (iLen > 0 && in[iOff + iLen - 1] == '=')
				iLen--;

			// Worked example: 12 characters with one '=' leave iLen 11 and oLen 33/4 = 8 bytes,
			// matching encrypt's example.
			int oLen = (iLen * 3) / 4; // max output length
			byte[] out = new byte[oLen];
			int ip = iOff;
			int iEnd = iOff + iLen;
			int op = 0;
			// Each pass turns four characters into up to three bytes; an absent third or fourth
			// character is read as 'A' (value 0), and the op < oLen checks drop bytes that the
			// short tail does not carry.
			while (ip < iEnd) {
				int i0 = in[ip++];
				int i1 = in[ip++];
				int i2 = ip < iEnd ? in[ip++] : 'A';
				int i3 = ip < iEnd ? in[ip++] : 'A';
				int b0 = map2[i0];
				int b1 = map2[i1];
				int b2 = map2[i2];
				int b3 = map2[i3];
				int o0 = (b0 << 2) | (b1 >>> 4);
				int o1 = ((b1 & 0xf) << 4) | (b2 >>> 2);
				int o2 = ((b2 & 3) << 6) | b3;
				out[op++] = (byte) o0;
				if (op < oLen)
					out[op++] = (byte) o1;
				if (op < oLen)
					out[op++] = (byte) o2;
			}

			final String secretKey = "PLACEHOLDER_KEY";
			DESKeySpec keySpec = new DESKeySpec(secretKey.getBytes("UTF8"));
			SecretKeyFactory keyFactory = SecretKeyFactory.getInstance("DES");
			SecretKey key = keyFactory.generateSecret(keySpec);
			Cipher cipher = Cipher.getInstance("DES"); // cipher is not thread safe
			cipher.init(Cipher.DECRYPT_MODE, key);
			byte[] plainTextPwdBytes = cipher.doFinal(out);
			recovered = new String(plainTextPwdBytes);
		} catch (Exception e) {
			Log.w("CALDERO!", "", e);
		}
		return recovered;

	}

	/**
	 * Entfernt alle Html-Tags eines Strings.
	 *
	 * @param str
	 *            String
	 * @return Replaced String
	 */
	public static String removeHtml(String str) {
		// The non-greedy match removes each tag separately, so <b>hi</b> becomes hi instead of
		// losing everything between the first '<' and the last '>'.
		return str.replaceAll("\\<.*?>", "");
	}

	/**
	 * Prueft anhand des zurueckgelieferten Strings, ob die Session abgelaufen
	 * ist (true) oder alles o.k. (false).
	 *
	 * @param json
	 *            String
	 * @return True wenn ein neuer Login noetig ist
	 */
	public static Boolean needNewLogin(String json) {
		// True when the response holds any of these known login, access or API-key failure texts,
		// matched by contains, by prefix or, once, exactly.
		return json.contains("Bitte Benutzernamen und Passwort")
				|| json.startsWith("{\"errorCode\":403,\"error\":true,\"errorMsg\"")
				|| json.equals("{\"errorMessage\":\"Zugriff verweigert\",\"error\":true,\"errorCode\":0,\"errorMsg\":\"Zugriff verweigert\"}")
				|| json.contains("Falscher Benutzername oder Kennwort") || json.contains("Username and password")
				|| json.contains("Zugriff verweigert")
				|| json.startsWith("valid API-Key") || json.startsWith("G\u00fcltiger API-Key");
	}

	/**
	 * Get Date for Timestamp
	 * @param unixtime
	 *            Timestamp in seconds
	 * @return Date
	 */
	public static Date getDateFromUnix(long unixtime) {
		return new Date(unixtime * 1000);
	}

	/**
	 * Timestamp to visual Date as String
	 *
	 * @param unixtime
	 *            Timestamp to Convert
	 * @return Formatted date string
	 */
	public static String parseUnixTime(long unixtime, SimpleDateFormat sdf_time, SimpleDateFormat sdf_date) {

		return DateFormatter.autoFormat(unixtime);
	}

	public static String parseBirthday(String mysql_date) {
		// Reorders yyyy-MM-dd into dd.MM.yyyy by fixed character positions.
		return mysql_date.substring(8) + "." + mysql_date.substring(5, 7) + "." + mysql_date.substring(0, 4);
	}

	/**
	 * Pruefsumme MD5
	 *
	 * @param s
	 *            String
	 * @return MD5-Checksum
	 */
	public static String md5(String s) {
		String s_return = null;
		try {
			MessageDigest m = MessageDigest.getInstance("MD5");
			// Signum 1 reads the digest as positive, and toString(16) drops leading zeros, so the
			// loop pads back to 32 hex digits; any exception yields null.
			s_return = new BigInteger(1, m.digest(s.getBytes())).toString(16);
			while (s_return.length() < 32)
				s_return = "0" + s_return;
		} catch (Exception e1) {
			s_return = null;
		}
		return s_return;
	}

	/**
	 * Errormessage von ErrorMessages reparieren
	 *
	 * @param error
	 *            Fehlertext oder JSON-Antwort
	 * @return Lesbare Fehlermeldung
	 */
	public static String resolveError(String error) {
		try {
			// Network exception texts become a fixed connection-error message. Anything else is
			// parsed as JSON: the first present key among errorMsg, exceptionMessage, privacyError
			// and uploadError supplies the text, otherwise the same fixed message is used.
			if (error.contains("java.net")) {
				error = "Verbindungsfehler";
			} else {
				JSONObject job = new JSONObject(error);
				if (job.has("errorMsg"))
					error = job.getString("errorMsg");
				else if (job.has("exceptionMessage"))
					error = job.getString("exceptionMessage");
				else if (job.has("privacyError"))
					error = job.getString("privacyError");
				else if (job.has("uploadError"))
					error = job.getString("uploadError");
				else
					error = "Verbindungsfehler";
			}
		} catch (JSONException je) {
			// Input that is not JSON ends here and is returned unchanged.
			Log.w("CALDERO!", "", je);
		}
		return error;
	}

	/**
	 * GetDate to unix
	 */
	public static Long resolveGetDateToUnix(String date) {
		Date epoch = null;
		try {
			// Dashes become slashes, so dash and slash forms parse alike in the default time zone;
			// the result is milliseconds, or 0 after a parse failure.
			epoch = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss").parse(date.replace("-", "/"));
		} catch (ParseException e) {
			Log.w("CALDERO!", "", e);
		}
		return (epoch != null) ? epoch.getTime() : 0L;
	}

	/**
	 * GetDate to unix
	 */
	public static Long resolveUnixTimeAsLong(String date) {
		Date epoch = null;
		try {
			epoch = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss").parse(date.replace("-", "/"));
		} catch (ParseException e) {
			Log.w("CALDERO!", "", e);
		}
		// Same parsing, divided by 1000 to give whole seconds.
		return (epoch != null) ? epoch.getTime() / 1000 : 0L;
	}

	/**
	 * Special Chars make & convert
	 */
	public static String resolveEntities(String result) {
		// Each & and then each = is swapped for a fixed marker; neither marker contains either
		// character, so the second pass cannot touch the first one's output.
		String result2 = result.replace("&", "€€€€€€€and€€€€€");
		result2 = result2.replace("=", "€€€€€€€equals€€€€€");
		return result2;
	}

	/**
	 * YouTube Link Makes Thumbnail
	 *
	 * @param result
	 * @param overlay
	 *            true,false if you want a a play button on the thumbnail
	 * @return Text with YouTube links replaced by thumbnails
	 */
	public static String resolveYoutube(String result, Boolean overlay) {
		// Strips the feature parameter and rewrites youtu.be links to the watch?v= form, so the
		// single pattern below finds both.
		result = result.replace("feature=player_embedded&amp;", "");
		result = result.replace("feature=player_embedded&", "");
		result = result.replace("youtu.be/", "youtube.com/watch?v=");
		StringBuilder builder = new StringBuilder(result);
		try {
			Matcher m = Pattern.compile("<a\\shref=\"http(s)?://(www.)?youtube.com/watch\\?").matcher(builder
					.toString());
			int link_begin, link_ende, link_desc_begin, link_desc_ende;
			ArrayList<Integer> link_desc_array = new ArrayList<Integer>();
			ArrayList<String> video_array = new ArrayList<String>();
			while (m.find()) {
				// Each match stores three offsets: the anchor start, then the start and end of the
				// link text, so the video at index k pairs with entries 3k, 3k+1 and 3k+2.
				link_desc_array.add(m.start());
				// Offsets come from result, which matches the builder's text until the rewrite
				// loop runs; adding the length of <a href=" relies on the single whitespace
				// character the pattern matched.
				link_begin = m.start() + "<a href=\"".length();

				link_ende = link_begin + result.substring(link_begin).indexOf("\">");
				String link = result.substring(link_begin, link_ende);
				// The id is the text after the first v=, cut at the first ?, & or #, so
				// watch?v=abc&t=5 yields abc.
				String videoid = link.substring(link.indexOf("v=") + 2);
				if (videoid.contains("?"))
					videoid = videoid.substring(0, videoid.indexOf("?"));
				if (videoid.contains("&"))
					videoid = videoid.substring(0, videoid.indexOf("&"));
				if (videoid.contains("#"))
					videoid = videoid.substring(0, videoid.indexOf("#"));

				String thumburl = "0";
				if (overlay) {
					thumburl = "mqdefault";
				}

				String videoimage = "<img class=\"youtube\" src=\"http://img.youtube.com/vi/" + videoid + "/"
						+ thumburl + ".jpg\"/>";
				if (overlay) {
					videoimage = "<div class=\"playIcon\"></div>" + videoimage;
				}

				link_desc_begin = link_ende + "\">".length();
				link_desc_ende = link_desc_begin + result.substring(link_desc_begin).indexOf("</a>");

				link_desc_array.add(link_desc_begin);
				link_desc_array.add(link_desc_ende);
				video_array.add(videoimage);
			}

			// Links are rewritten from last to first, so each edit only shifts text after the
			// offsets that are still to be used.
			for (int i = video_array.size(); i > 0; i--) {
				// For link i, counted from 1, the text between offsets 3i-2 and 3i-1 becomes the
				// image; with overlay, a youtube div opens at offset 3i-3 and closes after the
				// </a> that follows the inserted image.
				builder.replace(link_desc_array.get(i * 3 - 2), link_desc_array.get(i * 3 - 1), video_array.get(i - 1));
				if (overlay) {
					String playicon = "<div class=\"youtube\">";
					String enddiv = "</div>";
					builder.insert(link_desc_array.get(i * 3 - 3), playicon);
					int indexOf = builder.indexOf(video_array.get(i - 1));
					int divins = indexOf + video_array.get(i - 1).length() + "</a>".length();
					builder.insert(divins, enddiv);
				}
			}
		} catch (Exception e) {
			// On any exception, the builder is returned as far as it had been rewritten.
			JQuery.e(e);
		}

		return builder.toString();
	}

}
