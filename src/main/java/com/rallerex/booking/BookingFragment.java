/*
 * Runs the booking list. It builds its adapter from the host activity's trip and passengers and
 * polls flight status while resumed. Each result is fed into the adapter's baggage and price
 * fields before the header is refreshed. An invalid flight stops polling and shows a dialog whose
 * dismissal finishes the activity. Dialogs are tracked in mDialog, so opening one dismisses any
 * that is still showing. Payment runs in a separate checkout activity: a successful result closes
 * the booking with RESULT_OK, and a cancelled one restarts polling.
 */
package com.rallerex.booking;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ListFragment;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.widget.LinearLayout;

import com.alrara.system.CurrencyManager;
import com.rallerex.main.Passenger;
import com.rallerex.main.R;
import com.rallerex.main.Trip;
import com.rallerex.network.FlightStatusLoader;
import com.rallerex.network.FlightStatusManager;
import com.rallerex.util.ExpandAnimation;
import com.zooz.android.lib.CheckoutActivity;

import java.util.ArrayList;

public class BookingFragment extends ListFragment implements FlightStatusManager.FlightStatusListener {
	
	@SuppressWarnings("unused")
	private static final String TAG = "BookingFragment";

	private Trip mTrip;
	private BookingActivity mBookingActivity;
	private ArrayList<Passenger> mPassengers;
	private BookingFragmentAdapter mAdapter;
	/**
	 * Held for callers through getPassengerContents and setPassengerContents.
	 */
	private PassengerContentView[] mPassengerContents; 
	private AlertDialog mDialog;
	
