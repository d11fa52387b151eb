/*
 * Draws one flight combination as a row of right-pointing chevrons on a time axis.
 * setFlightCombination must run first: it stores each flight's arrival and each following
 * departure as offsets from the first UTC departure, with a color per interval. onDraw scales
 * these by a caller-given maximum duration, so bars for different combinations share one scale. It
 * draws every interval through drawFlight, which reuses one Path and one Paint.
 */
package com.alrara.ui.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.util.AttributeSet;
import android.view.View;

import com.alrara.datamodel.AirlineDetail;
import com.alrara.datamodel.DataModelSingleton;
import com.alrara.datamodel.FlightCombination;
import com.alrara.datamodel.FlightSegment;
import com.alrara.system.L;

import java.util.List;

public class FlightBarView extends View {
	private static final String TAG = "FlightBarView";
	
	private static final int BG_COLOR = 0xFFCCCCCC;
	
	private Paint paint;
	private Path path;
	
	private long totalTimes;
	private long maxTime;
	/**
	 * Cumulative end offsets, with flights at even indices and stopovers at odd ones; colors runs
	 * parallel to it.
	 */
	private long[] times;
	private int[] colors;

	public FlightBarView(Context context, AttributeSet attrs) {
		super(context, attrs);

		init();
	}

	private void init() {
		paint = new Paint();
		path = new Path();
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		
		if ((times == null) || (colors == null)) {
			return;
		}
		
		int width = canvas.getWidth();
		int height = canvas.getHeight();
		drawFlight(canvas, 0, 0, (int) ((totalTimes * width) / maxTime), height, BG_COLOR);
		
		// Intervals are inset one pixel top and bottom so the grey backdrop frames them.
		height = canvas.getHeight() - 2;
		int y = 1;
		long prevTime = 0;
		for (int i = 0; i < times.length; i++) {
			long time = times[i];
			// Example: width 300, maxTime 600 and times {120, 180, 300} give widths 60, 30 and 60
			// at x 0, 60 and 90, each drawn one pixel narrower.
			int toWidth = (int) (((time - prevTime) * width) / maxTime);
			int fromX = (int) ((width * prevTime) / maxTime);
			drawFlight(canvas, fromX, y, toWidth - 1, height, colors[i]);
			
			prevTime = time;
		}
		
		// draw left boundary to indicate all flights start at zero
		path.rewind();
		path.moveTo(0, 0);
		path.lineTo(0, canvas.getHeight());
		paint.setColor(BG_COLOR);
		paint.setStyle(Paint.Style.STROKE);
		paint.setStrokeWidth(2);
		canvas.drawPath(path, paint);
	}

	/**
	 * Builds a chevron with its left notch at x and its tip at x + width, both at mid height. The
	 * flat edges start half a height further left, so each notch fits the previous tip. FILL is
	 * set again here because onDraw leaves the paint on STROKE.
	 */
	private void drawFlight(Canvas canvas, int x, int y, int width, int height, int color) {
		path.rewind();
		path.moveTo(x - (height / 2), y);
		path.lineTo(x + width - (height / 2), y);
		path.lineTo(x + width, height / 2 + y);
		path.lineTo(x + width - (height / 2), y + height);
		path.lineTo(x - (height / 2), y + height);
		path.lineTo(x, height / 2 + y);
		paint.setColor(color);
		paint.setStyle(Paint.Style.FILL);
		canvas.drawPath(path, paint);
		
	}

	public void setFlightCombination(FlightCombination flightCombination, long maxFlightDuration) {
		List<FlightSegment> flightSegments = flightCombination.getFlightSegments();
		// n segments give n flights plus n - 1 stopovers; an empty list fails at get(0).
		int size = (2 * flightSegments.size()) - 1;
		times = new long[size];
		colors = new int[size];
		
		long baseTime = flightSegments.get(0).getDepartureTimeUTC();
		totalTimes = 0;
		int counter = 0;
		for (FlightSegment flightSegment : flightSegments) {
			if (counter != 0) {
				times[counter] = flightSegment.getDepartureTimeUTC() - baseTime;
				colors[counter] = BG_COLOR;
				counter++;
			}
			times[counter] = flightSegment.getArrivalTimeUTC() - baseTime;
			AirlineDetail airlineDetail = DataModelSingleton.getInstance().getAirlineDetails().get(flightSegment.getAirlineCode());
			if (airlineDetail != null) {
				colors[counter] = airlineDetail.getColor();
			}
			else {
				L.w(TAG, "AirlineDetail does not exist for code " + flightSegment.getAirlineCode());
				colors[counter] = Color.BLACK;
			}
			counter++;			
		}
		
		totalTimes = times[counter - 1];
		// Must be nonzero, because onDraw divides by it.
		maxTime = maxFlightDuration;
	}
}
