/*
 * Draws a battery history graph whose x axis is split into columns of thirty minutes each and
 * whose y axis runs from empty at the bottom to full near the top. Each draw pass runs
 * setupDrawDimensions once, then setupDraw, which reads the sticky battery broadcast, loads
 * records from DatabaseHelper, picks the first time label and finds mXPosEnd, the pixel for "now".
 * It then paints the background grid, the filled history area, a faint remaining-time triangle, a
 * green boost line, the outlined history and a marker at the current level. The painters share
 * fields, so their order matters: drawGraphBg sets mXAxis, clipProgressPath builds mLinePath and
 * clipTimeRemaining sets mStartEstimateY.
 */
package com.mirino.batterysaver;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.Region;
import android.graphics.Shader;
import android.os.BatteryManager;
import android.os.Handler;
import android.text.format.Time;
import android.view.Display;
import android.view.WindowManager;
import android.widget.FrameLayout;

public class BatteryGraphView extends FrameLayout
{
	Context mContext;

	DatabaseHelper mDatabase;
	int mNumberOfIntervalsToPresent;
	/**
	 * Number of grid columns; drawGraphBg draws one vertical line per column and the width is
	 * divided by it.
	 */
	float mAxisIntervals = 9;
	int mRemainingTime;
	/**
	 * Scales the remaining-time triangle's width; 1 leaves it unscaled.
	 */
	double mBoostConstant = 1;

	/**
	 * X pixel of the present moment, recomputed by every setupDraw.
	 */
	int mXPosEnd;

	/**
	 * Start of the current half-hour, with seconds zeroed; history x positions are measured back
	 * from it.
	 */
	Time graphTime;

	long mRemainingTimeInPixels;
	DatabaseHelper.BatteryDbResults[] mBatteryUsageData;

	int mCanvasHeight;

	// The graph width inside the side padding
	int mGraphWidth;

	int mCanvasPaddingLeft;
	int mGraphOffsetTop;
	int mGraphHeight;
	int mTimeAxisIntervalDistance;
	int mStartHours;
	int mStartMinute;
	String mStartMeridian;
	Intent mBatteryStatus;

	/**
	 * Right edge of the grid, left there by drawGraphBg's loop and used as the right clip bound by
	 * later painters.
	 */
	int mXAxis = 0;
	/**
	 * Y pixel of the current battery level, set in clipTimeRemaining and reused by
	 * estimateBoostLine and the current-position marker.
	 */
	int mStartEstimateY;
	/**
	 * Outline of the history, rebuilt by clipProgressPath and stroked by drawOverlayLine, so it
	 * must be built first.
	 */
	Path mLinePath;

	boolean hasPlayedOnce = false;

	long FIFTEEN_MINUTES = 1000 * 60 * 15;
	long THIRTY_MINUTES = FIFTEEN_MINUTES * 2;
	/**
	 * 3.5 hours in milliseconds, 12,600,000; compared against the first record's elapsed value.
	 */
	long THREE_AND_A_HALF_HOURS_AGO = 1000 * 60 * 60 * 3 + THIRTY_MINUTES;

	/**
	 * Fixed multiplier for the green estimate line, in place of mBoostConstant.
	 */
	double BOOST_MAX = 2;

	public BatteryGraphView(
		Context context, int canvasHeight, int initialRemainingTime)
	{
		super(context);

		init(context, canvasHeight, initialRemainingTime);
	}

	private void init(
		Context context, int canvasHeight, int initialRemainingTime)
	{
		mContext = context;

		mDatabase = new DatabaseHelper(context);

		setWillNotDraw(false);

		// Uses the full display width rather than the view's own width, so the graph's layout
		// follows the screen size.
		WindowManager wm =
			(WindowManager)context.getSystemService(Context.WINDOW_SERVICE);
		Display display = wm.getDefaultDisplay();
		Point size = new Point();
		display.getSize(size);

		mCanvasHeight = canvasHeight;

		// Multiply by 85% because we're padding the width left by this percent
		// of this width. This allows us to account for the space on the
		// outsides of the width
		mGraphWidth = Math.round(size.x * 0.85f);

		// The amount of space on the outsides of the graph containers
		mCanvasPaddingLeft = Math.round((size.x - mGraphWidth) * 0.5f);

		mRemainingTime = initialRemainingTime;
	}

