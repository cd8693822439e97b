package helper;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.media.ExifInterface;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

public class Image
{
	public static float exifOrientationToDegrees(String path) throws IOException
	{
		// Fehlt der Orientation-Tag, gilt das Bild als nicht gedreht
		int exifOrientation = new ExifInterface(path).getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL);
		
		// Only the three pure rotations are mapped. Normal, flipped or other orientations return
		// 0.
		if (exifOrientation == ExifInterface.ORIENTATION_ROTATE_90) 
		{
			return 90;
		}
		else if (exifOrientation == ExifInterface.ORIENTATION_ROTATE_180) 
		{
			return 180;
		}
		else if (exifOrientation == ExifInterface.ORIENTATION_ROTATE_270) 
		{
			return 270;
		}
		return 0;
	}

	/**
	 * Returns a factor that fits both limits and keeps the aspect ratio, and it never enlarges.
	 * For example, 1600x1200 into 800x800 gives min(0.5, 0.667) = 0.5, so 800x600.
	 */
	private float getScale(int width, int height, int maxWidth, int maxHeight)
	{
		if (width <= maxWidth && height <= maxHeight)
			return 1.0f;
		return Math.min((float)maxWidth / width, (float)maxHeight / height);
	}
	
	/**
	 * Skaliert das Bild und dreht es anschließend
	 * @param stream Eingabestream (z.B. in einem Foto-Pfad der Kamera)
	 * @param rotate Drehwinkel des Bildes (in Grad)
	 * @param maxWidth Größe des Bildes (in Pixeln)
	 * @param maxHeight Größe des Bildes (in Pixeln)
	 * @return ByteArrayOutputStream Ausgabefeld des resultierenden Bildes
	 * @throws IOException
	 */
	public ByteArrayOutputStream resizeAndRotate(InputStream stream, float rotate, int maxWidth, int maxHeight) throws IOException
	{
		// Decode the image from the input stream
		BitmapFactory.Options opt = new BitmapFactory.Options();
		// The full-size bitmap is decoded before scaling, so large photos need the memory for all
		// their pixels.
		Bitmap bmp = BitmapFactory.decodeStream(stream, null, opt);
		if (bmp == null)
			throw new IOException("Stream could not be decoded");

		JQuery.d("Vorher: Breite " + bmp.getWidth() + " Hoehe " + bmp.getHeight());
		
		Integer bitmapWidth = bmp.getWidth();
		Integer bitmapHeight = bmp.getHeight();
		
		// Scale the image if necessary
		float scale = getScale(bitmapWidth, bitmapHeight, maxWidth, maxHeight);
		if (scale != 1.0f)
		{
			// The cast truncates, so a side can end up one pixel below the exact product.
			int scaledWidth = (int)(bitmapWidth * scale);
			int scaledHeight = (int)(bitmapHeight * scale);
			bmp = Bitmap.createScaledBitmap(bmp, scaledWidth, scaledHeight, true);
			JQuery.d("Nachher: Breite "+ bmp.getWidth() + " Hoehe " + bmp.getHeight());
		}
		
		// Rotate the image if necessary
		if (rotate > 0)
		{
			// Only positive angles rotate. Rotating after scaling swaps the sides, so 800x600
			// becomes 600x800, which still fits a square limit.
			Matrix matrix = new Matrix();
			matrix.postRotate(rotate);
			bmp = Bitmap.createBitmap(bmp, 0, 0, bmp.getWidth(), bmp.getHeight(), matrix, true);
			JQuery.d("Nach Rotation: Breite "+ bmp.getWidth() + " Hoehe " + bmp.getHeight());
		}
		
		// Write the image out to an output stream and return the stream
		ByteArrayOutputStream outStream = new ByteArrayOutputStream();

		bmp.compress(Bitmap.CompressFormat.JPEG, 80, outStream);
		return outStream;
	}



}
