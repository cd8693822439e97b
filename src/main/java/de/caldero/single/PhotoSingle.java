/*
 * Shows one user's album as a swipeable full-screen pager, starting from a single photo and
 * growing the album around it. The adapter's model list is indexed by album position (posInAlbum
 * minus one): the first reply fills every earlier slot with null, and each photo's nav ids then
 * fetch its neighbours. Previous photos replace nulls in place, and next photos are appended. Menu
 * actions (like, delete, report, download, share, use as profile picture) act on the photo under
 * the pager's current index. Replies are matched back to that index through likePosition,
 * deletePosition and the HTTP_ tags. setMeta copies the shown photo's text, counters and likedSelf
 * into the overlay and rebuilds the menu.
 */
package de.caldero.single;

import android.app.DownloadManager;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.text.Html;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.Toast;

import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.actionbarsherlock.view.Window;
import com.androidquery.callback.AjaxCallback;
import com.androidquery.callback.AjaxStatus;
import com.androidquery.callback.BitmapAjaxCallback;
import com.jaumo.cropimage.CropImageIntentBuilder;

import de.caldero.ProfileNavigation;
import de.caldero.R;
import de.caldero.Report;
import de.caldero.mapi.PhotoItem;

import helper.JQuery;
import helper.TextViewIcon;
import helper.neu.CalderoActivity;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.holoeverywhere.app.AlertDialog;
import org.holoeverywhere.preference.PreferenceManager;
import org.holoeverywhere.widget.TextView;
import org.json.JSONException;
import org.json.JSONObject;

import uk.co.senab.photoview.PhotoView;
import uk.co.senab.photoview.PhotoViewAttacher;

