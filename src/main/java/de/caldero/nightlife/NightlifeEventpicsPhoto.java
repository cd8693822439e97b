/*
 * Shows the photos of one event gallery in a swipeable pager, with an action bar and bottom
 * overlay that auto-hide and toggle on tap, plus like, comment, download and share actions.
 * onCreate reads the gallery and starting photo ids from the intent and calls load, which fills
 * the shared photos array that the pager adapter reads. Each page change runs gotoPhotoWithId,
 * which updates picId and fetches like data for that photo. picId, likedSelf and the pager
 * position together decide which photo the menu actions and the comments screen act on, and
 * returning from comments with data reloads the list.
 */
package de.caldero.nightlife;

import android.app.DownloadManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;

import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.androidquery.callback.AjaxStatus;
import com.androidquery.callback.BitmapAjaxCallback;

import de.caldero.IntentFactory;
import de.caldero.R;
import de.caldero.mapi.NightlifePhoto;
import de.caldero.mapi.SocialObject;
import de.caldero.mapi.SocialObjectLikesHolder;

import helper.Gson;
import helper.JQuery;
import helper.TextViewIcon;
import helper.neu.CalderoActivity;

import java.io.File;

import org.holoeverywhere.widget.TextView;
import org.json.JSONException;
import org.json.JSONObject;

import uk.co.senab.photoview.PhotoView;
import uk.co.senab.photoview.PhotoViewAttacher;

public class NightlifeEventpicsPhoto extends CalderoActivity implements View.OnClickListener, PhotoViewAttacher.OnPhotoTapListener, ViewPager.OnPageChangeListener {

	private PhotoPagerAdapter mAdapter = null;
	private ViewPager mViewPager;
	/**
	 * Null until the photo list arrives; the adapter treats null as an empty gallery, so the pager
	 * shows no pages.
	 */
	private NightlifePhoto[] photos;
	private Integer galleryId;
	/**
	 * Id of the photo being shown; taken from the intent, then replaced by gotoPhotoWithId on
	 * every page change, and used to build the social object for likes and comments.
	 */
	private Integer picId;
	/**
	 * Whether the user has liked the current photo, as last reported by the like data request;
	 * flipped by likeOrUnlike and read when the menu is built.
	 */
	private boolean likedSelf;
	private Animation.AnimationListener animListener;
	/**
	 * True while an overlay slide animation runs, so toggleVisibility ignores taps until it ends.
	 */
	private boolean fadeInProgress = false;
	/**
	 * Runs the delayed auto-hide of the overlay; pending callbacks are cleared when the overlay is
	 * shown again and rescheduled when an image finishes loading.
	 */
	private Handler animationHandler;

	@Override
	public void onCreate(Bundle icicle) {
		// The overlay feature must be requested before setContentView, so the action bar floats
		// over the photo instead of pushing it down.
		super.requestWindowFeature(Window.FEATURE_ACTION_BAR_OVERLAY);
		super.onCreate(icicle);
		this.setContentView(R.layout.photosingle);
		aq = new JQuery(this);
		getSupportActionBar().setBackgroundDrawable(this.getResources().getDrawable(R.drawable.ab_bg_black));

		mViewPager = (ViewPager) aq.id(R.id.viewPager).getView();
		mAdapter = new PhotoPagerAdapter();
		mViewPager.setAdapter(mAdapter);
		mViewPager.setOnPageChangeListener(this);

		aq.id(R.id.relOverlayBottom).clicked(this);
		animListener = new Animation.AnimationListener() {

			@Override
			public void onAnimationStart(Animation animation) {
				fadeInProgress = true;

			}

			@Override
			public void onAnimationRepeat(Animation animation) {
			}

			@Override
			public void onAnimationEnd(Animation animation) {
				fadeInProgress = false;
			}
		};

		animationHandler = new Handler();
		// toggleVisibility flips the overlay, so after three seconds this hides it if it is still
		// visible and shows it otherwise.
		animationHandler.postDelayed(new Runnable() {
			public void run() {
				toggleVisibility(0);
			}
		}, 3000);
		TextView textInfos = (TextView) findViewById(R.id.textTitle);
		textInfos.setLinkTextColor(Color.parseColor("#DE570E"));
		String title = getIntent().getStringExtra("title");
		if (title == null) {
			title = getString(R.string.nightlife_eventpics);
		}
		getSupportActionBar().setTitle(title);
		// Missing extras give 0 for both; an id that matches no photo makes load fall back to the
		// first page.
		galleryId = getIntent().getIntExtra("galleryId", 0);
		picId = getIntent().getIntExtra("photoId", 0);
		load();
	}

