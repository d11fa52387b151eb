/*
 * Fetches a price and baggage check for a list of flights from a web API in the background and
 * parses the JSON reply into a FlightStatus. loadInBackground reads the person and bag counts from
 * the FlightStatusManager singleton each time it runs, so the counts sent are the ones last given
 * to that manager's init. getJsonFromUrl performs a blocking GET and returns an empty string on
 * any failure, and in that case loadInBackground returns null. The lifecycle overrides keep no
 * cached result: every start forces a new request, and stop or reset cancels the request in
 * progress.
 */
package com.rallerex.network;

import android.content.AsyncTaskLoader;
import android.content.Context;
import android.text.TextUtils;
import android.util.Log;

import com.alrara.connectivity.NetworkManager;
import com.rallerex.util.SkyUtil;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.HashMap;
import java.util.Map;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.json.JSONException;
import org.json.JSONObject;

public class FlightStatusLoader extends AsyncTaskLoader<FlightStatusLoader.FlightStatus> {
    private static final String LOG_TAG = FlightStatusLoader.class.getSimpleName();

    /**
     * Inserted into the query string as given, without encoding.
     */
    private String mFlights;

    public FlightStatusLoader(Context context, String flights) {
        super(context);
        mFlights = flights;
    }

    @Override
    public FlightStatus loadInBackground() {
        String persons = FlightStatusManager.getInstance().getPersons();
        String bags = FlightStatusManager.getInstance().getBags();
        String url = "https://www.flightcheck.example/api/v0.1/check_flights?" + "pnum=" + persons + "&" + "bnum=" + bags + "&" + "flights=" + mFlights;
        String json = getJsonFromUrl(NetworkManager.serverUrl(url));
        // Stays null when the body is empty. If a JSONException is thrown after the assignment
        // below, the partly filled object is returned instead of null.
        FlightStatus flightStatus = null;

        try {
            if (!TextUtils.isEmpty(json)) {
                JSONObject jObject = new JSONObject(json);

                flightStatus = new FlightStatus();
                // The service reports invalidity, so the value is negated to store validity.
                flightStatus.setValid(!jObject.getBoolean("flights_invalid"));
                flightStatus.setChecked(jObject.getBoolean("flights_checked"));
                flightStatus.setActualPrice(jObject.getDouble("total"));
                flightStatus.setActualBasePrice(jObject.getDouble("one_passenger"));

                String dimensions = jObject.getString("luggage");
                // Drops the first and last characters. For a value like "[55,40,20,10,23]" this
                // gives dimensions "55x40x20", hand weight "10" and checked weight "23". An empty
                // value reads as "[]".
                dimensions = dimensions.isEmpty() ? "" : dimensions.substring(1, dimensions.length() - 1);
                String[] array = dimensions.split(",");
                String baggageDimensions = "";
                // Builds "AxBxCx" from up to three parts and then trims the final "x". For
                // example, "55,40,20" gives "55x40x20", and a single part "55" gives just "55".
                for (int i = 0; i < 3 && i < array.length; i++) {
                    baggageDimensions += array[i] + "x";
                }
                flightStatus.setHandBaggageDimensions(baggageDimensions.substring(0, baggageDimensions.length() - 1));

                // The weights are set only when the array reaches that index; otherwise they stay
                // null.
                if (array.length > 3) {
                    flightStatus.setHandBaggageWeight(array[3]);
                }
                if (array.length > 4) {
                    flightStatus.setCheckedBaggageWeight(array[4]);
                }

                // Both keys "1" and "2" must be present, or getDouble throws JSONException. The
                // map keeps those same strings as its keys.
                JSONObject jBagsPrice = jObject.getJSONObject("bags_price");
                Map<String, Double> bagsPrice = new HashMap<String, Double>(2);
                bagsPrice.put("1", jBagsPrice.getDouble("1"));
                bagsPrice.put("2", jBagsPrice.getDouble("2"));
                flightStatus.setBagsPrice(bagsPrice);
            }
        } catch (JSONException e) {
            Log.e(LOG_TAG, "Flight status could not be received", e);
        }

        return flightStatus;
    }