	// Computes the interval distance and the graph height and top offset
	// from the canvas dimensions
	private void setupDrawDimensions()
	{
		// Example: 918 / 9 gives 102 px per thirty-minute column; with a canvas height of 600 the
		// graph height is 510 and the top offset is 51.
		mTimeAxisIntervalDistance = Math.round(mGraphWidth / mAxisIntervals);

		mGraphHeight = Math.round(mCanvasHeight * 0.85f);

		mGraphOffsetTop = Math.round(mGraphHeight * 0.10f);
	}

	private void setupDraw()
	{
		// Here we acquire the current battery level from a sticky broadcast
		// receiver

		IntentFilter batteryFilter = new IntentFilter(
			Intent.ACTION_BATTERY_CHANGED);
		// Passing a null receiver registers nothing and only returns the last sticky
		// ACTION_BATTERY_CHANGED intent, which getCurrentBattery reads.
		mBatteryStatus = mContext.getApplicationContext().registerReceiver(
			null, batteryFilter);

		// Load the recorded battery usage
		getDataResults();

		Time time = new Time();
		time.setToNow();

		graphTime = new Time();

		float percentPresentTimeOffsetFromInterval;

		// Floors the start minute to the half-hour and keeps the fraction already elapsed within
		// it; at 10:45 the start is :30 and the fraction is 0.5.
		if(time.minute < 30) {
			mStartMinute = 0;

			percentPresentTimeOffsetFromInterval = time.minute / 30.0f;
		} else {
			mStartMinute = 30;

			percentPresentTimeOffsetFromInterval = (time.minute - 30.0f) / 30.0f;
		}

		if(mBatteryUsageData.length != 0) {

            // Treated as milliseconds, since it is compared with 3.5 h and divided by thirty
            // minutes.
            long firstTimeUpdated = mBatteryUsageData[0].getTimeElapsed();

            if(firstTimeUpdated < THREE_AND_A_HALF_HOURS_AGO) {

                // Example: 75 minutes gives 2 intervals; mStartHours then moves back 30 minutes
                // once for each interval past the first.
                double numberOfIntervals = Math.floor(
                    firstTimeUpdated / THIRTY_MINUTES);

                mNumberOfIntervalsToPresent = Math.round(
                    (float)numberOfIntervals);

                mStartHours = time.hour;

                if(mNumberOfIntervalsToPresent == 0) {
                    addThirtyMinutesToStartTime();
                } else {
                    for(int i = 1; i < mNumberOfIntervalsToPresent; i++) {
                        subtractThirtyMinutesFromStartTime();
                    }
                }

            } else {
                // Older data is capped at five shown intervals, starting two hours back.
                mNumberOfIntervalsToPresent = 5;

                mStartHours = time.hour - 2;
            }

		} else {
			// With no records the start minute is flipped to the other half-hour and the hour is
			// then set directly, so the hour the helper changed is overwritten.
			if(mStartMinute == 0) {
				subtractThirtyMinutesFromStartTime();

				mStartHours = time.hour;
			} else {
				addThirtyMinutesToStartTime();

				mStartHours = time.hour + 1;
			}
		}

		// Built after the start adjustments, so it takes the adjusted minute but the current hour.
		graphTime.set(0, mStartMinute, time.hour, time.monthDay,
			time.month, time.year);

		// Converts to a 12-hour clock: -1 wraps to 23, which becomes 11 PM; 0 becomes 12 AM; a 24
		// from the +1 branch becomes 12 AM.
		if(mStartHours < 0) {
			mStartHours += 24;
		}

		mStartMeridian = mStartHours >= 12 && mStartHours != 24 ? "PM" : "AM";

		mStartHours = mStartHours % 12;

		if(mStartHours == 0) {
			mStartHours = 12;
		}

		// Example: 81 + 5 * 102 + round(102 * 0.5) = 642.
		mXPosEnd =  mCanvasPaddingLeft +
			mNumberOfIntervalsToPresent * mTimeAxisIntervalDistance +
			Math.round(
				mTimeAxisIntervalDistance * percentPresentTimeOffsetFromInterval
			);
	}

