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
		mIcon = Bitmap.createScaledBitmap(mIcon, AQUtility.dip2pixel(getContext(), getHeight() - (4)),
				AQUtility.dip2pixel(getContext(), getHeight() - (4)), true);
	}

	public void setIconFixed(int id, int pxsize) {
		int dipsize = AQUtility.dip2pixel(getContext(), pxsize);
		mIcon = BitmapFactory.decodeResource(getContext().getResources(), id);
		mIcon = Bitmap.createScaledBitmap(mIcon, dipsize, dipsize, true);
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		if (w > 0 && mIcon != null) {
			setCompoundDrawablesWithIntrinsicBounds(new BitmapDrawable(mIcon), null, null, null);
		}
		super.onSizeChanged(w, h, oldw, oldh);
	}

}
