/*
 * Draws bold, upper-cased text with a solid grey bar along the bottom edge, and enlarges the
 * bottom padding so the text stays clear of the bar.
 */
package helper;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.widget.TextView;

import com.androidquery.util.AQUtility;

public class UnderlinedTextView extends TextView {

	private Paint mPaint;

	/**
	 * Holds 2 dp until each constructor converts it to pixels, before setDefaults runs.
	 */
	private int mUnderlineHeight = 2;
	private int mColor = Color.parseColor("#ff888888");

	public UnderlinedTextView(Context context) {
		super(context);
		mUnderlineHeight = AQUtility.dip2pixel(context, mUnderlineHeight);
		setDefaults();
	}

	public UnderlinedTextView(Context context, AttributeSet attrs) {
		super(context, attrs);
		mUnderlineHeight = AQUtility.dip2pixel(context, mUnderlineHeight);
		setDefaults();
	}

	public UnderlinedTextView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		mUnderlineHeight = AQUtility.dip2pixel(context, mUnderlineHeight);
		setDefaults();
	}

	private void setDefaults() {
		mPaint = new Paint();
		mPaint.setColor(mColor);
		setTypeface(Typeface.DEFAULT, Typeface.BOLD);

	}

	@Override
	public void setPadding(int left, int top, int right, int bottom) {
		 // Every padding update adds the bar height to the bottom, so a bottom of 8 px with a 4 px
		 // bar becomes 12 px.
		 super.setPadding(left, top, right, mUnderlineHeight + bottom);
	}
	
	@Override
	public void setText(CharSequence text, TextView.BufferType type) {
	   super.setText(text == null ? null : text.toString().toUpperCase(), type);
	}


	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		// Painted after the text, across the full width and over the view's last mUnderlineHeight
		// pixels.
		canvas.drawRect(0, getHeight() - mUnderlineHeight, getWidth(), getHeight(), mPaint);
	}

}
