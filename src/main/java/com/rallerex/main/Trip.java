/*
 * Holds one priced flight trip: the cities and codes at each end, outbound times in milliseconds,
 * stop counts, durations, the Flight legs in order and, for round trips, a separate set of
 * return-leg values. The search parser fills a Trip through its setters and addRoute, then sorts
 * the list with compareTo. Trips pass between Android components as Parcelables, so the Parcel
 * constructor and writeToParcel must keep the same field order. Date and time text is built on
 * demand by SkyUtil from the stored millisecond values.
 */
package com.rallerex.main;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import com.rallerex.util.SkyUtil;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import org.json.JSONArray;

public class Trip implements Comparable<Trip>, Parcelable {

    /**
     * Values for type; a new Trip has type 0, which is ROUND_TRIP, until setType is called.
     */
    public static final int ROUND_TRIP                  = 0;
    public static final int ONEWAY_TRIP                 = 1;

    private String arrivalDestination;
    private String arrivalDestinationCode;
    private String departureDestination;
    private String departureDestinationCode;
    private long startTime;
    private long endTime;
    private double price;
    /**
     * Starts at -1 rather than 0 and keeps that value until setCheckFlightPrice is called; it goes
     * through the parcel like price.
     */
    private double checkFlightPrice = -1;
    /**
     * Flight legs in travel order; for a round trip the loader adds the outbound legs first, then
     * the return legs.
     */
    private ArrayList<Flight> route = new ArrayList<>();
    private int stops;
    private int type;
    private long duration;
    private int nightsInDest;

    /**
     * Return-leg values, filled by the loader only when type is ROUND_TRIP; otherwise they stay 0.
     */
    private long returnStartTime;
    private long returnEndTime;
    private int returnStops;
    private long returnDuration;

    /**
     * Initialized here so the Parcel constructor can read into it directly, since field
     * initializers run before the constructor body.
     */
    private List<String> bookingIds = new ArrayList<>();

    public Trip() {

    }

    /**
     * Reads fields in exactly the order writeToParcel writes them: scalars first, then return-leg
     * values, then the route and booking ids. Changing one side without the other shifts every
     * later read.
     */
    public Trip(Parcel in) {

        type = in.readInt();
        arrivalDestination = in.readString();
        arrivalDestinationCode = in.readString();
        departureDestination = in.readString();
        departureDestinationCode = in.readString();
        startTime = in.readLong();
        endTime = in.readLong();
        stops = in.readInt();
        price = in.readDouble();
        checkFlightPrice = in.readDouble();
        duration = in.readLong();
        nightsInDest = in.readInt();

        // readTypedList needs an existing non-null list to fill with the Flight legs.
        route = new ArrayList<>();

        returnStartTime = in.readLong();
        returnEndTime = in.readLong();
        returnStops = in.readInt();
        returnDuration = in.readLong();

        in.readTypedList(route, Flight.CREATOR);
        in.readStringList(bookingIds);
    }

    public String getArrivalDestination() {
        return arrivalDestination;
    }

    public void setArrivalDestination(String place) {
        this.arrivalDestination = place;
    }

    public String getArrivalDestinationCode() {
        return arrivalDestinationCode;
    }

    public void setArrivalDestinationCode(String arrivalDestinationCode) {
        this.arrivalDestinationCode = arrivalDestinationCode;
    }

    public String getDepartureDestinationCode() {
        return departureDestinationCode;
    }

    public void setDepartureDestinationCode(String departureDestinationCode) {
        this.departureDestinationCode = departureDestinationCode;
    }


    /**
     * Delegates to SkyUtil, which derives this value from the millisecond startTime; getEndDay
     * does the same for endTime.
     */
    public int getStartday() {
	    return SkyUtil.getInstance().getDayFromTime(startTime);
    }

    public String getDepartureTime() {
        Calendar cal = SkyUtil.getInstance().getTime(startTime);
        return SkyUtil.formatTime(cal);
    }

    public String getArrivalTime() {
        Calendar cal = SkyUtil.getInstance().getTime(endTime);
        return SkyUtil.formatTime(cal);
    }

    public int getEndDay() {
        return SkyUtil.getInstance().getDayFromTime(endTime);
    }

    public String getStartDate() {
	    return SkyUtil.getInstance().getDate(startTime);
    }

    public String getEndDate() {
        return SkyUtil.getInstance().getDate(endTime);
    }

    /**
     * Computed by SkyUtil from the outbound start and end times only; it does not use nightsInDest
     * or the return-leg times.
     */
    public int getLength() {
        return SkyUtil.getInstance().getDaysInDestination(startTime, endTime);
    }

    public long getStartTime() {
        return startTime;
    }

    public void setStartTime(long startTime) {
        this.startTime = startTime;
    }

    public long getEndTime() {
        return endTime;
    }

    public void setEndTime(long endTime) {
        this.endTime = endTime;
    }

    public int getStops() {
        return stops;
    }

    public void setStops(int stops) {
        this.stops = stops;
    }

    public double getPrice() {
        return price;
    }

    public void setPrice(double price) {
        this.price = price;
    }