public class PhotoSingle extends CalderoActivity implements View.OnClickListener,
		PhotoViewAttacher.OnPhotoTapListener, ViewPager.OnPageChangeListener {

	/**
	 * Request code for the crop screen opened by useAsProfilePicture; onActivityResult matches it
	 * to read the chosen square back.
	 */
	public static final int RESULT_CODE_CROP = 1348;

	private ViewPager mViewPager;
	private PhotoPagerAdapter mAdapter;

	/**
	 * Tags handed to JsonCallback; processData branches on these same values to tell the replies
	 * apart.
	 */
	private static final int HTTP_GET_DATA = 0;
	private static final int HTTP_ACTION_LIKE = 1;
	private static final int HTTP_ACTION_DELETE = 2;
	private static final int HTTP_ACTION_UNLIKE = 3;
	private static final int HTTP_GET_MORE_DATA = 4;

	/**
	 * Used only as the menu item id of the report entry, kept apart from the small ids 0 to 10
	 * used by the other entries.
	 */
	private static final int HTTP_REPORT = 17;

	/**
	 * Together these build every photo url, "username/photos/show/album/id/0"; album stays "0"
	 * unless the intent supplies a non-empty one.
	 */
	private String username, album;
	/**
	 * Mirrors the shown photo's likedSelf so onCreateOptionsMenu can choose the filled or the
	 * plain like icon.
	 */
	private boolean likedSelf;
	// The pages a like and a delete were asked for; the user may swipe on before the reply.
	private int likePosition, deletePosition;

	/**
	 * True from the start to the end of an overlay slide animation; toggleVisibility ignores taps
	 * while it is set.
	 */
	private boolean fadeInProgress = false;

	private Animation.AnimationListener animListener;
	/**
	 * Holds the pending auto-hide runnable so that showing the overlay or loading an image can
	 * cancel or restart it.
	 */
	private Handler animationHandler;

	public PhotoSingle() {
        super();
        album = "0";
    }

	@Override
	public void onCreate(Bundle icicle) {
		// Window features have to be requested before the content view is set, so this call comes
		// ahead of super.onCreate and setContentView.
		requestWindowFeature(Window.FEATURE_ACTION_BAR_OVERLAY);

		super.onCreate(icicle);

		setContentView(R.layout.photosingle);

		aq = new JQuery(this);

		getSupportActionBar()
				.setBackgroundDrawable(getResources().getDrawable(R.drawable.ab_bg_black));

		mViewPager = (ViewPager) aq.id(R.id.viewPager).getView();
		mViewPager.setAdapter(mAdapter = new PhotoPagerAdapter());
		mViewPager.setOnPageChangeListener(this);

		aq.id(R.id.relOverlayBottom).clicked(this);

		animListener = new Animation.AnimationListener() {
			public void onAnimationEnd(Animation animation) {
				fadeInProgress = false;
			}

			public void onAnimationRepeat(Animation animation) {
			}

			public void onAnimationStart(Animation animation) {
				fadeInProgress = true;
			}
		};

		animationHandler = new Handler();

		// Hides the overlay and action bar 3000 ms after opening; each finished image load in the
		// adapter restarts this same delay.
		animationHandler.postDelayed(new Runnable() {
			public void run() {
				toggleVisibility(0);
			}
		}, 3000);

		TextView textInfos = (TextView) findViewById(R.id.textTitle);
		textInfos.setLinkTextColor(Color.parseColor("#DE570E"));

		// An empty album extra is ignored, so the constructor's "0" stays in place.
		if (getIntent().hasExtra("album") && !getIntent().getExtras().getString("album")
				.equals("")) {
            album = getIntent().getExtras().getString("album");
        }

		JQuery.d("Open photo with extras: " + getIntent().getExtras());
		if (getIntent().hasExtra("url")) {
			String url = getIntent().getStringExtra("url");
			// The path is split on "/", with part 0 as the user and part 3 as the album;
			// "anna/photos/show/12/345/0" gives username "anna" and album "12", the same form
			// onSaveInstanceState writes.
			if (url != null && url.contains("/")) {
				username = url.split("/")[0];
				album = url.split("/")[3];
				aq.http_get(url, new JsonCallback(HTTP_GET_DATA));
			} else {
                finish();
            }
		} else {
			if (getIntent().hasExtra("username")) {
				username = getIntent().getExtras().getString("username");
			}
			// Without a user no url can be built, so the activity closes and the return skips the
			// request.
			if (username == null || username.equals("")) {
                finish();
                return;
            }
			// For username "anna", album "0" and id "345" this yields
			// "anna/photos/show/0/345/0?__env=json".
			String url = username + "/photos/show/" + album + "/" + getIntent().getStringExtra("id")
					+ "/0?__env=json";

			aq.http_get(url, new JsonCallback(HTTP_GET_DATA));
		}
	}


	public void onClick(View v) {
		switch (v.getId()) {
			case R.id.relOverlayBottom:
				openComments();
				break;
		}
	}

	/**
	 * Opens the comment feed for the shown photo under request code 1337; onActivityResult then
	 * reloads that photo so its counters catch up.
	 */
	private void openComments() {
		JSONObject object = getCurrentItem();
		if (mAdapter.getCount() > 0 && object != null) {
			try {
				PhotoItem item = new PhotoItem(object);
				Intent intent = new Intent(this, FeedSO.class);
				intent.putExtra("socialObject_id", item.socialObject_id);
				intent.putExtra("socialObject_type", item.socialObject_type);

				intent.putExtra("url", item.url).putExtra("description", item.getDescription())
						.putExtra("text", item.getText());
				startActivityForResult(intent, 1337);
			} catch (JSONException e) {
				JQuery.e(e);
			}
		}
	}

	/**
	 * Sends like/1 when the photo's likedSelf is false and like/0 when it is true, so one menu
	 * entry toggles both ways.
	 */
	private void likeOrUnlike() {
		JSONObject object = getCurrentItem();
		if (mAdapter.getCount() > 0 && object != null) {
			try {
				PhotoItem photoItem = new PhotoItem(object);
				likePosition = mViewPager.getCurrentItem();
				String url = "socialobject/" + photoItem.socialObject_type + "/"
						+ photoItem.socialObject_id + "/like/";
				if (!photoItem.likedSelf) {
					aq.http_get(url + "1", new JsonCallback(HTTP_ACTION_LIKE));
				} else {
					aq.http_get(url + "0", new JsonCallback(HTTP_ACTION_UNLIKE));
				}
			} catch (JSONException e) {
				JQuery.e(e);
			}
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Cleared first because setMeta calls supportInvalidateOptionsMenu on every page change,
		// which rebuilds the menu from scratch.
		menu.clear();

		SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(this);

		if (likedSelf) {
			menu.add(0, 10, 0, R.string.like).setIcon(R.drawable.ic_menu_like_a)
					.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
		} else {
			menu.add(0, 10, 0, R.string.like).setIcon(R.drawable.ic_menu_like)
					.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
		}
		// Delete and profile picture are offered only when the album owner matches the stored
		// login, ignoring case; anyone else gets report instead.
		if (username != null && username.equalsIgnoreCase(settings.getString("login", ""))) {
			menu.addSubMenu(0, 0, 0, getString(R.string.menu_deleteentry)).getItem()
					.setIcon(R.drawable.ic_menu_trash);
			menu.addSubMenu(0, 4, 0, R.string.photo_as_profile_picture).getItem()
					.setIcon(android.R.drawable.ic_menu_add);
		} else {
			menu.addSubMenu(0, HTTP_REPORT, 0, R.string.user_report);
		}
		// DownloadManager, used by downloadPicture, exists only from API level 9, one step above
		// FROYO.
		if (android.os.Build.VERSION.SDK_INT > android.os.Build.VERSION_CODES.FROYO) {
			menu.addSubMenu(0, 2, 0, R.string.photo_download).getItem()
					.setIcon(android.R.drawable.ic_menu_set_as);
		}
		menu.addSubMenu(0, 3, 0, R.string.photo_share).getItem()
				.setIcon(android.R.drawable.ic_menu_share);

		return true;
	}

	private void handleReportAction() {
		PhotoItem item = getCurrentPhoto();
		if (item != null) {
			Report report = new Report(this);
			report.reportSocialObject(item.socialObject_type, item.socialObject_id);
		}
	}

	/**
	 * The ids match those given in onCreateOptionsMenu: 17 report, 0 delete, 2 download, 3 share,
	 * 10 like, 4 profile picture.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = true;
        switch (item.getItemId()) {
            case HTTP_REPORT:
                handleReportAction();
                break;

            case 0:
                deletePicture();
                break;


            case 2:
                downloadPicture();
                break;

            case 3:
                sharePicture();
                break;


            case 10:
                likeOrUnlike();
                break;

            case 4:// Profilbild
                useAsProfilePicture();
                break;

            default:
                // Up from a feed does not return to the feed; it opens the photo owner's profile
                // with CLEAR_TOP and closes this screen.
                if (item.getItemId() == android.R.id.home && getIntent()
						.hasExtra("comingFromFeed")) {

					JSONObject object = getCurrentItem();
					if (mAdapter.getCount() > 0 && object != null) {
						try {
							PhotoItem photoItem = new PhotoItem(object);

							Intent parentActivityIntent = new Intent(this, ProfileNavigation.class);
							parentActivityIntent.putExtra("username", photoItem.profileName);
							parentActivityIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
							startActivity(parentActivityIntent);
							finish();
							// Leaving the switch here skips the super call below, so handled stays
							// true.
							break;
						} catch (JSONException e) {
							JQuery.e(e);
						}
					}
                }
			// Reached for any other id and also when the up branch fails, leaving the result to
			// the base activity.
			handled = super.onOptionsItemSelected(item);
            break;

        }
        return handled;
	}

	/**
	 * Returns null when the adapter is missing, when the list is empty (get throws and is caught),
	 * or when the current slot is a not-yet-loaded placeholder.
	 */
	private JSONObject getCurrentItem() {
		JSONObject object = null;
		if (mAdapter != null) {
			try {
				object = mAdapter.getItem(mViewPager.getCurrentItem());
			} catch (IndexOutOfBoundsException e) {
			}
		}
		return object;
	}
	
	/**
	 * Wraps the current entry in a PhotoItem, returning null instead of throwing when the slot is
	 * empty or its JSON cannot be parsed.
	 */
	private PhotoItem getCurrentPhoto(){
		JSONObject object = getCurrentItem();
		if(object != null){
			try {
				return new PhotoItem(object);
			} catch (JSONException e) {
				JQuery.e(e);
			} catch (NullPointerException e) {
				JQuery.e(e);
			}
		}
		return null;
	}

	/**
	 * Runs in three steps: ask the server for the photo's large url, download that file into the
	 * cache, then open the crop screen on it; the crop result arrives in onActivityResult.
	 */
	private void useAsProfilePicture() {
		PhotoItem item = getCurrentPhoto();
		if (item != null) {
			String url = username + "/photo/largeurl/" + item.id;

			aq.http_get(url, new AjaxJsonCallback() {
				public void onSuccess(JSONObject result) throws JSONException {
					String url = result.getString("url");
					// The file is always named temp.jpg in the cache dir, so each run overwrites
					// the previous download.
					aq.progress(this).download(url,
							new File(getCacheDir(), "temp.jpg"),
							new AjaxCallback<File>() {

								public void callback(String url, File file, AjaxStatus status) {
									// A missing file or any status other than 200 ends the flow
									// with an error toast, and no crop screen is opened.
									if (file == null || status.getCode() != 200) {
										Toast.makeText(PhotoSingle.this, getString(R.string.unknownerror), Toast.LENGTH_LONG).show();
										return;
									}
									CropImageIntentBuilder cropImage = new CropImageIntentBuilder(1, 1, 600, 600, Uri.fromFile(file));
									cropImage.setSourceImage(Uri.fromFile(file));
									cropImage.setDoFaceDetection(true);
									Intent intent = cropImage.getIntent(PhotoSingle.this);
									intent.putExtra("getcrop", true);
									intent.putExtra("saveLabel", getString(R.string.register_stepUpload_save));
									// The result comes back under RESULT_CODE_CROP with left, top
									// and size extras.
									startActivityForResult(intent, RESULT_CODE_CROP);
								}
							});
				}
			});
		}
	}

	private void sharePicture() {
		PhotoItem item = getCurrentPhoto();
		if (item != null) {
			// Builds a web link of the form base/username/photos/photo/albumid/id/, for example
			// base/anna/photos/photo/12/345/, and shares it as plain text.
			String extra = getString(R.string.base_normal) + "/" + item.vcard.username
					+ "/photos/photo/" + item.albumid + "/" + item.id + "/";

			startActivity(Intent.createChooser(new Intent(Intent.ACTION_SEND).setType("text/plain")
					.putExtra(Intent.EXTRA_TEXT, extra), null));
		}
	}

	private void downloadPicture() {
		PhotoItem item = getCurrentPhoto();
		if (item != null) {
			try {
				// Hands the download to the system DownloadManager; the public Downloads directory
				// is created first in case it does not exist yet.
				File dir = Environment
						.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS);
				dir.mkdirs();

				DownloadManager dm = (DownloadManager) getSystemService(DOWNLOAD_SERVICE);
				DownloadManager.Request request = new DownloadManager.Request(
						Uri.parse(item.url));
				// The last path segment serves as both title and file name, so a url ending in
				// "/abc.jpg" is saved as "abc.jpg".
				request.setTitle(Uri.parse(item.url).getLastPathSegment());
				request.setDescription("CALDERO!");

				request.setDestinationInExternalPublicDir(Environment.DIRECTORY_DOWNLOADS, Uri
						.parse(item.url).getLastPathSegment());

				// Media scanning and the completion notification use Request methods that exist
				// only from HONEYCOMB on.
				if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.HONEYCOMB) {
					request.allowScanningByMediaScanner();
					request.setNotificationVisibility(
							DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED);
				}

				dm.enqueue(request);
			} catch (NullPointerException e) {
				JQuery.e(e);
			}

		}
	}

	
	/**
	 * Deletes only after confirmation; the dialog cannot be dismissed by back, so one of the two
	 * buttons has to be chosen.
	 */
	private void deletePicture(){
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage(getString(R.string.about_blogreallydelete))
			    	   .setCancelable(false)
			            .setPositiveButton(getString(R.string.intentreceiver_yes), new DialogInterface.OnClickListener() {
			        	   public void onClick(DialogInterface dialog, int id) {
			                   try {
			                	   JSONObject object = getCurrentItem();
			                	   if(object != null){
			                		   PhotoItem item = new PhotoItem(object);
			                		   // The index is taken when the user confirms, not when the
			                		   // dialog opens, and processData removes exactly this slot
			                		   // when the reply comes.
			                		   deletePosition = mViewPager.getCurrentItem();
			                		   aq.http_get(username + "/photos/photo/delete/" + item.id, new JsonCallback(HTTP_ACTION_DELETE));
			                	   }
			                   } catch (JSONException e) {
			                	   JQuery.e(e);
			                   }
			               }
			           })
			           .setNegativeButton(getString(R.string.intentreceiver_no), new DialogInterface.OnClickListener() {
			               public void onClick(DialogInterface dialog, int id) {
			                        dialog.cancel();
			               }
			           });
		         AlertDialog alert = builder.create();
		         alert.show();
	}
	
	@Override
	public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
		JSONObject object = getCurrentItem();
		if (mAdapter != null && mAdapter.getCount() != 0 && object != null) {

			try {
				getIntent().putExtra("url", username + "/photos/show/" + album + "/"
						+ object.getJSONObject("img").getString("content_id") + "/0");
				getIntent().putExtra("id", object.getJSONObject("img").getString("content_id"));
			} catch (JSONException e) {
				JQuery.e(e);
			}
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Returning from the comment feed with data reloads the current photo; processData stores
		// it back at its album slot and setMeta refreshes the counters.
		if (requestCode == 1337 && data != null) {
			// back from commentphotoactivity, update counter
			try {
				JSONObject object = getCurrentItem();
				if (object != null) {
					PhotoItem photoItem = new PhotoItem(object);
					aq.http_get(username + "/photos/show/" + album + "/" + photoItem.id + "/0",
							new JsonCallback(HTTP_GET_MORE_DATA));
				}
			} catch (JSONException e) {
				JQuery.e(e);
			}
		}
		if (requestCode == RESULT_CODE_CROP) {
			if (resultCode == RESULT_OK) {
				// Missing extras fall back to 0, so a result without them still posts left 0, top
				// 0, size 0.
				int left = data.getIntExtra("left", 0),
						top = data.getIntExtra("top", 0), size = data.getIntExtra("size", 0);

				PhotoItem item = getCurrentPhoto();
				if (item != null) {

					List<NameValuePair> params = new ArrayList<NameValuePair>();
					params.add(new BasicNameValuePair("contentId", item.id));
					params.add(new BasicNameValuePair("left", String.valueOf(left)));
					params.add(new BasicNameValuePair("top", String.valueOf(top)));
					params.add(new BasicNameValuePair("size", String.valueOf(size)));
					aq.http_post(username + "/photo/use", params, new AjaxJsonCallback() {

						@Override
						public void onSuccess(JSONObject result) throws JSONException {
							Intent intent = new Intent();
							// Broadcast so other screens that listen for a profile photo change
							// can refresh.
							intent.setAction("com.jaumo.broadcast.profilePhotoChanged");
							//Wir senden die Change an unseren Profile Tab
							if (getActivity() != null) {
								getActivity().sendBroadcast(intent);
							}
							Toast.makeText(PhotoSingle.this,
									getString(R.string.photo_as_profile_picture_success),
									Toast.LENGTH_LONG).show();
						}
					});
				}
			}
		}
	}

	/**
	 * ViewPager clamps the index it is given, so stepping past either end leaves the current page
	 * in place.
	 */
	private void gotoNextPicture() {
		mViewPager.setCurrentItem(mViewPager.getCurrentItem() + 1);
	}

	private void gotoPrevPicture() {
		mViewPager.setCurrentItem(mViewPager.getCurrentItem() - 1);
	}

	@Override
	public void processData(int status, JSONObject json)
			throws JSONException {
		// Replies from the initial load and from the reload after comments use the tags given
		// here, while the like, unlike and delete branches act on the positions saved when the
		// request was sent.
		if (status == HTTP_GET_DATA) {//initial load pic
			mAdapter.instantiate(json);
		} else if (status == HTTP_GET_MORE_DATA) {
			// posInAlbum counts from one, so a photo with posInAlbum 5 goes to list index 4.
			mAdapter.setItem(json.getJSONObject("img").getInt("posInAlbum") - 1, json, false);
			setMeta(json);
		} else if (status == HTTP_ACTION_LIKE) {
			JSONObject object = mAdapter.getItem(likePosition);
			PhotoItem item = new PhotoItem(object);
			JSONObject o = object.getJSONObject("img");
			// Likes are counted locally, one up here and one down on unlike, without reloading the
			// photo. If that photo is still shown, setMeta then stores likedSelf and rebuilds the
			// menu so the like icon matches; otherwise onPageSelected does so on the way back.
			int likesCount = item.likes_count;
			likesCount++;
			o = o.put("likes_count", likesCount);
			object = object.put("img", o).put("likedSelf", true);
			mAdapter.setItem(likePosition, object, false);
			if (likePosition == mViewPager.getCurrentItem()) {
				setMeta(object);
			}
		} else if (status == HTTP_ACTION_UNLIKE) {
			JSONObject object = mAdapter.getItem(likePosition);
			PhotoItem item = new PhotoItem(object);
			JSONObject o = object.getJSONObject("img");
			int likesCount = item.likes_count;
			likesCount--;
			o = o.put("likes_count", likesCount);
			object = object.put("img", o).put("likedSelf", false);
			mAdapter.setItem(likePosition, object, false);
			if (likePosition == mViewPager.getCurrentItem()) {
				setMeta(object);
			}
		} else if (status == HTTP_ACTION_DELETE) {
			Toast.makeText(this, getString(R.string.feed_feeddeleted), Toast.LENGTH_LONG)
					.show();
			JSONObject object = mAdapter.getItem(deletePosition);
			// The content_id has to be read before the remove below, because afterwards the
			// index points at a different photo.
			setResult(
                    RESULT_OK,
					new Intent().putExtra("id",
							object.getJSONObject("img").getString("content_id")));
			// After removal the pager moves forward while its index is still inside the shorter
			// list, and otherwise moves one page back.
			mAdapter.remove(deletePosition);
			if (mViewPager.getCurrentItem() < mAdapter.getCount()) {//gehe ein bild vor
                mViewPager.setCurrentItem(mViewPager.getCurrentItem() + 1);
            } else if (mViewPager.getCurrentItem() > 0) {//gehe ein bild zurueck
                mViewPager.setCurrentItem(mViewPager.getCurrentItem() - 1);
            }
			// Once no photos remain there is nothing left to show, so the screen closes; the
			// deleted id is already set as the result.
			if (mAdapter.getCount() == 0) { //alle bilder geloescht, closing
                finish();
            }
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
        boolean handled;
        // The first back press closes the screen directly and reports the key as unhandled;
        // held-down repeats go to the default handling.
        if (keyCode == KeyEvent.KEYCODE_BACK && event.getRepeatCount() == 0) {
            finish();
            handled = false;

        } else {
            if (keyCode == KeyEvent.KEYCODE_DPAD_RIGHT) {
                gotoNextPicture();
            } else if (keyCode == KeyEvent.KEYCODE_DPAD_LEFT) {
                gotoPrevPicture();
            }

			// D-pad left and right turn pages and then still pass through to the base class.
			handled = super.onKeyDown(keyCode, event);
        }
		return handled;
	}

	/**
	 * Shows or hides the bottom overlay, its divider and the action bar together, depending on the
	 * overlay's current visibility.
	 */
	public void toggleVisibility(int id) {
        if (!fadeInProgress) {
            if (aq.id(R.id.relOverlayBottom).getView().getVisibility() == View.VISIBLE) {
                Animation anim = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.slide_out_bottom);
                anim.setAnimationListener(animListener);
                getSupportActionBar().hide();
                aq.id(R.id.relOverlayBottom).animate(anim).gone();
                aq.id(R.id.divider).animate(anim).gone();
            } else {
                Animation anim = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.slide_in_bottom);
                anim.setAnimationListener(animListener);
                getSupportActionBar().show();
                aq.id(R.id.relOverlayBottom).animate(anim).visible();
                aq.id(R.id.divider).animate(anim).visible();
                // Cancels any pending auto-hide, so an overlay the user brought back stays until
                // tapped again or until a new image load restarts the timer.
                animationHandler.removeCallbacksAndMessages(null);
            }
        }
	}

	public void onPhotoTap(View view, float x, float y) {
        toggleVisibility(view.getId());
	}

	/**
	 * Fills the overlay from one photo's JSON; the text is rendered as HTML, so links in it become
	 * clickable in the link colour set in onCreate.
	 */
	private void setMeta(JSONObject json) throws JSONException {
        PhotoItem item = new PhotoItem(json);

        getSupportActionBar().setTitle(item.vcard.username);

        JQuery.d("likes Count: " + item.likes_count);

        aq.id(R.id.textTitle).visible().text(Html.fromHtml(item.getText()));
        aq.id(R.id.textComments).visible().text(String.valueOf(item.comments));
        aq.id(R.id.textLikes).visible().text(String.valueOf(item.likes_count));
        JQuery.d("comments count: " + item.comments);

        ((TextViewIcon) aq.id(R.id.textLikes).getView()).setIcon(R.drawable.ic_menu_like);
        ((TextViewIcon) aq.id(R.id.textComments).getView()).setIcon(R.drawable.ic_action_monolog);

        likedSelf = item.likedSelf;
        // Rebuilds the menu so the like icon follows the likedSelf just stored.
        supportInvalidateOptionsMenu();
    }

	/**
	 * Keeps one JSONObject per album position, with null marking a slot that has not been loaded
	 * yet; getCount is the list size, so placeholders count as pages.
	 */
	class PhotoPagerAdapter extends PagerAdapter {
		protected ArrayList<JSONObject> model;

		public PhotoPagerAdapter() {
            super();
            model = new ArrayList<JSONObject>();
        }

		public void instantiate(JSONObject json) throws JSONException {
			// create placeholders to keep ViewPager happy
			int offset = json.getJSONObject("img").getInt("posInAlbum");
			for (int i = 0; i < offset - 1; i++) {
				model.add(null);
			}


			addItem(json);
			mViewPager.setCurrentItem(model.size());

			setMeta(json);
		}

		public void remove(int position){
			model.remove(position);
			notifyDataSetChanged();
		}
		
		private void addItem(JSONObject json) {
			model.add(json);
			notifyDataSetChanged();
		}
		public JSONObject getItem(int position) {
            return model.get(position);
        }
		/**
		 * Replaces one slot and then checks that photo's neighbours; with update true the page
		 * view already built for that slot is redrawn, otherwise the pager shows the new entry
		 * when it builds the page.
		 */
		public void setItem(int i, JSONObject json, boolean update)
				throws JSONException {
			model.set(i, json);
			JSONObject nav = json.getJSONObject("img").getJSONObject("nav");
			processNav(nav);
			notifyDataSetChanged();
			if (update) {
                updateView(i);
            }
		}

		/**
		 * Finds the page by the tag "img" plus its position set in instantiateItem; if that page
		 * is not built yet nothing happens, and instantiateItem draws it later.
		 */
		private void updateView(int position) throws JSONException {
			PhotoView imageView = (PhotoView) aq.id(mViewPager).getView()
					.findViewWithTag("img" + position);
			if (imageView != null) {
				imageView.setOnPhotoTapListener(PhotoSingle.this);
				String url = model.get(position).getJSONObject("img").getString("url");
				// First sets whatever getCachedImage returns for the url with "/upf" replaced by
				// "/up1", then requests the url itself.
				aq.id(imageView).image(aq.getCachedImage(url.replace("/upf", "/up1")));
				aq.id(imageView)
						.image(url, false, false, 0, 0, new BitmapAjaxCallback() {
							@Override
							public void callback(String url, ImageView iv, Bitmap bm,
									AjaxStatus status) {
								super.callback(url, iv, bm, status);
								// Each finished image load cancels the pending hide and schedules
								// a new one 3000 ms later.
								animationHandler.removeCallbacksAndMessages(null);
								animationHandler.postDelayed(new Runnable() {
									public void run() {
										toggleVisibility(0);
									}
								}, 3000);
							}
						});
			}
		}

		@Override
		public int getCount() {
            return model.size();
        }

		@Override
		public View instantiateItem(ViewGroup container, int position) {
			PhotoView imageView = new PhotoView(container.getContext());
			imageView.setOnPhotoTapListener(PhotoSingle.this);
			// Shows a progress background until an image is set.
			imageView.setImageResource(R.drawable.abs__progress_bg_holo_dark);
			try {
				if (model != null && model.get(position) != null) {
					String url = model.get(position).getJSONObject("img").getString("url");

					aq.id(imageView).image(aq.getCachedImage(url.replace("/upf",
							"/up1")));
					aq.id(imageView).tag("img" + position).image(
							url, false, false, 0, 0, new BitmapAjaxCallback() {
								@Override
								public void callback(String url, ImageView iv, Bitmap bm,
										AjaxStatus status) {
									super.callback(url, iv, bm, status);
									animationHandler.removeCallbacksAndMessages(null);
									animationHandler.postDelayed(new Runnable() {
										public void run() {
											toggleVisibility(0);
										}
									}, 3000);
								}
							});

					JSONObject nav = model.get(position).getJSONObject("img").getJSONObject("nav");
					processNav(nav);
				} else {
					// Empty slots are still tagged so updateView can find and fill this page once
					// the previous-photo reply arrives.
					aq.id(imageView).tag("img" + position);
				}
			} catch (JSONException e) {
				JQuery.e(e);
			}

			container.addView(imageView, ViewPager.LayoutParams.MATCH_PARENT,
					ViewPager.LayoutParams.MATCH_PARENT);
			return imageView;
		}

		/**
		 * Compares the nav ids against the content_ids already loaded and requests only missing
		 * neighbours; an id of 0 means there is no neighbour on that side.
		 */
		private void processNav(JSONObject nav) throws JSONException {
			// check, bild in liste enthalten ist sonst nachladen
			ArrayList<Long> list = new ArrayList<Long>();

			for (int i = 0; i < model.size(); i++) {
				if (model.get(i) != null) {
                    list.add(model.get(i).getJSONObject("img").getLong("content_id"));
                }
			}
			if (nav.getLong("nextImg") != 0 && !list.contains(nav.getLong("nextImg"))) {
				aq.http_get(username + "/photos/show/" + album + "/" + nav.getLong("nextImg")
								+ "/0",
						new JsonCallback(HTTP_GET_MORE_DATA) {
							@Override
							public void callback(String url, JSONObject json,
									AjaxStatus status) {
								if (aq.checkResult(url, json,
										status)) {
									// A next photo is appended at the end, since the list is
									// filled from index 0 up to the last loaded photo.
									addItem(json);
								}
							}
						});
			}

			// Previous photos go back into their null slot by posInAlbum; setItem runs processNav
			// again for them, so the chain walks backwards to the album start.
			if (nav.getLong("prevImg") != 0 && !list.contains(nav.getLong("prevImg"))) {
				aq.http_get(username + "/photos/show/" + album + "/" + nav.getLong("prevImg")
								+ "/0",
						new JsonCallback(HTTP_GET_MORE_DATA) {
							@Override
							public void callback(String url, JSONObject json,
									AjaxStatus status) {
								try {
									if (aq.checkResult(url,
											json, status)) {
										setItem(
												json.getJSONObject("img").getInt("posInAlbum")
														- 1,
												json, true);
									}
								} catch (JSONException e) {
									JQuery.e(e);
								}
							}
						});
			}
		}

		@Override
		public void destroyItem(ViewGroup container, int position, Object object) {
			container.removeView((View) object);
		}

		@Override
		public boolean isViewFromObject(View view, Object object) {
            return view == object;
        }
	}

	public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
	}

	public void onPageScrollStateChanged(int state) {
	}

	/**
	 * Placeholder pages leave the overlay showing the last loaded photo's data until their JSON
	 * arrives.
	 */
	public void onPageSelected(int position) {
		try {
			if (mAdapter.getItem(position) != null) {
				setMeta(mAdapter.getItem(position));
			}
		} catch (JSONException e) {
			JQuery.e(e);
		}
	}
}
