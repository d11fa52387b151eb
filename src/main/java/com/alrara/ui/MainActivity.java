/*
 * Drives the flight-search flow by swapping fragments in one container: a search form, an outbound
 * results list, an optional return results list, a summary, and a thank-you screen after booking.
 * The query and the chosen flight combinations live in DataModelSingleton, which
 * onSearchFlightClicked fills and onBookingClicked later reads to build a Trip for
 * BookingActivity. Each screen after the form is pushed on the back stack, so popping the whole
 * stack returns to the form. A currency spinner in the action bar starts GetRatesTask, which
 * stores the fetched rate in CurrencyManager and broadcasts CURRENCY_CHANGED_BROADCAST_ACTION so
 * listeners can redraw prices.
 */
package com.alrara.ui;

import android.app.ActionBar;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Fragment;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Spinner;

import com.google.analytics.tracking.android.EasyTracker;
import com.rallerex.booking.BookingActivity;
import com.rallerex.main.Flight;
import com.rallerex.main.Trip;
import com.alrara.R;
import com.alrara.connectivity.ServerCalls;
import com.alrara.datamodel.AirportDetail;
import com.alrara.datamodel.DataModelSingleton;
import com.alrara.datamodel.FlightCombination;
import com.alrara.datamodel.FlightQuery;
import com.alrara.datamodel.FlightSegment;
import com.alrara.service.ServerApiService;
import com.alrara.system.AsyncBackgroundFragmentTask;
import com.alrara.system.Broadcast;
import com.alrara.system.CurrencyManager;
import com.alrara.system.AlraRaException;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

