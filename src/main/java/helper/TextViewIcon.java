/*
 * Shows a bitmap icon to the left of the text, scaled either to the view's height or to a fixed dp
 * size. Both setters store the bitmap in mIcon. If the view already has a width, they replay
 * onSizeChanged with the current size so the drawable is attached at once; otherwise the first
 * layout pass attaches it.
 */
package helper;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.util.AttributeSet;

import com.androidquery.util.AQUtility;

import org.holoeverywhere.widget.TextView;

public class TextViewIcon extends TextView {

	private Bitmap mIcon;
	/** Set by setIcon until the icon is scaled to the view's height, which is 0 before layout. */
	private boolean mFitHeight;

	public TextViewIcon(Context context) {
		super(context);
	}

	public TextViewIcon(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public TextViewIcon(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	public void setIcon(int id) {
		mIcon = BitmapFactory.decodeResource(getContext().getResources(), id);
		mFitHeight = true;
		if (getWidth() > 0)
			onSizeChanged(getWidth(), getHeight(), getWidth(), getHeight());
	}

	public void setIconFixed(int id, int dipSize) {
		int pxSize = AQUtility.dip2pixel(getContext(), dipSize);
		mIcon = BitmapFactory.decodeResource(getContext().getResources(), id);
		mIcon = Bitmap.createScaledBitmap(mIcon, pxSize, pxSize, true);
		mFitHeight = false;
		if (getWidth() > 0)
			onSizeChanged(getWidth(), getHeight(), getWidth(), getHeight());
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		// setIcon's icon is as high as the view less 4dp.
		int size = h - AQUtility.dip2pixel(getContext(), 4);
		// Scaling happens once: clearing the flag keeps later size changes from rescaling the
		// already scaled bitmap. With h of 48 px at density 1.0, size is 44 and the icon becomes
		// 44 by 44.
		if (mFitHeight && size > 0 && mIcon != null) {
			mIcon = Bitmap.createScaledBitmap(mIcon, size, size, true);
			mFitHeight = false;
		}
		if (w > 0 && mIcon != null) {
			setCompoundDrawablesWithIntrinsicBounds(new BitmapDrawable(mIcon), null, null, null);
		}
		super.onSizeChanged(w, h, oldw, oldh);
	}

}
