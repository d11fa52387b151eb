/*
 * Shows one leg of a Trip in an inflated layout. setTrip picks either the outbound or the return
 * fields, swapping origin and destination codes for the return leg, and fills in duration,
 * departure and arrival times, departure month and day, and a direction icon. Each constructor
 * inflates the layout before setTrip can look up its views.
 */
package com.rallerex.alrara;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.rallerex.main.R;
import com.rallerex.main.Trip;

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

	private void init(Context context) {
		LayoutInflater inflater = (LayoutInflater) context
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		// Inflating with this view as root attaches the layout's views as its children, which is
		// where the findViewById calls in setTrip look for them.
		inflater.inflate(R.layout.alrara_view_flight_simple, this);		
	}

	/**
	 * Trip values are divided by 1000 because the Util formatters take seconds; a duration of
	 * 5,400,000 becomes 5400 s, shown as "1:30".
	 */
	public void setTrip(Trip trip, boolean returnTrip) {
		((TextView)findViewById(R.id.textViewFlightCombinationDuration)).setText(
				Util.secondsToTimeStringUnlimitedHours((returnTrip?trip.getReturnDuration():trip.getDuration())/1000)
				);
		((TextView)findViewById(R.id.textViewOriginCode)).setText(
				returnTrip?trip.getArrivalDestinationCode():trip.getDepartureDestinationCode()				
				);
		((TextView)findViewById(R.id.textViewDestinationCode)).setText(
				returnTrip?trip.getDepartureDestinationCode():trip.getArrivalDestinationCode()				
				);
		// Departure seconds are computed once and reused for the time, month and day, all
		// formatted in UTC by Util.
		long startTimeSec = (returnTrip?trip.getReturnStartTime():trip.getStartTime())/1000;
		((TextView)findViewById(R.id.textViewDepartureTime)).setText(
				Util.secondsToTimeString(startTimeSec)
				);
		((TextView)findViewById(R.id.textViewArrivalTime)).setText(
				Util.secondsToTimeString((returnTrip?trip.getReturnEndTime():trip.getEndTime())/1000)				
				);
		((TextView)findViewById(R.id.textViewDepartureDateMonth)).setText(
				Util.secondsToDateMonth(startTimeSec)
				);
		((TextView)findViewById(R.id.textViewDepartureDateDay)).setText(
				Util.secondsToDateDay(startTimeSec)
				);
		((ImageView)findViewById(R.id.imageViewPlaneDirection)).setImageResource(returnTrip?R.drawable.alrara_oneway_blue_inbound:R.drawable.alrara_oneway_blue_outbound);
	}



}
