/*
 * Draws one line under a feed entry: a time, then likes and comments, each after a " | "
 * separator, leaving out either count when it is zero. Setters only store values. compile must run
 * afterwards to build the texts, measure their widths and invalidate, and onDraw places each piece
 * at the running sum of those cached widths.
 */
package helper;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

import com.androidquery.util.AQUtility;

import java.text.SimpleDateFormat;
import java.util.Locale;

public class FeedBottomView extends View {
	/**
	 * Normal is for the time and separators and yellow for the counts; red replaces yellow for
	 * likes when the viewer liked the entry.
	 */
	private Paint mTextPaintNormal, mTextPaintYellow, mTextPaintRed;
	private String mTime, mLikesText, mCommentsText;
	private int mComments, mLikes;
	private float mTimeWidth, mDashWidth, mLikesWidth;
	private boolean mLikedSelf;

	public FeedBottomView(Context context) {
		super(context);
		init();
	}
	public FeedBottomView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
	}
	public FeedBottomView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init();
	}
	private void init() {
		// All three paints share a 10 dp text size, so one baseline fits every piece.
		int dips = AQUtility.dip2pixel(getContext(), 10);
		mTextPaintNormal = new Paint();
		mTextPaintNormal.setColor(Color.parseColor("#B3866B"));
		mTextPaintNormal.setStyle(Paint.Style.FILL);
		mTextPaintNormal.setTextSize(dips);
		mTextPaintNormal.setAntiAlias(true);

		mTextPaintYellow = new Paint();
		mTextPaintYellow.setColor(Color.parseColor("#EF9022"));
		mTextPaintYellow.setStyle(Paint.Style.FILL);
		mTextPaintYellow.setTextSize(dips);
		mTextPaintYellow.setAntiAlias(true);

		mTextPaintRed = new Paint();
		mTextPaintRed.setColor(Color.RED);
		mTextPaintRed.setStyle(Paint.Style.FILL);
		mTextPaintRed.setTextSize(dips);
		mTextPaintRed.setAntiAlias(true);
	}

	@Override
	public void onDraw(Canvas canvas) {
		if (mTime != null) {
			// Every piece uses the text size plus 5 px as its baseline, keeping all segments on
			// one line.
			canvas.drawText(mTime, getPaddingLeft(), mTextPaintNormal.getTextSize() + 5, mTextPaintNormal);
		}
		float offset = getPaddingLeft() + mTimeWidth;
		if (mLikesText != null) {
			canvas.drawText(" | ", offset, mTextPaintNormal.getTextSize() + 5, mTextPaintNormal);
			offset += mDashWidth;
			canvas.drawText(mLikesText, offset, mTextPaintYellow.getTextSize() + 5, mLikedSelf ? mTextPaintRed  : mTextPaintYellow);
			offset += mLikesWidth;
		}
		if (mCommentsText != null) {
			canvas.drawText(" | ", offset, mTextPaintNormal.getTextSize() +5 , mTextPaintNormal);
			offset += mDashWidth;
			canvas.drawText(mCommentsText, offset, mTextPaintYellow.getTextSize() + 5, mTextPaintYellow);
		}
	}
	public void setTime(String s) {
		mTime = s;
	}
	/**
	 * Converts Unix seconds to milliseconds before formatting, so 60 becomes 60000.
	 */
	public void setTime(long seconds, SimpleDateFormat sdf, SimpleDateFormat dateDay) {
		mTime = Utils.parseUnixTime(seconds*1000, sdf, dateDay);
	}
	public void setMeta(int comments, int likes, boolean likedSelf) {
		mComments = comments;
		mLikes = likes;
		mLikedSelf = likedSelf;
	}
	public void compile() {
		// The texts are cleared first, so a count that dropped to zero no longer draws.
		mLikesText = null;
		mCommentsText = null;
		mLikesWidth = 0.0f;
		if (mTime != null) {
			mTimeWidth = mTextPaintNormal.measureText(mTime);
		}
		mDashWidth = mTextPaintNormal.measureText(" | ");
		if (mLikes > 0) {
			// With 3 likes this gives "♥ 3" when the viewer liked the entry and "♡ 3" otherwise;
			// the width is needed so the comment segment starts after it.
			mLikesText = (mLikedSelf ? "\u2665 " : "\u2661 ") + mLikes;
			mLikesWidth = mTextPaintYellow.measureText(mLikesText);
		}
		if (mComments > 0) {
			String pluralSuffix = "e";
			String kommentar = "Kommentar";
			if (!Locale.getDefault().getCountry().equalsIgnoreCase("de")) {
				pluralSuffix = "s";
				kommentar = "comment";
			}
			// The suffix is added only above 1: 1 gives "1 Kommentar" or "1 comment", and 3 gives
			// "3 Kommentare" or "3 comments". Its width is not measured because nothing is drawn
			// after it.
			mCommentsText = String.valueOf(mComments) + " " + kommentar + (mComments <= 1 ? "" : pluralSuffix);
		}
		invalidate();
	}
}
