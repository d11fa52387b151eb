/*
 * Receives JsonParser callbacks for one query results response and turns them into flight segments
 * and combinations in the shared data model. The name each object is reported under decides how it
 * is handled. Segments are stored by id. Combinations look up their segment ids among stored
 * segments and are created or merged under a key built from those ids. Inbound objects collect
 * into a list that the enclosing combination merges when it ends. start must be called to run a
 * parse, since it sets the trip mode and data model the handlers use, and it returns the root's
 * done flag.
 */
package com.alrara.service;

import com.alrara.R;
import com.alrara.AlraRaApplication;
import com.alrara.datamodel.DataModelSingleton;
import com.alrara.datamodel.FlightCombination;
import com.alrara.datamodel.FlightSegment;
import com.alrara.datamodel.OutboundFlightCombination;
import com.alrara.jsonparser.JsonParser;
import com.alrara.system.L;
import com.alrara.system.AlraRaException;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONException;

public class QueryResponseParser implements JsonParser.Callback {

	private static final String TAG = "QueryResponseParser";

	/**
	 * Set on each start call; in one-way mode each combination carries its own price and booking
	 * data, otherwise it is an outbound container for inbound combinations.
	 */
	private boolean oneWay;
	private DataModelSingleton dataModel;
	/**
	 * Filled by onInboundCombinationEnd between the start and end of one combination, and replaced
	 * with a fresh list at each combination start so inbound items never carry over to the next
	 * one.
	 */
	private List<FlightCombination> inboundFlightCombinations;
	/**
	 * Set when the root object ends and returned by start.
	 */
	private boolean done;
	/**
	 * Only codes from segments newly added during this parse are collected; a segment already in
	 * the data model contributes none.
	 */
	private Set<String> airlineCodes = new HashSet<String>();
	private Set<String> airportCodes = new HashSet<String>();

	@Override
	public void startObject(String objectTitle, String objectName) {
		L.d(TAG, "Start: " + objectTitle + ", " + objectName);

		// JsonParser reports array items under the array's property name, so each element of a
		// combinations array arrives here named combinations.
		if ("combinations".equals(objectName)) {
			onCombinationStart();
		}
	}

	@Override
	public void endObject(String objectTitle, String objectName, Map<String, JsonParser.Value> values) {
		L.d(TAG, "End: " + objectTitle + ", " + objectName + ", keys: " + values.keySet());

		// JsonParser reports the root with a null name, and the root ends last, after every nested
		// object.
		if (objectName == null) { // root finished
			done = values.get("done").getBooleanValue();
		} else if ("results".equals(objectName)) { // results finished

		} else if ("segments".equals(objectName)) { // new segment arrived
			onSegmentEnd(values);
		} else if ("combinations".equals(objectName)) { // new one-way combination arrived
			onCombinationEnd(values);
		} else if ("inbound".equals(objectName)) { // new inbound way combination arrived
			onInboundCombinationEnd(values);
		}
	}

	/**
	 * If new complete segment arrived time to prepare data structure
	 * 
	 * @param values
	 */
	private void onSegmentEnd(Map<String, JsonParser.Value> values) {
		String segmentId = values.get("id").getStringValue();

		// A segment already known by its id is kept as is, so repeated results neither replace it
		// nor add its codes again.
		FlightSegment existingSegment = dataModel.getFlightSegment(segmentId);
		if (existingSegment != null) {// skip parsing if segment already exist
			L.d(TAG, "Segment " + segmentId + " already exist, we don't need to parse new one");
		} else { // new segment, hooray time to prepare data structure
			String origin = values.get("origin").getStringValue();
			String destination = values.get("destination").getStringValue();
			String airline = values.get("airlineCode").getStringValue();
			long departureTimeLocal = values.get("departureDateTime").getLongValue();
			long departureTimeUTC = values.get("departureDateTimeUTC").getLongValue();
			long arrivalTimeLocal = values.get("arrivalDateTime").getLongValue();
			long arrivalTimeUTC = values.get("arrivalDateTimeUTC").getLongValue();
			String flightId = values.get("flight_id").getStringValue();

			FlightSegment flightSegment = new FlightSegment(segmentId, origin, destination, airline, departureTimeUTC, departureTimeLocal, arrivalTimeUTC, arrivalTimeLocal, flightId);
			dataModel.addFlightSegment(flightSegment);

			airlineCodes.add(airline);
			airportCodes.add(origin);
			airportCodes.add(destination);
		}
	}

	private void onCombinationStart() {
		// In round-trip mode the nested inbound objects end before their combination does, so this
		// list must exist before they arrive.
		if (!oneWay) { // need to create clean list for inbound flight combinations
			inboundFlightCombinations = new ArrayList<FlightCombination>();
		}
	}

