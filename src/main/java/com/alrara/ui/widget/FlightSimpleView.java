/*
 * Shows a compact card for one flight combination: the constructors inflate a fixed layout into
 * this frame, and setFlightCombination fills its text fields. Origin, departure time and date come
 * from the first segment, while destination and arrival time come from the last, so stops in
 * between are not shown. With a single segment, both ends come from that one segment. Times use
 * the segments' local values, while the total duration comes from the combination itself.
 */
package com.alrara.ui.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.alrara.R;
import com.alrara.datamodel.FlightCombination;
import com.alrara.datamodel.FlightSegment;
import com.alrara.system.Util;

import java.util.List;

public class FlightSimpleView extends FrameLayout {

	public FlightSimpleView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init(context);
	}

	public FlightSimpleView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context);
	}

	public FlightSimpleView(Context context) {
		super(context);
		init(context);
	}

	/**
	 * The inflated layout becomes this view's child, so the ids looked up later resolve inside it.
	 */
	private void init(Context context) {
		LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		inflater.inflate(R.layout.view_flight_simple, this);
	}

	/**
	 * Looks up each text field on every call; the segment list must hold at least one entry.
	 */
	public void setFlightCombination(FlightCombination flightCombination) {
		TextView textViewDuration = (TextView) findViewById(R.id.textViewFlightCombinationDuration);
		textViewDuration.setText(Util.secondsToTimeStringUnlimitedHours(flightCombination.getFlightCombinationDuration()));

		List<FlightSegment> flightSegments = flightCombination.getFlightSegments();
		FlightSegment startPart = flightSegments.get(0);
		FlightSegment endPart = flightSegments.get(flightSegments.size() - 1);

		TextView textViewOrigin = (TextView) findViewById(R.id.textViewOriginCode);
		textViewOrigin.setText(startPart.getOriginCode());

		TextView textViewDestination = (TextView) findViewById(R.id.textViewDestinationCode);
		textViewDestination.setText(endPart.getDestinationCode());

		TextView textViewDepartureTime = (TextView) findViewById(R.id.textViewDepartureTime);
		textViewDepartureTime.setText(Util.secondsToTimeString(startPart.getDepartureTimeLocal()));

		TextView textViewArrivalTime = (TextView) findViewById(R.id.textViewArrivalTime);
		textViewArrivalTime.setText(Util.secondsToTimeString(endPart.getArrivalTimeLocal()));

		TextView textViewDepartureDateMonth = (TextView) findViewById(R.id.textViewDepartureDateMonth);
		// Month and day of the first local departure go into two separate fields.
		textViewDepartureDateMonth.setText(Util.secondsToDateMonth(startPart.getDepartureTimeLocal()));

		TextView textViewDepartureDateDay = (TextView) findViewById(R.id.textViewDepartureDateDay);
		textViewDepartureDateDay.setText(Util.secondsToDateDay(startPart.getDepartureTimeLocal()));
	}
}
