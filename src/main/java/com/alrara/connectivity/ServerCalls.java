/*
 * Wraps the app's web service calls as static methods. Each public method builds either a GET
 * Request or a PostRequest with a JSON body and sends it through execute, which adds a User-Agent
 * header. It then parses the response body with org.json into data-model objects or plain values.
 * A RequestException becomes AlraRaException NETWORK_PROBLEM, a parse failure becomes
 * WRONG_DATA_FROM_SERVER, and a failure while building a request body becomes INTERNAL_PROBLEM.
 * getAirportDetails chains two services, and the id returned by queryCreateRequest is what
 * queryGetResults takes.
 */
package com.alrara.connectivity;

import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.os.Build;

import com.alrara.AlraRaApplication;
import com.alrara.datamodel.AirlineDetail;
import com.alrara.datamodel.AirportDetail;
import com.alrara.datamodel.AutoCompleteItem;
import com.alrara.system.L;
import com.alrara.system.AlraRaException;
import com.alrara.system.AlraRaException.Reason;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ServerCalls {

	private static final String TAG = "ServerCalls";

	/**
	 * Endpoint addresses; all are constants except RATES, which is a String.format template.
	 */
	private static class WS {
		static final String AUTOCOMPLETE = "http://www.flightsearch.example/autocompleteV2.php";

		static final String AJAX_INFOS = "http://www.flightsearch.example/ajax-infos/get/";

		static final String QUERY_CREATE_REQUEST = "http://api.travelquery.example/api/create_request";
		static final String QUERY_GET_RESULTS = "http://api.travelquery.example/api/get_results";

		/**
		 * The %s is replaced by the currency code in getCurrencyRate, so the code ends up as the
		 * last path segment.
		 */
		static final String RATES = "https://www.rallerex.com/rates/%s";

		static final String SEARCH_LOCATIONS = "http://www.flightsearch.example/api/search-locations/";
	}

	/**
	 * URL query parameter names, used only by the autocomplete GET.
	 */
	private static class P {
		static final String LANGUAGE_ID = "languageid";
		static final String TERM = "term";
	}

	/**
	 * Header names that execute sets on every request.
	 */
	private static class H {
		static final String USER_AGENT = "User-Agent";
	}

	/**
	 * Every call goes through here to get the User-Agent, e.g. "AlraRa/42 (Android 10 Maker
	 * Model)". If the package lookup fails, the request is still sent, just without that header.
	 */
	private static Response execute(Request request) throws RequestException {
		try {
			AlraRaApplication application = AlraRaApplication.getApplication();
			String userAgent = "AlraRa/" +
					application.getPackageManager().getPackageInfo(application.getPackageName(), 0).versionCode +
					" (Android " + Build.VERSION.RELEASE + " " + Build.MANUFACTURER + " " + Build.MODEL + ")";
			request.addHeader(H.USER_AGENT, userAgent);
		} catch (PackageManager.NameNotFoundException e) {
			L.w(TAG, e);
		}
		return NetworkManager.execute(request);
	}

	/**
	 * These keys must match the server's field names exactly.
	 */
	private static class JSON {
		static final String AUTOCOMPLETE_NAME = "name";
		static final String AUTOCOMPLETE_TYPE = "type";
		static final String AUTOCOMPLETE_AIRPORTS = "airports";
		static final String AUTOCOMPLETE_AIRPORTS_COUNT = "airportsCount";

		static final String AJAX_INFOS_AIRPORT = "airport";
		static final String AJAX_INFOS_AIRLINE = "airline";
		static final String AJAX_INFOS_CODE = "code";
		static final String AJAX_INFOS_NAME = "name";
		static final String AJAX_INFOS_LOGOURL = "logoUrl";
		static final String AJAX_INFOS_BAGGAGE = "baggage";
		static final String AJAX_INFOS_LOGO_COLOR = "logoCardBackgroundColor";
		static final String AJAX_INFOS_BIGGEST_CITY_NAME = "biggestCityName";

		static final String QUERY_REQUEST_ORIGINS = "origins";
		static final String QUERY_REQUEST_DESTINATIONS = "destinations";
		static final String QUERY_REQUEST_FLEXDATE = "flexDate";
		static final String QUERY_REQUEST_OUTBOUND_DATE_FROM = "outboundDateFrom";
		static final String QUERY_REQUEST_OUTBOUND_DATE_TO = "outboundDateTo";
		static final String QUERY_REQUEST_INBOUND_DATE_FROM = "inboundDateFrom";
		static final String QUERY_REQUEST_INBOUND_DATE_TO = "inboundDateTo";
		static final String QUERY_REQUEST_REQUEST_ID = "requestId";
		static final String QUERY_REQUEST_MOBILE = "mobile";
		static final String QUERY_REQUEST_COUNTRY_CODE = "countryCode";

		static final String RATES_VALUE = "value";
		
		static final String SEARCH_LOCATIONS_TYPE = "type";
		static final String SEARCH_LOCATIONS_LANG = "lang";
		static final String SEARCH_LOCATIONS_QUERIES = "queries";
		static final String SEARCH_LOCATIONS_AIRPORTS = "airports";
		static final String SEARCH_LOCATIONS_LOCATIONS = "locations";
		static final String SEARCH_LOCATIONS_QUERY = "query";
		static final String SEARCH_LOCATIONS_LABEL = "label";
		static final String SEARCH_LOCATIONS_STATUS = "status";
		/**
		 * Unlike its neighbours this is a value, not a key: it is compared against each location's
		 * status field, and only matching entries are used.
		 */
		static final String SEARCH_LOCATIONS_STATUS_FOUND = "found";
	}

	/**
	 * Get list of autocomplete items.
	 * @param languageId language code.
	 * @param term search term.
	 * @return list of autocomplete items.
	 * @throws AlraRaException
	 */
	public static List<AutoCompleteItem> getAutocomplete(String languageId, String term) throws AlraRaException {
		Response response;
		try {
			Request request = new Request(WS.AUTOCOMPLETE);
			request.addUrlParam(P.LANGUAGE_ID, languageId);
			request.addUrlParam(P.TERM, term);
			response = execute(request);
		} catch (RequestException e) {
			L.e(TAG, "Network problem.", e);
			throw new AlraRaException(Reason.NETWORK_PROBLEM, e);
		}

		ArrayList<AutoCompleteItem> data = new ArrayList<>();
		try {
			// The body must be a top-level JSON array; an empty array yields an empty list. A
			// missing field or a non-integer airportsCount in any element throws, and the whole
			// list is discarded rather than returning the items parsed so far.
			JSONArray jsArray = new JSONArray(response.getBody());
			for (int i = 0; i < jsArray.length(); i++) {
				JSONObject jsItem = jsArray.getJSONObject(i);
				AutoCompleteItem item = new AutoCompleteItem(jsItem.getString(JSON.AUTOCOMPLETE_NAME),
						jsItem.getString(JSON.AUTOCOMPLETE_TYPE),
						jsItem.getString(JSON.AUTOCOMPLETE_AIRPORTS),
						jsItem.getInt(JSON.AUTOCOMPLETE_AIRPORTS_COUNT));
				data.add(item);
			}
		} catch (JSONException e) {
			// The raw body is logged with the error to show what the server actually sent.
			L.e(TAG, "Wrong JSON from server.\n" + response.getBody(), e);
			throw new AlraRaException(Reason.WRONG_DATA_FROM_SERVER, e);
		}

		return data;
	}

	/**
	 * Sends a single-term query and returns the first location whose status is found and which has
	 * an airports array. Its airports are joined with commas, e.g. ["AAA","BBB"] becomes "AAA,BBB"
	 * with count 2. It returns null when no entry qualifies.
	 */
	public static AutoCompleteItem getLocationAsAutoComplete(String term) throws AlraRaException {
		try {
			PostRequest request = new PostRequest(WS.SEARCH_LOCATIONS);
			JSONArray jsonRequestQueries = new JSONArray();
			jsonRequestQueries.put(term);
			JSONObject jsonRequest = new JSONObject();
			// The device's default language is sent so the server can localise the label it
			// returns.
			jsonRequest.put(JSON.SEARCH_LOCATIONS_LANG, Locale.getDefault().getLanguage());
			jsonRequest.put(JSON.SEARCH_LOCATIONS_QUERIES, jsonRequestQueries);
			request.setPostEntity(jsonRequest.toString());

			Response response = execute(request);
			JSONObject jsonResponse = new JSONObject(response.getBody());
			JSONArray jsonResponseLocations = jsonResponse.getJSONArray(JSON.SEARCH_LOCATIONS_LOCATIONS);

			for (int i = 0; i < jsonResponseLocations.length(); i++) {
				JSONObject jsonLocation = jsonResponseLocations.getJSONObject(i);
				String status = jsonLocation.getString(JSON.SEARCH_LOCATIONS_STATUS);

				if (JSON.SEARCH_LOCATIONS_STATUS_FOUND.equals(status)) {
					// optString gives an empty string when the key is absent, so a missing label
					// or type still passes the check below. A missing or non-array airports makes
					// optJSONArray return null, and that entry is skipped.
					String label = jsonLocation.optString(JSON.SEARCH_LOCATIONS_LABEL);
					JSONArray airports = jsonLocation.optJSONArray(JSON.SEARCH_LOCATIONS_AIRPORTS);
					String type = jsonLocation.optString(JSON.SEARCH_LOCATIONS_TYPE);

					if (label != null && airports != null && type != null) {
						StringBuilder airportsStr = new StringBuilder();
						for (int j = 0; j < airports.length(); j++) {
							// A comma goes before every element except the first, so there is no
							// leading or trailing separator.
							if (j != 0) {
								airportsStr.append(",");
							}
							airportsStr.append(airports.getString(j));
						}
						return new AutoCompleteItem(label, type, airportsStr.toString(), airports.length());
					}
				}
			}
		} catch (JSONException e)  {
			L.e(TAG, "Wrong JSON from server.", e);
			throw new AlraRaException(Reason.WRONG_DATA_FROM_SERVER, e);
		} catch (RequestException e) {
			L.e(TAG, "Network problem.", e);
			throw new AlraRaException(Reason.NETWORK_PROBLEM, e);
		}

		// Reached when the locations array is empty or no entry meets the conditions above.
		return null;
	}

	/**
	 * Fetches one rate by GET and reads the value field as a double; org.json's getDouble also
	 * accepts a numeric string. A non-numeric value throws and is reported as
	 * WRONG_DATA_FROM_SERVER.
	 */
	public static double getCurrencyRate(String currencyCode) throws AlraRaException {
		Response response;
		try {
			Request request = new Request(String.format(WS.RATES, currencyCode));
			response = execute(request);
		} catch (RequestException e) {
			L.e(TAG, "Network problem.", e);
			throw new AlraRaException(Reason.NETWORK_PROBLEM, e);
		}

		double rate;
		try {
			JSONObject jsObj = new JSONObject(response.getBody());
			rate = jsObj.getDouble(JSON.RATES_VALUE);
		} catch (JSONException e) {
			L.e(TAG, "Wrong JSON from server.\n" + response.getBody(), e);
			throw new AlraRaException(Reason.WRONG_DATA_FROM_SERVER, e);
		}

		return rate;
	}

	/**
	 * Makes two requests. The first maps each airport code to its biggest city name. The second
	 * asks search-locations for labels of both the cities and the codes in one batch. For code AAA
	 * with city Foo, the queries are {Foo, AAA}, and the result label is the label for "aaa", then
	 * ", ", then the label for "foo".
	 */
	public static Collection<AirportDetail> getAirportDetails(Collection<String> airportCodes) throws AlraRaException {
		// A set, so a city shared by several airports is queried only once.
		Set<String> cityNames = new HashSet<>(airportCodes.size());
		Map<String, String> airportCodesToCityNames = new HashMap<>(airportCodes.size());
		try {
			PostRequest request = new PostRequest(WS.AJAX_INFOS);
			JSONArray jsonRequestAirports = new JSONArray(airportCodes);
			JSONObject jsonRequest = new JSONObject();
			jsonRequest.put(JSON.AJAX_INFOS_AIRPORT, jsonRequestAirports);
			request.setPostEntity(jsonRequest.toString());
			Response response = execute(request);

			JSONObject jsonResponse = new JSONObject(response.getBody());
			JSONArray jsonResponseAirports = jsonResponse.getJSONArray(JSON.AJAX_INFOS_AIRPORT);
			for (int i = 0; i < jsonResponseAirports.length(); i++) {
				JSONObject jsonAirport = jsonResponseAirports.getJSONObject(i);

				String code = jsonAirport.getString(JSON.AJAX_INFOS_CODE);
				String cityName = jsonAirport.getString(JSON.AJAX_INFOS_BIGGEST_CITY_NAME);

				// If the response repeats a code, the later entry wins. Codes the server does not
				// return produce no AirportDetail.
				airportCodesToCityNames.put(code, cityName);
				cityNames.add(cityName);
			}
		} catch (JSONException e) {
			L.e(TAG, "Wrong JSON from server.", e);
			throw new AlraRaException(Reason.WRONG_DATA_FROM_SERVER, e);
		} catch (RequestException e) {
			L.e(TAG, "Network problem.", e);
			throw new AlraRaException(Reason.NETWORK_PROBLEM, e);
		}
		// Adding the raw codes lets the same batch resolve a label for each code as well as for
		// each city.
		cityNames.addAll(airportCodes);
		
		Map<String, String> queryToLabel = new HashMap<>(cityNames.size());
		try {
			PostRequest request = new PostRequest(WS.SEARCH_LOCATIONS);
			JSONArray jsonRequestQueries = new JSONArray(cityNames);
			JSONObject jsonRequest = new JSONObject();
			jsonRequest.put(JSON.SEARCH_LOCATIONS_LANG, Locale.getDefault().getLanguage());
			jsonRequest.put(JSON.SEARCH_LOCATIONS_QUERIES, jsonRequestQueries);
			request.setPostEntity(jsonRequest.toString());

			Response response = execute(request);
			JSONObject jsonResponse = new JSONObject(response.getBody());
			JSONArray jsonResponseLocations = jsonResponse.getJSONArray(JSON.SEARCH_LOCATIONS_LOCATIONS);

			for (int i = 0; i < jsonResponseLocations.length(); i++) {
				JSONObject jsonLocation = jsonResponseLocations.getJSONObject(i);
				String status = jsonLocation.getString(JSON.SEARCH_LOCATIONS_STATUS);

				if (JSON.SEARCH_LOCATIONS_STATUS_FOUND.equals(status)) {
					// Keys are lowercased with Locale.US, and the lookups below do the same.
					// Matching therefore ignores case and does not depend on the device locale,
					// whose case rules can differ, e.g. for the letter i.
					String query = jsonLocation.getString(JSON.SEARCH_LOCATIONS_QUERY).toLowerCase(Locale.US);
					String label = jsonLocation.getString(JSON.SEARCH_LOCATIONS_LABEL);
					queryToLabel.put(query, label);
				}
			}
		} catch (JSONException e)  {
			L.e(TAG, "Wrong JSON from server.", e);
			throw new AlraRaException(Reason.WRONG_DATA_FROM_SERVER, e);
		} catch (RequestException e) {
			L.e(TAG, "Network problem.", e);
			throw new AlraRaException(Reason.NETWORK_PROBLEM, e);
		}

		ArrayList<AirportDetail> airportDetails = new ArrayList<>();
		// HashMap key order is unspecified, so the result order need not follow airportCodes or
		// the server's order.
		for (String code : airportCodesToCityNames.keySet()) {
			String cityName = airportCodesToCityNames.get(code);
			String codeLabel = queryToLabel.get(code.toLowerCase(Locale.US));
			String cityLabel = queryToLabel.get(cityName.toLowerCase(Locale.US));
			AirportDetail airportDetail = new AirportDetail(code, codeLabel + ", " + cityLabel);
			airportDetails.add(airportDetail);
		}

		return airportDetails;
	}

	/**
	 * Sends the codes under the airline key and keeps the server's order. Each returned entry must
	 * carry all five string fields, or the whole call fails with WRONG_DATA_FROM_SERVER.
	 */
	public static Collection<AirlineDetail> getAirlineDetails(Collection<String> airlineCodes) throws AlraRaException {
		ArrayList<AirlineDetail> ret = new ArrayList<>();
		try {
			PostRequest request = new PostRequest(WS.AJAX_INFOS);
			JSONArray jsonRequestAirlines = new JSONArray(airlineCodes);
			JSONObject jsonRequest = new JSONObject();
			jsonRequest.put(JSON.AJAX_INFOS_AIRLINE, jsonRequestAirlines);
			request.setPostEntity(jsonRequest.toString());
			Response response = execute(request);

			JSONObject jsonResponse = new JSONObject(response.getBody());
			JSONArray jsonResponseAirlines = jsonResponse.getJSONArray(JSON.AJAX_INFOS_AIRLINE);
			for (int i = 0; i < jsonResponseAirlines.length(); i++) {
				JSONObject jsonAirline = jsonResponseAirlines.getJSONObject(i);
				AirlineDetail airlineDetail = new AirlineDetail(jsonAirline.getString(JSON.AJAX_INFOS_CODE),
						jsonAirline.getString(JSON.AJAX_INFOS_NAME),
						jsonAirline.getString(JSON.AJAX_INFOS_LOGOURL),
						jsonAirline.getString(JSON.AJAX_INFOS_BAGGAGE),
						jsonAirline.getString(JSON.AJAX_INFOS_LOGO_COLOR));
				ret.add(airlineDetail);
			}
		} catch (JSONException e) {
			L.e(TAG, "Wrong JSON from server.", e);
			throw new AlraRaException(Reason.WRONG_DATA_FROM_SERVER, e);
		} catch (RequestException e) {
			L.e(TAG, "Network problem.", e);
			throw new AlraRaException(Reason.NETWORK_PROBLEM, e);
		}

		return ret;
	}

	/**
	 * A plain GET of the given address. Only network failures are mapped here; decoding is left to
	 * Response.getBitmap.
	 */
	public static Bitmap downloadImage(String url) throws AlraRaException {
		Request request = new Request(url);
		Response response;
		try {
			response = execute(request);
		} catch (RequestException e) {
			L.e(TAG, "Network problem.", e);
			throw new AlraRaException(Reason.NETWORK_PROBLEM, e);
		}
		return response.getBitmap();
	}

	/**
	 * Builds the search-request JSON, posts it, and returns the server's requestId, which is later
	 * passed to queryGetResults. When oneWay is true the inbound dates are neither formatted nor
	 * sent. When it is false, both inbound dates are formatted, so they must be set then.
	 */
	public static String queryCreateRequest(String origins, String destinations, Date outboundDateFrom, Date outboundDateTo, Date inboundDateFrom, Date inboundDateTo,
			boolean flexDate, boolean oneWay) throws AlraRaException {

		JSONObject jsonRequest = new JSONObject();
		try {
			// The country comes from the device's default locale, not from the trip.
			jsonRequest.put(JSON.QUERY_REQUEST_COUNTRY_CODE, Locale.getDefault().getCountry());
			jsonRequest.put(JSON.QUERY_REQUEST_ORIGINS, origins);
			jsonRequest.put(JSON.QUERY_REQUEST_DESTINATIONS, destinations);
			// Locale.US keeps the digits ASCII, e.g. 2024-03-05, whatever the device language. The
			// date itself is taken in the default time zone. A new formatter is made per call
			// because SimpleDateFormat instances are not thread-safe.
			SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd", Locale.US);
			jsonRequest.put(JSON.QUERY_REQUEST_OUTBOUND_DATE_FROM, dateFormat.format(outboundDateFrom));
			jsonRequest.put(JSON.QUERY_REQUEST_OUTBOUND_DATE_TO, dateFormat.format(outboundDateTo));
			if (!oneWay) {
				jsonRequest.put(JSON.QUERY_REQUEST_INBOUND_DATE_FROM, dateFormat.format(inboundDateFrom));
				jsonRequest.put(JSON.QUERY_REQUEST_INBOUND_DATE_TO, dateFormat.format(inboundDateTo));
			}
			jsonRequest.put(JSON.QUERY_REQUEST_FLEXDATE, flexDate);
			// This flag is always sent as false by this method.
			jsonRequest.put(JSON.QUERY_REQUEST_MOBILE, false);
		} catch (JSONException e) {
			L.e(TAG, "Problem to create JSON request.", e);
			// A failure here happens before any network traffic, so it is reported as an internal
			// problem rather than a server one.
			throw new AlraRaException(Reason.INTERNAL_PROBLEM, e);
		}

		PostRequest request = new PostRequest(WS.QUERY_CREATE_REQUEST);
		request.setPostEntity(jsonRequest.toString());
		Response response;
		try {
			response = execute(request);
		} catch (RequestException e) {
			L.e(TAG, "Network problem.", e);
			throw new AlraRaException(Reason.NETWORK_PROBLEM, e);
		}

		try {
			JSONObject jsonResponse = new JSONObject(response.getBody());
			return jsonResponse.getString(JSON.QUERY_REQUEST_REQUEST_ID);
		} catch (JSONException e) {
			L.e(TAG, "Wrong JSON from server.", e);
			throw new AlraRaException(Reason.WRONG_DATA_FROM_SERVER, e);
		}
	}

	/**
	 * Posts the requestId obtained from queryCreateRequest and returns the raw body unparsed.
	 * Because nothing is parsed here, this method never throws WRONG_DATA_FROM_SERVER; the caller
	 * must interpret the body.
	 */
	public static String queryGetResults(String requestId) throws AlraRaException {
		JSONObject jsonRequest = new JSONObject();
		try {
			jsonRequest.put(JSON.QUERY_REQUEST_REQUEST_ID, requestId);
		} catch (JSONException e) {
			L.e(TAG, "Problem to create JSON request.", e);
			throw new AlraRaException(Reason.INTERNAL_PROBLEM, e);
		}

		PostRequest request = new PostRequest(WS.QUERY_GET_RESULTS);
		request.setPostEntity(jsonRequest.toString());
		Response response;
		try {
			response = execute(request);
		} catch (RequestException e) {
			L.e(TAG, "Network problem.", e);
			throw new AlraRaException(Reason.NETWORK_PROBLEM, e);
		}

		return response.getBody();
	}
}
