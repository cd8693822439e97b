/*
 * Turns HTML into short plain text or emoji-encoded text by stripping tags with regular
 * expressions.
 */
package helper.html;

import android.content.Context;
import android.text.Spanned;

import de.caldero.emoji.Emoji;

import java.util.Locale;

public class Text {
	Context context;
	Emoji emoji;
	
	public Text(Context context) {
		this.context = context;
		emoji = new Emoji(context);
	}
	
	/**
	 * The non-greedy match removes each tag, but because dot skips line breaks, a tag that spans
	 * lines is left in place.
	 */
	public static String removeHtml(String input) {
		return input.replaceAll("\\<.*?>","");
	}
	
	public Spanned fromHtml(String input) {
		return fromHtml(input, false);
	}
	
	public String fromRemoveHtml(String html) {
		return html.replaceAll("<(.*?)\\>", " ")
				.replaceAll("<(.*?)\\\n", " ")
				.replaceFirst("(.*?)\\>", " ")
				.replaceAll("&nbsp;", " ")
				.replaceAll("&amp;", " ");
	}
	
	public Spanned fromHtml(String input, boolean allowEmpty) {
		String text = removeHtml(input);
		
		// Text that is blank after stripping, such as a lone image tag, becomes the word for
		// picture, in German only when the default locale's country is de.
		if (text.trim().equals("") && !allowEmpty) {
			text = "Bild";
			if(!Locale.getDefault().getCountry().equalsIgnoreCase("de")) {
				text = "Picture";
			}
		}
		
		return emoji.encode(StringEscapeUtils.unescapeHtml(text));
	}
}
