/*
 * Shows a dialog that previews a local photo file, lets the user turn it in quarter steps and
 * uploads it as a user's profile picture. The file path comes from the "uri" argument, or the
 * field default if that key is absent. Each rotate tap turns the preview bitmap and advances
 * mHochkant. On send, the file on disk is rewritten through Image.resizeAndRotate using mHochkant
 * * 90 degrees and then posted to "/<username>/photo/upload". On success the file is deleted, the
 * dialog closes and the registered dismiss listener is called; discard deletes the file and
 * closes.
 */
package de.caldero.single;

import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.Toast;

import de.caldero.R;
import de.caldero.mapi.User;

import helper.HTTPHelper;
import helper.Image;
import helper.Toaster;
import helper.neu.CalderoDialogFragment;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;

import org.holoeverywhere.app.AlertDialog;
import org.holoeverywhere.app.Dialog;
import org.holoeverywhere.app.ProgressDialog;
import org.holoeverywhere.preference.PreferenceManager;
import org.json.JSONException;
import org.json.JSONObject;

public class ProfilePicUpload extends CalderoDialogFragment implements DialogInterface.OnDismissListener {
	/**
	 * Path of the photo file on disk, read by the preview, the discard button and upload alike.
	 */
	protected String PHOTO_URI = "tempimg.jpg";
	/**
	 * Type handed to GsonCallback for the upload response.
	 */
	class UserResponse {
		User user;

		User getUser() {
			return user;
		}
	}

	// number of 90 degree clockwise rotations applied to the preview (0-3)
	protected int mHochkant = 0;
	/**
	 * Preview bitmap; it stays null when the file is missing or cannot be opened, and the rotate
	 * button then does nothing.
	 */
	protected Bitmap thumb = null;
	protected SharedPreferences settings;
	protected ProgressDialog progressSend;

	/**
	 * Optional listener called with a null dialog after a successful upload; it is set through
	 * setOnDismissListener.
	 */
	protected DialogInterface.OnDismissListener dismissListener;

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		AlertDialog.Builder builder = new AlertDialog.Builder(
				getActivity(), R.style.Holo_Theme_Dialog_Alert);
		View v = View.inflate(getSupportActivity(),
				R.layout.profilepicuploaddialog, null);
		setRootView(v);

		// getArguments() must be non-null here.
		if (getArguments().containsKey("uri"))
			PHOTO_URI = getArguments().getString("uri");

