package com.mirino.batterysaver;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.View;

/**
 * Draws the estimated battery time left as hours and minutes, for example "3h 36m".
 */
public class RemainingTimeView extends View {
	private Context mContext;			// Context of custom view

	private int mRemainingTime = 0;		// Time left in seconds

	// The boost animation draws the time in the colour of the BOOST+ button
	private boolean mAnimationMode = false;

	// Constructor used when creating an instance of this view from an XML
	public RemainingTimeView(Context context, AttributeSet attrs) {
		super(context, attrs);
		mContext = context;
	}

	public void setRemainingTime(int seconds) {
		mRemainingTime = seconds;
	}

	public void setAnimationMode(boolean animationMode) {
		mAnimationMode = animationMode;
	}

	public void externalDraw() {
		invalidate();
	}

	// Hours and minutes, the minutes padded to two digits as in the notification
	public String getRemainingTimeText() {
		int hours = mRemainingTime / 3600;
		int minutes = (mRemainingTime % 3600) / 60;

		return hours + mContext.getString(R.string.abbr_hour) + " "
				+ (minutes < 10 ? "0" : "") + minutes + mContext.getString(R.string.abbr_minute);
	}

	@Override
	public void onDraw(Canvas canvas) {
		String text = getRemainingTimeText();
		Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
		Rect textBounds = new Rect();

		paint.setColor(mAnimationMode ? Color.parseColor("#00e577") : Color.parseColor("#ffffff"));
		paint.setTextSize(getHeight() * 0.5F);
		paint.getTextBounds(text, 0, text.length(), textBounds);
		int xPos = (getWidth() / 2) - textBounds.width() / 2;
		// Subtracting half of descent plus ascent centers the text vertically on its baseline.
		int yPos = (int) ((getHeight() / 2) - ((paint.descent() + paint.ascent()) / 2));

		canvas.drawText(text, xPos, yPos, paint);
	}
}
