/*
 * Draws a feed entry header: an optional online-status icon at the left, the bold username with a
 * gender and age note beside it, and up to two action lines below. Callers set values, then call
 * compile, which measures widths, builds the note and splits the action line at its first "<br>".
 * onMeasure picks the height from the number of lines, and onDraw lays everything out from the
 * cached widths.
 */
package helper;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;

import com.androidquery.util.AQUtility;

import de.caldero.R;

public class FeedHeaderView extends View {
	private Paint mTextPaintBold, mTextPaintSmall, mTextPaintNormal;
	private String mUsername, mAge, mGender, mRest, mActionLine, mActionLine2;
	private float mUsernameDrawWidth, mOnlineDrawWidth;
	/**
	 * -1 means no icon and no indent; compile reserves icon space for any value from 0 up.
	 */
	private int mOnlineStatus = -1;

	public FeedHeaderView(Context context) {
		super(context);
		init();
	}
	public FeedHeaderView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
	}
	public FeedHeaderView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init();
	}
	private void init() {

		mTextPaintBold = new Paint();
		mTextPaintBold.setTypeface(Typeface.DEFAULT_BOLD);
		mTextPaintBold.setColor(Color.parseColor("#DE570E"));
		mTextPaintBold.setStyle(Paint.Style.FILL);
		mTextPaintBold.setTextSize(AQUtility.dip2pixel(getContext(), 14));
		mTextPaintBold.setAntiAlias(true);

		mTextPaintSmall = new Paint();
		mTextPaintSmall.setColor(Color.parseColor("#704931"));
		mTextPaintSmall.setStyle(Paint.Style.FILL);
		mTextPaintSmall.setTextSize(AQUtility.dip2pixel(getContext(), 12));
		mTextPaintSmall.setAntiAlias(true);

		int dips = AQUtility.dip2pixel(getContext(), 12);
		mTextPaintNormal = new Paint();
		mTextPaintNormal.setColor(Color.parseColor("#B3866B"));
		mTextPaintNormal.setStyle(Paint.Style.FILL);
		mTextPaintNormal.setTextSize(dips);
		mTextPaintNormal.setAntiAlias(true);
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {

		int parentWidth = MeasureSpec.getSize(widthMeasureSpec);
		int parentHeight = MeasureSpec.getSize(heightMeasureSpec);

		// Height depends on how many text lines are shown
		if (mActionLine != null && mActionLine.length() > 0 && mTextPaintBold != null) {
			if (mActionLine2 != null) {
				// With a bold size of 28 px, two action lines give 3*28+10 = 94 px and one gives
				// 66 px; without an action line the height is 38 px.
				parentHeight = (int) (3*mTextPaintBold.getTextSize() + 10);
			} else {
				parentHeight = (int) (2*mTextPaintBold.getTextSize() + 10);	
			}
		} else {
			if (mTextPaintBold != null) {
				parentHeight = (int) (mTextPaintBold.getTextSize() + 10);
			}
		}
		super.onMeasure(parentWidth, parentHeight);
		// The computed sizes are set last, so they are the ones the layout uses.
		this.setMeasuredDimension(parentWidth, parentHeight);
	}

	public void setOnlineStatus(int onlineStatus) {
		mOnlineStatus = onlineStatus;
	}


	@Override
	public void onDraw(Canvas canvas) {
		if (mUsername != null) {
			canvas.drawText(mUsername, mOnlineDrawWidth, mTextPaintBold.getTextSize() + 5, mTextPaintBold);
		}
		if (mRest != null) {
			// The gender and age note sits 3 px right of the username on the same baseline, in the
			// smaller paint.
			canvas.drawText(mRest, mOnlineDrawWidth + mUsernameDrawWidth + 3, mTextPaintBold.getTextSize() + 5, mTextPaintSmall);
		}
		if (mActionLine != null) {
			// The action lines start at the left edge, under the icon rather than indented, with
			// baselines one small text size apart.
			canvas.drawText(mActionLine, 0, mTextPaintBold.getTextSize() + mTextPaintSmall.getTextSize() + 7, mTextPaintNormal);
		}
		if (mActionLine2 != null) {
			canvas.drawText(mActionLine2, 0, mTextPaintBold.getTextSize() + mTextPaintSmall.getTextSize()*2 + 7, mTextPaintNormal);
		}

		if (mOnlineStatus > -1) {
			Drawable d = null;
            // Codes 0 and 2 both show k_offline, 1 shows k_online, 3 k_dnd, 4 k_invisible and 5
            // k_mobile; any other code draws no icon, though compile still indents the username.
            if (mOnlineStatus == 0) {
                d = getResources().getDrawable(R.drawable.k_offline);
            } else if (mOnlineStatus == 1) {
                d = getResources().getDrawable(R.drawable.k_online);
			} else if (mOnlineStatus == 2) {
                d = getResources().getDrawable(R.drawable.k_offline);
            } else if (mOnlineStatus == 3) {
                d = getResources().getDrawable(R.drawable.k_dnd);
			} else if (mOnlineStatus == 4) {
				d = getResources().getDrawable(R.drawable.k_invisible);
			} else if (mOnlineStatus == 5) {
				d = getResources().getDrawable(R.drawable.k_mobile);
			}
			if (d != null) {

				// The drawable is cast to BitmapDrawable, and its bitmap is scaled into a square
				// as wide as the bold text size, 8 px from the top.
				Bitmap b =((BitmapDrawable)d).getBitmap();
				int size = (int) Math.ceil(mTextPaintBold.getTextSize());
				canvas.drawBitmap(b, new Rect(0, 0, b.getWidth(), b.getHeight()), new Rect(0, 8, size,size + 8), null);
			}
		}
	}

	public void setUsername(String s) {
		mUsername = s;
	}
	public void setMeta(String gender, String age, String actionLine) {
		mGender = gender;
		mAge = age;
		mActionLine = actionLine;
	}

	public void compile() {
		if (mUsername != null) {
			mUsernameDrawWidth = mTextPaintBold.measureText(mUsername);
		}
		mOnlineDrawWidth = 0.0f;
		if (mOnlineStatus > -1) {
			// The icon width plus a 3 px gap, matching the square drawn in onDraw.
			mOnlineDrawWidth = mTextPaintBold.getTextSize() + 3;
		}
		StringBuilder rest = new StringBuilder();
		if (mGender != null) {
			// Gender "1" gives ♀ and any other value gives ♂, so gender "1" with age "25" yields
			// "♀, 25".
			if (mGender.equals("1")) {
		        rest.append("\u2640");
			} else {
		        rest.append("\u2642");
			}
			rest.append(", ");
		}
		if (mAge != null) {
			rest.append(mAge);
		}
		// Split the action line at the first line break into two lines
		if (mActionLine != null && mActionLine.length() > 0 && mActionLine.contains("<br>")) {
			mActionLine2 = mActionLine.substring(mActionLine.indexOf("<br>")).replace("<br>", "");
			mActionLine = mActionLine.substring(0, mActionLine.indexOf("<br>"));
		}
		mRest = rest.toString();
		invalidate();
	}
	/**
	 * Widths are recomputed by the next compile; mOnlineStatus keeps its value until
	 * setOnlineStatus is called.
	 */
	public void reset() {
		mUsername = null;
		mAge = null;
		mGender = null;
		mRest = null;
		mActionLine = null;
		mActionLine2 = null;
	}
}
