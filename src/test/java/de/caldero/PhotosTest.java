/*
 * Robolectric tests of the photo features: uploads to the photo grid and the feed, album
 * switching, the single-photo viewer's menu, and profile pictures by camera, crop and gallery.
 * They also cover images shared or linked into the app, and failures without a session or network.
 * Pictures are small JPEGs written with ImageIO into the cache dir. Camera and picker results are
 * faked by writing the EXTRA_OUTPUT file with snap and handing a result back with receiveResult,
 * while crop runs the crop activity for real. Most steps end in waitFor on a callable from the
 * helpers at the bottom, since grids, texts and thumbnails change only after background requests.
 */
package de.caldero;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.DownloadManager;
import android.content.ClipboardManager;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Looper;
import android.provider.MediaStore;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import apistub.ApiServer;
import apistub.Stored;

import com.androidquery.AQuery;
import com.androidquery.callback.AjaxCallback;
import com.jaumo.cropimage.CropImage;

import de.caldero.misc.About;
import de.caldero.misc.IntentReceiver;
import de.caldero.navigation.Photoslist;
import de.caldero.navigation.ProfilePager;
import de.caldero.single.PhotoSingle;

import helper.UserContext;
import helper.Utils;

import java.awt.image.BufferedImage;
import java.io.File;
import java.net.URL;
import java.util.concurrent.Callable;

import javax.imageio.ImageIO;

