/*
 * Draws a date as a small calendar sheet. setDate and setDay format the date into day, month and
 * time strings and request a redraw. onDraw lays out the sheet, the band and up to three text
 * lines from the current size. A null date clears the strings, and the view then draws nothing.
 */
package helper;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * A calendar sheet: the month on a coloured band, the day below it in large digits and, for an
 * event, the start time at the bottom.
 */
public class DateView extends View {

	/**
	 * All three are null until a date is set; mDay null means nothing is drawn.
	 */
	private String mMonth;
	private String mDay;
	private String mTime;

	private Paint mSheetPaint;
	private Paint mBandPaint;
	private Paint mMonthPaint;
	private Paint mDayPaint;
	private Paint mTimePaint;
	/**
	 * Screen density, used to turn the dp sizes of text, corners and the default size into pixels.
	 */
	private float mDensity;

	public DateView(Context context) {
		super(context);
		init();
	}

	public DateView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
	}

	public DateView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init();
	}

	private void init() {
		mDensity = getResources().getDisplayMetrics().density;
		mSheetPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
		mSheetPaint.setColor(Color.parseColor("#FFFBF7"));
		mBandPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
		mBandPaint.setColor(Color.parseColor("#DE570E"));
		mMonthPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
		mMonthPaint.setColor(Color.WHITE);
		mMonthPaint.setTextAlign(Paint.Align.CENTER);
		mMonthPaint.setTextSize(11 * mDensity);
		mDayPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
		mDayPaint.setColor(Color.parseColor("#704931"));
		mDayPaint.setTextAlign(Paint.Align.CENTER);
		mDayPaint.setTextSize(22 * mDensity);
		mDayPaint.setFakeBoldText(true);
		mTimePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
		mTimePaint.setColor(Color.parseColor("#B3866B"));
		mTimePaint.setTextAlign(Paint.Align.CENTER);
		mTimePaint.setTextSize(10 * mDensity);
	}

	/**
	 * Day, month and start time of an event.
	 */
	public void setDate(Date date) {
		setDay(date);
		// setDay clears mTime, so the time must be set after it.
		mTime = date != null ? new SimpleDateFormat("HH:mm").format(date) : null;
		invalidate();
	}

	/**
	 * Day and month only.
	 */
	public void setDay(Date date) {
		mDay = date != null ? new SimpleDateFormat("dd").format(date) : null;
		// The month abbreviation follows the default locale and is upper-cased for the band.
		mMonth = date != null ? new SimpleDateFormat("MMM").format(date).toUpperCase() : null;
		mTime = null;
		invalidate();
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		// The default of 48×56 dp applies unless the parent's measure spec imposes a size.
		setMeasuredDimension(resolveSize((int) (48 * mDensity), widthMeasureSpec),
				resolveSize((int) (56 * mDensity), heightMeasureSpec));
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		if (mDay == null) {
			return;
		}
		float width = getWidth();
		float height = getHeight();
		float corner = 4 * mDensity;
		// The band takes 30% of the height; at 56 dp and density 2, that is 33.6 of 112 px.
		float band = height * 0.3f;

		canvas.drawRoundRect(new RectF(0, 0, width, height), corner, corner, mSheetPaint);
		canvas.drawRoundRect(new RectF(0, 0, width, band), corner, corner, mBandPaint);
		// The rounded band also rounds its lower corners; this rectangle over its bottom half
		// squares them off so the band meets the sheet straight.
		canvas.drawRect(0, band / 2, width, band, mBandPaint);

		// Shifting the baseline by half of (ascent + descent) centres the text vertically on the
		// given y.
		canvas.drawText(mMonth, width / 2, band * 0.5f - (mMonthPaint.ascent() + mMonthPaint.descent()) / 2, mMonthPaint);
		// With a time, the day is centred at 40% of the area below the band, leaving room for the
		// time: at 112 px that is 33.6 + 31.36 = 64.96 px, or 72.8 px without a time.
		float dayCenter = mTime != null ? band + (height - band) * 0.4f : band + (height - band) / 2;
		canvas.drawText(mDay, width / 2, dayCenter - (mDayPaint.ascent() + mDayPaint.descent()) / 2, mDayPaint);
		if (mTime != null) {
			// The time's baseline sits 4 dp above the bottom edge.
			canvas.drawText(mTime, width / 2, height - 4 * mDensity, mTimePaint);
		}
	}
}
