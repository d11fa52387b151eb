/*
 * Pairs an airline id with its display name and converts lists of them to and from one text form,
 * where each entry is the id, a comma, the name, then a semicolon. serializeToString writes that
 * text and deserializeFromString splits it back, so the two must stay in step; getAirlines and
 * toString expose only the names.
 */
package com.rallerex.network;

import android.text.TextUtils;
import android.util.Log;

import java.util.ArrayList;
import java.util.List;

public class Airline {

	private static final String LOG_TAG = Airline.class.getSimpleName();

	private String mId;
	private String mName;

	public Airline(String id, String name) {
		this.mId = id;
		this.mName = name;
	}

	public Airline() {

	}

	public String getId() {
		return mId;
	}

	public void setId(String id) {
		this.mId = id;
	}

	public String getName() {
		return mName;
	}

	public void setName(String name) {
		this.mName = name;
	}

	/**
	 * Example: airlines (1, Alpha) and (2, Beta) give "1,Alpha;2,Beta;". Ids and names must not
	 * contain ',' or ';', or the text will not parse back into the same list.
	 */
	public static String serializeToString(List<Airline> destinations) {
		StringBuilder sb = new StringBuilder();
		for (Airline destination : destinations) {
			sb.append(destination.getId()).append(",");
			sb.append(destination.getName()).append(";");
		}

		return sb.toString();
	}

	/**
	 * Null or empty input gives an empty list. String.split drops the trailing empty piece after
	 * the last ';', so serializeToString output round-trips; an entry without a comma throws
	 * inside the try, and the whole result becomes null, not a partial list.
	 */
	public static ArrayList<Airline> deserializeFromString(String serialized) {
		ArrayList<Airline> destinations = new ArrayList<>();

		if (!TextUtils.isEmpty(serialized)) {
			try {

				// parse airlines array
				String[] destinationsArray = serialized.split(";");
				for (int i = 0; i < destinationsArray.length; i++) {
					// parse single airline
					String[] destination = destinationsArray[i].split(",");
					destinations.add(new Airline(destination[0], destination[1]));
				}
			} catch (Exception e) {
				Log.e(LOG_TAG, "Destinations string deserialization failed!", e);
				destinations = null;
			}
		}
		return destinations;
	}

	public static ArrayList<String> getAirlines(ArrayList<Airline> airlinesAsAirlines) {
		ArrayList<String> airlines = new ArrayList<>();
		for (Airline airline : airlinesAsAirlines) {
			airlines.add(airline.getName());
		}

		return airlines;
	}

	@Override
	public String toString() {
		return mName;
	}
}
