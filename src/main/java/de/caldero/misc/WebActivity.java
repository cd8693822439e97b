/*
 * Shows the URL from the "url" extra in a full-screen WebView with JavaScript enabled, titled from
 * the "title" extra. Each time a page finishes loading, a script counts the page's closeApp marker
 * elements. The script passes the count to the Java bridge registered as "Android", and the bridge
 * finishes the activity when the count is positive.
 */
package de.caldero.misc;

import android.os.Bundle;
import android.webkit.JavascriptInterface;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Toast;

import helper.JQuery;
import helper.neu.CalderoActivity;

public class WebActivity extends CalderoActivity {
	WebView	webView;

	@Override
	protected void onCreate(Bundle icicle) {
		super.onCreate(icicle);
		webView = new WebView(this);
		webView.getSettings().setJavaScriptEnabled(true);
		setContentView(webView);
		load(getIntent().getStringExtra("url"));
		setTitle(getIntent().getStringExtra("title"));
	}

	public void load(final String url) {
		// The bridge is registered before loadUrl so that it exists on the page being loaded.
		webView.addJavascriptInterface(new JSInterface(), "Android");
		webView.setWebChromeClient(new WebChromeClient() {
			@Override
			public void onProgressChanged(WebView view, int progress) {
				JQuery.d("Progress " + progress);
				// WebView progress runs from 0 to 100, while the window progress range is 0 to
				// 10000, hence the factor of 100.
				WebActivity.this.setProgress(progress * 100);
				if (progress == 100) {
					// closes the activity if the loaded page contains a closeApp marker
					String closeAppCount = "$('div[data-role=\"closeApp\"]').length";
					// The count uses the page's $ function; if the page does not define it, the
					// script fails and the activity stays open.
					webView.loadUrl("javascript:Android.finish(" + closeAppCount + ");");
				}
			}
		});
		webView.setWebViewClient(new WebViewClient() {
			@Override
			public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
				// A load error is only reported in a toast, and the activity stays open.
				Toast.makeText(WebActivity.this, "Oh no! " + description, Toast.LENGTH_SHORT).show();
			}

			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				view.loadUrl(url);
				return false;
			}
		});
		webView.loadUrl(url);
	}

	public class JSInterface {
		@JavascriptInterface
		public void finish(int finish) {
			// A count of 0 leaves the activity open.
			if (finish > 0)
				WebActivity.this.finish();
		}
	}
}
