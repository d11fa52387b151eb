/*
 * Builds a vertical stack of flight rows, one for each leg of the trip's route, filling each row
 * with cities, dates, times, airline name and duration. Construction measures and lays the view
 * out at once and stores its height for getContentHeight. The constructor that takes attributes
 * sets up nothing, so a view made that way reports a height of 0.
 */
package com.rallerex.booking;

import android.app.Fragment;
import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.rallerex.main.Flight;
import com.rallerex.main.R;
import com.rallerex.main.Trip;
import com.rallerex.util.AirlineManager;
import com.rallerex.util.SkyUtil;

import java.util.Calendar;

public class FlightDetailView extends LinearLayout {

	private Fragment mHomeFragment;
	private TextView mBookingTextTV;
	private AirlineManager mAirlineManager;
	/**
	 * Set once in the constructor; it is not updated if the children change later.
	 */
	private int mHeight;

	public FlightDetailView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public FlightDetailView(Context context, Fragment homeFragment, Trip trip) {
		super(context);
		mHomeFragment = homeFragment;
		mAirlineManager = AirlineManager.getInstance(mHomeFragment.getActivity().getApplicationContext());

		setOrientation(LinearLayout.VERTICAL);

		// An empty route adds no rows, and the measured height then comes from the view's vertical
		// padding alone.
		for (int i = 0; i < trip.getRoute().size(); i++) {

			View v = mHomeFragment.getActivity().getLayoutInflater()
					.inflate(R.layout.flight_content_item, null, false);
			// A holder is made for each row only to collect its views while filling it; it is not
			// kept afterwards.
			ViewHolderFlight viewholder = this.new ViewHolderFlight();
			viewholder.flightItemLayout = v.findViewById(R.id.flightItemLayout);
			viewholder.from = (TextView) v.findViewById(R.id.from);
			viewholder.to = (TextView) v.findViewById(R.id.to);
			viewholder.duration = (TextView) v.findViewById(R.id.durationTime);
			viewholder.startDate = (TextView) v.findViewById(R.id.startDate);
			viewholder.endDate = (TextView) v.findViewById(R.id.endDate);
			viewholder.startTime = (TextView) v.findViewById(R.id.startTime);
			viewholder.endTime = (TextView) v.findViewById(R.id.endTime);
			// The airline name goes into the view with id stops.
			viewholder.airline = (TextView) v.findViewById(R.id.stops);

			Flight flight = trip.getRoute().get(i);

			viewholder.flightItemLayout.setVisibility(View.VISIBLE);
			viewholder.from.setText(flight.getDepartureCity());
			viewholder.to.setText(flight.getArrivalCity());
			viewholder.startDate.setText(SkyUtil.getInstance().getDate(flight.getDepartureDate()));
			viewholder.endDate.setText(SkyUtil.getInstance().getDate(flight.getArrivalDate()));

			Calendar cal = SkyUtil.getInstance().getTime(flight.getDepartureDate());
			viewholder.startTime.setText(SkyUtil.formatTime(cal));
			cal = SkyUtil.getInstance().getTime(flight.getArrivalDate());
			viewholder.endTime.setText(SkyUtil.formatTime(cal));
			viewholder.airline.setText(mAirlineManager.getAirlineName(flight.getAirline()));
			viewholder.duration.setText(SkyUtil.getInstance().getTripDuration(flight.getDuration()));

			// Only the first row gets a top padding of 8 converted with convertDpToPixel; its
			// left, right and bottom padding are taken from this container.
			if (i == 0) {
				v.setPadding(getPaddingLeft(),
						(int) SkyUtil.convertDpToPixel(8, getContext()),
						getPaddingRight(), getPaddingBottom());
			}
			addView(v);
		}

		// Measure and lay out now so the content height is known
		measure(MeasureSpec.makeMeasureSpec(mHomeFragment.getActivity().getWindowManager().getDefaultDisplay().getWidth(),
				MeasureSpec.AT_MOST), MeasureSpec.makeMeasureSpec(0,
				MeasureSpec.UNSPECIFIED));
		// Width is capped at the display width with AT_MOST while height is unspecified, so the
		// measured height covers every row stacked in full.
		layout(0, 0, getMeasuredWidth(), getMeasuredHeight());
		mHeight = getMeasuredHeight();
	}

	public class ViewHolderFlight {
		public TextView from;
		public TextView to;
		public TextView duration;
		public TextView startTime;
		public TextView endTime;
		public View flightItemLayout;
		public TextView startDate;
		public TextView endDate;
		public TextView airline;
	}

	public int getContentHeight() {
		return mHeight;
	}
}
