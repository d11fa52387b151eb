/*
 * Shows the chosen outbound flight, plus the inbound one for round trips, and builds booking
 * choices from the company details of one combination. showBooking runs on each start and again on
 * every currency broadcast received while started, formatting prices in the current currency. A
 * bookable company fills the in-app booking button. The first company, if not bookable, fills the
 * external booking button, and later non-bookable companies become links in a small HTML page that
 * opens http and https links in an external viewer.
 */
package com.alrara.ui;

import android.app.Fragment;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;

import com.alrara.R;
import com.alrara.datamodel.DataModelSingleton;
import com.alrara.datamodel.FlightCombination;
import com.alrara.system.Broadcast;
import com.alrara.system.CurrencyManager;
import com.alrara.system.Util;
import com.alrara.ui.widget.FlightSummaryView;

import java.util.SortedSet;

public class SummaryFragment extends Fragment {

	/**
	 * Its company details drive showBooking: the inbound selection for round trips, the outbound
	 * one for one-way trips.
	 */
	private FlightCombination flightCombination;

	private Button buttonGoToBooking;
	private Button buttonGoToExternalBooking;
	/**
	 * URL of the first company in the set, stored by showBooking and opened by the external
	 * booking button.
	 */
	private String externalBookingUrl;

	private WebView webView;

	// Broadcast receiver for currency change broadcasts
	private BroadcastReceiver broadcastReceiver = new BroadcastReceiver() {

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if (action.equals(Broadcast.CURRENCY_CHANGED_BROADCAST_ACTION)) {
				showBooking();
			}
		}
	};

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View rootView = inflater.inflate(R.layout.fragment_summary, container, false);

		boolean oneWay = DataModelSingleton.getInstance().getFlightQuery().isOneWay();

		FlightSummaryView vOutbound = (FlightSummaryView) rootView.findViewById(R.id.flightSummaryOutbound);
		FlightSummaryView vInbound = (FlightSummaryView) rootView.findViewById(R.id.flightSummaryInbound);

		FlightCombination selectedCombination = DataModelSingleton.getInstance().getSelectedOutboundFlightCombination();
		vOutbound.setFlightCombination(selectedCombination, false);
		if (!oneWay) {
			selectedCombination = DataModelSingleton.getInstance().getSelectedInboundFlightCombination();
			vInbound.setFlightCombination(selectedCombination, true);
			flightCombination = selectedCombination;
		} else {
			vInbound.setVisibility(View.GONE);
			flightCombination = selectedCombination;
		}

		buttonGoToBooking = (Button) rootView.findViewById(R.id.buttonGoToBooking);
		buttonGoToExternalBooking = (Button) rootView.findViewById(R.id.buttonGoToExternalBooking);
		buttonGoToExternalBooking.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				Context context = v.getContext();
				Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(externalBookingUrl));
				context.startActivity(i);
			}
		});

		webView = (WebView) rootView.findViewById(R.id.webViewAlternatives);
		webView.setWebViewClient(new WebViewClient() {
			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				boolean urlLoaded = false;

				// Only http and https links leave for an external viewer; returning false lets the
				// WebView load any other scheme itself.
				if (url != null && (url.startsWith("http://") || url.startsWith("https://"))) {
					Context context = view.getContext();
					Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
					context.startActivity(i);
					urlLoaded = true;
				}

				return urlLoaded;
			}
		});

		return rootView;
	}

	@Override
	public void onStart() {
		super.onStart();
		// Paired with the unregister in onStop, so currency broadcasts are handled only while the
		// fragment is started.
		getActivity().registerReceiver(broadcastReceiver, new IntentFilter(Broadcast.CURRENCY_CHANGED_BROADCAST_ACTION));

		showBooking();
	}

	@Override
	public void onStop() {
		getActivity().unregisterReceiver(broadcastReceiver);

		super.onStop();
	}

	private void showBooking() {
		CurrencyManager currencyManager = CurrencyManager.getInstance();

		SortedSet<FlightCombination.CompanyDetail> companyDetails = flightCombination.getCompanyDetails();

		// Both buttons start hidden on each call, so a button from an earlier currency pass is not
		// left showing after a rerun.
		buttonGoToBooking.setVisibility(View.GONE);

		boolean pageHasLinks = false;
		buttonGoToExternalBooking.setVisibility(View.GONE);

		StringBuilder page = new StringBuilder();
		page.append("<?xml version=\"1.0\" encoding=\"UTF-8\" ?>\n");
		page.append("<html><head><meta http-equiv=\"Content-Type\" content=\"text/html; charset=UTF-8\"/></head><body link=\"#45a9d5\" vlink=\"#45a9d5\">");

		boolean first = true;

		// Iterates in the SortedSet's order; that order decides which company is first.
		for (FlightCombination.CompanyDetail companyDetail : companyDetails) {
			String price = Util.convertPriceToString(companyDetail.getPriceEuro(), currencyManager.getCurrencyCode(), currencyManager.getCurrencyRate());

			// Each bookable company overwrites the button text, so the last one in the set wins.
			if (companyDetail.isBookable()) {
				buttonGoToBooking.setVisibility(View.VISIBLE);
				String text = getString(R.string.flight_summary_book_now_for, price);
				buttonGoToBooking.setText(text);
			} else {
				String text = getString(R.string.flight_summary_book_at_for, companyDetail.getName(), price);

				// first turns false after the first company whatever its kind, so a bookable first
				// company leaves the external button hidden.
				if (first) {
					buttonGoToExternalBooking.setVisibility(View.VISIBLE);
					buttonGoToExternalBooking.setText(text);
					externalBookingUrl = companyDetail.getUrl();
				} else {
					// URL and text are HTML-encoded before going into the markup; String.valueOf
					// turns a null URL into "null".
					page.append("<p style=\"text-align: center\"><a href=\"" + TextUtils.htmlEncode(String.valueOf(companyDetail.getUrl())) + "\">" + TextUtils.htmlEncode(text) + "</a></p>");
					pageHasLinks = true;
				}
			}
			first = false;
		}

		page.append("</body></html>");

		// The page is loaded with a null base URL even when it is hidden, so the WebView content
		// always matches the current pass.
		webView.setVisibility(pageHasLinks ? View.VISIBLE : View.GONE);
		webView.loadDataWithBaseURL(null, page.toString(), "text/html", "utf-8", null);
	}
}
