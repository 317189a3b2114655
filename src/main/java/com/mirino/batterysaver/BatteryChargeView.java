package com.mirino.batterysaver;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Region;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.View;
import android.widget.LinearLayout;

public class BatteryChargeView extends View {
	private Context mContext; 			// Context of custom view

	private int mCanvasWidth;    		// Width of canvas
	private int mCanvasHeight;   		// Height of canvas
	
	private float mPercentFill;  		// Portion we are modelling

	private Point mRectOffset;   		// Top Left of Outer Rectangle
	private Point mRectDimensions; 		// Dimensions of Outer Rectangle

	private int mCornerRadius; 			// Corner radius of outer rectangle
	private int mCurveOffsetX; 			// X offset of curve edge
	private int mCurveOffsetY; // Y offset of curve edges
	private int mTextSize; 				// Text Size of battery text

	private int mAnimationY = 0;     // Animation's Y

	// Makes sure we've done setup once
	private boolean hasPlayedOnce = false;

	protected float mPercentBattery;

	// Constructor used when creating an instance of this view from code
	public BatteryChargeView(Context context, float percentBattery,
			int canvasWidth, int canvasHeight) {
		super(context);

		this.mPercentBattery = percentBattery;

		// Setup and set layout params
		init(context, canvasWidth, canvasHeight);
		// mCanvasWidth and mCanvasHeight are read after init, so these params are already in
		// pixels.
		this.setLayoutParams(new LinearLayout.LayoutParams(mCanvasWidth,
				mCanvasHeight));
	}

	// Constructor used when creating an instance of this view from an XML
	public BatteryChargeView(Context context, AttributeSet attrs) {
		super(context, attrs);

		TypedArray a = context.obtainStyledAttributes(attrs,
				R.styleable.BatteryChargeView);
		// canvasWidth is assigned inside try before use; if reading throws, the constructor exits
		// without reaching init.
		int canvasWidth, canvasHeight = 0;

		try {
			// Attributes are read by index, so these positions must match the order declared in
			// the BatteryChargeView styleable.
			mPercentBattery = a.getFloat(0, 1.0f);
			canvasWidth = a.getInt(1, 0);
			canvasHeight = a.getInt(2, 0);
		} finally {
			a.recycle();
		}

		init(context, canvasWidth, canvasHeight);
	}

	public void init(Context context, int canvasWidth, int canvasHeight) {
		// Custom views skip onDraw by default; this turns drawing back on.
		setWillNotDraw(false);
		mContext = context;

		DisplayMetrics displayMetrics = getResources().getDisplayMetrics();

		// Up-scale canvas width and height from DP to Pixels
		mCanvasWidth = Math.round(TypedValue.applyDimension(
				TypedValue.COMPLEX_UNIT_DIP, canvasWidth, displayMetrics));
		mCanvasHeight = Math.round(TypedValue.applyDimension(
				TypedValue.COMPLEX_UNIT_DIP, canvasHeight, displayMetrics));

	}

	private void setLayoutDimensions(Canvas canvas) {
		// Set the corner radius of our outer rectangle
		mCornerRadius = Math.round(mCanvasWidth * 0.05F);

		mTextSize = Math.round(mCanvasHeight * 0.5F);

		// The xy coordinate of top left point of the outer rectangle
		mRectOffset = new Point();
		// Offsets and sizes are fractions of the canvas, so the battery shape scales with the
		// view.
		mRectOffset.set(Math.round(mCanvasWidth * 0.05F),
				Math.round(mCanvasHeight * 0.075F));

		// The dimensions of the outer rectangle
		mRectDimensions = new Point();
		mRectDimensions.set(Math.round(mCanvasWidth * 0.98F),
				Math.round(mCanvasHeight * 0.92F));

		// The X offset of the curve edges
		mCurveOffsetX = Math.round(mCanvasWidth * 0.05F);

		// The Y offset of the curve edges
		mCurveOffsetY = Math
				.round(mCanvasHeight * 0.3F);

		// The % we are modelling
		mPercentFill = mPercentBattery;
	}

	public void setPercentBattery(float percentBattery) {
		this.mPercentBattery = percentBattery;
		mPercentFill = percentBattery;
	}

