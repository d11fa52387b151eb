package com.rallerex.network;

import android.content.AsyncTaskLoader;
import android.content.Context;
import android.util.Log;

import com.rallerex.main.Flight;
import com.rallerex.main.Trip;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.StatusLine;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.HttpConnectionParams;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Fetches and parses trips on a background thread. The result is null on a non-200 status, a
 * network failure or a parse failure, and an empty list only when "data" is empty.
 */
public class FlightSearchLoader extends AsyncTaskLoader<ArrayList<Trip>> {

	private static final String LOG_TAG = FlightSearchLoader.class.getSimpleName();

	private FlightSearchParameters mParameters;

	public FlightSearchLoader(Context context, FlightSearchParameters parameters) {
		super(context);
		mParameters = parameters;
	}

	@Override
	public ArrayList<Trip> loadInBackground() {
		List<Trip> flights = null;

		// perform GET request and obtain JSON object
		DefaultHttpClient httpClient = new DefaultHttpClient();
		try {
			// The socket read timeout is 180000 ms, which is 3 minutes.
			HttpConnectionParams.setSoTimeout(httpClient.getParams(), 180000);
			String urlParameters = mParameters.getUrlParameters();

			String url = "https://api2.rallerex.com/" + urlParameters;
			HttpGet httpGet = new HttpGet(url);
			HttpResponse response = httpClient.execute(httpGet);

			StatusLine statusLine = response.getStatusLine();
			int statusCode = statusLine.getStatusCode();
			if (statusCode == HttpStatus.SC_OK) {
				HttpEntity httpEntity = response.getEntity();
				if (httpEntity != null) {
					InputStream inputStream = httpEntity.getContent();
					BufferedReader rd = new BufferedReader(new InputStreamReader(
							inputStream, "UTF-8"), 8);
					StringBuilder sb = new StringBuilder();
					String line = null;
					// readLine strips line endings, so one is appended back after each line.
					while ((line = rd.readLine()) != null) {
						sb.append(line + "\n");
					}
					inputStream.close();
					String jsonResult = sb.toString();
					// If "data" is missing this is null. parseFlights then throws, and the outer
					// catch turns the result into null.
					JSONArray jsonArray = parseJsonArray(jsonResult);
					flights = parseFlights(jsonArray);
				}
			}
		} catch (Exception e) {
			Log.e(LOG_TAG, "Flight loading failed!", e);
			flights = null;
		} finally {
			// Also releases a response stream left open by a failed read.
			httpClient.getConnectionManager().shutdown();
		}

		return (ArrayList<Trip>) flights;
	}

	@Override
	protected void onStartLoading() {
		// Always starts a fresh request; no earlier result is reused.
		forceLoad();
	}

	@Override
	protected void onStopLoading() {
		cancelLoad();
	}

	@Override
	protected void onReset() {
		onStopLoading();
	}

	/**
	 * extract the "data" JSON array from the response
	 *
	 * @param json - response body
	 * @return "data" JSON array, or null if it can't be parsed
	 */
	private JSONArray parseJsonArray(String json) {
		JSONArray requestedJsonArray = null;
		try {
			JSONObject jsonObject = new JSONObject(json);
			requestedJsonArray = jsonObject.getJSONArray("data");
		} catch (JSONException e) {
			e.printStackTrace();
		}

		return requestedJsonArray;
	}

