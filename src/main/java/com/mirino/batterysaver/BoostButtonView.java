package com.mirino.batterysaver;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Shader;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.MotionEvent;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

/**
 * A circular BOOST+ button drawn by hand. Releasing the finger calls tryToBoost on the attached
 * BoostActivity.
 */
public class BoostButtonView extends FrameLayout {

	/**
	 * A reference to the battery saver homepage.
	 */
	private BoostActivity mBoostActivity;
		
	/**
	 * Whether or not the circle button is being pressed.
	 */
	private boolean mButtonIsDown = false;
	
	/**
	 * A scale factor used when the circle is being pressed, to scale everything down.
	 */
	private float mRadiusScale = 1;
	
	/**
	 * The radius of the circle button.
	 */
	private float mCircleRadius;
	
	/**
	 * The width of the button area.
	 */
	private int mCanvasWidth;
	
	/**
	 * The height of the button area.
	 */
	private int mCanvasHeight;
	
	/**
	 * The way down the canvas to start the circle, to leave room for the text layer.
	 */
	private int mOffsetTop;
	
	/**
	 * The context the view is embedded in.
	 */
	Context mContext;
	
	/**
	 * The text size for the battery saver button text
	 */
	private int mTextSize;
	
	/**
	 * Indicates whether the drawing has already occurred at least once.
	 */
	private boolean hasPlayedOnce = false;
	
	/**
	 * Constructor from XML layout.
	 * 
	 * @param context
	 * @param attrs
	 */
	public BoostButtonView(Context context, AttributeSet attrs) {
		super(context, attrs);

		TypedArray possibleMeasures = context.obtainStyledAttributes(attrs, R.styleable.BoostButtonView);

		int canvasWidth = 0, canvasHeight = 0;

		try {
			// Index 1 is read as the width and index 0 as the height, following the order of the
			// attributes in the styleable. Reordering the attributes would swap them.
			canvasWidth = possibleMeasures.getInt(1, 0);
			canvasHeight = possibleMeasures.getInt(0, 0);
		} finally {
			possibleMeasures.recycle();
		}

		init(context, canvasWidth, canvasHeight);
	}
	
	/**
	 * Constructor for using from outside the XML layout.
	 * 
	 * @param context
	 * @param canvasWidth
	 * @param canvasHeight
	 */
	public BoostButtonView(Context context, int canvasWidth, int canvasHeight) {
		super(context);
		init(context, canvasWidth, canvasHeight);
		// The layout params use the sizes after conversion to pixels, not the raw dp arguments.
		setLayoutParams(new LinearLayout.LayoutParams(mCanvasWidth, mCanvasHeight));
	}
	