	public void externalDraw()
	{
		invalidate();
	}

	@Override
	public void draw(Canvas canvas)
	{
		// A remaining time of -1 draws nothing and keeps invalidating until setRemainingTime
		// supplies a value.
		if(mRemainingTime != -1) {

			// The draw dimensions are only set up on the first draw pass

			if(!hasPlayedOnce) {
				hasPlayedOnce = true;

				setupDrawDimensions();
			}

			// Rerun on every pass so the battery level, records and "now" position stay current.
			setupDraw();

			drawGraphBg(canvas);
			drawProgressRect(canvas);

			// The save and restore confine the triangle clip to drawTimeRemainingRect only.
			canvas.save();

			clipTimeRemaining(canvas);

			drawTimeRemainingRect(canvas);

			canvas.restore();

			canvas.save();

			estimateBoostLine(canvas);

			canvas.restore();

			drawOverlayLine(canvas);

			canvas.save();

			canvas.restore();

			setCurrentLocationAxisPath(mXPosEnd, canvas);

			// Wait a minute, then invalidate and redraw
			new Handler().postDelayed(new Runnable()
			{
				@Override
				public void run()
				{
					invalidate();
				}
			}, 1000 * 60);

		} else {
			invalidate();
		}
	}

	/**
	 * Clips from the left padding to the grid's right edge and strokes the history outline on top
	 * of the gradient fill.
	 */
	private void drawOverlayLine(Canvas canvas)
	{
		Path clipPath = new Path();

		clipPath.moveTo(mCanvasPaddingLeft, 0);
		clipPath.lineTo(mCanvasPaddingLeft, mGraphHeight);
		clipPath.lineTo(mXAxis, mGraphHeight);
		clipPath.lineTo(mXAxis, 0);
		clipPath.lineTo(mCanvasPaddingLeft, 0);

		canvas.clipPath(clipPath);

		canvas.save();

		Paint paint = new Paint();
		paint.setStyle(Paint.Style.STROKE);
		paint.setStrokeWidth(3);
		paint.setAntiAlias(true);
		paint.setAlpha(128);
		paint.setColor(Color.parseColor("#cebfff"));

		canvas.drawPath(mLinePath, paint);
	}

	private void clipTimeRemaining(Canvas canvas)
	{
		// First figure out the starting coordinates to know where to start
		// masking; hence this will be the X start coord of the erasure.

		mRemainingTimeInPixels = mXPosEnd +
			Math.round(mBoostConstant * Math.round(mRemainingTime * 1000.0 / THIRTY_MINUTES) * mTimeAxisIntervalDistance);

		// Remember that we need to account for the top offset when determining the y axis
		// of an element's position
		mStartEstimateY = mGraphOffsetTop + Math.round((mGraphHeight * 0.9f) - ((float)getCurrentBattery() * 0.9f * mGraphHeight));

        Path path = new Path();

        path.moveTo(mXPosEnd, mStartEstimateY);
        path.lineTo(mRemainingTimeInPixels, mGraphHeight);
        path.lineTo(mXPosEnd, mGraphHeight);
        path.lineTo(mXPosEnd, mStartEstimateY);

        // The triangle runs from the current level down to the projected empty point; INTERSECT
        // keeps it within any existing clip.
        canvas.clipPath(path, Region.Op.INTERSECT);
	}