	/**
	 * parse flights JSON array input into list of flights
	 *
	 * @param jsonArray - JSON array
	 * @return list of flight objects
	 */
	private List<Trip> parseFlights(JSONArray jsonArray) {
		List<Trip> flights = new ArrayList<>();
		Trip trip;
		// A JSONException in any single trip discards the whole list and returns null.
		for (int i = 0; i < jsonArray.length(); i++) {
			try {
				// parse and prepare next JSON object
				JSONObject jsonFlight = (JSONObject) jsonArray.get(i);
				trip = new Trip();

				// set type of this request
				if (FlightSearchParameters.ONE_WAY.equals(mParameters.getReturnFrom())) {
					trip.setType(Trip.ONEWAY_TRIP);
				} else {
					trip.setType(Trip.ROUND_TRIP);
				}
				// trip's destination city
				String destination = jsonFlight.getString("cityTo");
				trip.setArrivalDestination(destination);
				destination = jsonFlight.getString("cityFrom");
				trip.setDepartureDestination(destination);

				// trips destination code
				trip.setArrivalDestinationCode(jsonFlight.getString("flyTo"));
				trip.setDepartureDestinationCode(jsonFlight.getString("flyFrom"));

				// The response gives times in seconds; these fields hold milliseconds, e.g.
				// 1500000000 becomes 1500000000000.
				long sTime = jsonFlight.getLong("dTime");
				sTime *= 1000;
				trip.setStartTime(sTime);
				long eTime = jsonFlight.getLong("aTime");
				eTime *= 1000;
				trip.setEndTime(eTime);

				// trip total stops
				JSONArray jsonRoute = jsonFlight.getJSONArray("route");
				// Stops are the segment count minus one, e.g. 3 segments give 2 stops. For a round
				// trip this is overwritten when the return phase starts.
				int stopsInTrip = jsonRoute.length();
				trip.setStops(stopsInTrip - 1);

				// trip total price
				double tripPrice = jsonFlight.getDouble("price");
				// Rounds to two decimals, e.g. 19.987 becomes 1999 and then 19.99.
				tripPrice = (Math.round(tripPrice * 100));
				tripPrice /= 100;
				trip.setPrice(tripPrice);

				// trip nights in destination
				try {
					// A missing nightsInDest is stored as 0.
					trip.setNightsInDest(jsonFlight.getInt("nightsInDest"));
				} catch (JSONException e) {
					trip.setNightsInDest(0);
				}

				// trip route
				JSONArray routeArray = jsonFlight.getJSONArray("route");
				Flight flight;

				trip.setDuration(0);

				// -1 means no layover is pending. Otherwise this holds the UTC arrival of a
				// segment that landed at neither trip endpoint, and the next segment's UTC
				// departure closes that layover.
				long transferStartTime = -1;

				boolean returnPhase = false;

				// iterate through route
				for (int j = 0; j < routeArray.length(); j++) {
					// parse next flight
					JSONObject rawFlight = (JSONObject) routeArray.get(j);
					flight = new Flight();

					// flight id
					flight.setId(rawFlight.getString("id"));

					// flight configuration

					// departure city & code
					String departure = rawFlight.getString("cityFrom");
					flight.setDepartureCityCode(rawFlight.getString("flyFrom"));
					departure += " (" + flight.getDepartureCityCode() + ")";
					flight.setDepartureCity(departure);

					// departure time
					sTime = rawFlight.getLong("dTime");
					sTime *= 1000;
					flight.setDepartureDate(sTime);

					// arrival city & code

					String arrival = rawFlight.getString("cityTo");
					flight.setArrivalCityCode(rawFlight.getString("flyTo"));
					arrival += " (" + flight.getArrivalCityCode() + ")";
					flight.setArrivalCity(arrival);

					// arrival time
					eTime = rawFlight.getLong("aTime");
					eTime *= 1000;
					flight.setArrivalDate(eTime);
					flight.setAirline(rawFlight.getString("airline"));

					// Durations use the UTC times, so time-zone differences in the local
					// dTime/aTime do not distort them.
					long sTimeUTC = rawFlight.getLong("dTimeUTC");
					sTimeUTC = sTimeUTC * 1000;
					long eTimeUTC = rawFlight.getLong("aTimeUTC");
					eTimeUTC = eTimeUTC * 1000;

					flight.setDuration(eTimeUTC - sTimeUTC);

					// The first return segment sets returnDuration in the branch below; only later
					// return segments add here.
					if (returnPhase) {
						trip.setReturnDuration(trip.getReturnDuration() + flight.getDuration());
					}

					// add transfer duration time
					if (transferStartTime != -1) {
						// add transfer duration time
						if (returnPhase) {
							trip.setReturnDuration(trip.getReturnDuration() + sTimeUTC - transferStartTime);
						} else {
							trip.setDuration(trip.getDuration() + sTimeUTC - transferStartTime);
						}

						transferStartTime = -1;
					}

					// set new transfer start time
					if (trip.getArrivalDestinationCode() != null
							&& !trip.getArrivalDestinationCode().equals(rawFlight.getString("flyTo"))) {
						if (trip.getDepartureDestinationCode() != null
								&& !trip.getDepartureDestinationCode().equals(rawFlight.getString("flyTo"))) {
							transferStartTime = eTimeUTC;
						}
					}

					// return phase started
					if (returnPhase) {
						// are we arriving to start departure -> we are arriving in priceStartDestination
						if (trip.getDepartureDestinationCode() != null
								&& trip.getDepartureDestinationCode().equals(rawFlight.getString("flyTo"))) {
							// set return phase end time
							trip.setReturnEndTime(flight.getArrivalDate());
						}

						// The first return segment is not counted, so returnStops equals the
						// return segment count minus one.
						trip.setReturnStops(trip.getReturnStops() + 1);
					}

					// are we departing start departure -> we are reaching priceDestination
					if (!returnPhase && trip.getType() == Trip.ROUND_TRIP
							&& trip.getArrivalDestinationCode() != null
							&& trip.getArrivalDestinationCode().equals(rawFlight.getString("flyFrom"))) {
						returnPhase = true;
						// this serves as end point for priceStartDestination -> priceDestination sector
						trip.setArrivalDestination(rawFlight.getString("cityFrom"));
						trip.setArrivalDestinationCode(rawFlight.getString("flyFrom"));
						trip.setStops(trip.getRoute().size() - 1);

						// set return phase start time
						trip.setReturnStartTime(flight.getDepartureDate());
						trip.setReturnDuration(flight.getDuration());

						// are we arriving to start departure -> we are arriving in start from return sector
						if (trip.getDepartureDestinationCode() != null
								&& trip.getDepartureDestinationCode().equals(rawFlight.getString("flyTo"))) {
							// need to set arrival time as well because
							// <departureTime from> - <arrivalTime from return sector> is final return trip time
							trip.setReturnEndTime(flight.getArrivalDate());
						}
					} else if (!returnPhase) {
						// let's prepare new endTime for the trip
						trip.setEndTime(flight.getArrivalDate());
						trip.setDuration(trip.getDuration() + flight.getDuration());
					}

					// join new flight to the route part of the trip
					trip.addRoute(flight);
				}

				flights.add(trip);
			} catch (JSONException e) {
				Log.e(LOG_TAG, "Problem occured during parsing flight object from json!", e);
				flights = null;
				// if there is a problem, let's return null - safety fence :)
				return (ArrayList<Trip>) flights;
			}
		}

		// let's allow just single thread to make a change to flights list
		synchronized (flights) {
			try {
				// sort flights
				Collections.sort(flights);
			} catch (Exception e) {
				Log.e(LOG_TAG, "Problem occured during sorting flights!", e);
			}
		}

		return (ArrayList<Trip>) flights;
	}
}
