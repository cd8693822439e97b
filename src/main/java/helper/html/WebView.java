/*
 * Builds a complete HTML page for a WebView. prepareHtml resolves YouTube links, encodes emoji and
 * wraps the result in a header whose CSS caps image width at getMaxWidth.
 */
package helper.html;

import android.content.Context;

import de.caldero.emoji.Emoji;

import helper.Utils;

public class WebView {

	/**
	 * Screen width in density-independent pixels minus a 30 margin, so a 1080 pixel wide screen at
	 * density 3 gives 360 - 30 = 330.
	 */
	public static int getMaxWidth(Context context) {
		float density = context.getResources().getDisplayMetrics().density;
		int maxWidth = (int)(context.getResources().getDisplayMetrics().widthPixels / density) -30;
		return maxWidth;
	}
	
	/**
	 * maxWidth becomes the CSS pixel limit for plain images and YouTube thumbnails alike, while
	 * emoji images are fixed at 20 pixels.
	 */
	public static String getHtmlHeader(String html, int maxWidth) {
		return "<meta http-equiv=\"content-type\" content=\"text/html; charset=utf-8\" />" +
				"<style type=\"text/css\">"+
				"   body {background-color: #FFFBF7;} " +
				"   img:not(.youtube) {max-width: " + maxWidth + "px; height: auto; } " +
				"   a[href*=\"youtube.com/watch?v=\"] {display: inline-block; position:relative; margin-left: auto; margin-right: auto;} " +
				"   .youtube {text-align:center; display:block; max-width: " + maxWidth+ "px; height: auto; z-index: 1} " +
				"   .playIcon {position: absolute; left: 5px; bottom:5px; background-image:url(http://static.example/live/web/ic/play.png); width:26px; height: 24px; z-index: 2} " +
				"   a {color: #DE570E}" +
				"   img.emoji {width: 20px; height: 20px; display: inline-block}" +
				"</style>" +
				"<div style=\"margin: 0; padding:0; word-wrap: break-word; font-size: 90%; padding-left:0px; \">" + html + "</div>";
	}
	
	public static String prepareHtml(Context context, String html) {
		Emoji emoji = new Emoji(context);
		return getHtmlHeader(emoji.encodeHtml(Utils.resolveYoutube(html, true)), getMaxWidth(context));
	}
}
