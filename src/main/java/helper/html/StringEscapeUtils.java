/*
 * Turns HTML entities in a string back into characters. A static table maps entity names to code
 * points and is built once from a Latin-1 list and two parallel special-character arrays.
 * unescapeHtml walks the string and hands each "&…;" candidate to decode, which gives a code point
 * or -1. On -1, the '&' is copied literally and scanning continues.
 */
package helper.html;

import java.util.HashMap;

/**
 * Turns HTML entities back into characters: named ones (the HTML 4 Latin-1 set and the common
 * special characters) and numeric ones (&amp;#228; and &amp;#xE4;). Unknown entities stay as they
 * are; null stays null.
 */
public class StringEscapeUtils {

	/**
	 * The Latin-1 entities, in the order of their characters from 160 (nbsp) to 255 (yuml).
	 */
	private static final String[] LATIN1 = {
		"nbsp", "iexcl", "cent", "pound", "curren", "yen", "brvbar", "sect", "uml", "copy", "ordf", "laquo", "not", "shy", "reg", "macr",
		"deg", "plusmn", "sup2", "sup3", "acute", "micro", "para", "middot", "cedil", "sup1", "ordm", "raquo", "frac14", "frac12", "frac34", "iquest",
		"Agrave", "Aacute", "Acirc", "Atilde", "Auml", "Aring", "AElig", "Ccedil", "Egrave", "Eacute", "Ecirc", "Euml", "Igrave", "Iacute", "Icirc", "Iuml",
		"ETH", "Ntilde", "Ograve", "Oacute", "Ocirc", "Otilde", "Ouml", "times", "Oslash", "Ugrave", "Uacute", "Ucirc", "Uuml", "Yacute", "THORN", "szlig",
		"agrave", "aacute", "acirc", "atilde", "auml", "aring", "aelig", "ccedil", "egrave", "eacute", "ecirc", "euml", "igrave", "iacute", "icirc", "iuml",
		"eth", "ntilde", "ograve", "oacute", "ocirc", "otilde", "ouml", "divide", "oslash", "ugrave", "uacute", "ucirc", "uuml", "yacute", "thorn", "yuml"
	};

	/**
	 * Parallel to SPECIAL_CHARS: the name at each index maps to the code point at that same index,
	 * so both arrays must keep 30 entries in the same order.
	 */
	private static final String[] SPECIAL_NAMES = {
		"quot", "amp", "apos", "lt", "gt", "OElig", "oelig", "Scaron", "scaron", "Yuml", "fnof", "circ", "tilde",
		"ndash", "mdash", "lsquo", "rsquo", "sbquo", "ldquo", "rdquo", "bdquo", "dagger", "Dagger", "bull", "hellip",
		"permil", "lsaquo", "rsaquo", "euro", "trade"
	};

	private static final int[] SPECIAL_CHARS = {
		34, 38, 39, 60, 62, 338, 339, 352, 353, 376, 402, 710, 732,
		8211, 8212, 8216, 8217, 8218, 8220, 8221, 8222, 8224, 8225, 8226, 8230,
		8240, 8249, 8250, 8364, 8482
	};

	private static final HashMap<String, Integer> ENTITIES = new HashMap<String, Integer>();
	static {
		for (int i = 0; i < LATIN1.length; i++) {
			// Position i stands for 160 + i, so "auml" at index 68 maps to 228.
			ENTITIES.put(LATIN1[i], 160 + i);
		}
		for (int i = 0; i < SPECIAL_NAMES.length; i++) {
			ENTITIES.put(SPECIAL_NAMES[i], SPECIAL_CHARS[i]);
		}
	}

	public static String unescapeHtml(String str) {
		// Strings without '&' are returned as they are, without copying.
		if (str == null || str.indexOf('&') < 0) {
			return str;
		}
		StringBuilder result = new StringBuilder(str.length());
		int i = 0;
		while (i < str.length()) {
			char c = str.charAt(i);
			// end is the first ';' after the '&'; for "&;" it equals i + 1, so the test fails and
			// the '&' stays literal.
			int end = c == '&' ? str.indexOf(';', i + 1) : -1;
			if (end > i + 1) {
				int character = decode(str.substring(i + 1, end));
				if (character >= 0) {
					// appendCodePoint writes code points above 0xFFFF as a surrogate pair.
					result.appendCodePoint(character);
					i = end + 1;
					continue;
				}
			}
			result.append(c);
			i++;
		}
		return result.toString();
	}

	/**
	 * The character of an entity's name ("amp", "#228", "#xE4"), or -1 when it is none.
	 */
	private static int decode(String entity) {
		if (entity.charAt(0) == '#') {
			try {
				int character;
				// A bare "#" or "#x" leaves an empty number, which parseInt rejects, so the result
				// is -1; a negative value such as "#-5" fails isValidCodePoint.
				if (entity.length() > 1 && (entity.charAt(1) == 'x' || entity.charAt(1) == 'X')) {
					character = Integer.parseInt(entity.substring(2), 16);
				} else {
					character = Integer.parseInt(entity.substring(1));
				}
				return Character.isValidCodePoint(character) ? character : -1;
			} catch (NumberFormatException e) {
				return -1;
			}
		}
		// Lookup is case-sensitive: "Auml" and "auml" are different characters.
		Integer character = ENTITIES.get(entity);
		return character != null ? character : -1;
	}
}