	private void init(Context context, int canvasWidth, int canvasHeight) {
		setWillNotDraw(false);
		mContext = context;

		DisplayMetrics metrics = getResources().getDisplayMetrics();
		// The arguments are in dp and are converted here to pixels for the current density.
		mCanvasWidth = Math.round(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, canvasWidth, metrics));
		mCanvasHeight = Math.round(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, canvasHeight, metrics));
	}
	
	/**
	 * All sizes are fractions of the canvas height. Longer localized "boost" labels get smaller
	 * text: above 10 characters 0.1h, 8–10 characters 0.11h, 6–7 characters 0.13h, otherwise
	 * 0.15h.
	 */
	private void setDimensions () {
		mCircleRadius = mCanvasHeight * 0.4f;		
		if (mContext.getString(R.string.boost).length() > 10) {
			mTextSize = Math.round(mCanvasHeight * 0.1f);
		} else if (mContext.getString(R.string.boost).length() > 7) {
			mTextSize = Math.round(mCanvasHeight * 0.11f);
		} else if (mContext.getString(R.string.boost).length() > 5) {
			mTextSize = Math.round(mCanvasHeight * 0.13f);
		} else {
			mTextSize = Math.round(mCanvasHeight * 0.15f);
		}
		mOffsetTop = Math.round(mCanvasHeight * 0.1f);
	}
	
	/**
	 * Draws the button: a shadow when it isn't pressed, the green outer circle,
	 * the dark grey inner circle and the button text, then requests another draw.
	 */
	@Override
	public void onDraw (Canvas canvas) {
		// The dimensions are computed lazily on the first draw. The constructor does not compute
		// them, and later size changes are not picked up.
		if (!hasPlayedOnce) {
			hasPlayedOnce = true;
			setDimensions();
		}

		// A pressed button draws at 95% of its size; an unpressed one is reset to full size below.
		mRadiusScale = 0.95f;
		
		// Show a shadow on the boost button if it isn't pressed
		if (!mButtonIsDown) {
			mRadiusScale = 1;
			Paint shadowPaint = new Paint (Paint.ANTI_ALIAS_FLAG);
			shadowPaint.setShadowLayer(20, 0, 10, Color.parseColor("#111111"));
			canvas.drawCircle(mCanvasWidth / 2, mOffsetTop + mCircleRadius, mCircleRadius * mRadiusScale, shadowPaint);
		}

		// SHOW A GREEN BACKGROUND FOR THE BOOST CIRCLE
		Paint backgroundPaint = new Paint (Paint.ANTI_ALIAS_FLAG);
		backgroundPaint.setShader(new LinearGradient(0, 0, 0, mCanvasHeight, 
				Color.parseColor("#01e675"), 
				Color.parseColor("#c4ff01"), 
				Shader.TileMode.MIRROR));
		
		canvas.drawCircle(mCanvasWidth / 2, mOffsetTop + mCircleRadius, mCircleRadius * mRadiusScale, backgroundPaint);
		
		// DRAW A DARK GRAY BACKGROUND FOR INSIDE THE BOOST CIRCLE
		Paint innerBackgroundPaint = new Paint (Paint.ANTI_ALIAS_FLAG);
		innerBackgroundPaint.setShader(new LinearGradient(0, 0, 0, mCanvasHeight, 
				Color.parseColor("#3e3d46"), 
				Color.parseColor("#2c2b33"), 
				Shader.TileMode.MIRROR));
		
		float radiusBetween = mCircleRadius * 0.92f;
		canvas.drawCircle(mCanvasWidth / 2, mOffsetTop + mCircleRadius, radiusBetween * mRadiusScale, innerBackgroundPaint);
		
		// Draw the "BOOST+" text
		drawBackgroundText(canvas, Color.parseColor("#00e577"));

		// Force draw the boost button again
		invalidate();
	}
	
	private void drawBackgroundText(Canvas canvas, int color) {
		String boostText = mContext.getString(R.string.boost).toUpperCase();
		String plusText = "+";
		
		Typeface boldFont = Typeface.create("Helvetica", Typeface.BOLD);
		Typeface lightFont = Typeface.create("Helvetica", Typeface.NORMAL);
		Paint textPaint = new Paint();
		Rect bounds = new Rect(); 
		Rect plusBounds = new Rect();
		
		textPaint.setColor(color);
		textPaint.setTextSize(mTextSize * mRadiusScale);
		textPaint.setAntiAlias(true);
		textPaint.setTypeface(boldFont);
		
		textPaint.getTextBounds(boostText, 0, boostText.length(), bounds);
		int xPos = (mCanvasWidth / 2) - (bounds.width() / 2);
		// Subtracting half of (ascent + descent) centres the text vertically on the target line,
		// at 45% of the height below the top offset.
		int yPos = (int) (mCanvasHeight * 0.45f * mRadiusScale + mOffsetTop - ((textPaint.descent() + textPaint.ascent()) / 2)) ;
		
		canvas.drawText(boostText, xPos, yPos, textPaint);

		textPaint.setTextSize(mTextSize * 1.5f * mRadiusScale);
		textPaint.setTypeface(lightFont);
		
		textPaint.getTextBounds(plusText, 0, plusText.length(), plusBounds);
		int plusXPos = (mCanvasWidth / 2) - (plusBounds.width() / 2);
		int plusYPos = (int) (mCanvasHeight * 0.28f * mRadiusScale + mOffsetTop - ((textPaint.descent() + textPaint.ascent()) / 2));
		
		canvas.drawText(plusText, plusXPos, plusYPos, textPaint);
	}
	
	/**
	 * Sets the battery saver homepage context.
	 * 
	 * @param boostActivity
	 */
	public void setBatterySaverHome(BoostActivity boostActivity) {
		this.mBoostActivity = boostActivity;
	}

	/**
	 * Intercepts all touch events so that this view handles them.
	 */
	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		// Child views never receive touches; every event goes to onTouchEvent.
		return true;
	}
	
	/**
	 * Updates the UI and handles presses to the battery saver toggle button.
	 */
	@Override
	public boolean onTouchEvent (MotionEvent touchEvent) {
		// Returning true on ACTION_DOWN is what brings the following ACTION_UP to this view. Any
		// other event returns false; ACTION_CANCEL ends the press without a boost.
		if (!mButtonIsDown && touchEvent.getAction() == MotionEvent.ACTION_DOWN) {			
			mButtonIsDown = true;
		} else if (mButtonIsDown && touchEvent.getAction() == MotionEvent.ACTION_UP) {
			if (mBoostActivity != null) {
				mBoostActivity.tryToBoost();
			}
			mButtonIsDown = false;
			return false;
		} else {
			if (touchEvent.getAction() == MotionEvent.ACTION_CANCEL) {
				mButtonIsDown = false;
			}
			return false;
		}

		return true;
	}
}