	private void onCombinationEnd(Map<String, JsonParser.Value> values) {
		// id holds the segment ids as an array, and the list's text is the combination key; for
		// example, ids S1 and S2 give the key [S1, S2].
		List<JsonParser.Value> segmentsIds = values.get("id").getArrayValue();

		// Ids are looked up in the data model, so the segments must have been stored by earlier
		// segments objects; an id not found there yields a null entry.
		List<FlightSegment> listSegmentsOfCombination = valuesToFlightSegments(segmentsIds);

		if (oneWay) { // new one-way combination, create data entry
			double price = values.get("price").getDoubleValue();
			double displayScore = values.get("display_score").getDoubleValue();
			String name = values.get("name").getStringValue();
			String url = values.get("url").getStringValue();
			boolean bookable = values.get("bookable").getBooleanValue();

			List<String> bookingIds = valuesToStringList(values.get("booking_id").getArrayValue());

			FlightCombination flightCombination = dataModel.getFlightCombination(segmentsIds.toString());
			if (flightCombination != null) {
				// A combination already stored by an earlier poll is updated with the new offer
				// instead of being added twice.
				flightCombination.merge(price, displayScore, name, url, bookable, bookingIds);
			} else { // hooray, create new flight combination entry
				flightCombination = new FlightCombination(segmentsIds.toString(), listSegmentsOfCombination, price, displayScore, name, url, bookable, bookingIds);
				dataModel.addFlightCombination(flightCombination);
			}
		} else { // new outbound combination
			OutboundFlightCombination flightCombination = (OutboundFlightCombination) dataModel.getFlightCombination(segmentsIds.toString());
			if (flightCombination == null) {
				flightCombination = new OutboundFlightCombination(segmentsIds.toString(), listSegmentsOfCombination);
				dataModel.addFlightCombination(flightCombination);
			}

			// The inbound list gathered since onCombinationStart is merged into this outbound
			// combination, whether it was just created or already existed.
			flightCombination.mergeInboundFlightCombinations(inboundFlightCombinations);
		}
	}

	private void onInboundCombinationEnd(Map<String, JsonParser.Value> values) {
		double price = values.get("price").getDoubleValue();
		double displayScore = values.get("display_score").getDoubleValue();
		List<JsonParser.Value> segmentsIds = values.get("id").getArrayValue();
		String name = values.get("name").getStringValue();
		String url = values.get("url").getStringValue();
		boolean bookable = values.get("bookable").getBooleanValue();

		List<String> bookingIds = valuesToStringList(values.get("booking_id").getArrayValue());

		List<FlightSegment> listSegmentsOfCombination = valuesToFlightSegments(segmentsIds);

		// Inbound combinations are not added to the data model themselves; they reach it only
		// through the outbound merge.
		FlightCombination inboundCombination = new FlightCombination(segmentsIds.toString(), listSegmentsOfCombination, price, displayScore, name, url, bookable, bookingIds);
		inboundFlightCombinations.add(inboundCombination);
	}

	private List<FlightSegment> valuesToFlightSegments(List<JsonParser.Value> segmentsIds) {
		List<FlightSegment> listSegmentsOfCombination = new ArrayList<FlightSegment>(segmentsIds.size());
		for (JsonParser.Value flightSegmentId : segmentsIds) {
			FlightSegment flightSegment = dataModel.getFlightSegment(flightSegmentId.getStringValue());
			listSegmentsOfCombination.add(flightSegment);
		}
		return listSegmentsOfCombination;
	}

	private List<String> valuesToStringList(List<JsonParser.Value> values) {
		List<String> l = new ArrayList<String>(values.size());
		if (values != null) {
			for (JsonParser.Value v : values) {
				l.add(v.getStringValue());
			}
		}

		return l;
	}

	/**
	 * Parses one results response against the bundled schema, with unknown properties skipped.
	 * Schema problems are reported as an internal problem; read errors or mismatches in the
	 * response are reported as wrong data from the server.
	 */
	public boolean start(InputStream jsonInputStream, boolean oneWay) throws AlraRaException {
		this.oneWay = oneWay;

		try {
			InputStream schemaInputStream = AlraRaApplication.getApplication().getResources().openRawResource(R.raw.query_results_schema);

			dataModel = DataModelSingleton.getInstance();

			JsonParser parser = new JsonParser(false);
			parser.parse(schemaInputStream, jsonInputStream, this);
		} catch (JSONException e) {
			L.e(TAG, "Cannot parse JSON.", e);
			throw new AlraRaException(AlraRaException.Reason.INTERNAL_PROBLEM, e);
		} catch (IOException e) {
			L.e(TAG, "Cannot parse JSON.", e);
			throw new AlraRaException(AlraRaException.Reason.WRONG_DATA_FROM_SERVER, e);
		}

		return done;
	}

	public Set<String> getFoundAirlineCodes() {
		return airlineCodes;
	}

	public Set<String> getFoundAirportCodes() {
		return airportCodes;
	}
}