		settings = PreferenceManager
				.getDefaultSharedPreferences(getSupportActivity());
		final Toaster toaster = new Toaster();
		final ImageView imgThumb = (ImageView) v.findViewById(R.id.image);
		// Decoding is posted to the view's queue, so it runs later on the UI thread and not inside
		// onCreateDialog.
		imgThumb.post(new Runnable() {
			public void run() {
				InputStream is = null;
				InputStream isf = null;
				try {
					String photo_uri = "";
					if (PHOTO_URI == null) {
						toaster.toast(getSupportActivity(),
								getString(R.string.photo_couldnotcreate), Toast.LENGTH_LONG)
								.show();
						return;
					}
					File photo = new File(PHOTO_URI);
					if (photo.exists())
						photo_uri = PHOTO_URI;
					else {
						toaster.toast(getSupportActivity(),
								getString(R.string.photo_couldnotcreate), Toast.LENGTH_LONG)
								.show();
						return;
					}

					// one stream to read the bounds, a second one to decode the bitmap
					is = new FileInputStream(photo_uri);
					isf = new FileInputStream(photo_uri);
					// The options computed from the first stream with an 800 by 800 target decide
					// how the second stream is decoded.
					BitmapFactory.Options bmOpts = HTTPHelper.getOptions(is,
							800, 800);

					thumb = BitmapFactory.decodeStream(isf, null, bmOpts);
					imgThumb.setImageBitmap(thumb);
				} catch (FileNotFoundException e) {
					Log.e("CALDERO!", "", e);
				} finally {
					if (is != null)
						try {
							is.close();
						} catch (IOException e) {
						}
					if (isf != null)
						try {
							isf.close();
						} catch (IOException e) {
						}
				}
			}
		});
		View.OnClickListener rotateNormal = new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (thumb != null) {
					Matrix matrix = new Matrix();
					// Each tap turns the current preview a further 90 degrees, so four taps bring
					// back the starting orientation.
					matrix.postRotate(90);
					thumb = Bitmap
							.createBitmap(thumb, 0, 0, thumb.getWidth(),
									thumb.getHeight(), matrix, true);
					imgThumb.setImageBitmap(thumb);
					// Keeps the count in step with the preview, with 3 wrapping to 0; for example,
					// five taps leave mHochkant at 1, which means 90 degrees at upload.
					switch (mHochkant) {
					case 0:
						mHochkant = 1;
						break;
					case 1:
						mHochkant = 2;
						break;
					case 2:
						mHochkant = 3;
						break;
					case 3:
						mHochkant = 0;
						break;
					}

				}
			}
		};
		v.findViewById(R.id.imageRotate).setOnClickListener(rotateNormal);

		builder.setView(v);

		builder.setPositiveButton(R.string.lay_sendlabel,
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						// The "username" argument becomes part of the upload URL path.
						String username = getArguments().getString("username");
						upload(username);
					}

				});
		builder.setNegativeButton(R.string.about_discardlabel,
				new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {

						// Discarding deletes the photo file before the dialog closes.
						File photo = new File(PHOTO_URI);
						if (photo.exists()) {
							photo.delete();
						}

						dismiss();
					}
				});
		return builder.create();
	}

	/**
	 * Shows a cancelable progress dialog, rewrites the file at PHOTO_URI with the resized and
	 * rotated image, and then posts that file as the "image" parameter. An IOException during the
	 * rewrite is swallowed, and the upload still sends whatever is on disk.
	 */
	private void upload(String username) {
		try {
			progressSend = ProgressDialog.show(getSupportActivity(), null,
					getSupportActivity().getString(R.string.sendingdata));
			progressSend.setCancelable(true);

			try {
				FileInputStream in = new FileInputStream(PHOTO_URI);

				Image image = new Image();
				ByteArrayOutputStream byteArray;
				try {
					// The rotation comes from the tap count, so mHochkant 3 gives 270 degrees; the
					// file is processed again and the preview bitmap is not what gets sent.
					byteArray = image.resizeAndRotate(in, mHochkant * 90, 800, 800);
				} finally {
					in.close();
				}

				// Overwrites the source file so that the request below sends the processed bytes.
				FileOutputStream fs = new FileOutputStream(PHOTO_URI);
				fs.write(byteArray.toByteArray());
				fs.close();
			} catch (IOException e) {
			}

			Map<String, Object> params = new HashMap<String, Object>();
			final File file = new File(PHOTO_URI);
			params.put("image", file);
			aq.ajax(aq.prepareUrl("/" + username + "/photo/upload"),
					params, JSONObject.class, new GsonCallback<UserResponse>(UserResponse.class) {
						@Override
						public void processRequestFinished(){
							super.processRequestFinished();
							progressSend.dismiss();
						}
						@Override
						public void onSuccess(UserResponse obj) {
							// On success the local file is removed, a toast confirms the upload,
							// and the dialog is dismissed before the external listener runs.
							if(file.exists())
								file.delete();

							Toast toast = Toast.makeText(getSupportActivity(), getSupportActivity()
									.getString(R.string.photoupload_uploaded),
									Toast.LENGTH_LONG);
							toast.show();
							dismiss();
							if(dismissListener != null )
								dismissListener.onDismiss(null);
						}
			});
		}catch(Exception e){
			Log.w("CALDERO!","", e );
		}
	}

	/**
	 * Left empty because responses are handled in the upload callback.
	 */
	@Override
	public void processData(int http_type, JSONObject data)
			throws JSONException {
	}

	public void setOnDismissListener(DialogInterface.OnDismissListener dismissListener) {
		this.dismissListener = dismissListener;
	}
}