	private static final int ZOOZ_ACTIVITY_ID = 1;
	/**
	 * While true, performPassengerAnimation starts nothing; the accessors below are synchronized
	 * on this fragment.
	 */
	private boolean mAnimDisabled = false;
	
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// Reading the trip and passengers here needs the activity to have set them before this
		// fragment is created, which BookingActivity does in onCreate ahead of the transaction.
		mBookingActivity = (BookingActivity)getActivity();
		mTrip = mBookingActivity.getTrip();
		mPassengers = mBookingActivity.getPassengers();
		mAdapter = new BookingFragmentAdapter(this, mTrip, mPassengers);
		setListAdapter(mAdapter);
		mCurrencyManager = CurrencyManager.getInstance();
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// The layout is inflated without a parent, so the root element's layout params are not
		// applied.
		return inflater.inflate(R.layout.booking_list_fragment, null);
	}
	
	@Override
	public void onResume() {
		super.onResume();

		// Polling runs only between onResume and onPause, so it halts while the checkout screen or
		// any other activity is on top.
		startCheckingFlightStatus();
	}
	
	@Override
	public void onPause() {
		super.onPause();

		stopCheckingFlightStatus();
	}
	
	CurrencyManager mCurrencyManager;
	
	/**
	 * When disableAnimation is true, later calls are ignored until this animation ends; with
	 * false, later calls can start overlapping animations. When the animation ends, a view left
	 * GONE has its children removed.
	 */
	public void performPassengerAnimation(final LinearLayout view, boolean disableAnimation) {
		if (!isAnimationDisabled()) {
			
			if (disableAnimation) {
				disableAnimation();
			}
			
			ExpandAnimation expandAni = new ExpandAnimation(view, 500);
			
			expandAni.setAnimationListener(new Animation.AnimationListener() {
				
				@Override
				public void onAnimationStart(Animation animation) {
				}
				
				@Override
				public void onAnimationRepeat(Animation animation) {
				}
				
				@Override
				public void onAnimationEnd(Animation animation) {
					enableAnimation();
					
					if (view.getVisibility() == View.GONE) {
						view.removeAllViews();
					}
				}
			});
			
			view.startAnimation(expandAni);
		}
	}

	protected synchronized void enableAnimation() {
		mAnimDisabled = false;
	}
	
	private synchronized void disableAnimation() {
		mAnimDisabled = true;
	}
	
	public synchronized boolean isAnimationDisabled() {
		return mAnimDisabled;
	}

	/**
	 * Does nothing without a trip. On every call the shared manager is re-initialised with the
	 * booking ids and the adapter's bag and passenger counts. A paused manager is resumed only
	 * while the adapter's price is still valid; otherwise the invalid flag is cleared and a fresh
	 * check starts.
	 */
	public void startCheckingFlightStatus () {
		if (mTrip != null) {
		    FlightStatusManager flightStatusManager = FlightStatusManager.getInstance();
			flightStatusManager.init(mBookingActivity.getApplicationContext(), mBookingActivity.getLoaderManager(),
					mTrip.getBookingIdsAsString(), mAdapter.getNumberOfBags(),
					mAdapter.getLastNumberOfPassengers());
			flightStatusManager.registerFlightStatusListener(this);
	
			if (flightStatusManager.isPaused() && !mAdapter.isPriceInvalid()) {
				flightStatusManager.resume();
			} else {
				mAdapter.setPriceInvalid(false);
				flightStatusManager.startCheckingFlightStatus();
			}
		}
	}
	
	/**
	 * Unregisters this fragment as listener and then pauses the shared manager;
	 * startCheckingFlightStatus registers it again.
	 */
	public void stopCheckingFlightStatus() {
	    FlightStatusManager flightStatusManager = FlightStatusManager.getInstance();
		flightStatusManager.unregisterFlightStatusListener();
		flightStatusManager.pause();
	}
	
	@Override
	public void onFlightStatusLoaded(FlightStatusLoader.FlightStatus flightStatus) {
		if (flightStatus != null) {
			// On an invalid flight, the dismiss listener is attached after showDialog, so closing
			// that dialog by any path finishes the activity.
			if( !flightStatus.isValid() ) {
				showDialog(getString(R.string.reservation_flight_invalid_title), getString(R.string.reservation_flight_invalid));
				stopCheckingFlightStatus();
				mDialog.setOnDismissListener(dismissListener);

			} else {

				// A valid status stores the actual price as the trip's check price and copies the
				// baggage limits, bag price and checked flag into the adapter.
				mTrip.setCheckFlightPrice(flightStatus.getActualPrice());

				mAdapter.setHandBaggageDimensions(flightStatus.getHandBaggageDimensions());
				mAdapter.setHandBaggageWeight(flightStatus.getHandBaggageWeight());
				mAdapter.setCheckedBaggageWeight(flightStatus.getCheckedBaggageWeight());
				mAdapter.setBagsPrice(flightStatus.getBagsPrice());
				mAdapter.setFlightsChecked(flightStatus.isChecked());
			}
			
			// The header is refreshed for both valid and invalid status, but not for a null one.
			mAdapter.updateCurrentHeader();
		}
		
	}
	
	DialogInterface.OnDismissListener dismissListener = new DialogInterface.OnDismissListener() {
		
		@Override
		public void onDismiss(DialogInterface dialog) {
			mBookingActivity.finish();
		}
	};
	
	/**
	 * Any dialog already showing is dismissed first, so only the latest one stays on screen.
	 * Nothing is shown while the activity is finishing, and mDialog then keeps its previous value.
	 */
	public void showDialog(String titleText, String messageText, boolean cancelable, boolean negativeButton, 
			DialogInterface.OnClickListener positiveButtonClickListener) {

		if(mDialog != null && mDialog.isShowing()) {
			mDialog.dismiss();
		}
		
		AlertDialog.Builder dialog = new AlertDialog.Builder(mBookingActivity);
		
		dialog.setTitle(titleText);
		dialog.setCancelable(cancelable);
		dialog.setMessage(messageText);
		dialog.setPositiveButton(R.string.reservation_ok, positiveButtonClickListener);

		if (negativeButton) {
			dialog.setNegativeButton(R.string.reservation_cancel, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					dialog.dismiss();
				}
			});
		}
		
		if (!getActivity().isFinishing())
			mDialog = dialog.show();
	}

	/**
	 * The dialog is not cancelable and has only an OK button, so pressing OK is the only way to
	 * close it.
	 */
	public void showDialog(String titleText, String messageText) {
		
		showDialog(titleText, messageText, false, false, new DialogInterface.OnClickListener() {
			
			@Override
			public void onClick(DialogInterface dialog, int id) {
				dialog.dismiss();
			}
		});
	}

	/**
	 * OK stores newPrice on the trip and refreshes the header; the other button closes the dialog
	 * and finishes the activity. This dialog is shown without the finishing check that showDialog
	 * makes.
	 */
	public void showPriceChangedDialog(final double newPrice) {

		if(mDialog != null && mDialog.isShowing()) {
			mDialog.dismiss();
		}

		AlertDialog.Builder dialog = new AlertDialog.Builder(mBookingActivity);

		dialog.setTitle(getString(R.string.reservation_price_invalid_title));
		dialog.setCancelable(false);
		dialog.setMessage(getString(R.string.reservation_price_invalid, mCurrencyManager.formatPriceWithCurrency(newPrice)));
		dialog.setPositiveButton(R.string.reservation_ok, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int id) {
				mTrip.setPrice(newPrice);
				mAdapter.updateCurrentHeader();
				dialog.dismiss();
			}
		});
		dialog.setNegativeButton(R.string.booking_return, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
				mBookingActivity.finish();
			}
		});
		
		mDialog = dialog.show();
	}
	
	public PassengerContentView[] getPassengerContents() {
		return mPassengerContents;
	}

	public void setPassengerContents(PassengerContentView[] passengerContents) {
		this.mPassengerContents = passengerContents;
	}
	
	/**
	 * Starts the checkout for the given amount in EUR, outside sandbox mode, and passes the
	 * booking id as additional details. The outcome comes back in onActivityResult under
	 * ZOOZ_ACTIVITY_ID.
	 */
	void zooz(String bookingId, double priceEuro) {
		Intent i = new Intent(this.getActivity(), CheckoutActivity.class);
		i.putExtra("com.zooz.android.lib.ZOOZ_APP_KEY", "YOUR_ZOOZ_APP_KEY");
		i.putExtra("com.zooz.android.lib.ZOOZ_AMOUNT", priceEuro);  // in Euro
		i.putExtra("com.zooz.android.lib.ZOOZ_CURRENCY_CODE", "EUR");
		i.putExtra("com.zooz.android.lib.ZOOZ_IS_SANDBOX", false);

		i.putExtra("com.zooz.android.lib.ZOOZ_USER_ADDITIONAL_DETAILS", bookingId);

		startActivityForResult(i, ZOOZ_ACTIVITY_ID);
	}

	@Override
	public void onActivityResult( final int requestCode, final int resultCode, final Intent data ) {
		super.onActivityResult(requestCode, resultCode, data);

		// Results for other request codes are ignored, and any result code other than OK or
		// canceled does nothing.
		if( requestCode == ZOOZ_ACTIVITY_ID ) {
			switch( resultCode ) {
				case Activity.RESULT_OK :
					getActivity().setResult(Activity.RESULT_OK);
					getActivity().finish();
					break;

				case Activity.RESULT_CANCELED :
					startCheckingFlightStatus();
					break;

				default:
					break;
			}
		}
	}
}
