/*
 * Lists the outbound or the inbound flight combinations from the shared data model so the user can
 * pick one, depending on the RETURN_FLIGHT_KEY argument. While the fragment is started, it binds
 * to the server API service as a listener. Data updates then refresh the list, and the
 * end-of-reading signal swaps the loading indicators for the no-data view. It also re-renders
 * prices when the currency changes. updateAdapter is the one refresh path: it refills the backing
 * list, sorts it with the spinner's comparator, finds the longest shown duration for the bar views
 * and adds or removes the show-more footer. A row click stores the chosen combination in the data
 * model and notifies a FlightSelectedListener host.
 */
package com.alrara.ui;

import android.app.Activity;
import android.app.ListFragment;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.graphics.Color;
import android.os.Bundle;
import android.os.IBinder;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.Spinner;
import android.widget.TextView;

import com.alrara.R;
import com.alrara.datamodel.AirlineDetail;
import com.alrara.datamodel.DataModelSingleton;
import com.alrara.datamodel.FlightCombination;
import com.alrara.datamodel.FlightQuery;
import com.alrara.datamodel.FlightSegment;
import com.alrara.service.ServerApiService;
import com.alrara.system.Broadcast;
import com.alrara.system.CurrencyManager;
import com.alrara.system.Util;
import com.alrara.ui.widget.FlightBarView;
import com.alrara.ui.widget.FlightSimpleView;
import com.alrara.ui.widget.FlightSummaryView;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class SearchResultsFragment extends ListFragment implements ServerApiService.ServerApiListener {

	/**
	 * Argument key: true lists inbound flights under a summary of the chosen outbound one; absent
	 * or false lists outbound flights.
	 */
	public static final String RETURN_FLIGHT_KEY = "RETURN_FLIGHT_KEY";

	private FlightQuery flightQuery;
	private boolean returnFlight;

	private TextView textViewReadingData;
	private ProgressBar progressBarReadingData;

	private ProgressBar progressBarReadingResults;

	private View headerSelectFlightView;
	private View headerSortBarView;
	private View buttonShowMoreFlights;

	/** Sort by spinner */
	private int sortBy;
	/**
	 * Kept on the fragment rather than the view, so the chosen order and spinner position survive
	 * a view rebuild and onCreateView can restore them.
	 */
	private Comparator<FlightCombination> sortComparator;

	private View viewNoData;

	private static final int SHOW_ITEMS_COUNT = 10;
	/**
	 * Current cap on visible rows. It starts at 10 and grows by 10 per show-more click, and
	 * nothing in this class lowers it again.
	 */
	private int showItemsCount = SHOW_ITEMS_COUNT;

	/**
	 * Longest duration among the rows counted by getCount, recomputed by updateAdapter. Every
	 * FlightBarView gets it so that all bars share one scale.
	 */
	private long maxFlightDuration;

	/**
	 * True from onServiceConnected until the listener is detached; onStop reads it to decide
	 * whether a detach is due.
	 */
	private boolean serviceBound = false;

	private BroadcastReceiver broadcastReceiver = new BroadcastReceiver() {

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if (action.equals(Broadcast.CURRENCY_CHANGED_BROADCAST_ACTION)) {
				CurrencyManager currencyManager = CurrencyManager.getInstance();
				// The new code and rate are stored before refreshing because getView formats every
				// price from these two fields; adapter is null until onActivityCreated has run.
				actualCurrencyCode = currencyManager.getCurrencyCode();
				actualCurrencyRate = currencyManager.getCurrencyRate();
				if (adapter != null) {
					updateAdapter();
				}
			}
		}
	};

	private ServiceConnection serviceConnection = new ServiceConnection() {

		// Kept so that onServiceDisconnected removes the same listener it added.
		private ServerApiService.ServerApiBinder binder;

		@Override
		public void onServiceConnected(ComponentName className, IBinder service) {
			binder = (ServerApiService.ServerApiBinder) service;
			binder.addListener(SearchResultsFragment.this);

			// When reading already finished before the connection, this shows the same end state
			// that onDataReadingFinished sets; otherwise all loading indicators stay visible.
			if (binder.isDataReadingFinished()) {
				progressBarReadingResults.setVisibility(View.GONE);
				progressBarReadingData.setVisibility(View.INVISIBLE);
				textViewReadingData.setVisibility(View.GONE);
				viewNoData.setVisibility(View.VISIBLE);
			} else {
				progressBarReadingResults.setVisibility(View.VISIBLE);
				progressBarReadingData.setVisibility(View.VISIBLE);
				textViewReadingData.setVisibility(View.VISIBLE);
				viewNoData.setVisibility(View.GONE);
			}

			serviceBound = true;
		}

		@Override
		public void onServiceDisconnected(ComponentName className) {
			binder.removeListener(SearchResultsFragment.this);
			serviceBound = false;
		}
	};

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		final View rootView = inflater.inflate(R.layout.fragment_search_result, container, false);

		progressBarReadingResults = (ProgressBar) rootView.findViewById(R.id.progressBarReadingResults);
		progressBarReadingData = (ProgressBar) rootView.findViewById(R.id.progressBarReadingData);
		textViewReadingData = (TextView) rootView.findViewById(R.id.textViewReadingData);
		viewNoData = rootView.findViewById(R.id.layoutNoData);

		// Inflated without a parent because the list itself attaches them as headers or footer
		// later.
		headerSelectFlightView = inflater.inflate(R.layout.view_select_flight_header, null);
		headerSortBarView = inflater.inflate(R.layout.view_sort_bar, null);
		buttonShowMoreFlights = inflater.inflate(R.layout.view_select_flight_btn_more_flights, null);
		Button buttonShowMoreFlightsBtn = (Button) buttonShowMoreFlights.findViewById(R.id.buttonShowMoreFlights);
		buttonShowMoreFlightsBtn.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// With 25 results, clicks raise the cap from 10 to 20 and then to 30; at 30
				// updateAdapter removes this footer.
				showItemsCount += SHOW_ITEMS_COUNT;
				updateAdapter();
			}
		});

		Spinner spinnerSortBy = (Spinner) headerSortBarView.findViewById(R.id.spinnerSortBy);
		spinnerSortBy.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

			@Override
			public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
				sortBy = position;

				// Spinner positions 0 to 3 pick a comparator; any other position keeps the
				// previous one.
				switch (position) {
				case 0:
					sortComparator = FlightCombination.SCORE_COMPARATOR;
					break;
				case 1:
					sortComparator = FlightCombination.PRICE_COMPARATOR;
					break;
				case 2:
					sortComparator = FlightCombination.DURATION_COMPARATOR;
					break;
				case 3:
					sortComparator = FlightCombination.DEPARTURE_COMPARATOR;
					break;
				}

				updateAdapter();
			}

			@Override
			public void onNothingSelected(AdapterView<?> parent) {
			}
		});

		// Default order, so updateAdapter has a comparator even before the spinner reports a
		// selection.
		if (sortComparator == null) {
			sortComparator = FlightCombination.SCORE_COMPARATOR;
		}
		spinnerSortBy.setSelection(sortBy);

		return rootView;
	}

	@Override
	public void onDestroyView() {
		super.onDestroyView();
		// Detaches the adapter from the destroyed list; onActivityCreated builds a new one for the
		// next view.
		setListAdapter(null);
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		Bundle args = getArguments();
		if (args != null && args.getBoolean(RETURN_FLIGHT_KEY)) {
			returnFlight = true;
		} else {
			returnFlight = false;
		}

		flightQuery = DataModelSingleton.getInstance().getFlightQuery();
		if (returnFlight) {
			// Added before the other headers so the outbound summary sits at the top of the list.
			FlightSummaryView flightSummaryView = new FlightSummaryView(getActivity());
			flightSummaryView.setFlightCombination(DataModelSingleton.getInstance().getSelectedOutboundFlightCombination(), false);
			getListView().addHeaderView(flightSummaryView);

			((TextView) headerSelectFlightView.findViewById(R.id.textViewSelectFlightHeaderNumber)).setText("2");
			((TextView) headerSelectFlightView.findViewById(R.id.textViewSelectFlightHeaderText)).setText(R.string.search_results_header_select_inbound_flight);

		} else {
			((TextView) headerSelectFlightView.findViewById(R.id.textViewSelectFlightHeaderNumber)).setText("1");
			((TextView) headerSelectFlightView.findViewById(R.id.textViewSelectFlightHeaderText)).setText(R.string.search_results_header_select_outbound_flight);
		}

		getListView().addHeaderView(headerSelectFlightView);
		getListView().addHeaderView(headerSortBarView);

		// Backed by values, which updateAdapter clears, refills and sorts before calling
		// notifyDataSetChanged.
		adapter = new ArrayAdapter<FlightCombination>(getActivity(), R.layout.listrow_flight, values) {
			@Override
			public int getCount() {
				// Caps the rows at showItemsCount: with 37 combinations and a cap of 20, the list
				// shows 20.
				int count = super.getCount();
				if (count > showItemsCount) {
					count = showItemsCount;
				}

				return count;
			}

			@Override
			public View getView(int position, View convertView, ViewGroup parent) {
				View v = convertView;
				// A recycled row is reused and fully rewritten below, including its airline labels
				// and background.
				if (v == null) {
					LayoutInflater vi = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
					v = vi.inflate(R.layout.listrow_flight, null);
				}

				FlightCombination item = getItem(position);

				Map<String, AirlineDetail> airlineDetails = DataModelSingleton.getInstance().getAirlineDetails();

				FlightSimpleView flightSimpleView = (FlightSimpleView) v.findViewById(R.id.flightSimpleView);
				flightSimpleView.setFlightCombination(item);

				FlightBarView flightBarView = (FlightBarView) v.findViewById(R.id.flighBarView);
				flightBarView.setFlightCombination(item, maxFlightDuration);

				// Converts dp to pixels for the current screen: at density 2.0, 24 dp becomes 48
				// px and 16 dp becomes 32 px.
				int dpHeightAsPx = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 24, getResources().getDisplayMetrics());
				int dpPaddingAsPx = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 16, getResources().getDisplayMetrics());

				LinearLayout layoutAirlines = (LinearLayout) v.findViewById(R.id.layoutAirlines);
				layoutAirlines.removeAllViews();

				// Each airline is labelled once per row: segments with codes A, A, B give two
				// labels. Codes missing from airlineDetails get none.
				Set<AirlineDetail> shownAirlines = new HashSet<AirlineDetail>();
				List<FlightSegment> flightParts = item.getFlightSegments();
				for (FlightSegment flightPart : flightParts) {
					AirlineDetail airlineDetail = airlineDetails.get(flightPart.getAirlineCode());
					if (airlineDetail != null && !shownAirlines.contains(airlineDetail)) {
						TextView textView = new TextView(getContext());
						textView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, dpHeightAsPx));
						textView.setText(airlineDetail.getName());
						textView.setTextSize(16);
						textView.setTextColor(airlineDetail.getColor());
						textView.setShadowLayer(1, 0, 0, Color.BLACK);
						textView.setPadding(0, 0, dpPaddingAsPx, 0);

						layoutAirlines.addView(textView);
						shownAirlines.add(airlineDetail);
					}
				}

				// Identity check against the combination last clicked in this fragment.
				if (item == selectedItem) {
					v.setBackgroundResource(R.drawable.bg_list_item_selected);
				} else {
					v.setBackgroundColor(getResources().getColor(R.color.main_white));
				}

				((TextView) v.findViewById(R.id.textViewPrice)).setText(Util.convertPriceToString(item.getPriceEuroMinimal(), actualCurrencyCode, actualCurrencyRate));
				// The inbound list and one-way trips show a total price; an outbound list for a
				// round trip shows a "from" price.
				if (returnFlight || flightQuery.isOneWay()) {
					((TextView) v.findViewById(R.id.textViewPriceInfo)).setText(R.string.search_results_price_info_total);
				} else {
					((TextView) v.findViewById(R.id.textViewPriceInfo)).setText(R.string.search_results_price_info_from);
				}

				return v;
			}
		};
		setListAdapter(adapter);
	}

	@Override
	public void onStart() {
		super.onStart();

		Intent intent = new Intent(getActivity(), ServerApiService.class);
		getActivity().bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);

		// Registered together with the bind, so onStop undoes both.
		getActivity().registerReceiver(broadcastReceiver, new IntentFilter(Broadcast.CURRENCY_CHANGED_BROADCAST_ACTION));
		CurrencyManager currencyManager = CurrencyManager.getInstance();
		// Read before updateAdapter because getView formats prices from these fields.
		actualCurrencyCode = currencyManager.getCurrencyCode();
		actualCurrencyRate = currencyManager.getCurrencyRate();

		updateAdapter();
	}

	@Override
	public void onStop() {
		super.onStop();

		// Unbinding also drops a connection that has not arrived yet; only an arrived one has a
		// listener to detach.
		getActivity().unbindService(serviceConnection);
		if (serviceBound) {
			// unbinding does not call onServiceDisconnected, so detach the listener here
			serviceConnection.onServiceDisconnected(null);
		}

		getActivity().unregisterReceiver(broadcastReceiver);
	}

	private ArrayAdapter<FlightCombination> adapter;
	private FlightCombination selectedItem;

	private List<FlightCombination> values = new ArrayList<FlightCombination>();
	private String actualCurrencyCode;
	private double actualCurrencyRate;

	@Override
	public void onDataUpdated() {
		// getActivity is null once the fragment is detached; the update is then skipped. Otherwise
		// it is posted to the UI thread, where the views may be touched.
		Activity activity = getActivity();
		if (activity != null) {
			activity.runOnUiThread(new Runnable() {

				@Override
				public void run() {
					updateAdapter();
				}
			});
		}
	}

	@Override
	public void onDataReadingFinished() {
		Activity activity = getActivity();
		if (activity != null) {
			activity.runOnUiThread(new Runnable() {

				@Override
				public void run() {
					progressBarReadingResults.setVisibility(View.GONE);
					progressBarReadingData.setVisibility(View.INVISIBLE);
					textViewReadingData.setVisibility(View.GONE);
					viewNoData.setVisibility(View.VISIBLE);
				}
			});
		}
	}

	private void updateAdapter() {
		Collection<FlightCombination> flightCombinations;
		// Chooses the data model list that matches the direction this fragment was created for.
		if (returnFlight) {
			flightCombinations = DataModelSingleton.getInstance().getInboundFlights();
		} else {
			flightCombinations = DataModelSingleton.getInstance().getOutboundFlights();
		}

		// A full refill, so combinations removed from the data model also leave the list.
		values.clear();
		values.addAll(flightCombinations);
		
		if (adapter != null) {
			adapter.sort(sortComparator);			
			
			// Scans only the capped rows: shown durations of 90, 240 and 180 give a
			// maxFlightDuration of 240.
			long maxDuration = 0;
			for (int i = 0; i < adapter.getCount(); i++) {
				long duration = adapter.getItem(i).getFlightCombinationDuration();
				if (duration > maxDuration) {
					maxDuration = duration;
				}
			}
			maxFlightDuration = maxDuration;
			
			adapter.notifyDataSetChanged();
		}

		// The footer is added at most once and removed only when every combination already fits
		// under the cap.
		int footers = getListView().getFooterViewsCount();
		if (flightCombinations.size() > showItemsCount) {
			if (footers == 0) {
				getListView().addFooterView(buttonShowMoreFlights);
			}
		} else {
			if (footers != 0) {
				getListView().removeFooterView(buttonShowMoreFlights);
			}
		}
	}

	@Override
	public void onListItemClick(ListView l, View v, int position, long id) {
		// Positions include the header views; their item is null, so header clicks do nothing.
		selectedItem = (FlightCombination) l.getItemAtPosition(position);
		if (selectedItem != null) {

			if (returnFlight) {
				DataModelSingleton.getInstance().setSelectedInboundFlightCombination(selectedItem);
			} else {
				DataModelSingleton.getInstance().setSelectedOutboundFlightCombination(selectedItem);
			}

			Activity activity = getActivity();
			if (activity instanceof FlightSelectedListener) {
				FlightSelectedListener listener = (FlightSelectedListener) activity;
				listener.onFlightSelected(returnFlight);
			}
		}
	}

	/**
	 * Implemented by the host activity; the flag is true when the inbound flight was chosen.
	 */
	public interface FlightSelectedListener {
		void onFlightSelected(boolean inboundFlight);
	}
}
