/*
 * Supplies drawables for images found in HTML that Android's Html parser renders. Each source goes
 * to the emoji handler first. Other sources get their YouTube thumbnail address rewritten and are
 * then served from the image cache or the local bitmaps map, or else start an asynchronous load
 * and show a loading placeholder. When a load ends, the callback records success or failure in
 * urls, caches the bitmap (shrunk if wide) and notifies the CachedListener, which can re-render
 * the text so this method runs again and finds the image. A source recorded as failed gets the
 * error drawable.
 */
package helper.html;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.text.Html;
import android.widget.ImageView;

import com.androidquery.callback.AjaxStatus;
import com.androidquery.callback.BitmapAjaxCallback;
import com.androidquery.util.AQUtility;

import de.caldero.App;
import de.caldero.R;
import de.caldero.emoji.Emoji;

import helper.JQuery;

import java.util.HashMap;

public class ImageGetter implements Html.ImageGetter {
	Context context;
	CachedListener cachedListener;
	JQuery aq;
	/**
	 * Load outcome per source: true for a bitmap with a status from 200 to 300, false otherwise;
	 * there is no entry until a load finishes.
	 */
	HashMap<String, Boolean> urls;
	/**
	 * Loaded pictures that AQuery's memory cache does not keep (it takes none over 160,000
	 * pixels), so a redraw finds them instead of loading them again.
	 */
	HashMap<String, Bitmap> bitmaps = new HashMap<String, Bitmap>();
	Emoji emoji;
	float density;
	
	/**
	 * Told the source of each finished load, successful or not, so the caller can redraw the text.
	 */
	public static interface CachedListener {
		public void onSourceCached(String source);
	}
	
    public ImageGetter (Context context) {
		this.context = context;
		aq = new JQuery(context);
		urls = new HashMap<String, Boolean>();
		emoji = new Emoji(context);
		density = context.getResources().getDisplayMetrics().density;
	}
    
    public CachedListener getCachedListener() {
		return cachedListener;
	}

	public void setCachedListener(CachedListener cachedListener) {
		this.cachedListener = cachedListener;
	}

	@SuppressWarnings("deprecation")
    public Drawable getDrawable(String source) {
		Drawable d = null;
		
		try {
			d = emoji.handleImageGetter(source);
			if (d == null) {
				// use the smaller YouTube thumbnail
				source = source.replace("i2.ytimg.com", "img.youtube.com");
				if (source.contains("img.youtube.com"))
					source = source.replace("0.jpg", "default.jpg");
				
				// not cached yet and not known to have failed: start loading and show a placeholder
				if (cached(source) == null && (!urls.containsKey(source) ||  urls.get(source).equals(true))) {
					aq.id(new ImageView(aq.getContext())).image(source, true, false, 0, 0, new BitmapAjaxCallback() {
	
						@Override
						public void callback(String url, ImageView iv, Bitmap bmImg, AjaxStatus status) {
							if (bmImg != null && status.getCode() >= 200 && status.getCode() <= 300) {
								urls.put(url, true);
							} else {
								urls.put(url, false);
							}
							
							// Wider bitmaps are shrunk to 500 pixels wide, keeping the aspect
							// ratio, so 1000x600 becomes 500x300. Math.max keeps a very flat image
							// such as 2000x3 at height 1 instead of 0.
							if (bmImg != null && bmImg.getWidth() > 500 ) {
								bmImg = Bitmap.createScaledBitmap(bmImg, 
										500, Math.max(1, bmImg.getHeight() * 500 / bmImg.getWidth()), 
										false);
							}

							// Stored before the listener runs, so a redraw it starts finds the image.
							super.memPut(url, bmImg);
							if (bmImg != null && aq.getCachedImage(url) == null)
								bitmaps.put(url, bmImg);
							
							if (cachedListener != null) {
								cachedListener.onSourceCached(url);
							}
						}
					});
					
					Drawable d_loading = aq.getContext().getResources().getDrawable(R.drawable.pic_loading);
					d_loading.setBounds(0,
							0, 
							d_loading.getIntrinsicWidth(),
							d_loading.getIntrinsicHeight());
					
					aq.centerDrawable(d_loading, AQUtility.dip2pixel(aq.getContext(), 6));
					
					return d_loading;
				} else if (cached(source) != null){
					Bitmap img;
					
					// YouTube thumbnails are fetched through getYoutubeImage and drawn 15 pixels
					// smaller than their bitmap. Other images are scaled by screen density, so a
					// 500 pixel bitmap at density 2.0 is bounded at 1000.
					if (source.contains("youtube.com")) {
						img = aq.getYoutubeImage(source);
					} else {
						img = cached(source);
					}
					BitmapDrawable imgBtmDrawable = new BitmapDrawable(aq.getContext().getResources(), img);
					imgBtmDrawable.setBounds(
							0,
							0,
							source.contains("youtube.com") ? img.getWidth() - 15: (int) (img.getWidth() * density),
							source.contains("youtube.com") ? img.getHeight() - 15: (int) (img.getHeight() * density));
					aq.centerDrawable(imgBtmDrawable, AQUtility.dip2pixel(aq.getContext(), 6));
					return imgBtmDrawable;
				} else {
					if (urls.get(source).toString().equals("false")) {
						Drawable d_error = context.getResources().getDrawable(R.drawable.pic_error);
						d_error.setBounds(0,
								0, 
								d_error.getIntrinsicWidth(),
								d_error.getIntrinsicHeight());
					
						aq.centerDrawable(d_error, AQUtility.dip2pixel(aq.getContext(), 6));
						return d_error;
					} else {
						urls.remove(source);
						return getDrawable(source);
					}
				}
			}
		} catch (OutOfMemoryError ex) {
			App.lowMemory();
			return null;
		}
		
		return d;
	}

	/**
	 * Checks the library cache first, then the bitmaps kept by the load callback.
	 */
	private Bitmap cached(String source) {
		Bitmap img = aq.getCachedImage(source);
		return img != null ? img : bitmaps.get(source);
	}
 }
