package helper.html;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.PixelFormat;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.text.Html;
import android.widget.ImageView;
import android.widget.TextView;

import com.androidquery.callback.AjaxStatus;
import com.androidquery.callback.BitmapAjaxCallback;

import de.caldero.R;

import helper.JQuery;

/**
 * Images for Html.fromHtml in a TextView: each image first shows the loading placeholder, is
 * loaded in the background through AQuery and then replaces the placeholder, and the TextView is
 * laid out again.
 */
public class URLImageParser implements Html.ImageGetter {

	private TextView container;
	private Context context;
	private JQuery aq;

	public URLImageParser(TextView container, Context context) {
		this.container = container;
		this.context = context;
		aq = new JQuery(context);
	}

	@Override
	public Drawable getDrawable(String source) {
		final URLDrawable urlDrawable = new URLDrawable(context.getResources().getDrawable(R.drawable.pic_loading));
		aq.id(new ImageView(context)).image(source, true, true, 0, 0, new BitmapAjaxCallback() {
			@Override
			public void callback(String url, ImageView iv, Bitmap bitmap, AjaxStatus status) {
				if (bitmap != null) {
					float density = context.getResources().getDisplayMetrics().density;
					int width = (int) (bitmap.getWidth() * density);
					int height = (int) (bitmap.getHeight() * density);
					// Wide images are scaled down to the width of the TextView.
					int maxWidth = container.getWidth();
					if (maxWidth > 0 && width > maxWidth) {
						height = Math.max(1, height * maxWidth / width);
						width = maxWidth;
					}
					Drawable drawable = new BitmapDrawable(context.getResources(), bitmap);
					drawable.setBounds(0, 0, width, height);
					urlDrawable.setDrawable(drawable);
					container.setText(container.getText());
				}
			}
		});
		return urlDrawable;
	}

	/**
	 * Shows the placeholder until the loaded image takes its place.
	 */
	private static class URLDrawable extends Drawable {
		private Drawable drawable;

		URLDrawable(Drawable placeholder) {
			setDrawable(placeholder);
		}

		void setDrawable(Drawable drawable) {
			if (drawable.getBounds().isEmpty()) {
				drawable.setBounds(0, 0, drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight());
			}
			this.drawable = drawable;
			setBounds(drawable.getBounds());
			invalidateSelf();
		}

		@Override
		public void draw(Canvas canvas) {
			drawable.draw(canvas);
		}

		@Override
		public void setAlpha(int alpha) {
			drawable.setAlpha(alpha);
		}

		@Override
		public void setColorFilter(ColorFilter colorFilter) {
			drawable.setColorFilter(colorFilter);
		}

		@Override
		public int getOpacity() {
			return PixelFormat.TRANSLUCENT;
		}
	}
}