	/**
	 * Clips to the area right of "now" and draws a line to the point reached with BOOST_MAX; 4
	 * columns give 642 + 816 = 1458, so the line is cut at mXAxis, which is 999.
	 */
	private void estimateBoostLine(Canvas canvas)
	{
		Path clipPath = new Path();

		clipPath.moveTo(mXPosEnd, 0);
		clipPath.lineTo(mXPosEnd, mGraphHeight);
		clipPath.lineTo(mXAxis, mGraphHeight);
		clipPath.lineTo(mXAxis, 0);
		clipPath.lineTo(mXPosEnd, 0);

		canvas.clipPath(clipPath);

		canvas.save();

		Path path = new Path();

		path.moveTo(mXPosEnd, mStartEstimateY);
        path.lineTo(mXPosEnd + Math.round(BOOST_MAX * Math.round(mRemainingTime * 1000.0 / THIRTY_MINUTES) * mTimeAxisIntervalDistance), mGraphHeight);

		Paint paint = new Paint();
		paint.setStyle(Paint.Style.STROKE);
		paint.setStrokeWidth(3);
		paint.setAntiAlias(true);
		paint.setColor(Color.parseColor("#75c29f"));

		canvas.drawPath(path, paint);

		canvas.restore();
	}

	private void drawGraphBg(Canvas canvas)
	{
		Paint labelTextPaint = new Paint();
		// Label size and baseline both scale with the top offset, so the label sits in the band
		// above the grid.
		labelTextPaint.setTextSize(mGraphOffsetTop * 0.7f);
		labelTextPaint.setColor(Color.parseColor("#605e6b"));

		canvas.drawText(mContext.getString(R.string.full_charge).toUpperCase(),
			mCanvasPaddingLeft - (mGraphOffsetTop * 0.1f),
			mGraphOffsetTop * 0.7f,
			labelTextPaint);

		Paint paint = new Paint();
		paint.setColor(Color.parseColor("#403f48"));
		paint.setStyle(Paint.Style.STROKE);
		paint.setStrokeWidth(4);

		Path path = new Path();
		path.moveTo(mCanvasPaddingLeft, mGraphOffsetTop);
		path.lineTo(mCanvasPaddingLeft, mGraphHeight);

		canvas.drawPath(path, paint);

		// Start mXAxis at padding, which draws the vertical lines
		mXAxis = mCanvasPaddingLeft;

		// Loop calls draw on each of the vertical lines
		for(int i = 0; i < mAxisIntervals; i++) {
			mXAxis += mTimeAxisIntervalDistance;

			drawVerticalGradientLine(mXAxis, canvas);
		}

		// Draw X Axis, our bottom graph labeling line
		Paint xAxisPaint = new Paint();
		xAxisPaint.setColor(Color.parseColor("#403f48"));
		xAxisPaint.setStyle(Paint.Style.STROKE);
		xAxisPaint.setStrokeWidth(1);

		Path xAxis = new Path();
		xAxis.moveTo(mCanvasPaddingLeft, mGraphHeight);
		xAxis.lineTo(mXAxis, mGraphHeight);

		canvas.drawPath(xAxis, xAxisPaint);

		drawTimeLabels(canvas);
	}

	private void getDataResults()
	{
		mBatteryUsageData = mDatabase.getBatteryUsageRecords();
	}

	private void drawVerticalGradientLine(
		int xAxis, Canvas canvas)
	{
		Paint paint = new Paint();
		paint.setColor(Color.parseColor("#403f48"));
		paint.setStyle(Paint.Style.STROKE);
		paint.setStrokeWidth(1);
		paint.setAlpha(230);

		Path path = new Path();
		path.moveTo(xAxis, mGraphOffsetTop);
		path.lineTo(xAxis, mGraphHeight);

		canvas.drawPath(path, paint);
	}

