/*
 * Base for items shown as styled text in a list header: setupView adds the header, and subclasses
 * pass HTML to setTextPlain and a preview to setupThumbnail. setTextPlain trims edge line breaks
 * and parses the HTML with the shared image getter. It adds links for web addresses and @names
 * while keeping the HTML's own links, swaps in emoji and shows the result. A thumbnail click opens
 * http links outside and routes other links under the app scheme to IntentReceiver.
 */
package de.caldero.socialobject;

import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.text.Html;
import android.text.Spannable;
import android.text.Spanned;
import android.text.method.LinkMovementMethod;
import android.text.style.URLSpan;
import android.text.util.Linkify;
import android.util.Log;
import android.view.View;
import android.widget.Toast;

import de.caldero.R;
import de.caldero.emoji.Emoji;
import de.caldero.mapi.SocialObject;
import de.caldero.misc.IntentReceiver;

import helper.JQuery;

import java.util.regex.Pattern;

import org.holoeverywhere.LayoutInflater;
import org.holoeverywhere.widget.TextView;

public class PlainContent extends SOFragment {

	@Override
	protected void setupView(LayoutInflater inflater) {
		// The header is added as not selectable, so it does not act as a list item.
		headerView = inflater.inflate(R.layout.socialdialogheaderfeed, list, false); 		
		list.addHeaderView(headerView, null, false);

		headerView.findViewById(R.id.linSocialLoader).setOnTouchListener(touchListener);
		headerView.findViewById(R.id.headerText).setOnTouchListener(touchListener);
		
	}
	
	private void linkifyText(Spanned bodySpanned) {
		Linkify.addLinks((Spannable) bodySpanned, Linkify.WEB_URLS);
		// The lookbehind keeps the @ out of the link, so in "hi @bob1" only bob1 is linked, to the
		// scheme prefix plus bob1.
		Linkify.addLinks((Spannable) bodySpanned, Pattern.compile("(?<=@)[A-Za-z0-9]*"), "caldero://");
	}


	protected void setupThumbnail(SocialObject.Preview p) {
		
		String thumbnailUrl = p.getThumbnail();
		// Without a thumbnail nothing is shown or made clickable; the video icon is added only
		// when the URL names a video host.
		if (thumbnailUrl != null) {
			aq.id(R.id.imgOne).visible().img(thumbnailUrl);
			
			if (thumbnailUrl.contains("ytimg") || thumbnailUrl.contains("youtube")) {
				aq.id(R.id.iconYotube).visible();
			}
			if (p.getLink() != null) {
				final String thumbnailLink = p.getLink();
				aq.id(R.id.imgOne).clicked(
					new View.OnClickListener() {							
						@Override
						public void onClick(View v) {
							Intent i = new Intent(PlainContent.this.getSupportActivity(), IntentReceiver.class);
							i.setAction(Intent.ACTION_SEND);	
							
							String thumbl = thumbnailLink;
							// One leading slash is dropped, then http and https links go to an
							// outside viewer and others become app-scheme links, so /user/photo/9
							// becomes the scheme plus user/photo/9.
							if (thumbnailLink.startsWith("/")) thumbl = thumbnailLink.substring(1);
							if (thumbl.startsWith("http")) {
								PlainContent.this.startActivity(new Intent().setAction("android.intent.action.VIEW").setData(Uri.parse(thumbl)));
							} else {
								JQuery.e("thumbl: " + thumbl);
								// For nightlife photos the big image is asked for in place of the
								// small one.
								if (thumbl.contains("nightlife") && thumbl.contains("photo")) {
									thumbl = thumbl.replace("/small/", "/big/").replace("http://", "");								
								}
								i.setData(Uri.parse("caldero://" + thumbl));
								PlainContent.this.startActivity(i);
							}
						}
					}
				);
			}
		}		
	}


	protected void setTextPlain(String bodySource) {
		try {
			TextView textHeader = aq.id(R.id.text).getTextView();
			textHeader.setTextColor(Color.BLACK);
			textHeader.setMovementMethod(LinkMovementMethod.getInstance());		
			
			// Only one break at each end is removed, so <br>Hi<br><br> becomes Hi<br>.
			if (bodySource.startsWith("<br>")) bodySource = bodySource.substring(4);
			if (bodySource.endsWith("<br>")) bodySource = bodySource.substring(0, bodySource.length() - 4);	
			textHeader.setLinkTextColor(Color.parseColor("#DE570E"));
			
			Spanned span = Html.fromHtml(bodySource, this.imageGetter, null);
			this.linkifyText(span);
			// Linkify drops the text's own html links, so its links are laid onto a fresh parse
			// wherever that has none.
			Spannable shown = (Spannable) Html.fromHtml(bodySource, this.imageGetter, null);
			// A linkified span is copied only where the fresh parse has no link over that range,
			// so HTML links win over overlapping linkified ones.
			for (URLSpan link : span.getSpans(0, span.length(), URLSpan.class)) {
				if (shown.getSpans(span.getSpanStart(link), span.getSpanEnd(link), URLSpan.class).length == 0) {
					shown.setSpan(link, span.getSpanStart(link), span.getSpanEnd(link), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
				}
			}
			
			Emoji e = new Emoji(getSupportActivity());
			textHeader.setText(e.encode(shown));	
		} catch (Exception e) {
			// Any failure, a null body included, shows the error toast and is logged rather than
			// crashing.
			Toast.makeText(getSupportActivity(), getString(R.string.unknownerror), Toast.LENGTH_LONG).show();
			Log.w("CALDERO!", "", e);
		}
		
	}
}
