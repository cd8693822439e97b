/*
 * Stand-in for the Google Play services ads PublisherAdView: an ad service's banner. A plain view
 * that layouts can hold (no custom attributes); no ad ever loads into it, so it draws nothing and
 * takes no room beyond an exact size that its layout gives.
 */
package com.google.android.gms.ads.doubleclick;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

import com.google.android.gms.ads.AdSize;

public class PublisherAdView extends View {

	public PublisherAdView(Context context) {
		super(context);
	}

	public PublisherAdView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void setAdSizes(AdSize... adSizes) {
	}

	public void setAdUnitId(String adUnitId) {
	}

	public void loadAd(PublisherAdRequest request) {
	}

	public void pause() {
	}

	public void resume() {
	}

	public void destroy() {
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		setMeasuredDimension(resolveSize(0, widthMeasureSpec), resolveSize(0, heightMeasureSpec));
	}
}