	/**
	 * Builds the relative URL of the gallery's photo list, e.g. galleryId 42 gives
	 * eventpics/photo/find/42/1000/0.
	 */
	private String getPhotolistUrl() {
		return String.format("eventpics/photo/find/%d/1000/0", galleryId);
	}

	/**
	 * Replaces the whole photo list and refreshes the pager; onActivityResult also calls it, so
	 * counts shown after commenting come from a fresh fetch.
	 */
	private void load() {
		aq.http_get(this.getPhotolistUrl(), new AjaxJsonCallback() {

			@Override
			public void onSuccess(JSONObject json) throws JSONException {
				photos = Gson.fromJson(json.getJSONArray("photos"), NightlifePhoto[].class);
				mAdapter.updatedModel();
				// The pager must be moved before gotoPhotoWithId, because that method reads the
				// current page. The explicit call also covers position 0, where setCurrentItem may
				// not trigger onPageSelected. It takes the id of the photo shown, which is the first
				// one for an unknown id; an empty gallery shows none.
				mViewPager.setCurrentItem(getPosition(picId));
				if (getCurrentPhoto() != null)
					gotoPhotoWithId(getCurrentPhoto().getPicId());
			}
		});
	}

	/**
	 * Linear search for the page index of a photo id; for ids [5, 9, 12], photoId 9 gives 1 and
	 * photoId 7 gives 0, as does an empty list. photos must be non-null.
	 */
	private int getPosition(int photoId) {
		int i = 0;
		for (NightlifePhoto photo : photos) {
			if (photo.getPicId() == photoId)
				return i;
			i++;
		}
		return 0;
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.relOverlayBottom:
			openComments();
			break;
		}
	}

	/**
	 * Identifies the photo for the social endpoints by galleryId and picId, so it follows
	 * whichever photo gotoPhotoWithId last selected.
	 */
	private SocialObject getSocialObject() {
		String[] ids = { galleryId.toString(), picId.toString() };
		return new SocialObject("Eventpics", ids);
	}

	/**
	 * Request code 1337 is the one onActivityResult checks before reloading.
	 */
	private void openComments() {
		if (getCurrentPhoto() != null)
			startActivityForResult(IntentFactory.getPlainSocialObject(this, this.getSocialObject()), 1337);
	}

	/**
	 * Sends a like (suffix 1) or an unlike (suffix 0) for the current photo depending on
	 * likedSelf, and moves the shown count by one when the server answers; each callback looks up
	 * the photo that is current when the reply arrives.
	 */
	private void likeOrUnlike() {
		if (getCurrentPhoto() != null) {
			SocialObject so = this.getSocialObject();
			String url = "socialobject/"+so.getType()+"/"+so.getId()+"/like/";
			if (!likedSelf) {
				aq.http_get(url+"1", new AjaxJsonCallback() {
					@Override
					public void onSuccess(JSONObject json) throws JSONException {
						NightlifePhoto photo = getCurrentPhoto();
						photo.setLikes(photo.getLikes() +1);
						aq.id(R.id.textLikes).visible().text(String.valueOf(photo.getLikes()));
						// Rebuilds the menu so the like icon matches likedSelf.
						supportInvalidateOptionsMenu();
					}
				});
			} else {
				aq.http_get(url + "0", new AjaxJsonCallback() {
					@Override
					public void onSuccess(JSONObject json) throws JSONException {
						NightlifePhoto photo = getCurrentPhoto();
						photo.setLikes(photo.getLikes() -1);
						aq.id(R.id.textLikes).visible().text(String.valueOf(photo.getLikes()));
						supportInvalidateOptionsMenu();
					}
				});
			}
			// Flipped when the request is sent, so the menu rebuilt in the callback already shows
			// the new state.
			likedSelf = !likedSelf;
		}
	}

	/**
	 * Rebuilt on every supportInvalidateOptionsMenu call; item ids 10, 2 and 3 are the ones
	 * onOptionsItemSelected dispatches on, and the like item takes the filled icon when likedSelf
	 * is true.
	 */
	public boolean onCreateOptionsMenu(Menu menu) {
		menu.clear();
		if (likedSelf) {
			menu.add(0, 10, 0, R.string.like).setIcon(R.drawable.ic_menu_like_a).setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
		} else {
			menu.add(0, 10, 0, R.string.like).setIcon(R.drawable.ic_menu_like).setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
		}
		// DownloadManager, used by downloadPicture, first exists at API level 9, the first level
		// above FROYO.
		if (android.os.Build.VERSION.SDK_INT > Build.VERSION_CODES.FROYO) { // Download needs android
			// 2.3+
			menu.addSubMenu(0, 2, 0, R.string.photo_download).getItem().setIcon(android.R.drawable.ic_menu_set_as);
		}
		menu.addSubMenu(0, 3, 0, R.string.photo_share).getItem().setIcon(android.R.drawable.ic_menu_share);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {

		switch (item.getItemId()) {
		case 2:
			downloadPicture();
			return true;

		case 3:
			sharePicture();
			return true;
		case 10:
			likeOrUnlike();
			return true;
		default:
			return super.onOptionsItemSelected(item);
		}
	}

	/**
	 * Maps the pager position to a photo; null while the list is unloaded or empty, which every
	 * caller checks.
	 */
	private NightlifePhoto getCurrentPhoto() {
		return mAdapter.getItem(mViewPager.getCurrentItem());
	}

	/**
	 * Shares a web link made of the base_normal string, galleryId and the photo id, e.g.
	 * base/42/photo/7, through the system chooser.
	 */
	private void sharePicture() {
		NightlifePhoto photo = getCurrentPhoto();
		if (photo != null) {
			String sharedText = this.getString(R.string.base_normal) + "/" + galleryId.toString() + "/photo/" + photo.getPicId().toString();
			startActivity(Intent.createChooser(new Intent(android.content.Intent.ACTION_SEND).setType("text/plain").putExtra(android.content.Intent.EXTRA_TEXT, sharedText), null));
		}
	}

	/**
	 * Queues the full-size image with the system DownloadManager into the public Downloads folder,
	 * named after the last path segment of its URL, so .../img/abc.jpg is saved as abc.jpg. Media
	 * scanning and the completion notification are requested only from API 11, where those Request
	 * methods exist.
	 */
	private void downloadPicture() {
		NightlifePhoto photo = getCurrentPhoto();
		if (photo != null) {
			File folder = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS);
			folder.mkdirs();
			DownloadManager dm = (DownloadManager) getSystemService(Context.DOWNLOAD_SERVICE);
			DownloadManager.Request request = new DownloadManager.Request(Uri.parse(photo.getUrlFull()));
			request.setTitle(Uri.parse(photo.getUrlFull()).getLastPathSegment());
			request.setDescription("CALDERO!");
			request.setDestinationInExternalPublicDir(Environment.DIRECTORY_DOWNLOADS, Uri.parse(photo.getUrlFull()).getLastPathSegment());
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
				request.allowScanningByMediaScanner();
				request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED);
			}
			dm.enqueue(request);
		}
	}

	/**
	 * Stores the shown photo's id in the intent's photoId extra, the same extra onCreate reads to
	 * choose the starting page.
	 */
	public void onSaveInstanceState(Bundle state) {
		super.onSaveInstanceState(state);
		if (getCurrentPhoto() != null) {
			this.getIntent().putExtra("photoId", getCurrentPhoto().getPicId());
		}
	}

	@Override
	public void processData(int callerId, JSONObject json) throws JSONException {

	}

	/**
	 * Only a result carrying data from the comments screen triggers a reload, which refreshes the
	 * counts.
	 */
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (requestCode == 1337 && data != null) //SocialComments
			load();
	}

	/**
	 * ViewPager clamps out-of-range indexes, so stepping past the last page or before the first
	 * leaves the page unchanged.
	 */
	private void gotoNextPicture() {
		mViewPager.setCurrentItem(mViewPager.getCurrentItem() + 1);
	}

	private void gotoPrevPicture() {
		mViewPager.setCurrentItem(mViewPager.getCurrentItem() - 1);
	}

	/**
	 * Back finishes on its first press, ignoring key repeats, and returns false; D-pad left and
	 * right step pages and still pass the event on to super.
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if ((keyCode == KeyEvent.KEYCODE_BACK) && event.getRepeatCount() == 0) {
			this.finish();
			return false;
		}
		if (keyCode == KeyEvent.KEYCODE_DPAD_RIGHT) {
			gotoNextPicture();
		} else if (keyCode == KeyEvent.KEYCODE_DPAD_LEFT) {
			gotoPrevPicture();
		}
		return super.onKeyDown(keyCode, event);
	}

	/**
	 * When the overlay is visible, slides the bottom overlay and divider out and hides the action
	 * bar; otherwise slides them in and shows it. Calls during a running animation are ignored,
	 * and showing cancels any pending auto-hide, so the overlay then stays until the next tap. The
	 * id argument is not read.
	 */
	public void toggleVisibility(int id) {
		if (fadeInProgress)
			return;
		if (aq.id(R.id.relOverlayBottom).getView().getVisibility() == View.VISIBLE) {
			Animation anim = AnimationUtils.loadAnimation(this.getApplicationContext(), R.anim.slide_out_bottom);
			anim.setAnimationListener(animListener);
			this.getSupportActionBar().hide();

			aq.id(R.id.relOverlayBottom).animate(anim).gone();
			aq.id(R.id.divider).animate(anim).gone();
		} else {
			Animation anim = AnimationUtils.loadAnimation(this.getApplicationContext(), R.anim.slide_in_bottom);
			anim.setAnimationListener(animListener);
			this.getSupportActionBar().show();

			aq.id(R.id.relOverlayBottom).animate(anim).visible();
			aq.id(R.id.divider).animate(anim).visible();
			animationHandler.removeCallbacksAndMessages(null);
		}
	}

	@Override
	public void onPhotoTap(View view, float x, float y) {
		toggleVisibility(view.getId());
	}

	/**
	 * Makes photoId current, fills the comment and like counts from the current page's photo, then
	 * fetches like data to set the exact count and likedSelf and rebuild the menu. It reads
	 * getCurrentPhoto, so the pager must already be on the matching page; the captured photo means
	 * a late reply updates that photo even after a swipe.
	 */
	private void gotoPhotoWithId(int photoId) {
		this.picId = photoId;
		final NightlifePhoto photo = getCurrentPhoto();
		aq.id(R.id.textComments).visible().text(String.valueOf(photo.getComments()));
		aq.id(R.id.textLikes).visible().text(String.valueOf(photo.getLikes()));
		((TextViewIcon) aq.id(R.id.textLikes).getView()).setIcon(R.drawable.ic_menu_like);
		((TextViewIcon) aq.id(R.id.textComments).getView()).setIcon(R.drawable.ic_action_monolog);
		SocialObject socialObject = this.getSocialObject();
		aq.http_get("socialobject/" + socialObject.getType() + "/" + socialObject.getId() + "/like/getData", new AjaxJsonCallback() {

			@Override
			public void onSuccess(JSONObject json) throws JSONException {
				SocialObjectLikesHolder likes = new SocialObjectLikesHolder(json);
				photo.setLikes(likes.likesCount);
				likedSelf = likes.own;
				aq.id(R.id.textLikes).visible().text(String.valueOf(photo.getLikes()));
				supportInvalidateOptionsMenu();
			}
		});
	}

	@Override
	public void onPageScrollStateChanged(int scrollState) {
	}

	@Override
	public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
	}

	/**
	 * Runs on each page change, keeping picId, counts and like state in step with the pager.
	 */
	@Override
	public void onPageSelected(int position) {
		if (mAdapter.getItem(position) != null)
			gotoPhotoWithId(mAdapter.getItem(position).getPicId());
	}

	/**
	 * Serves one PhotoView page per entry of the outer photos array, which it reads directly;
	 * updatedModel must follow each replacement of photos so the pager recounts its pages.
	 */
	class PhotoPagerAdapter extends PagerAdapter {

		/**
		 * @return the number of pages to display
		 */
		@Override
		public int getCount() {
			return photos == null ? 0 : photos.length;
		}

		public NightlifePhoto getItem(int position) {
			return photos == null || position < 0 || position >= photos.length ? null : photos[position];
		}

		public void updatedModel() {
			this.notifyDataSetChanged();
		}

		/**
		 * @return true if the value returned from instantiateItem(ViewGroup,
		 *         int) is the same object as the view.
		 */
		@Override
		public boolean isViewFromObject(View view, Object object) {
			return view == object;
		}

		/**
		 * Create the page for the given position. The adapter is responsible
		 * for adding the view to the container given here, although it only
		 * must ensure this is done by the time it returns from finishUpdate().
		 * 
		 * @param container
		 *            The containing View in which the page will be shown.
		 * @param position
		 *            The page position to be instantiated.
		 * @return Returns an Object representing the new page. This does not
		 *         need to be a View, but can be some other container of the
		 *         page.
		 */
		@Override
		public View instantiateItem(ViewGroup container, int position) {
			PhotoView photoView = new PhotoView(container.getContext());
			photoView.setOnPhotoTapListener(NightlifeEventpicsPhoto.this);

			// A placeholder drawable shows first, then any cached bitmap, then the network load
			// replaces it.
			photoView.setImageResource(R.drawable.abs__progress_bg_holo_dark);
			NightlifePhoto photo = getItem(position);
			if (photo != null) {
				String url = photo.getUrlFull();
				aq.id(photoView).image(aq.getCachedImage(url));

				// Each finished load restarts the three second auto-hide timer, so the overlay
				// hides relative to when the newest image arrived.
				aq.id(photoView).tag("img" + position).image(url, false, false, 0, 0, new BitmapAjaxCallback() {
					@Override
					public void callback(String url, ImageView iv, Bitmap bm, AjaxStatus status) {
						super.callback(url, iv, bm, status);
						animationHandler.removeCallbacksAndMessages(null);
						animationHandler.postDelayed(new Runnable() {
							public void run() {
								toggleVisibility(0);
							}
						}, 3000);
					}
				});
			} else {
				aq.id(photoView).tag("img" + position);
			}
			// Now just add PhotoView to ViewPager and return it
			container.addView(photoView, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);

			return photoView;
		}

		/**
		 * Remove a page for the given position. The adapter is responsible for
		 * removing the view from its container, although it only must ensure
		 * this is done by the time it returns from finishUpdate().
		 * 
		 * @param container
		 *            The containing View from which the page will be removed.
		 * @param position
		 *            The page position to be removed.
		 * @param object
		 *            The same object that was returned by instantiateItem(View,
		 *            int).
		 */
		@Override
		public void destroyItem(ViewGroup container, int position, Object object) {
			container.removeView((View) object);
		}
	}
}