	private void drawTimeLabels(Canvas canvas)
	{
		// The distance between the outer bottom graph boundary and text to
		// draw
		int yPos = mGraphHeight + mGraphOffsetTop;

		int hours = mStartHours;
		int minutes = mStartMinute;
		String meridian = mStartMeridian;

		// Five labels, one hour apart, are placed on every second column starting two columns in:
		// 204, 408 and so on up to 1020, measured from 0 and not from the padding.
		for(int i = 0; i < 5; i++)
		{
			String timeString;
			String stringMinutes = "";

			// Pads single digits, so 0 becomes "00" and 30 stays "30".
			if(Integer.toString(minutes).length() == 1) {
				stringMinutes = "0" + Integer.toString(minutes);
			} else {
				stringMinutes = Integer.toString(minutes);
			}

			timeString = hours + ":" + stringMinutes + " " + meridian;

			// 2 and 2i determine the offset values. The first correctly
			// horizontally places the first label. The second offset value
			// correctly places the following labels
			int xPos = Math.round(mTimeAxisIntervalDistance * 2 +
				(i * 2) * mTimeAxisIntervalDistance);

			hours++;
			hours = hours % 12;

			// Wrapping from 11 to 12 flips the meridian, so 11 AM is followed by 12 PM.
			if(hours == 0) {
				hours = 12;
				meridian = meridian == "AM" ? "PM" : "AM";
			}

			Rect bounds = new Rect();

			Paint paint = new Paint();
			paint.setColor(Color.parseColor("#605e6b"));
			paint.setStrokeWidth(1);
			paint.setAntiAlias(true);
			paint.setTextSize(mGraphOffsetTop * 0.5f);

			paint.getTextBounds(timeString, 0, timeString.length(), bounds);

			// Offset to center the text relative to the detected width
			canvas.drawText(timeString,
				xPos - (bounds.width() * 0.75f), yPos, paint);
		}
	}

	private void setCurrentLocationAxisPath(int xPos, Canvas canvas)
	{
		Paint paint = new Paint();
		paint.setColor(Color.parseColor("#ffffff"));
		paint.setStyle(Paint.Style.STROKE);
		paint.setStrokeWidth(2);
		Path path = new Path();
		path.moveTo(xPos, mStartEstimateY);
		path.lineTo(xPos, mGraphHeight);

		canvas.drawPath(path, paint);
		canvas.save();
		canvas.restore();

		Paint circlePaint = new Paint();
		circlePaint.setColor(Color.parseColor("#c4ff01"));

		// The dot radius is 2% of the graph height, 10 px at a height of 510.
		canvas.drawCircle(xPos, mStartEstimateY, Math.round(mGraphHeight * 0.02f), circlePaint);
	}

	private void drawProgressRect(Canvas canvas)
	{
		canvas.save();

		// The history polygon clips a gradient rectangle that runs from the padding to "now";
		// restore then drops that clip.
		clipProgressPath(canvas);

		Paint topRectPaint = new Paint();
		topRectPaint.setShader(
			new LinearGradient(0, 0, 0, mCanvasHeight, Color.parseColor("#b5a0e3"), Color.parseColor("#6b7dc7"), Shader.TileMode.MIRROR));

		canvas.drawRect(mCanvasPaddingLeft, mGraphOffsetTop, mXPosEnd,
			mGraphHeight, topRectPaint);

		canvas.restore();
	}

	private void drawTimeRemainingRect(Canvas canvas)
	{
		Paint backRectPaint = new Paint();
		backRectPaint.setColor(Color.parseColor("#ffffff"));
		backRectPaint.setAlpha(40);

		// Drawn while the triangle clip is active, so only the triangle shows as a faint white
		// area.
		canvas.drawRect(mXPosEnd, mGraphOffsetTop, mXAxis, mGraphHeight,
			backRectPaint);
	}

