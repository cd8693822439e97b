/*
 * Base class for the app's fragments that bundles a JQuery helper, ad loading and callback types
 * bound to the fragment. onCreate builds the helper for the activity, and subclasses then pass
 * their inflated view to setRootView so later queries work on that view. Banner, rectangle and
 * interstitial ads are created lazily, and the two ad views are then paused, resumed and destroyed
 * along with the fragment. The inner callback classes capture the fragment's activity, the
 * fragment itself and its helper when constructed, so they should be built after onCreate.
 */
package helper.neu;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.view.WindowManager;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.InterstitialAd;
import com.google.android.gms.ads.doubleclick.PublisherAdRequest;
import com.google.android.gms.ads.doubleclick.PublisherAdView;

import de.caldero.AdManager;
import de.caldero.ProfileNavigation;
import de.caldero.R;

import helper.JQuery;

import java.util.Date;

import org.holoeverywhere.app.Fragment;
import org.holoeverywhere.preference.PreferenceManager;

/**
 * Hilfsklasse für alle Fragmente. Enthält Methoden, die immer wieder benötigt
 * werden (siehe auch {@link JQuery}).
 * Darüber hinaus werden alle Callbacks implementiert.
 */

public abstract class CalderoFragment extends Fragment implements CalderoListener {
	protected final String TAG = "CALDERO!";
	/**
	 * Created in onCreate and replaced in setRootView by a helper bound to the root view; null
	 * before onCreate.
	 */
	protected JQuery aq;
	/**
	 * Static, so shared by every instance: while one interstitial request is in flight, no
	 * fragment starts another; it is reset when loading fails or succeeds.
	 */
	static boolean interstitialLoading = false;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		aq = new JQuery(getActivity());
	}

	/**
	 * Im OnCreateView von jedem Fragment aufrufen. Die übergebene View ist ab
	 * sofort über {@link #getRootView()} verfügbar.
	 */
	protected void setRootView(View v) {
		rootView = v;
		// Rebinds the helper to v, so this must run after onCreate, since aq is still null before
		// it.
		aq = aq.recycle(v);
	}

	protected View getRootView() {
		return rootView;
	}

	/**
	 * Resolves through the hosting activity, so the fragment has to be attached.
	 */
	public String getStringS(int res_id) {
		return getSupportActivity().getString(res_id);
	}

	/**
	 * Öffnet standardmäßig die ProfileNavigation mit dem entsprechenden Namen.
	 */
	public void openProfile(String name) {
		startActivity(new Intent(getSupportActivity(),
				ProfileNavigation.class).putExtra("username", name));
	}

	/***********************************************************
	 * START - Ads Bereich
	 **********************************************************/

	private View rootView;
	private PublisherAdView bannerView;
	protected PublisherAdView rectBannerView;
	protected int offset = 0;
	/**
	 * Distinct values 1 and 2; HTTP_LOAD_MORE is defined relative to HTTP_LOAD_INITIAL so the two
	 * never coincide.
	 */
	protected final static int HTTP_LOAD_INITIAL = 1,
			HTTP_LOAD_MORE = HTTP_LOAD_INITIAL + 1;

	/**
	 * CalderoListFragment.reachedEnd sets this to null.
	 */
	protected String urlNext;
	protected int count;

	private PublisherAdView loadAd(int viewID) {
		// Uses getView(), so this only works once the fragment's view exists; a layout without the
		// id yields null and no ad.
		PublisherAdView adView = (PublisherAdView) getView().findViewById(viewID);
		if (adView == null)
			return null;

		initAd(adView);
		return adView;
	}

	private void initAd(PublisherAdView view) {
		// Each call sends a fresh request with default settings, so calling it again reloads the
		// ad.
		PublisherAdRequest.Builder adRequestBuilder = new PublisherAdRequest.Builder();
		view.loadAd(adRequestBuilder.build());
	}

	protected void loadBanner() {

		// With ads off the container is hidden and no view is kept, so the lifecycle methods below
		// have nothing to pause.
		if (!AdManager.adsEnabled()) {
			aq.id(R.id.ad_container).gone();
			return;
		}
		// Only the first call loads; while bannerView is set, later calls do nothing and the
		// banner is not re-requested.
		if (bannerView == null) {
			aq.id(R.id.ad_container).visible();

			bannerView = loadAd(R.id.ad_container);
			return;
		}
	}

	protected void loadRectBanner() {
		// An existing rectangle view is reused and only reloaded; otherwise one is built in code
		// with the medium-rectangle size and the unit id from resources.
		if (rectBannerView != null)
			initAd(rectBannerView);
		else {
			rectBannerView = new PublisherAdView(this.getActivity());
			rectBannerView.setAdSizes(AdSize.MEDIUM_RECTANGLE);
			rectBannerView.setAdUnitId(getString(R.string.eot_ad_unit));
			initAd(rectBannerView);
		}
	}

	protected void loadInterstitial() {
		if (!AdManager.adsEnabled())
			return;
		final Activity c = getActivity();
		// A detached fragment has no activity to create the ad with or to read preferences from.
		if (c == null)
			return;

		final SharedPreferences preferences = PreferenceManager
				.getDefaultSharedPreferences(getActivity());
		long interstitialLoaded = preferences.getLong("interstitialLoaded", 0);

		// Interstitial höchstens einmal pro Tag (86400 Sekunden)
		Long currDate = new Date().getTime() / 1000;
		// Timestamps are in seconds. With a stored 1000 and now 87400, 1000 <= 1000 holds, so it
		// loads; at 87399 it waits. The default 0 lets the first call through.
		if (interstitialLoaded <= (currDate - 86400) && !interstitialLoading) {
			interstitialLoading = true;

			final InterstitialAd interstitial = new InterstitialAd(c);
			interstitial.setAdUnitId("/1007476/Interstitial_Android");

			// Create ad request.
			AdRequest adRequest = new AdRequest.Builder().build();

			// Begin loading your interstitial.
			interstitial.loadAd(adRequest);

			interstitial.setAdListener(new AdListener() {
				@Override
				public void onAdFailedToLoad(int error) {
					super.onAdFailedToLoad(error);
					interstitialLoading = false;
				}

				@Override
				public void onAdLoaded() {
					super.onAdLoaded();

					// The flag is cleared before show(), so a BadTokenException still ends the
					// in-flight state; the timestamp is written only after show() returns, so a
					// failed show allows another try on the next call.
					try {
						interstitialLoading = false;
						interstitial.show();
						preferences
								.edit()
								.putLong("interstitialLoaded",
										new Date().getTime() / 1000)
								.apply();
					} catch (WindowManager.BadTokenException e) {
						// Do nothing
					}
				}
			});
		}
	}

	@Override
	public void onPause() {
		super.onPause();

		// Null checks because both ad views are created only on demand and may never exist.
		if (bannerView != null)
			bannerView.pause();
		if (rectBannerView != null)
			rectBannerView.pause();
	}

	@Override
	public void onResume() {
		super.onResume();

		if (bannerView != null)
			bannerView.resume();
		if (rectBannerView != null)
			rectBannerView.resume();
	}

	@Override
	public void onDestroy() {
		super.onDestroy();

		if (bannerView != null)
			bannerView.destroy();
		if (rectBannerView != null)
			rectBannerView.destroy();
	}

	/***********************************************************
	 * END - Ads Bereich
	 **********************************************************/

	/***********************************************************
	 * START - Callbacks
	 **********************************************************/

	/**
	 * Callback für JSON Antworten
	 */
	public class JsonCallback extends JQuery.JsonListenerCallback {
		/**
		 * The shorter constructors default closeOn404 to false and payload to null.
		 */
		public JsonCallback(int httpCode) {
			this(httpCode, false, null);
		}

		public JsonCallback(int httpCode, boolean closeOn404) {
			this(httpCode, closeOn404, null);
		}

		public JsonCallback(int httpCode, boolean closeOn404, String payload) {
			super(httpCode, closeOn404, payload);
			// Binds the activity, fragment and helper as they are at construction time.
			setActivity(CalderoFragment.this.getSupportActivity());
			setFragment(CalderoFragment.this);
			setjQuery(CalderoFragment.this.aq);
		}
	}

	public abstract class AjaxJsonCallback extends JQuery.CalderoAjaxCallback {
		public AjaxJsonCallback() {
			setActivity(CalderoFragment.this.getSupportActivity());
			setFragment(CalderoFragment.this);
			setjQuery(CalderoFragment.this.aq);
		}
	}

	/***********************************************************
	 * END - Callbacks
	 **********************************************************/

	public abstract class GsonCallback<T> extends JQuery.GsonCallback<T> {
		/**
		 * Same binding as the other callbacks, done after the target type is passed to the parent.
		 */
		public GsonCallback(Class<T> type) {
			super(type);
			setFragment(CalderoFragment.this);
			setActivity(CalderoFragment.this.getSupportActivity());
			setjQuery(CalderoFragment.this.aq);
		}
	}
}
