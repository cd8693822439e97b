package de.caldero;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.widget.Toast;

import com.androidquery.callback.AjaxCallback;
import com.androidquery.callback.AjaxStatus;

import de.caldero.single.PhotoUpload;

import helper.JQuery;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import org.holoeverywhere.preference.PreferenceManager;
import org.json.JSONObject;

/**
 * Takes a picture with the camera or picks one from the gallery for an activity or a fragment.
 * The picker is started through the caller, so its result comes back to the caller's
 * onActivityResult, which hands it here. The picture then goes either to the image proxy, whose
 * answer {url} reaches the caller's callback, or into the own gallery through the PhotoUpload
 * dialog.
 */
public class ImageProxy {

	private static final int CAMERA_TO_IMAGEPROXY = 4711;
	private static final int GALLERY_TO_IMAGEPROXY = 4712;
	private static final int CAMERA_TO_GALLERY = 4713;
	private static final int GALLERY_TO_GALLERY = 4714;

	private static final String UPLOAD_URL = "imageproxy/upload";

	private FragmentActivity activity;
	private Fragment fragment;
	private JQuery aq;

	public ImageProxy(FragmentActivity activity, JQuery aq) {
		this.activity = activity;
		this.aq = aq;
	}

	public ImageProxy(Fragment fragment, JQuery aq) {
		this.fragment = fragment;
		this.aq = aq;
	}

	public void uploadFromCameraToImageProxy() {
		startCamera(CAMERA_TO_IMAGEPROXY);
	}

	public void uploadFromGalleryToImageProxy() {
		startGallery(GALLERY_TO_IMAGEPROXY);
	}

	public void uploadFromCameraToGallery() {
		startCamera(CAMERA_TO_GALLERY);
	}

	public void uploadFromGalleryToGallery() {
		startGallery(GALLERY_TO_GALLERY);
	}

	/**
	 * Returns true when the result belongs to one of the pickers started here. A picture for the
	 * image proxy is uploaded and the answer goes to callback; a picture for the gallery is handed
	 * to onActivityResultForGalleryUpload.
	 */
	public boolean onActivityResult(int requestCode, int resultCode, Intent data, AjaxCallback<JSONObject> callback) {
		if (requestCode == CAMERA_TO_GALLERY || requestCode == GALLERY_TO_GALLERY) {
			return onActivityResultForGalleryUpload(requestCode, resultCode, data, callback);
		}
		if (requestCode != CAMERA_TO_IMAGEPROXY && requestCode != GALLERY_TO_IMAGEPROXY) {
			return false;
		}
		if (resultCode == Activity.RESULT_OK) {
			String path = null;
			if (requestCode == CAMERA_TO_IMAGEPROXY) {
				path = getCameraFile().getPath();
			} else if (data != null && data.getData() != null) {
				path = copyToFile(data.getData());
			}
			if (path != null) {
				aq.http_post_multipart(UPLOAD_URL, null, path, callback);
			}
		}
		return true;
	}

	/**
	 * Returns true when the result belongs to a gallery upload started here. The picture opens in
	 * the PhotoUpload dialog; once it is uploaded, callback is called (without an answer).
	 */
	public boolean onActivityResultForGalleryUpload(int requestCode, int resultCode, Intent data, final AjaxCallback<JSONObject> callback) {
		if (requestCode != CAMERA_TO_GALLERY && requestCode != GALLERY_TO_GALLERY) {
			return false;
		}
		if (resultCode == Activity.RESULT_OK) {
			String uri = null;
			if (requestCode == CAMERA_TO_GALLERY) {
				uri = getCameraFile().getPath();
			} else if (data != null && data.getData() != null) {
				uri = data.getData().toString();
			}
			if (uri != null) {
				PhotoUpload upload = new PhotoUpload();
				Bundle args = new Bundle();
				args.putString("uri", uri);
				args.putString("username", PreferenceManager.getDefaultSharedPreferences(getContext()).getString("login", ""));
				upload.setArguments(args);
				upload.setOnDismissListener(new DialogInterface.OnDismissListener() {
					@Override
					public void onDismiss(DialogInterface dialog) {
						callback.callback(null, null, new AjaxStatus());
					}
				});
				// The result may arrive before the activity is resumed, where commit() throws.
				getActivity().getSupportFragmentManager().beginTransaction().add(upload, "photo").commitAllowingStateLoss();
			}
		}
		return true;
	}

	private void startCamera(int requestCode) {
		Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
		intent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(getCameraFile()));
		startForResult(intent, requestCode);
	}

	private void startGallery(int requestCode) {
		startForResult(new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI), requestCode);
	}

	private void startForResult(Intent intent, int requestCode) {
		try {
			if (fragment != null) {
				fragment.startActivityForResult(intent, requestCode);
			} else {
				activity.startActivityForResult(intent, requestCode);
			}
		} catch (ActivityNotFoundException e) {
			Toast.makeText(getContext(), R.string.no_activity_found, Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * The camera writes its picture here, into the app's folder on the external storage.
	 */
	private File getCameraFile() {
		File dir = getContext().getExternalFilesDir(null);
		if (dir == null) {
			dir = getContext().getCacheDir();
		}
		return new File(dir, "camera.jpg");
	}

	/**
	 * Copies a picked picture into a file for the upload, which reads a file path. Returns null
	 * (after a toast) when the picture cannot be read.
	 */
	private String copyToFile(Uri uri) {
		File file = new File(getContext().getCacheDir(), "imageproxy.jpg");
		try {
			InputStream in = getContext().getContentResolver().openInputStream(uri);
			OutputStream out = new FileOutputStream(file);
			try {
				byte[] buffer = new byte[8192];
				int read;
				while ((read = in.read(buffer)) > 0) {
					out.write(buffer, 0, read);
				}
			} finally {
				in.close();
				out.close();
			}
			return file.getPath();
		} catch (IOException e) {
			JQuery.e(e);
			Toast.makeText(getContext(), R.string.photo_couldnotcreate, Toast.LENGTH_LONG).show();
			return null;
		}
	}

	private FragmentActivity getActivity() {
		return fragment != null ? fragment.getActivity() : activity;
	}

	private Context getContext() {
		return getActivity();
	}
}