public class MainActivity extends Activity implements
		ActionBar.OnNavigationListener, SearchFlightFormFragment.SearchFlightListener,
		SearchResultsFragment.FlightSelectedListener {

	/** Tag that represents the fragment containing the search form. */
	private static final String SEARCH_FORM_FRAGMENT_TAG = "SEARCH_FORM_FRAGMENT_TAG";

	@SuppressWarnings("unused")
	private static final String TAG = MainActivity.class.getSimpleName();

	private static final String STATE_SELECTED_NAVIGATION_ITEM = "selected_navigation_item";
	/**
	 * Request code used by startActivityForResult in onBookingClicked and matched in
	 * onActivityResult.
	 */
	private static final int BOOKING_ACTIVITY_REQUEST = 0;

	/**
	 * Built in onCreateOptionsMenu, so it is null until the options menu exists; GetRatesTask
	 * reads it when a rate lookup fails.
	 */
	private Spinner currencySpinner;

	/**
	 * Kept in a field so GetRatesTask can detach and reattach this same instance while it moves
	 * the selection in code.
	 */
	private AdapterView.OnItemSelectedListener currencySelectedListener = new AdapterView.OnItemSelectedListener() {
		@Override
		public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
	        String currency = (String)parent.getItemAtPosition(position);
	        // Each pick starts a fresh rate lookup for that code; the result is applied later in
	        // GetRatesTask.onRunFinished.
	        GetRatesTask.start(currency, getFragmentManager(), MainActivity.class);
		}

		@Override
		public void onNothingSelected(AdapterView<?> parent) {
		}
	};



	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_main);

		// Set up the action bar to show no title
		final ActionBar actionBar = getActionBar();
		actionBar.setDisplayShowTitleEnabled(false);

		actionBar.setLogo(R.drawable.img_full_logo);
		actionBar.setDisplayShowHomeEnabled(true);
		actionBar.setDisplayHomeAsUpEnabled(true);

		// Only on a fresh start: after recreation the FragmentManager restores its fragments, and
		// adding the form again would stack a second copy. The form is not put on the back stack,
		// so it stays the base that cleanBackStack returns to.
		if (savedInstanceState == null) {
			Fragment fragment = new SearchFlightFormFragment();
			replaceFragment(fragment, false, SEARCH_FORM_FRAGMENT_TAG);
		}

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
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.main, menu);

		MenuItem spinnerCurrencyItem = menu.findItem(R.id.action_currency);
		currencySpinner = (Spinner) spinnerCurrencyItem.getActionView();
		currencySpinner.setAdapter(new ArrayAdapter<String>(getActionBar()
		        .getThemedContext(),
				android.R.layout.simple_spinner_dropdown_item,
				CurrencyManager.getInstance().getCurrencyCodesArray()));

		// The listener is attached only after this call, so restoring the saved index does not
		// fire a rate lookup.
		currencySpinner.setSelection( CurrencyManager.getInstance().getCurrencyIndex(), false);
		currencySpinner.setOnItemSelectedListener(currencySelectedListener);

		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {

		// Handle item selection
		boolean handled;
		switch (item.getItemId()) {
		case android.R.id.home:
			// Up is a confirmed jump back to the search form; with an empty back stack the form is
			// already showing, so the press is consumed without a dialog.
			if (getFragmentManager().getBackStackEntryCount() > 0) {
				AlertDialog.Builder builder = new AlertDialog.Builder(this);

				builder.setMessage(R.string.main_up_button_message)

				.setPositiveButton(android.R.string.yes,
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int id) {
								cleanBackStack();
							}

						})
						.setNegativeButton(android.R.string.cancel, null);
				AlertDialog dialog = builder.create();
				dialog.show();
			}

			// Reported as handled in both cases so the default Up handling never runs.
			handled = true;
			break;
		default:
			handled = super.onOptionsItemSelected(item);
		}
		return handled;

	}

	@Override
	public boolean onNavigationItemSelected(int position, long id) {

		return true;
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Any other result for the booking request, such as a cancel, leaves the summary in place.
		if (requestCode == BOOKING_ACTIVITY_REQUEST) {
			if (resultCode == RESULT_OK) {
				// The stack is emptied first so the thank-you screen sits directly above the form,
				// and Back from it returns to the form rather than to old results.
				cleanBackStack();
				ThankYouFragment fragment = new ThankYouFragment();
				replaceFragment(fragment, true, null);
			}
		} else {
			super.onActivityResult(requestCode, resultCode, data);
		}
	}

	@Override
	public void onSearchFlightClicked(FlightQuery flightQuery) {

		// Clearing before storing the new query keeps flight data and selections from an earlier
		// search from mixing with this one.
		DataModelSingleton.getInstance().cleanDataModel();
		DataModelSingleton.getInstance().setFlightQuery(flightQuery);

		// Start the service
		ServerApiService.startService(this, flightQuery);

		// A null currency makes GetRatesTask fall back to the saved currency code, refreshing its
		// rate alongside the new search.
		GetRatesTask.start(null, getFragmentManager(), MainActivity.class);

		Fragment fragment = new SearchResultsFragment();
		Bundle bundle = new Bundle();
		// false asks for outbound flights; onFlightSelected later pushes a second instance with
		// true for the return leg.
		bundle.putBoolean(SearchResultsFragment.RETURN_FLIGHT_KEY, false);
		fragment.setArguments(bundle);
		replaceFragment(fragment, true, null);

		// Hides the keyboard left open by the form, using the container's window token because the
		// form is being replaced.
		InputMethodManager inputManager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
		inputManager.hideSoftInputFromWindow(findViewById(R.id.main_container)
				.getApplicationWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);

	}

	@Override
	public void onFlightSelected(boolean returnFlight) {

		FlightQuery flightQuery = DataModelSingleton.getInstance()
				.getFlightQuery();

		// Only an outbound pick on a round trip needs a second results list; a return pick, or any
		// pick on a one-way trip, goes to the summary.
		if (returnFlight == false && !flightQuery.isOneWay()) {
			SearchResultsFragment fragment = new SearchResultsFragment();
			Bundle bundle = new Bundle();
			bundle.putBoolean(SearchResultsFragment.RETURN_FLIGHT_KEY, true);
			fragment.setArguments(bundle);
			replaceFragment(fragment, true, null);
		} else {
			SummaryFragment fragment = new SummaryFragment();
			replaceFragment(fragment, true, null);
		}
	}


	private void replaceFragment(Fragment fragment, boolean addToBackStack,
			String tag) {
		FragmentManager fragmentManager = getFragmentManager();
		FragmentTransaction fragmentTransaction = fragmentManager
				.beginTransaction();

		// The four animators cover enter, exit, pop-enter and pop-exit, so going back fades the
		// same way.
		fragmentTransaction.setCustomAnimations(android.R.animator.fade_in,
				android.R.animator.fade_out, android.R.animator.fade_in,
				android.R.animator.fade_out);

		fragmentTransaction.replace(R.id.main_container, fragment, tag);

		if (addToBackStack) {
			// Entries are unnamed, which is why cleanBackStack pops them with a null name.
			fragmentTransaction.addToBackStack(null);
		}

		fragmentTransaction.commit();
	}

	private void cleanBackStack() {
		FragmentManager fragmentManager = getFragmentManager();

		// A null name with POP_BACK_STACK_INCLUSIVE pops every entry, leaving the form that
		// onCreate added without a back-stack entry.
		fragmentManager.popBackStack(null,
				FragmentManager.POP_BACK_STACK_INCLUSIVE);

	}

	public void onBookingClicked(View v) {
		Map<String, AirportDetail> airportDetails = DataModelSingleton.getInstance().getAirportDetails();

		Trip trip = new Trip();

		FlightQuery flightQuery = DataModelSingleton.getInstance().getFlightQuery();
		FlightCombination outboundFlightCombination = DataModelSingleton.getInstance().getSelectedOutboundFlightCombination();
		FlightCombination inboundFlightCombination = null;
		// Index 0 holds the outbound combination and, on round trips, index 1 the inbound one; the
		// code below relies on that order.
		List<FlightCombination> fcs = new ArrayList<FlightCombination>(2);
		fcs.add(outboundFlightCombination);

		if (flightQuery.isOneWay()) {
			trip.setType(Trip.ONEWAY_TRIP);
		} else {
			trip.setType(Trip.ROUND_TRIP);
			inboundFlightCombination = DataModelSingleton.getInstance().getSelectedInboundFlightCombination();
			fcs.add(inboundFlightCombination);
		}

		double price = 0;
		List<String> bookingIds = null;

		// select only price and bookingIds of the bookable company
		for (FlightCombination.CompanyDetail cd : fcs.get(fcs.size() - 1).getCompanyDetails()) {
			if (cd.isBookable()) {
				price = cd.getPriceEuro();
				bookingIds = cd.getBookingIds();
				break;
			}
		}

		trip.setPrice(price);
		trip.setBookingIds(bookingIds);

		for (FlightCombination fc : fcs) {

			for (FlightSegment fs : fc.getFlightSegments()) {

				Flight f = new Flight();
				f.setId(fs.getFlightId());
				f.setAirline(fs.getAirlineCode());
				f.setArrivalCity(airportDetails.get(fs.getDestinationCode())
						.getName());
				f.setArrivalCityCode(fs.getDestinationCode());
				// The 1000l literal makes the product a long, so a seconds value such as
				// 1,400,000,000 becomes 1,400,000,000,000 without wrapping.
				f.setArrivalDate(fs.getArrivalTimeLocal() * 1000l);
				f.setDepartureCity(airportDetails.get(fs.getOriginCode())
						.getName());
				f.setDepartureCityCode(fs.getOriginCode());
				f.setDepartureDate(fs.getDepartureTimeLocal() * 1000l);
				// UTC times give the real flight length across time zones: departing at 3600 and
				// arriving at 10800 UTC gives 7200 seconds, stored as 7,200,000.
				f.setDuration(
						(fs.getArrivalTimeUTC() - fs.getDepartureTimeUTC())
								* 1000l);
				// Segments are added outbound first, then inbound, each in list order, so the
				// route is one continuous list.
				trip.addRoute(f);
			}
		}

		// Trip endpoints come from the outbound combination only: the origin of its first segment
		// and the destination of its last, so a route A to B to C gives A and C.
		String departureDestinationCode = fcs.get(0).getFlightSegments().get(0)
				.getOriginCode();
		String departureDestination = airportDetails.get(
				departureDestinationCode).getName();

		String arrivalDestinationCode = fcs.get(0).getFlightSegments()
				.get(fcs.get(0).getFlightSegments().size() - 1)
				.getDestinationCode();
		String arrivalDestination = airportDetails.get(arrivalDestinationCode)
				.getName();

		trip.setDepartureDestination(departureDestination);
		trip.setDepartureDestinationCode(departureDestinationCode);
		trip.setArrivalDestination(arrivalDestination);
		trip.setArrivalDestinationCode(arrivalDestinationCode);
		trip.setDuration(outboundFlightCombination.getFlightCombinationDuration() * 1000l);

		trip.setStartTime(outboundFlightCombination.getFlightSegments().get(0)
				.getDepartureTimeLocal() * 1000l);

		trip.setEndTime(outboundFlightCombination
				.getFlightSegments()
				.get(outboundFlightCombination.getFlightSegments().size() - 1)
				.getArrivalTimeLocal() * 1000l);

		// Return fields are filled only on round trips, where the inbound combination was read
		// above.
		if (inboundFlightCombination != null) {

			trip.setReturnDuration(inboundFlightCombination.getFlightCombinationDuration() * 1000l);
			
			trip.setReturnStartTime(inboundFlightCombination.getFlightSegments()
					.get(0).getDepartureTimeLocal() * 1000l);

			trip.setReturnEndTime(inboundFlightCombination
					.getFlightSegments()
					.get(inboundFlightCombination.getFlightSegments().size() - 1)
					.getArrivalTimeLocal() * 1000l);
		}

		Intent i = new Intent(MainActivity.this,
				BookingActivity.class);
		i.putExtra(BookingActivity.EXTRA_TRIP, trip);
		// The outcome comes back to onActivityResult under BOOKING_ACTIVITY_REQUEST.
		startActivityForResult(i, BOOKING_ACTIVITY_REQUEST);

	}

	/**
	 * Takes a View so it can serve as a click handler; it drops all results and summary screens
	 * and shows the form again.
	 */
	public void onNewSearchClicked(View v) {
		cleanBackStack();
	}

	public void onXxxDebug(View v) {
		// Debug helper that shows the thank-you screen.
		ThankYouFragment fragment = new ThankYouFragment();
		replaceFragment(fragment, true, null);
	}

	/**
	 * Carries a currency code into the runInBackground step and the fetched rate or failure flag
	 * out to onRunFinished, which applies them to CurrencyManager and the given MainActivity.
	 */
	private static class GetRatesTask extends AsyncBackgroundFragmentTask<MainActivity> {

		private String currency;
		private double rate;
		/**
		 * Set only when ServerCalls throws AlraRaException; rate then keeps its default of 0 and
		 * onRunFinished resets instead of applying it.
		 */
		private boolean failed = false;

		private GetRatesTask(String currency) {
			this.currency = currency;
		}

		public static void start(String currency, FragmentManager manager,
				Class<MainActivity> interfaceClass) {

			String s = null;
			if (currency == null) {
				// With no explicit code, the saved currency's rate is refreshed, as
				// onSearchFlightClicked requests.
				s = CurrencyManager.getInstance().getSavedCurrencyCode();
			} else {
				s = currency;
			}

			GetRatesTask task = new GetRatesTask(s);
			task.startFromActivity(manager, interfaceClass);
		}

		@Override
		protected void runInBackground() {
			try {
				rate = ServerCalls.getCurrencyRate(currency);
			} catch (AlraRaException e) {
				failed = true;
			}
		}

		@Override
		protected void onRunFinished(MainActivity targetInterface) {
			CurrencyManager currencyManager = CurrencyManager.getInstance();

			if(!failed){
			    currencyManager.setCurrency(currency, rate);
			} else {
				currencyManager.resetRate();

				// The listener is detached while the spinner is moved to the currency the prices
				// now show (euro after the reset), so the reset is not reported as a new selection
				// and does not start another rate task.
				Spinner s = targetInterface.currencySpinner;
				s.setOnItemSelectedListener(null);
				// The index is looked up in the same array the spinner adapter was built from, so
				// position and code line up.
				s.setSelection( Arrays.asList(currencyManager.getCurrencyCodesArray()).indexOf(currencyManager.getCurrencyCode()), false);
				s.setOnItemSelectedListener( targetInterface.currencySelectedListener);
			}

			// The broadcast goes out after success and after failure, so price views redraw with
			// either the new rate or the reset one.
			Intent i = new Intent();
			i.setAction(Broadcast.CURRENCY_CHANGED_BROADCAST_ACTION);
			targetInterface.sendBroadcast(i);
		}
	}
}
