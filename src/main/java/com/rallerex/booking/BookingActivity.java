/*
 * Hosts the booking screen. It reads the trip from the launching intent and restores passengers
 * from saved state, then places a BookingFragment that pulls both back through getTrip and
 * getPassengers in its own onCreate. Leaving by back or by the home button goes through a
 * confirmation dialog that the fragment shows. On save, passenger data is gathered from the
 * fragment adapter's content views so it can be handed back after recreation.
 */
package com.rallerex.booking;

import android.app.Activity;
import android.app.FragmentManager;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.ViewGroup;
import android.view.Window;

import com.google.analytics.tracking.android.EasyTracker;
import com.rallerex.main.Passenger;
import com.rallerex.main.R;
import com.rallerex.main.Trip;
import com.rallerex.util.FontUtils;

import java.util.ArrayList;

/**
 * 
 * Displays list of passengers and booking information for a particular trip. 
 * Searches for last updated flight status right upon start and 
 * provides list of information according to flight status feed.
 *
 */
public class BookingActivity extends Activity { 

	/**
	 * Bundle key under which onSaveInstanceState stores the passenger list and onCreate reads it
	 * back.
	 */
	public static final String EXTRA_PASSENGERS = "extraPassenger";
	public static final String EXTRA_TRIP = "extraTrip";
	
	private Trip mTrip;
	private ArrayList<Passenger> mPassengers;
	private BookingFragment mBookingFragment;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Window features must be requested before setContentView; the action bar stays hidden
		// until the layout is set and is then shown again.
		getWindow().requestFeature(Window.FEATURE_ACTION_BAR);
        getWindow().requestFeature(Window.FEATURE_INDETERMINATE_PROGRESS);
        getActionBar().hide();
        
		setContentView(R.layout.activity_booking);
		getActionBar().show();
		// The font is applied over the decor view only after the layout is in place, so the
		// layout's views are already present.
		FontUtils.setCustomFont(this, (ViewGroup)getWindow().getDecorView());
		getActionBar().setDisplayHomeAsUpEnabled(true);
		getActionBar().setHomeButtonEnabled(true);
		
		if (getIntent().getExtras() != null) {
			if (getIntent().getExtras().containsKey(EXTRA_TRIP)) {
				mTrip = getIntent().getExtras().getParcelable(EXTRA_TRIP);
			}
		}
		
		// mPassengers stays null on a first launch; the fragment takes whatever is held here when
		// it is created below.
		if (savedInstanceState != null) {
			if (savedInstanceState.containsKey(EXTRA_PASSENGERS)) {
				mPassengers = savedInstanceState.getParcelableArrayList(EXTRA_PASSENGERS);
			}
		}

		// A new fragment replaces the frame on every creation, including after recreation.
		mBookingFragment = new BookingFragment();
		FragmentManager fragmentManager = getFragmentManager();
		fragmentManager.beginTransaction().replace(R.id.content_frame,
				mBookingFragment).commit();

		// Uses the indeterminate progress feature requested above.
		setProgressBarIndeterminateVisibility(true);
	}

	public ArrayList<Passenger> getPassengers() {
		return mPassengers;
	}

	@Override
	protected void onStart() {
		super.onStart();
		EasyTracker.getInstance().activityStart(this);
	}

	@Override
	protected void onStop() {
		super.onStop();
		EasyTracker.getInstance().activityStop(this);
	}

	@Override
	public void onBackPressed() {
		String warningText = getString(R.string.booking_leave);

		mBookingFragment.showDialog(getString(R.string.reservation_warning),
				warningText, true, true, new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {
						// Only the positive button runs the default back behaviour; the negative
						// button just closes the dialog and keeps the screen open.
						BookingActivity.super.onBackPressed();
					}
				});
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// Slots in the content-view array may be null; only filled slots below the adapter's
		// passenger count are kept. For example, three passengers with slot 1 empty give a list of
		// two.
		PassengerContentView[] passengerContentViews = ((BookingFragmentAdapter) mBookingFragment.getListAdapter()).getPassengerContents();
		ArrayList<Passenger> passengerList = new ArrayList<Passenger>();
		int numberOfPassengers = ((BookingFragmentAdapter) mBookingFragment.getListAdapter()).getNumberOfPassengers();
		for (int i = 0; i < numberOfPassengers; i++) {
			if (passengerContentViews[i] != null) {
				passengerList.add(passengerContentViews[i].getPassenger());
			}
		}

		outState.putParcelableArrayList(EXTRA_PASSENGERS, passengerList);
	}

	public Trip getTrip() {
		return mTrip;
	}

	public void setTrip(Trip trip) {
		this.mTrip = trip;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case android.R.id.home: {

			String warningText = getString(R.string.booking_leave);

			mBookingFragment.showDialog(getString(R.string.reservation_warning),
					warningText, true, true, new DialogInterface.OnClickListener() {

						@Override
						public void onClick(DialogInterface dialog, int which) {
							// finish is called directly here; calling onBackPressed would show the
							// same dialog a second time.
							BookingActivity.this.finish();
						}
					});

			return true;
		}

		default:
			break;
		}
		// Any other item is left unhandled.
		return false;
	}
}