    public double getCheckFlightPrice() {
        return checkFlightPrice;
    }

    public void setCheckFlightPrice(double checkFlightPrice) {
        this.checkFlightPrice = checkFlightPrice;
    }

    /**
     * Appends one leg at the end, so callers must add legs in travel order.
     */
    public void addRoute(Flight flight) {
        if (route == null) {
            route = new ArrayList<>();
        }
        route.add(flight);
    }

    /**
     * Returns the live list, so changes made by the caller show in this Trip and in any parcel
     * written later.
     */
    public ArrayList<Flight> getRoute() {
        return route;
    }

    public int getNightsInDest() {
        return nightsInDest;
    }

    public void setNightsInDest(int nightsInDest) {
        this.nightsInDest = nightsInDest;
    }

    /**
     * Orders by departure city name, then arrival city name, then lower price first, then earlier
     * startTime; it returns 0 only when all four match. Example: two trips between the same cities
     * priced 99.0 and 120.5 give -1 for the 99.0 one, so a sort puts it first. Both city names
     * must be non-null or String.compareTo throws.
     */
    @Override
    public int compareTo(Trip another) {
        int result = departureDestination.compareTo(another.getDepartureDestination());
        if (result == 0) {
            result = arrivalDestination.compareTo(another.getArrivalDestination());
        if (result == 0) {
                // Exact double equality; the loader rounds prices to two decimals before setting
                // them, so equal fares compare equal here.
                if (price == another.getPrice()) {
                    if (startTime < another.getStartTime()) {
                        result = -1;
                    } else if (startTime > another.getStartTime()) {
                        result = 1;
                    }
            } else if (price < another.getPrice()) {
	            result = -1;
            } else {
	            result = 1;
            }
        }
        }
        return result;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Must mirror the Parcel constructor field for field; the route is written with
     * writeTypedList, so each Flight writes itself and is read back through Flight.CREATOR.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(type);
        dest.writeString(arrivalDestination);
        dest.writeString(arrivalDestinationCode);
        dest.writeString(departureDestination);
        dest.writeString(departureDestinationCode);
        dest.writeLong(startTime);
        dest.writeLong(endTime);
        dest.writeInt(stops);
        dest.writeDouble(price);
        dest.writeDouble(checkFlightPrice);
        dest.writeLong(duration);
        dest.writeInt(nightsInDest);

        dest.writeLong(returnStartTime);
        dest.writeLong(returnEndTime);
        dest.writeInt(returnStops);
        dest.writeLong(returnDuration);

        dest.writeTypedList(route);
        dest.writeStringList(bookingIds);
    }

    /**
     * Android uses this to rebuild a Trip from a Parcel through the Parcel constructor, and to
     * create arrays of Trips.
     */
    public static final Parcelable.Creator CREATOR = new Parcelable.Creator() {
        public Trip createFromParcel(Parcel in) {
            return new Trip(in);
        }

        public Trip[] newArray(int size) {
            return new Trip[size];
        }
    };

    public int getType() {
        return type;
    }

    public void setType(int type) {
        this.type = type;
    }

    @Override
    public String toString() {
        // Joins arrival city, start date, end date and price with dots; a trip to Paris priced
        // 99.5 yields Paris.<start date>.<end date>.99.5.
        return arrivalDestination+"."+getStartDate()+"."+getEndDate()+"."+price;
    }

    public long getDuration() {
        return duration;
    }

    public void setDuration(long duration) {
        this.duration = duration;
    }

    public String getDepartureDestination() {
        return departureDestination;
    }

    public void setDepartureDestination(String departureDestination) {
        this.departureDestination = departureDestination;
    }

    public long getReturnStartTime() {
        return returnStartTime;
    }

    public void setReturnStartTime(long returnStartTime) {
        this.returnStartTime = returnStartTime;
    }

    public long getReturnEndTime() {
        return returnEndTime;
    }

    public void setReturnEndTime(long returnEndTime) {
        this.returnEndTime = returnEndTime;
    }

    public int getReturnStops() {
        return returnStops;
    }

    public void setReturnStops(int returnStops) {
        this.returnStops = returnStops;
    }

    public long getReturnDuration() {
        return returnDuration;
    }

    public void setReturnDuration(long returnDuration) {
        this.returnDuration = returnDuration;
    }

    public void setBookingIds(List<String> bookingIds) {
        this.bookingIds = bookingIds;
    }

    public List<String> getBookingIds() {
        return bookingIds;
    }

    /**
     * Joins ids with commas and no spaces, so ["A1", "B2"] gives "A1,B2" and an empty list gives
     * an empty string. A comma is added only once the result is non-empty, so empty ids at the
     * start add no separator.
     */
    public String getBookingIdsAsString() {
        String result = "";
        for (String id : bookingIds) {
            if (!TextUtils.isEmpty(result)) {
                result += ",";
            }
            result += id;
        }

        return result;
    }

    /**
     * Builds a new JSONArray on each call, holding the ids in list order.
     */
    public JSONArray getBookingIdsAsJson() {
        JSONArray array = new JSONArray();
        for (String id : bookingIds) {
            array.put(id);
        }

        return array;
    }
}
