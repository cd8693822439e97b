/*
 * Replacement for the CropImage library's crop screen (opened by CropImageIntentBuilder): shows
 * the picked image and, on the save button, crops it centred to the asked aspect, scales the
 * crop to the asked size and writes it as JPEG to the given Uri, then returns RESULT_OK.
 * With the extra "getcrop" the result carries the crop in the source's pixels (ints "left",
 * "top", "size" = the crop's width); with "getcrop" nothing is written unless "dosave" is set
 * too. "saveLabel" names the save button. Back returns RESULT_CANCELED.
 */
package com.jaumo.cropimage;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class CropImage extends Activity {
	static final String EXTRA_ASPECT_X = "aspectX";
	static final String EXTRA_ASPECT_Y = "aspectY";
	static final String EXTRA_OUTPUT_X = "outputX";
	static final String EXTRA_OUTPUT_Y = "outputY";

	private Bitmap bitmap;
	private int sampleSize = 1;
	private int left, top, width, height;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Intent intent = getIntent();
		try {
			BitmapFactory.Options options = new BitmapFactory.Options();
			options.inJustDecodeBounds = true;
			decode(intent.getData(), options);
			if (options.outWidth <= 0 || options.outHeight <= 0)
				throw new IOException("No image at " + intent.getData());

			// The largest centred crop of the asked aspect.
			int aspectX = intent.getIntExtra(EXTRA_ASPECT_X, 1);
			int aspectY = intent.getIntExtra(EXTRA_ASPECT_Y, 1);
			width = options.outWidth;
			height = width * aspectY / aspectX;
			if (height > options.outHeight) {
				height = options.outHeight;
				width = height * aspectX / aspectY;
			}
			left = (options.outWidth - width) / 2;
			top = (options.outHeight - height) / 2;

			// Decoded at the smallest scale that still gives the crop the asked size.
			int outputX = intent.getIntExtra(EXTRA_OUTPUT_X, width);
			int outputY = intent.getIntExtra(EXTRA_OUTPUT_Y, height);
			while (width / (sampleSize * 2) >= outputX && height / (sampleSize * 2) >= outputY)
				sampleSize *= 2;
			options = new BitmapFactory.Options();
			options.inSampleSize = sampleSize;
			bitmap = decode(intent.getData(), options);
			if (bitmap == null)
				throw new IOException("No image at " + intent.getData());
		} catch (IOException e) {
			setResult(RESULT_CANCELED);
			finish();
			return;
		}

		LinearLayout layout = new LinearLayout(this);
		layout.setOrientation(LinearLayout.VERTICAL);
		ImageView image = new ImageView(this);
		image.setScaleType(ImageView.ScaleType.FIT_CENTER);
		image.setImageBitmap(bitmap);
		layout.addView(image, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1));
		Button save = new Button(this);
		String label = intent.getStringExtra("saveLabel");
		save.setText(label != null ? label : "Speichern");
		save.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				save();
			}
		});
		layout.addView(save, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
				LinearLayout.LayoutParams.WRAP_CONTENT));
		setContentView(layout);
	}

	private Bitmap decode(Uri uri, BitmapFactory.Options options) throws IOException {
		InputStream in = getContentResolver().openInputStream(uri);
		try {
			return BitmapFactory.decodeStream(in, null, options);
		} finally {
			in.close();
		}
	}

	private void save() {
		Intent intent = getIntent();
		Intent result = new Intent();
		boolean getCrop = intent.getBooleanExtra("getcrop", false);
		if (getCrop) {
			result.putExtra("left", left);
			result.putExtra("top", top);
			result.putExtra("size", width);
		}
		if (intent.getBooleanExtra("dosave", !getCrop)) {
			Uri saveUri = intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
			int x = left / sampleSize, y = top / sampleSize;
			int w = Math.min(width / sampleSize, bitmap.getWidth() - x);
			int h = Math.min(height / sampleSize, bitmap.getHeight() - y);
			Bitmap crop = Bitmap.createScaledBitmap(Bitmap.createBitmap(bitmap, x, y, w, h),
					intent.getIntExtra(EXTRA_OUTPUT_X, w), intent.getIntExtra(EXTRA_OUTPUT_Y, h), true);
			try {
				// A file Uri is written as a plain file; any other goes through the resolver.
				OutputStream out = ContentResolver.SCHEME_FILE.equals(saveUri.getScheme())
						? new FileOutputStream(saveUri.getPath())
						: getContentResolver().openOutputStream(saveUri);
				try {
					crop.compress(Bitmap.CompressFormat.JPEG, 90, out);
				} finally {
					out.close();
				}
			} catch (IOException e) {
				setResult(RESULT_CANCELED);
				finish();
				return;
			}
		}
		setResult(RESULT_OK, result);
		finish();
	}
}
