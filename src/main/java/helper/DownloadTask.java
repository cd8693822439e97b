/*
 * Loads an image on a background thread and keeps the resized, rotated bytes in data for a
 * subclass. The task result is 0 when data was filled and 1 otherwise, with errorMessage holding
 * any reason.
 */
package helper;

import android.net.Uri;
import android.os.AsyncTask;

import de.caldero.App;
import de.caldero.R;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;

public abstract class DownloadTask extends AsyncTask<String, Integer, Long> {

    protected String errorMessage;
    protected byte[] data;

    private byte[] getImageData(String path) throws IOException {
        InputStream is;
        // The source is picked by prefix: web URLs are opened directly, content and file URIs go
        // through the content resolver, and anything else is read as a file path.
        if (path.startsWith("https://") || path.startsWith("http://")) {
            is = new URL(path).openStream();
        } else if (path.startsWith("content://") || path.startsWith("file://")) {
            is = App.getAppContext().getContentResolver().openInputStream(Uri.parse(path));
        } else {
            is = new FileInputStream(path);
        }
        // The rotation comes from the path's EXIF orientation and is passed to resizeAndRotate
        // with a 600 by 600 size.
        float rotation = helper.Image.exifOrientationToDegrees(path);
        Image imageHelper = new Image();
        ByteArrayOutputStream outStream = imageHelper.resizeAndRotate(is, rotation, 600, 600);
        return outStream.toByteArray();
    }

    @Override
    protected Long doInBackground(String... params) {

        int count = params.length;
        // Each path overwrites data, so only the last one that loaded is kept; an IOException
        // stops at once, while running out of memory only records a message.
        for (int i = 0; i < count; i++) {
            try {
                data = getImageData(params[i]);
            } catch (IOException e) {
                errorMessage = e.getMessage();
                return Long.valueOf(1);
            } catch (OutOfMemoryError e) {
                errorMessage = App.getAppContext().getString(R.string.outOfMemory);
            }

        }
        // With no paths given, data is never set and the result is 1.
        if (data == null) {
            return Long.valueOf(1);
        }
        return Long.valueOf(0);
    }

}
