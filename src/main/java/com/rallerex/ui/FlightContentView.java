/*
 * Builds a vertical card for one trip: one inflated row per flight in the trip's route, showing
 * cities, dates, times, airline and duration, followed by a book button that shows the trip price
 * and opens the booking screen with this trip. The constructor does all the work, then measures
 * and lays itself out at display width so its height is known before it is attached; that height
 * is kept for getContentHeight. refresh rewrites only the price label, with the same formatting
 * the constructor uses.
 */
package com.rallerex.ui;

import android.app.Fragment;
import android.content.Context;
import android.content.Intent;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.rallerex.booking.BookingActivity;
import com.rallerex.main.Flight;
import com.rallerex.main.R;
import com.rallerex.main.Trip;
import com.rallerex.util.AirlineManager;
import com.rallerex.util.CurrencyManager;
import com.rallerex.util.FontUtils;
import com.rallerex.util.SkyUtil;

import java.util.Calendar;

public class FlightContentView extends LinearLayout {

	/**
	 * Holds one row's views while that row is filled; a new holder is made per row and not kept
	 * afterwards.
	 */
	public class ViewHolderFlight {
		public View flightItemLayout;
		public TextView startDate;
		public TextView endDate;
		public TextView startTime;
		public TextView endTime;
		public TextView airline;
		public TextView to;
		public TextView from;
		public TextView duration;
	}
	
	/**
	 * Measured height captured in the constructor; nothing in this class updates it later.
	 */
	private int mHeight;
	private Fragment mHomeFragment;
	private Context context;
	private AirlineManager mAirlineManager;
	private CurrencyManager mCurrencyManager;
	private TextView mBookingTextTV;
	private Trip trip;

	/**
	 * This view holds the displayed flights within a trip.
	 * 
	 * @param context
	 * @param fragment
	 *            the fragment which created this layout and where flights
	 *            are added
	 * @param position
	 *            position of this view in adapter
	 * @param trip
	 *            current displayed trip in this view
	 */
	public FlightContentView(Context context, Fragment fragment,
			int position, Trip trip) {
		super(context);
		this.context = context;
		this.trip = trip;
		mPosition = position;
		mHomeFragment = fragment;

		// The fragment must already be attached to an activity here, since getActivity() is
		// dereferenced for both managers and for inflating rows.
		this.mCurrencyManager = CurrencyManager.getInstance(mHomeFragment
				.getActivity().getApplicationContext());
		
		this.mAirlineManager = AirlineManager.getInstance(mHomeFragment
				.getActivity().getApplicationContext());

		this
		.setOrientation(LinearLayout.VERTICAL);

		for (int i = 0; i < trip.getRoute().size(); i++) {

			View view = mHomeFragment.getActivity().getLayoutInflater()
					.inflate(R.layout.flight_content_item, null, false);

			
			ViewHolderFlight viewHolderFlight = new ViewHolderFlight();

			viewHolderFlight.flightItemLayout = view.findViewById(R.id.flightItemLayout);
			viewHolderFlight.from = (TextView) view.findViewById(R.id.from);
			viewHolderFlight.to = (TextView) view.findViewById(R.id.to);
			viewHolderFlight.duration = (TextView) view
					.findViewById(R.id.durationTime);
			viewHolderFlight.startDate = (TextView) view
					.findViewById(R.id.startDate);
			viewHolderFlight.endDate = (TextView) view
					.findViewById(R.id.endDate);
			viewHolderFlight.startTime = (TextView) view
					.findViewById(R.id.startTime);
			viewHolderFlight.endTime = (TextView) view
					.findViewById(R.id.endTime);
			// The view with id stops is the one that receives the airline name.
			viewHolderFlight.airline = (TextView) view.findViewById(R.id.stops);


			Flight flight = trip.getRoute().get(i);

			viewHolderFlight.flightItemLayout.setVisibility(View.VISIBLE);
			
			viewHolderFlight.from.setText(flight.getDepartureCity());
			viewHolderFlight.to.setText(flight.getArrivalCity());
			viewHolderFlight.startDate.setText(SkyUtil.getInstance().getDate(
					flight.getDepartureDate()));
			viewHolderFlight.endDate.setText(SkyUtil.getInstance().getDate(
					flight.getArrivalDate()));

			
			Calendar cal = SkyUtil.getInstance().getTime(flight.getDepartureDate());
			viewHolderFlight.startTime.setText(SkyUtil.formatTime(cal));
			
			 cal = SkyUtil.getInstance().getTime(flight.getArrivalDate());
			viewHolderFlight.endTime.setText(SkyUtil.formatTime(cal));
			
			// Set airline
			viewHolderFlight.airline.setText(mAirlineManager.getAirlineName(flight.getAirline()));

			viewHolderFlight.duration.setText(SkyUtil.getInstance()
					.getTripDuration(flight.getDuration()));


			// Add padding only for first item
			if (i ==0){
				// Gives only the first row an 8dp top inset; its left, right and bottom padding
				// are copied from this container, not from the row itself.
				view.setPadding(getPaddingLeft(),
						(int) SkyUtil.convertDpToPixel(8f, getContext()),
						getPaddingRight(), getPaddingBottom());
			}
			
			addView(view);

		}

		View view = mHomeFragment.getActivity().getLayoutInflater()
				.inflate(R.layout.book_button, null, false);
		
		mBookingTextTV = (TextView) view.findViewById(R.id.bookingText);
		mBookingTextTV.setText(context.getText(R.string.bookNow)
				+ " " + mCurrencyManager.formatPriceWithBothCurrencies(trip.getPrice()));
		view.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {

				// Passes this view's own trip as the booking extra.
				Intent intent = new Intent(getContext(), BookingActivity.class);
		        intent.putExtra(BookingActivity.EXTRA_TRIP, FlightContentView.this.trip);
		        getContext().startActivity(intent);
			}
		});
		
		addView(view);

		
		
		// Width is capped at the display width and height is unconstrained, so the measured height
		// is the full stacked height of all rows plus the button.
		measure(MeasureSpec.makeMeasureSpec(mHomeFragment.getActivity()
				.getWindowManager().getDefaultDisplay().getWidth(),
				MeasureSpec.AT_MOST), MeasureSpec.makeMeasureSpec(0,
				MeasureSpec.UNSPECIFIED));

		// Laying out here gives the children real positions before this view joins any parent.
		layout(0, 0, getMeasuredWidth(), getMeasuredHeight());

		mHeight = getMeasuredHeight();

		// Runs after every row and the button have been added.
		FontUtils.setCustomFont(context, this);

	}

	/**
	 * Rebuilds only the button label from the trip's current price; the flight rows are left
	 * untouched.
	 */
	public void refresh() {
		mBookingTextTV.setText(context.getText(R.string.bookNow)
				+ " " + mCurrencyManager.formatPriceWithBothCurrencies(trip.getPrice()));
	}
	
	
	private int mPosition;

	

	/**
	 * Position accessors are synchronized on this view, so a read sees a write made from another
	 * thread.
	 */
	public synchronized int getPosition() {
		return mPosition;
	}

	public synchronized void setPosition(int position) {
		this.mPosition = position;
	}

	/**
	 * This constructor builds no rows and sets no trip or managers.
	 */
	public FlightContentView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public int getContentHeight() {
		return mHeight;
	}
}