    /**
     * Returns the raw body, or "" on failure. For a non-200 status is stays null, so building the
     * InputStreamReader throws, the catch logs the error, and the initial "" is returned.
     */
    private String getJsonFromUrl(String url) {
        InputStream is = null;
        String json = "";
        DefaultHttpClient httpClient = new DefaultHttpClient();

        try {
            Log.i(LOG_TAG, "Request: \n" + url);
            HttpGet httpGetRequest = new HttpGet(url);
            httpGetRequest.setHeader("User-Agent", "AlraRa/" + SkyUtil.getDeviceName());
            HttpResponse httpResponse = httpClient.execute(httpGetRequest);
            int statusCode = httpResponse.getStatusLine().getStatusCode();

            if (statusCode == HttpStatus.SC_OK) {
                HttpEntity httpEntity = httpResponse.getEntity();
                if (httpEntity != null) {
                    is = httpEntity.getContent();
                }
            }
            BufferedReader reader = new BufferedReader(new InputStreamReader(is, "UTF-8"), 8);
            StringBuilder sb = new StringBuilder();
            String line = null;
            while ((line = reader.readLine()) != null) {
                // readLine strips line endings, so a "\n" is added back after every line,
                // including the last.
                sb.append(line + "\n");
            }
            is.close();
            json = sb.toString();
            Log.i(LOG_TAG, "Responce: \n" + json);
        } catch (Exception e) {
            Log.e(LOG_TAG, "Flight status could not be received", e);
        } finally {
            // Also releases a response stream left open by a failed read.
            httpClient.getConnectionManager().shutdown();
        }

        return json;
    }

    @Override
    protected void onStartLoading() {
        // The loader keeps no delivered result, so every start goes back to the network.
        forceLoad();
    }

    @Override
    protected void onStopLoading() {
        cancelLoad();
    }

    @Override
    protected void onReset() {
        // Reset only cancels, because there is no stored result to release.
        onStopLoading();
    }

    /**
     * A non-static inner class, so each instance needs an enclosing FlightStatusLoader. Here
     * instances are created only inside loadInBackground.
     */
    public class FlightStatus {
        private boolean valid;
        private boolean checked;
        private String handBaggageDimensions;
        private double actualBasePrice;
        private double actualPrice;
        private Map<String, Double> bagsPrice;
        private String handBaggageWeight;
        private String checkedBaggageWeight;

        public String getHandBaggageWeight() {
            return handBaggageWeight;
        }

        public void setHandBaggageWeight(String handBaggageWeight) {
            this.handBaggageWeight = handBaggageWeight;
        }

        public String getCheckedBaggageWeight() {
            return checkedBaggageWeight;
        }

        public void setCheckedBaggageWeight(String checkedBaggageWeight) {
            this.checkedBaggageWeight = checkedBaggageWeight;
        }

        public boolean isValid() {
            return valid;
        }

        public void setValid(boolean statusOk) {
            this.valid = statusOk;
        }

        public boolean isChecked() {
            return checked;
        }

        public void setChecked(boolean checked) {
            this.checked = checked;
        }

        public double getActualBasePrice() {
            return actualBasePrice;
        }

        public void setActualBasePrice(double actualBasePrice) {
            this.actualBasePrice = actualBasePrice;
        }

        public double getActualPrice() {
            return actualPrice;
        }

        public void setActualPrice(double actualPrice) {
            this.actualPrice = actualPrice;
        }

        public String getHandBaggageDimensions() {
            return handBaggageDimensions;
        }

        public void setHandBaggageDimensions(String handBaggageDimensions) {
            this.handBaggageDimensions = handBaggageDimensions;
        }

        public Map<String, Double> getBagsPrice() {
            return bagsPrice;
        }

        public void setBagsPrice(Map<String, Double> bagsPrice) {
            this.bagsPrice = bagsPrice;
        }
    }
}