	// Main canvas draw method
	@Override
	public void onDraw(Canvas canvas) {

		// Do some setup stuff the first time
		if (!hasPlayedOnce) {
			hasPlayedOnce = true;
			// Runs once because it needs the final pixel dimensions and would reallocate points
			// every frame.
			setLayoutDimensions(canvas);
		}

		// Draw text background
		drawBackgroundText(canvas, Color.parseColor("#23b091"));

		// If percent not 1 and 0, which are special cases
		if (mPercentBattery != 1 && mPercentBattery != 0) {
			// At full or empty charge no clip is set, so the white pass covers the whole text and
			// rectangle area.
			clipTextPath(canvas);
		}

		// Draw outer rectangle object
		drawOuterRectangle(canvas);

		drawBackgroundText(canvas, Color.parseColor("#ffffff"));

		// Requesting a redraw on every frame keeps the wave moving continuously.
		invalidate();
	}

	// Draws the background text using the given color
	private void drawBackgroundText(Canvas canvas, int textColor) {

		String text = Math.round(mPercentBattery * 100) + "%";
		Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
		Rect textBounds = new Rect();

		paint.setColor(textColor);
		paint.setTextSize(mTextSize);
		paint.setAntiAlias(true);
		paint.getTextBounds(text, 0, text.length(), textBounds);
		int xPos = (mCanvasWidth / 2) - textBounds.width() / 2;
		// Subtracting half of descent plus ascent centers the text vertically on its baseline.
		int yPos = (int) ((mCanvasHeight / 2) - ((paint.descent() + paint
				.ascent()) / 2));

		canvas.drawText(text, xPos, yPos, paint);
	}

	// Finds the path and uses this to clip the canvas to show the battery wave
	private void clipTextPath(Canvas canvas) {
		// The fill is limited to between 0.10 and 0.87 so the wave's curve stays within the
		// outline.
		if (mPercentBattery > .87) {
			mPercentFill = .87f;
		} else if (mPercentBattery < .10) {
			mPercentFill = .10f;
		}

		// Resetting once the offset reaches the height makes the wave loop from the top.
		if (mAnimationY >= mCanvasHeight) {
			mAnimationY = 0;
		}

		mAnimationY += 2;

		// Creates a math path
		Path path = new Path();
		path.moveTo(mRectOffset.x, 0);
		// The curve segments start one canvas height above and end one height below, so the wave
		// edge always spans the visible area as it moves down.
		path.lineTo(mCanvasWidth * mPercentFill, mAnimationY - mCanvasHeight);
		path.cubicTo(mCanvasWidth * mPercentFill + mCurveOffsetX, mAnimationY
				- mCanvasHeight + mCurveOffsetY, mCanvasWidth
				* mPercentFill - mCurveOffsetX, mAnimationY - mCanvasHeight
				+ 2 * mCurveOffsetY, mCanvasWidth * mPercentFill,
				mAnimationY);
		path.cubicTo(mCanvasWidth * mPercentFill + mCurveOffsetX,
				mAnimationY + mCurveOffsetY, mCanvasWidth
						* mPercentFill - mCurveOffsetX, mAnimationY + 2
						* mCurveOffsetY, mCanvasWidth * mPercentFill,
				mCanvasHeight + mAnimationY);
		path.lineTo(mRectOffset.x, mCanvasHeight);

		// INTERSECT narrows the clip, so later drawing this frame only appears left of the wave.
		canvas.clipPath(path, Region.Op.INTERSECT);
	}

	private void drawOuterRectangle(Canvas canvas) {
		// Draw the outer rounded rectangle
		Paint outerRectPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
		outerRectPaint.setColor(Color.parseColor("#23b091"));
		outerRectPaint.setStrokeWidth(3);
		outerRectPaint.setAntiAlias(true);

		// RectF takes right and bottom, so mRectDimensions are used as edge coordinates, not as
		// width and height.
		RectF outerBounds = new RectF(mRectOffset.x, mRectOffset.y,
				mRectDimensions.x, mRectDimensions.y);
		canvas.drawRoundRect(outerBounds, mCornerRadius, mCornerRadius,
				outerRectPaint);
	}
}
