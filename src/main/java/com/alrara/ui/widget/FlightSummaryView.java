/*
 * Lists the legs of one flight combination as a vertical itinerary under a header.
 * setFlightCombination picks an outbound or inbound icon and fills the from and to codes. For each
 * segment it then appends a departure row and an arrival row to the steps layout, inserting a
 * stopover row between rulers before every segment after the first. Airport and airline codes are
 * replaced by names from the shared data model when a lookup hits. createLine builds each row as a
 * TextView with an icon and an HTML-styled time and caption.
 */
package com.alrara.ui.widget;

import android.content.Context;
import android.content.res.Resources;
import android.text.Html;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.alrara.R;
import com.alrara.datamodel.AirlineDetail;
import com.alrara.datamodel.AirportDetail;
import com.alrara.datamodel.DataModelSingleton;
import com.alrara.datamodel.FlightCombination;
import com.alrara.datamodel.FlightSegment;
import com.alrara.system.Util;

import java.util.List;
import java.util.Map;

public class FlightSummaryView extends FrameLayout {

	public FlightSummaryView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init(context);
	}

	public FlightSummaryView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context);
	}

	public FlightSummaryView(Context context) {
		super(context);
		init(context);
	}

	/**
	 * Inflates the summary layout as this frame's child; setFlightCombination looks its views up
	 * by id.
	 */
	private void init(Context context) {
		LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		inflater.inflate(R.layout.view_flight_summary, this);
	}

	/**
	 * @param flightCombination FlightCombination for the summary
	 * @param returnFlight true if this is inbound (return flight)
	 */
	public void setFlightCombination(FlightCombination flightCombination, boolean returnFlight) {
		
		ImageView imageViewSummaryAirplaine = (ImageView)findViewById(R.id.imageViewSummaryAirplaine);
		imageViewSummaryAirplaine.setImageResource(returnFlight ? R.drawable.ic_airplaine_inbound : R.drawable.ic_airplaine_outbound);

		List<FlightSegment> flightSegments = flightCombination.getFlightSegments();
		String from = flightSegments.get(0).getOriginCode();
		String to = flightSegments.get(flightSegments.size() - 1).getDestinationCode();
		TextView textViewSummaryFrom = (TextView)findViewById(R.id.textViewSummaryFrom);
		// For a return flight the header swaps the endpoints, so from shows the last destination
		// and to shows the first origin.
		textViewSummaryFrom.setText(returnFlight ? to : from);
		TextView textViewSummaryTo = (TextView)findViewById(R.id.textViewSummaryTo);
		textViewSummaryTo.setText(returnFlight ? from : to);
		
		Map<String, AirportDetail> airportDetails = DataModelSingleton.getInstance().getAirportDetails();
		Map<String, AirlineDetail> airlineDetails = DataModelSingleton.getInstance().getAirlineDetails();
		LinearLayout layoutFlightSteps = (LinearLayout)findViewById(R.id.layoutFlightSteps);
		// Every row time is formatted against the first local departure.
		long baseTime = flightCombination.getFlightSegments().get(0).getDepartureTimeLocal();
		
		FlightSegment prev = null;
		for (FlightSegment flightSegment : flightCombination.getFlightSegments()) {
			String originName = flightSegment.getOriginCode();
			String destinationName = flightSegment.getDestinationCode();
			String airlineName = flightSegment.getAirlineCode();
			
			// Lookups can miss, in which case the code is shown instead of the name.
			AirportDetail airportDetail = airportDetails.get(flightSegment.getOriginCode());
			if (airportDetail != null) {
				originName = airportDetail.getName();
			}
			
			airportDetail = airportDetails.get(flightSegment.getDestinationCode());
			if (airportDetail != null) {
				destinationName = airportDetail.getName();
			}
			
			AirlineDetail airlineDetail = airlineDetails.get(flightSegment.getAirlineCode());
			if (airlineDetail != null) {
				airlineName = airlineDetail.getName();
			}

			// Between two segments this adds a one-pixel ruler, the stopover row and another
			// ruler. The stopover runs from the previous arrival to this departure, at this
			// segment's origin. Two segments thus give seven children: depart, arrive, ruler,
			// stopover, ruler, depart, arrive.
			if (prev != null) {
				String stopoverStart = Util.secondsToTimeOrDateString(prev.getArrivalTimeLocal(), baseTime);
				String stopoverEnd = Util.secondsToTimeOrDateString(flightSegment.getDepartureTimeLocal(), baseTime);
				
				View ruler = new View(this.getContext());
				ruler.setBackgroundColor(this.getResources().getColor(R.color.summary_bar));
				// A height of 1 pixel makes the ruler a thin line across the full width.
				layoutFlightSteps.addView(ruler, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 1));

				View flightLine = createLine(R.drawable.ic_stopover, R.string.flight_summary_stopover_in, stopoverStart + " - " + stopoverEnd, originName);
				flightLine.setBackgroundColor(this.getResources().getColor(R.color.summary_bg_stopover));
				layoutFlightSteps.addView(flightLine);

				ruler = new View(this.getContext());
				ruler.setBackgroundColor(this.getResources().getColor(R.color.summary_bar));
				layoutFlightSteps.addView(ruler, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 1));
			}

			String departureTime = Util.secondsToTimeOrDateString(flightSegment.getDepartureTimeLocal(), baseTime);
			// The departure caption names the airline after the origin.
			layoutFlightSteps.addView(createLine(R.drawable.ic_depart, R.string.flight_summary_depart_from, departureTime, originName + ", " + airlineName));
			String arrivalTime = Util.secondsToTimeOrDateString(flightSegment.getArrivalTimeLocal(), baseTime);
			layoutFlightSteps.addView(createLine(R.drawable.ic_arrive, R.string.flight_summary_arive_to, arrivalTime, destinationName));

			// Kept so the next pass can build the stopover from this arrival.
			prev = flightSegment;
		}
	}

	/**
	 * Puts the time in bold on the first line, with the label and description on a grey second
	 * line. The icon sits at the start, and 0 leaves the other sides empty.
	 */
	private View createLine(int drawableId, int labelId, String time, String description) {
		Resources resources = getResources();
		String label = resources.getString(labelId);

		// use html to make the time bold but not the rest
		String html = String.format("<b>%s</b><br/>" + "<font color='#666666'>" + label + " %s</font>", time, description);

		TextView textView = new TextView(this.getContext());
		textView.setText(Html.fromHtml(html));

		textView.setCompoundDrawablesWithIntrinsicBounds(drawableId, 0, 0, 0);

		// These padding values are raw pixels.
		textView.setCompoundDrawablePadding(24);
		textView.setPadding(16, 8, 8, 8);

		return textView;
	}

}