import org.holoeverywhere.app.AlertDialog;
import org.holoeverywhere.preference.PreferenceManager;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class PhotosTest extends ApiTest {

	/** J23: a gallery picture uploaded from the own photos tab shows in the grid and the viewer. */
	@Test
	public void galleryPictureGoesIntoTheGridAndTheViewer() throws Exception {
		login("anna", "anna123");
		// onItemClick at position 0 leads to the profile fragment, whose second tab photosTab
		// selects; the grid starts with three photos.
		MainNavigation main = Robolectric.buildActivity(MainNavigation.class).setup().get();
		main.onItemClick(null, null, 0, 0);
		final GridView grid = grid(photosTab(main));
		waitFor(count(grid, 3));

		// Item -3 starts a pick; the picked file comes back as the result's data and opens the
		// upload dialog, and sending it makes the grid's fourth cell.
		shadowOf(main).clickMenuItem(-3);
		IntentForResult pick = shadowOf(main).getNextStartedActivityForResult();
		assertEquals(Intent.ACTION_PICK, pick.intent.getAction());
		shadowOf(main).receiveResult(pick.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(jpeg("picked.jpg"))));
		send(uploadDialog(), "Hafen");
		waitFor(count(grid, 4));

		// The newest photo is cell 0; its overlay starts PhotoSingle, which must show the title
		// typed into the dialog.
		grid.getChildAt(0).findViewById(R.id.imageOverlay).performClick();
		PhotoSingle single = open(PhotoSingle.class, shadowOf(main).getNextStartedActivity()).get();
		waitFor(text(single, R.id.textTitle, "Hafen"));
	}

	/** J23: after a reload the grid pages again from its first page. */
	@Test
	public void gridPagesAgainAfterAReload() throws Exception {
		login("anna", "anna123");
		// copyPhoto gives the account enough photos for more than one page: each pass waits for at
		// least 20 cells, and after the next page 23.
		Stored.copyPhoto(1, 20);
		MainNavigation main = Robolectric.buildActivity(MainNavigation.class).setup().get();
		main.onItemClick(null, null, 0, 0);
		Photoslist photos = photosTab(main);
		final GridView grid = grid(photos);
		// The loop runs twice: menu item 1699 empties the grid, and the second pass must page the
		// same way from the start again.
		for (int i = 0; i < 2; i++) {
			waitFor(() -> grid.getAdapter() != null && grid.getAdapter().getCount() >= 20);
			// scrolled to the end (where the whole first page is in view, the grid goes on by itself)
			photos.scrolledBottom();
			waitFor(count(grid, 23));
			shadowOf(main).clickMenuItem(1699);
			assertEquals(0, grid.getAdapter().getCount());
		}
	}

	/** J23 from the feed menu: a camera picture goes through ImageProxy and PhotoUpload into the feed. */
	@Test
	public void cameraPictureFromTheFeedMenuAppearsInTheFeed() throws Exception {
		// Registered before the camera runs so the platform finds a provider for the media
		// authority when it handles the camera's file.
		Robolectric.setupContentProvider(MediaScanner.class, MediaStore.AUTHORITY);
		login("anna", "anna123");
		MainNavigation main = Robolectric.buildActivity(MainNavigation.class).setup().get();
		final ListView feed = (ListView) fragment(main, "feed").getView().findViewById(R.id.list);
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return feed.getAdapter() != null && feed.getAdapter().getCount() > 0;
			}
		});
		// Item -2 of the feed screen starts the camera; snap writes the picture before the result
		// comes back without a data intent.
		shadowOf(main).clickMenuItem(-2);
		IntentForResult camera = shadowOf(main).getNextStartedActivityForResult();
		assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.intent.getAction());
		snap(camera.intent);
		shadowOf(main).receiveResult(camera.intent, Activity.RESULT_OK, null);
		send(uploadDialog(), "Kamera");
		// The upload first shows as a fourth photo on the server; then the feed's first item must
		// carry that photo's id with the 1___ prefix as socialObjectId.
		waitFor(new Callable<Boolean>() {
			public Boolean call() throws Exception {
				return ApiTest.call("anna/photos/0").getJSONArray("photos").length() == 4;
			}
		});
		final String id = "1___" + call("anna/photos/0").getJSONArray("photos").getJSONObject(0).getString("id");
		waitFor(new Callable<Boolean>() {
			public Boolean call() throws Exception {
				return ((JSONObject) feed.getAdapter().getItem(0)).getString("socialObjectId").equals(id);
			}
		});
	}

	/** Albums: the action bar list switches the grid to one album. */
	@Test
	public void albumListSwitchesTheGrid() throws Exception {
		login("anna", "anna123");
		MainNavigation main = Robolectric.buildActivity(MainNavigation.class).setup().get();
		main.onItemClick(null, null, 0, 0);
		GridView grid = grid(photosTab(main));
		waitFor(count(grid, 3));
		// The action bar list has three entries, and entry 1 switches the grid to an album with
		// one photo.
		assertEquals(3, main.getSupportActionBar().getNavigationItemCount());
		main.getSupportActionBar().setSelectedNavigationItem(1);
		waitFor(count(grid, 1));
	}

	/** The viewer's menu: like, comments, share, download and delete of an own photo. */
	@Test
	public void viewerLikesSharesDownloadsAndDeletes() throws Exception {
		login("anna", "anna123");
		PhotoSingle single = open(PhotoSingle.class, new Intent(app(), PhotoSingle.class).putExtra("id", "201")
				.putExtra("album", "11").putExtra("username", "anna")).get();
		// Likes go from 2 to 3 after item 10, and the server reports likedSelf.
		waitFor(text(single, R.id.textLikes, "2"));
		shadowOf(single).clickMenuItem(10);
		waitFor(text(single, R.id.textLikes, "3"));
		assertTrue(call("anna/photos/show/11/201/0").getBoolean("likedSelf"));

		// The bottom overlay starts the comments screen for the photo's social object, 1___201.
		single.findViewById(R.id.relOverlayBottom).performClick();
		Intent comments = shadowOf(single).getNextStartedActivity();
		assertEquals("Profile_Photos_Photo", comments.getStringExtra("socialObject_type"));
		assertEquals("1___201", comments.getStringExtra("socialObject_id"));

		// Item 3 starts a chooser whose inner intent carries the photo's public URL; item 2 queues
		// exactly one download.
		shadowOf(single).clickMenuItem(3);
		Intent share = shadowOf(single).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(app().getString(R.string.base_normal) + "/anna/photos/photo/11/201/", share.getStringExtra(Intent.EXTRA_TEXT));

		shadowOf(single).clickMenuItem(2);
		DownloadManager dm = (DownloadManager) app().getSystemService(Context.DOWNLOAD_SERVICE);
		assertEquals(1, shadowOf(dm).getRequestCount());

		// Item 0 plus the dialog's positive button deletes: the result names photo 201, and the
		// server answers errorMsg for it.
		shadowOf(single).clickMenuItem(0);
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		waitFor(result(single));
		assertEquals("201", shadowOf(single).getResultIntent().getStringExtra("id"));
		assertTrue(call("anna/photos/show/11/201/0").has("errorMsg"));
	}

	/** J23: "set as profile picture" crops the large picture and the drawer shows the new one. */
	@Test
	public void viewerSetsTheCroppedPhotoAsProfilePicture() throws Exception {
		login("anna", "anna123");
		MainNavigation main = Robolectric.buildActivity(MainNavigation.class).setup().get();
		// The thumbnail before the change; thumbnailChange waits for a different one.
		String before = UserContext.getInstance().getUser().getThumbnail();
		PhotoSingle single = open(PhotoSingle.class, new Intent(app(), PhotoSingle.class).putExtra("id", "203")
				.putExtra("album", "12").putExtra("username", "anna")).get();
		waitFor(text(single, R.id.textTitle, "Mit Ben"));
		// Item 4 leads to the crop screen; the new profile picture read from its URL is 480 by
		// 480.
		shadowOf(single).clickMenuItem(4);
		crop(single);
		final String now = thumbnailChange(before);
		BufferedImage pic = ImageIO.read(new URL(now));
		assertEquals(480, pic.getWidth());
		assertEquals(480, pic.getHeight());
	}

	/** J20: a camera picture goes through the crop screen and ProfilePicUpload into drawer and header. */
	@Test
	public void cameraPictureBecomesTheProfilePicture() throws Exception {
		// The camera path here needs mounted external storage and the media provider that resolves
		// the camera's file.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		Robolectric.setupContentProvider(MediaScanner.class, MediaStore.AUTHORITY);
		login("anna", "anna123");
		ActivityController<MainNavigation> c = Robolectric.buildActivity(MainNavigation.class).setup();
		MainNavigation main = c.get();
		String before = UserContext.getInstance().getUser().getThumbnail();
		main.onItemClick(null, null, 0, 0);
		ProfilePager profile = (ProfilePager) fragment(main, "profile");
		final ImageView header = (ImageView) profile.getView().findViewById(R.id.imgPic);
		// Before the change, the profile header's AQuery URL tag is the old thumbnail.
		waitFor(tag(header, before));

		// Item 17 starts the camera for result.
		shadowOf(main).clickMenuItem(17);
		IntentForResult camera = shadowOf(main).getNextStartedActivityForResult();
		assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.intent.getAction());
		// the camera covers the profile, which stops and starts again on the way back
		c.pause().stop();
		// snap writes the picture while the activity is stopped, and the result arrives after it
		// has resumed.
		snap(camera.intent);
		c.restart().start().resume();
		shadowOf(main).receiveResult(camera.intent, Activity.RESULT_OK, null);
		// The cropped picture is sent without a title; the header's tag then becomes the new
		// thumbnail URL, and that image is 600 by 600.
		crop(main);
		send(uploadDialog(), null);
		String now = thumbnailChange(before);
		waitFor(tag(header, now));
		BufferedImage pic = ImageIO.read(new URL(now));
		assertEquals(600, pic.getWidth());
		assertEquals(600, pic.getHeight());
	}

	/** J20 from the gallery: a picker that crops writes the picture, which goes to ProfilePicUpload. */
	@Test
	public void croppedGalleryPictureBecomesTheProfilePicture() throws Exception {
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		login("anna", "anna123");
		MainNavigation main = Robolectric.buildActivity(MainNavigation.class).setup().get();
		String before = UserContext.getInstance().getUser().getThumbnail();
		main.onItemClick(null, null, 0, 0);
		fragment(main, "profile");
		shadowOf(main).clickMenuItem(19);
		IntentForResult pick = shadowOf(main).getNextStartedActivityForResult();
		// Item 19's picker intent carries crop as the string true; snap writes to its
		// EXTRA_OUTPUT, and the result's data is a content Uri.
		assertEquals("true", pick.intent.getStringExtra("crop"));
		snap(pick.intent);
		shadowOf(main).receiveResult(pick.intent, Activity.RESULT_OK, new Intent().setData(Uri.parse("content://media/1")));
		send(uploadDialog(), null);
		// Here only the thumbnail change and its match with the server's 400 userpic are checked.
		thumbnailChange(before);
	}

	/** J37: an image shared into the app opens PhotoUpload, which uploads it into a chosen album. */
	@Test
	public void sharedImageIsUploadedIntoTheChosenAlbum() throws Exception {
		login("anna", "anna123");
		// IntentReceiver takes the share and starts MainNavigation with it, which shows the upload
		// dialog.
		Intent share = new Intent(Intent.ACTION_SEND).setType("image/jpeg").putExtra(Intent.EXTRA_STREAM,
				Uri.fromFile(jpeg("shared.jpg")));
		IntentReceiver receiver = Robolectric.buildActivity(IntentReceiver.class, share).setup().get();
		MainNavigation main = Robolectric.buildActivity(MainNavigation.class, shadowOf(receiver).getNextStartedActivity())
				.setup().get();
		AlertDialog upload = uploadDialog();
		((android.widget.CheckBox) upload.findViewById(R.id.checkBoxFolder)).setChecked(true);
		send(upload, "Geteilt");
		AlertDialog albums = shown(true);
		assertEquals("Freunde (1)", albums.getListView().getAdapter().getItem(1).toString());
		shadowOf(albums.getListView()).performItemClick(1);
		waitFor(new Callable<Boolean>() {
			public Boolean call() throws Exception {
				return ApiTest.call("anna/photos/0?albumid=12").getJSONArray("photos").length() == 2;
			}
		});
		assertEquals("Geteilt", call("anna/photos/0?albumid=12").getJSONArray("photos").getJSONObject(0).getString("title"));
	}

	/** The upload dialog: an unreadable picture does not turn; a failed login on sending leads to the login. */
	@Test
	public void uploadDialogWithAnUnreadablePictureAndAFailedLogin() throws Exception {
		login("anna", "anna123");
		// The shared file does not exist: the dialog still opens, and the tap on rotate must pass
		// without an exception.
		share(new File(app().getCacheDir(), "weg.jpg"));
		uploadDialog().findViewById(R.id.imageRotate).performClick();

		MainNavigation main = share(jpeg("shared.jpg"));
		AlertDialog upload = uploadDialog();
		// meanwhile the session ran out and the password was changed elsewhere
		PreferenceManager.getDefaultSharedPreferences(app()).edit().putString("sessionId", "abgelaufen")
				.putString("password", Utils.encrypt("geaendert")).commit();
		send(upload, "Hafen");
		// With the expired session and changed password, sending ends in the wrong-input toast and
		// a start of Splash.
		waitFor(() -> ShadowToast.showedToast(app().getString(R.string.caldero_wronginput)));
		assertEquals(Splash.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
	}

	/** Without network the album list and the large picture fail with a message. */
	@Test
	public void uploadAndProfilePictureWithoutNetwork() throws Exception {
		login("anna", "anna123");
		PhotoSingle single = open(PhotoSingle.class, new Intent(app(), PhotoSingle.class).putExtra("id", "203")
				.putExtra("album", "12").putExtra("username", "anna")).get();
		waitFor(text(single, R.id.textTitle, "Mit Ben"));
		share(jpeg("shared.jpg"));
		AlertDialog upload = uploadDialog();
		((android.widget.CheckBox) upload.findViewById(R.id.checkBoxFolder)).setChecked(true);
		settle();
		// the address of the large picture comes, then the network goes away
		shadowOf(single).clearNextStartedActivities();
		shadowOf(single).clickMenuItem(4);
		// The sleep and the loop on AjaxCallback's active count wait until running requests are
		// done, so only what follows meets the stopped server.
		Thread.sleep(100);
		while (AjaxCallback.getActiveCount() > 0)
			Thread.sleep(10);
		ApiServer.stop();
		waitFor(() -> ShadowToast.showedToast(app().getString(R.string.unknownerror)));
		// After the error toast, no crop screen is started for result.
		assertNull(shadowOf(single).getNextStartedActivityForResult());
		send(upload, "Hafen");
		// The upload request meets the stopped server, and its toast carries the connection error
		// containing refused.
		waitFor(() -> ShadowToast.getTextOfLatestToast().contains("refused"));
	}

	/** Replies that come after a swipe go to the photo they were asked for; a page still loading takes no report. */
	@Test
	public void viewerRepliesAfterASwipeGoToTheirPhoto() throws Exception {
		login("anna", "anna123");
		// the second photo of its album; the first comes into page 0
		PhotoSingle single = open(PhotoSingle.class, new Intent(app(), PhotoSingle.class).putExtra("id", "201")
				.putExtra("album", "11").putExtra("username", "anna")).get();
		ViewPager pager = (ViewPager) single.findViewById(R.id.viewPager);
		waitFor(text(single, R.id.textLikes, "2"));
		settle();
		// The like and the swipe to page 0 happen in one block synchronized on ApiServer.class.
		// Afterwards page 0 shows 0 likes and page 1 shows 3, so the reply went to the photo it
		// was asked for.
		synchronized (ApiServer.class) {
			shadowOf(single).clickMenuItem(10);
			pager.setCurrentItem(0);
		}
		settle();
		assertEquals("0", ((TextView) single.findViewById(R.id.textLikes)).getText().toString());
		pager.setCurrentItem(1);
		assertEquals("3", ((TextView) single.findViewById(R.id.textLikes)).getText().toString());
		// The delete works the same way: confirmed, then swiped away, and the result still names
		// photo 201.
		synchronized (ApiServer.class) {
			shadowOf(single).clickMenuItem(0);
			((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
			shadowOf(Looper.getMainLooper()).idle();
			pager.setCurrentItem(0);
		}
		waitFor(result(single));
		assertEquals("201", shadowOf(single).getResultIntent().getStringExtra("id"));

		login("ben", "ben123");
		PhotoSingle other = open(PhotoSingle.class, new Intent(app(), PhotoSingle.class).putExtra("id", "202")
				.putExtra("album", "0").putExtra("username", "anna")).get();
		// the photo is answered; the one before it, a placeholder page until then, is held back
		Thread.sleep(100);
		// Requests are waited out before the lock is taken, so the photo itself is answered while
		// the page before it is still a placeholder.
		while (AjaxCallback.getActiveCount() > 0)
			Thread.sleep(10);
		synchronized (ApiServer.class) {
			waitFor(text(other, R.id.textTitle, "Sonnenuntergang"));
			((ViewPager) other.findViewById(R.id.viewPager)).setCurrentItem(0);
			// Item 17 on that placeholder page must not throw.
			shadowOf(other).clickMenuItem(17);
		}
	}

	/** J43 and photo links: caldero:// links to pictures open the picture viewers. */
	@Test
	public void pictureLinksOpenTheirViewers() throws Exception {
		login("anna", "anna123");
		IntentReceiver link = Robolectric.buildActivity(IntentReceiver.class,
				new Intent(Intent.ACTION_VIEW, Uri.parse("caldero://i.kw.cx/abc.jpg"))).setup().get();
		Intent next = shadowOf(link).getNextStartedActivity();
		assertEquals("inetpic", next.getStringExtra("modus"));
		About about = Robolectric.buildActivity(About.class, next).setup().get();
		WebView web = find((ViewGroup) about.getWindow().getDecorView(), WebView.class);
		assertTrue(shadowOf(web).getLastLoadDataWithBaseURL().data.contains("<img src=\"http://i.kw.cx/abc.jpg\""));
		// Item 1024 copies the http address to the clipboard; item 1025 starts a chooser whose
		// inner intent views it.
		shadowOf(about).clickMenuItem(1024);
		ClipboardManager clip = (ClipboardManager) app().getSystemService(Context.CLIPBOARD_SERVICE);
		assertEquals("http://i.kw.cx/abc.jpg", clip.getPrimaryClip().getItemAt(0).getText().toString());
		shadowOf(about).clickMenuItem(1025);
		Intent view = shadowOf(about).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Uri.parse("http://i.kw.cx/abc.jpg"), view.getData());

		link = Robolectric.buildActivity(IntentReceiver.class,
				new Intent(Intent.ACTION_VIEW, Uri.parse("caldero://anna/photos/photo/11/202"))).setup().get();
		// A link with a photo path opens PhotoSingle directly.
		PhotoSingle single = open(PhotoSingle.class, shadowOf(link).getNextStartedActivity()).get();
		waitFor(text(single, R.id.textTitle, "Sonnenuntergang"));
	}

	/**
	 * The device's media scanner: for a target below 30 the platform asks it to turn a camera's
	 * file Uri into a content Uri. This one keeps the file Uri.
	 */
	public static class MediaScanner extends ContentProvider {
		@Override
		public Bundle call(String method, String arg, Bundle extras) {
			Bundle out = new Bundle();
			out.putParcelable(Intent.EXTRA_STREAM, Uri.fromFile(new File(arg)));
			return out;
		}

		public boolean onCreate() {
			return true;
		}

		public Cursor query(Uri uri, String[] p, String s, String[] a, String o) {
			return null;
		}

		public String getType(Uri uri) {
			return null;
		}

		public Uri insert(Uri uri, ContentValues values) {
			return null;
		}

		public int delete(Uri uri, String s, String[] a) {
			return 0;
		}

		public int update(Uri uri, ContentValues values, String s, String[] a) {
			return 0;
		}
	}

	/** Runs the crop screen the activity started and hands its result back. */
	private static void crop(final Activity from) throws Exception {
		// Polls for the started activity, asserts it is CropImage and builds it from that intent.
		// It then presses the Button that find locates in its window and passes the crop screen's
		// result code and intent back to the starter.
		final IntentForResult[] next = new IntentForResult[1];
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return (next[0] = shadowOf(from).getNextStartedActivityForResult()) != null;
			}
		});
		IntentForResult started = next[0];
		assertEquals(CropImage.class.getName(), started.intent.getComponent().getClassName());
		CropImage crop = Robolectric.buildActivity(CropImage.class, started.intent).setup().get();
		find((ViewGroup) crop.getWindow().getDecorView(), Button.class).performClick();
		assertTrue(crop.isFinishing());
		shadowOf(from).receiveResult(started.intent, shadowOf(crop).getResultCode(), shadowOf(crop).getResultIntent());
	}

	/** Waits until the drawer's picture (the session's user) differs from before; returns it. */
	private static String thumbnailChange(final String before) throws Exception {
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return !before.equals(UserContext.getInstance().getUser().getThumbnail());
			}
		});
		String now = UserContext.getInstance().getUser().getThumbnail();
		// The new thumbnail must equal the 400 entry of the account's userpic on the server.
		assertEquals(now, call("anna").getJSONObject("vcard").getJSONObject("userpic").getString("400"));
		return now;
	}

	/** The camera (or a picker that crops) writes its picture to EXTRA_OUTPUT. */
	private static void snap(Intent intent) throws Exception {
		Uri out = intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
		// Writes a fresh JPEG to the path of EXTRA_OUTPUT; an intent without that extra fails with
		// a NullPointerException.
		ImageIO.write(ImageIO.read(jpeg("camera.jpg")), "jpg", new File(out.getPath()));
	}

	/** Another app shares the picture; MainNavigation opens the upload dialog with it. */
	private static MainNavigation share(File picture) {
		// IntentReceiver turns the share into a start of MainNavigation, which is built from that
		// started intent.
		Intent share = new Intent(Intent.ACTION_SEND).setType("image/jpeg").putExtra(Intent.EXTRA_STREAM, Uri.fromFile(picture));
		IntentReceiver receiver = Robolectric.buildActivity(IntentReceiver.class, share).setup().get();
		return Robolectric.buildActivity(MainNavigation.class, shadowOf(receiver).getNextStartedActivity()).setup().get();
	}

	/** Fills in the upload dialog's title (if given) and presses send. */
	private static void send(AlertDialog dialog, String title) {
		// A null title leaves the field as it is, as the profile picture tests send it.
		if (title != null)
			((EditText) dialog.findViewById(R.id.editTitle)).setText(title);
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
	}

	/** The shown PhotoUpload or ProfilePicUpload dialog (both have the rotate button). */
	private static AlertDialog uploadDialog() throws Exception {
		return shown(false);
	}

	/** Waits for a shown dialog: a chooser list, or else one with the rotate button. */
	private static AlertDialog shown(final boolean list) throws Exception {
		final AlertDialog[] found = new AlertDialog[1];
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				// Scans every dialog shown so far, and the last showing match wins. With list set,
				// an AlertDialog matches if it has a list view; otherwise it matches if it
				// contains the rotate button.
				for (android.app.Dialog d : ShadowDialog.getShownDialogs())
					if (d.isShowing() && d instanceof AlertDialog && (list ? ((AlertDialog) d).getListView() != null
							: d.findViewById(R.id.imageRotate) != null))
						found[0] = (AlertDialog) d;
				return found[0] != null;
			}
		});
		return found[0];
	}

	private static Photoslist photosTab(MainNavigation main) throws Exception {
		ProfilePager profile = (ProfilePager) fragment(main, "profile");
		final ViewPager pager = (ViewPager) profile.getView().findViewById(R.id.pager);
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return pager.getAdapter() != null && pager.getAdapter().getCount() > 1;
			}
		});
		// The user taps the second tab.
		((ViewGroup) ((ViewGroup) profile.getView().findViewById(R.id.indicator)).getChildAt(0)).getChildAt(1).performClick();
		// Asks the adapter for page 1's fragment; the wait covers its view being created.
		final Photoslist photos = (Photoslist) pager.getAdapter().instantiateItem(pager, 1);
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return photos.getView() != null;
			}
		});
		return photos;
	}

	private static GridView grid(Photoslist photos) {
		return (GridView) photos.getView().findViewById(R.id.ImageGrid);
	}

	private static Fragment fragment(final MainNavigation main, final String tag) throws Exception {
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				// Looked up by tag on every check; the fragment counts only once its view exists.
				Fragment f = main.getSupportFragmentManager().findFragmentByTag(tag);
				return f != null && f.getView() != null;
			}
		});
		return main.getSupportFragmentManager().findFragmentByTag(tag);
	}

	private static Callable<Boolean> count(final GridView grid, final int n) {
		return new Callable<Boolean>() {
			public Boolean call() {
				return grid.getAdapter() != null && grid.getAdapter().getCount() == n;
			}
		};
	}

	private static Callable<Boolean> text(final Activity a, final int id, final String text) {
		return new Callable<Boolean>() {
			public Boolean call() {
				return ((TextView) a.findViewById(id)).getText().toString().equals(text);
			}
		};
	}

	private static Callable<Boolean> tag(final View v, final String url) {
		return new Callable<Boolean>() {
			public Boolean call() {
				// Compares with the URL kept under AQuery's TAG_URL; a view without that tag gives
				// false rather than an exception.
				return url.equals(v.getTag(AQuery.TAG_URL));
			}
		};
	}

	private static Callable<Boolean> result(final Activity a) {
		return new Callable<Boolean>() {
			public Boolean call() {
				return shadowOf(a).getResultIntent() != null;
			}
		};
	}

	/** A small JPEG, as a camera or gallery hands it over. */
	private static File jpeg(String name) throws Exception {
		// A 120x90 picture with a filled 50x40 rectangle at 10,10, written under the given name in
		// the cache dir.
		BufferedImage im = new BufferedImage(120, 90, BufferedImage.TYPE_INT_RGB);
		im.getGraphics().fillRect(10, 10, 50, 40);
		File f = new File(app().getCacheDir(), name);
		ImageIO.write(im, "jpg", f);
		return f;
	}
}
