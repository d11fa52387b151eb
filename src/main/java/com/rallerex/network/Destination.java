/*
 * Pairs a destination id with its place name and converts lists of them to and from one text form,
 * where each entry is the id, a comma, the place, then a semicolon. serializeToString writes that
 * text and deserializeFromString splits it back, so their formats must match; getPlaces and
 * toString expose only the place names.
 */
package com.rallerex.network;

import android.text.TextUtils;
import android.util.Log;

import java.util.ArrayList;

public class Destination {

	private static final String LOG_TAG = Destination.class.getSimpleName();

	private String mId;
	private String mPlace;

	public Destination(String id, String place) {
		this.mId = id;
		this.mPlace = place;
	}

	public Destination() {

	}

	public String getId() {
		return mId;
	}

	public void setId(String id) {
		this.mId = id;
	}

	public String getPlace() {
		return mPlace;
	}

	public void setPlace(String place) {
		this.mPlace = place;
	}

	/**
	 * Example: destinations (7, Rome) and (9, Oslo) give "7,Rome;9,Oslo;". Ids and places must not
	 * contain ',' or ';', or parsing will split them wrongly.
	 */
	public static String serializeToString(ArrayList<Destination> destinations) {
		StringBuilder sb = new StringBuilder();
		for (Destination destination : destinations) {
			sb.append(destination.getId()).append(",");
			sb.append(destination.getPlace()).append(";");
		}

		return sb.toString();
	}

	/**
	 * Null or empty input gives an empty list, while any entry lacking a comma throws inside the
	 * try and makes the method return null, so callers must handle both results. The trailing ';'
	 * adds no empty entry because String.split drops trailing empty strings.
	 */
	public static ArrayList<Destination> deserializeFromString(String serialized) {
		ArrayList<Destination> destinations = new ArrayList<>();

		if (!TextUtils.isEmpty(serialized)) {
			try {

				// parse destinations array
				String[] destinationsArray = serialized.split(";");
				for (int i = 0; i < destinationsArray.length; i++) {
					// parse single destination
					String[] destination = destinationsArray[i].split(",");
					destinations.add(new Destination(destination[0], destination[1]));
				}
			} catch (Exception e) {
				Log.e(LOG_TAG, "Destinations string deserialization failed!", e);
				destinations = null;
			}
		}
		return destinations;
	}

	/**
	 * Returns the place names in the same order as the input list.
	 */
	public static ArrayList<String> getPlaces(ArrayList<Destination> destinationsAsObjects) {
		ArrayList<String> places = new ArrayList<>();
		for (Destination destination : destinationsAsObjects) {
			places.add(destination.getPlace());
		}

		return places;
	}

	@Override
	public String toString() {
		return mPlace;
	}
}
