/*
 * Base for items whose body is shown in a web view inside a list header: setupView adds the
 * header, and subclasses call setTextWebview with title, body, pin state and date.
 */
package de.caldero.socialobject;

import android.graphics.Color;
import android.text.Html;
import android.webkit.WebChromeClient;
import android.webkit.WebView;

import de.caldero.R;

import org.holoeverywhere.LayoutInflater;

public class WebContent extends SOFragment {

	@Override
	protected void setupView(LayoutInflater inflater) {
		headerView = inflater.inflate(R.layout.socialdialogheaderweb, list, false); 		
		list.addHeaderView(headerView, null, false);

		headerView.findViewById(R.id.linSocialLoader).setOnTouchListener(touchListener);
		headerView.findViewById(R.id.headerText).setOnTouchListener(touchListener);
		
	}

	protected void setTextWebview(String title, String text, Boolean isPinned, String date) {
		
		WebView myWebView = (WebView) aq.id(R.id.webView).getView();		
		// Without a web view in the header, nothing is shown.
		if (myWebView != null) {
			
			String html = helper.html.WebView.prepareHtml(getActivity(), text);
			myWebView.setBackgroundColor(Color.parseColor("#FFFBF7"));
			myWebView.setBackgroundResource(R.drawable.fffbf7);			
			// Using the app scheme as base URL makes relative links in the body resolve under that
			// scheme.
			myWebView.loadDataWithBaseURL("caldero://", html, "text/html", "UTF-8", null);
			
			aq.id(R.id.list).getListView().setFocusable(false);
			
			myWebView.setWebChromeClient(new WebChromeClient() {
			   @Override
			   public void onProgressChanged(WebView view, int progress) {
			   	}			   	
			});

			// A null title hides the title row; otherwise its HTML is reduced to plain text, with
			// a pin icon before it when pinned.
			if (title != null) {
				aq.id(R.id.title).text(Html.fromHtml(title).toString());
				if (isPinned) {
					aq.id(R.id.title).getTextView().setCompoundDrawablesWithIntrinsicBounds(getResources().getDrawable(R.drawable.pin), null, null, null);
					aq.id(R.id.title).getTextView().setCompoundDrawablePadding(4);
				}
			} else {
				aq.id(R.id.title).gone();
			}
			
			// A null date leaves the subtitle as the layout set it.
			if (date != null) {
				aq.id(R.id.subtitle).visible().text(date);
			}
		}
	}	
}