	private void clipProgressPath(Canvas canvas)
	{
		Time now = new Time();
		now.setToNow();

		float percentPresentTimeOffsetFromInterval;

		// Recomputes the fraction into the half-hour from the live clock; xPosOffset below then
		// marks where graphTime falls.
		if(mStartMinute < 30) {
			percentPresentTimeOffsetFromInterval = now.minute / 30.0f;
		} else {
			percentPresentTimeOffsetFromInterval = (now.minute - 30) / 30.0f;
		}

		int graphHeight = Math.round(mGraphHeight * 0.9f);

		float mathHeight = graphHeight - (float)getCurrentBattery() * graphHeight;

		float startX = mXPosEnd;
		int startY = Math.round(mGraphOffsetTop + Math.round(mathHeight));

		Path path = new Path();
		path.moveTo(startX, startY);

		mLinePath = new Path();
		mLinePath.moveTo(startX, startY);

		if(mBatteryUsageData.length != 0) {
			for(int i = mBatteryUsageData.length - 1; i >= 0; i--) {
				// Walks from the last record down to index 0 and plots only every fifteenth index
				// and the last record.
				if(i % 15 == 0 || mBatteryUsageData.length - 1 == i) {
					int xPosOffset = mXPosEnd - Math.round(
						mTimeAxisIntervalDistance * percentPresentTimeOffsetFromInterval
					);

					double graphPercent = mBatteryUsageData[i].percentage;
					// The percentage is a 0–1 fraction, like getCurrentBattery; 0.8 gives 51 +
					// round(459 - 367.2) = 143.
					int y = Math.round(mGraphOffsetTop + Math.round(graphHeight - (float)graphPercent * graphHeight));

					long timeInMS = mBatteryUsageData[i].created_at.getTime();

					// Example: a record 45 minutes before graphTime gives 1.5 columns, so x = 642
					// - 51 - 153 = 438.
					float xOffset = (float)
						(graphTime.toMillis(true) - timeInMS) / THIRTY_MINUTES;

					int x = xPosOffset - Math.round(mTimeAxisIntervalDistance * xOffset);

					path.lineTo(x, y);
					mLinePath.lineTo(x, y);
				}
			}
		} else {
			path.lineTo(0, startY);
			mLinePath.lineTo(0, startY);
		}

		mLinePath.lineTo(0, startY);

		// Closes the polygon along the bottom back to "now", so the fill covers the area under the
		// history.
		path.lineTo(0, startY);
		path.lineTo(0, mGraphHeight);
		path.lineTo(mXPosEnd, mGraphHeight);
		path.lineTo(startX, startY);

		canvas.clipPath(path, Region.Op.INTERSECT);
	}

	private double getCurrentBattery()
	{
		int level = mBatteryStatus.getIntExtra(BatteryManager.EXTRA_LEVEL, -1);
		int scale = mBatteryStatus.getIntExtra(BatteryManager.EXTRA_SCALE, -1);

		// Example: level 45 over scale 100 gives 0.45; if both extras are missing, -1 / -1 gives
		// 1.0.
		double percent = (double)level / (double)scale;

		return percent;
	}

	private void addThirtyMinutesToStartTime()
	{
		if(mStartMinute == 30) {
			mStartMinute = 0;
			mStartHours++;
		} else {
			mStartMinute = 30;
		}

		// Wraps a negative hour into 0–23; an hour of 24 is not wrapped here, and setupDraw
		// normalizes it later.
		if(mStartHours < 0) {
			mStartHours += 24;
		}

		mStartMeridian = mStartHours < 12 ? "AM" : "PM";
	}

	private void subtractThirtyMinutesFromStartTime()
	{
		if(mStartMinute == 30) {
			mStartMinute = 0;
		} else {
			mStartMinute = 30;
			mStartHours--;
		}

		if(mStartHours < 0) {
			mStartHours += 24;
		}

		mStartMeridian = mStartHours < 12 ? "AM" : "PM";
	}

	/**
	 * Takes seconds and applies from the next draw; callers request that draw through
	 * externalDraw.
	 */
	public void setRemainingTime(int remainingTime)
	{
		mRemainingTime = remainingTime;
	}

	/**
	 * Example: 1.5 with 4 projected columns widens the triangle to 6 columns.
	 */
	public void setBoostConstant(double boostConstant)
	{
		mBoostConstant = boostConstant;
	}
}
