/*
 * Replacement for the CropImage library's CropImageIntentBuilder: builds the intent that opens
 * the crop screen CropImage on a source image, with the aspect, the output size and the Uri to
 * write the cropped JPEG to.
 */
package com.jaumo.cropimage;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.provider.MediaStore;

public class CropImageIntentBuilder {
	private final int aspectX;
	private final int aspectY;
	private final int outputX;
	private final int outputY;
	private final Uri saveUri;
	private Uri sourceImage;

	public CropImageIntentBuilder(int aspectX, int aspectY, int outputX, int outputY, Uri saveUri) {
		this.aspectX = aspectX;
		this.aspectY = aspectY;
		this.outputX = outputX;
		this.outputY = outputY;
		this.saveUri = saveUri;
	}

	public CropImageIntentBuilder setSourceImage(Uri sourceImage) {
		this.sourceImage = sourceImage;
		return this;
	}

	/**
	 * This crop screen always centres the crop, so there is no face detection to switch.
	 */
	public CropImageIntentBuilder setDoFaceDetection(boolean doFaceDetection) {
		return this;
	}

	public Intent getIntent(Context context) {
		return new Intent(context, CropImage.class)
				.setData(sourceImage)
				.putExtra(CropImage.EXTRA_ASPECT_X, aspectX)
				.putExtra(CropImage.EXTRA_ASPECT_Y, aspectY)
				.putExtra(CropImage.EXTRA_OUTPUT_X, outputX)
				.putExtra(CropImage.EXTRA_OUTPUT_Y, outputY)
				.putExtra(MediaStore.EXTRA_OUTPUT, saveUri);
	}
}
