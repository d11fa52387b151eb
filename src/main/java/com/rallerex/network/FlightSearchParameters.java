/*
 * Holds the choices for one flight search as strings and ints set through plain accessors, and
 * getUrlParameters turns them into a relative query string that starts with "flights?". Origin and
 * destination each take one of two forms: an area given by latitude, longitude and radius when the
 * name field equals "area", or a location id otherwise. Date and return fields hold either literal
 * values or the sentinels "anyTime", "oneway" and "range", which switch the query to other
 * parameters. Values are appended exactly as stored, with no URL encoding, so a null field shows
 * up as the text "null".
 */
package com.rallerex.network;

import com.rallerex.util.SkyUtil;

import java.util.Calendar;

public class FlightSearchParameters {
    /**
     * Sentinel values compared against mFrom, mTo, mDateFrom and mReturnFrom in getUrlParameters;
     * ANYWHERE is not read in this class.
     */
    public static final String AREA         = "area";
    public static final String ANYWHERE      = "anywhere";
    public static final String ANYTIME      = "anyTime";
    public static final String ONE_WAY      = "oneway";
    public static final String RANGE        = "range";

    /**
     * Day counts for the stay at the destination, sent only when mReturnFrom equals RANGE.
     */
    private int mReturnRangeFrom;
    private int mReturnRangeTo;

    /**
     * Only decides between the area form and the id form; the value itself is never put into the
     * query.
     */
    private String mFrom;
    private String mFromId;
    private String mLatitudeFrom;
    private String mLongitudeFrom;
    private String mRadiusFrom;
    private String mTo;
    private String mToId;
    private String mLatitudeTo;
    private String mLongitudeTo;
    private String mRadiusTo;
    private String mDateFrom;
    private String mDateTo;
    private String mReturnFrom;
    private String mReturnTo;
    private int mOrderByMethod;

    public int getReturnRangeFrom() {
        return mReturnRangeFrom;
    }

    public void setReturnRangeFrom(int returnRangeFrom) {
        this.mReturnRangeFrom = returnRangeFrom;
    }

    public int getReturnRangeTo() {
        return mReturnRangeTo;
    }

    public void setReturnRangeTo(int returnRangeTo) {
        this.mReturnRangeTo = returnRangeTo;
    }

    public String getFrom() {
        return mFrom;
    }

    public void setFrom(String from) {
        this.mFrom = from;
    }

    /**
     * Only the two id accessors are synchronized on this instance; no other field access takes a
     * lock.
     */
    public synchronized String getFromId() {
        return mFromId;
    }

    public synchronized void setFromId(String fromId) {
        this.mFromId = fromId;
    }

    public String getLatitudeFrom() {
        return mLatitudeFrom;
    }

    public void setLatitudeFrom(String latitudeFrom) {
        this.mLatitudeFrom = latitudeFrom;
    }

    public String getLongitudeFrom() {
        return mLongitudeFrom;
    }

    public void setLongitudeFrom(String longitudeFrom) {
        this.mLongitudeFrom = longitudeFrom;
    }

    public String getRadiusFrom() {
        return mRadiusFrom;
    }

    public void setRadiusFrom(String radiusFrom) {
        this.mRadiusFrom = radiusFrom;
    }

    public String getTo() {
        return mTo;
    }

    public void setTo(String to) {
        this.mTo = to;
    }
    public synchronized String getToId() {
        return mToId;
    }

    public synchronized void setToId(String toId) {
        this.mToId = toId;
    }

    public String getLatitudeTo() {
        return mLatitudeTo;
    }

    public void setLatitudeTo(String latitudeTo) {
        this.mLatitudeTo = latitudeTo;
    }

    public String getLongitudeTo() {
        return mLongitudeTo;
    }

    public void setLongitudeTo(String longitudeTo) {
        this.mLongitudeTo = longitudeTo;
    }

    public String getRadiusTo() {
        return mRadiusTo;
    }

    public void setRadiusTo(String radiusTo) {
        this.mRadiusTo = radiusTo;
    }

    public String getDateFrom() {
        return mDateFrom;
    }

    public void setDateFrom(String dateFrom) {
        this.mDateFrom = dateFrom;
    }

    public String getDateTo() {
        return mDateTo;
    }

    public void setDateTo(String dateTo) {
        this.mDateTo = dateTo;
    }

    public String getReturnFrom() {
        return mReturnFrom;
    }

    public void setReturnFrom(String returnFrom) {
        this.mReturnFrom = returnFrom;
    }

    public String getReturnTo() {
        return mReturnTo;
    }

    public void setReturnTo(String returnTo) {
        this.mReturnTo = returnTo;
    }

    public int getOrderByMethod() {
        return mOrderByMethod;
    }

    public void setOrderByMethod(int orderByMethod) {
        this.mOrderByMethod = orderByMethod;
    }

    /**
     * Every parameter except the final locale ends in "&", so new parameters must be added before
     * the locale line. For example, with mFrom "area", mTo set to an ordinary name and mReturnFrom
     * "oneway", the query holds latitudeFrom, longitudeFrom and radiusFrom, then to=<mToId>, the
     * two dates, typeFlight=oneway, the fixed flags and the locale.
     */
    public String getUrlParameters() {
        StringBuilder sb = new StringBuilder();

        sb.append("flights?");

        if (AREA.equals(mFrom)) {
            sb.append("latitudeFrom=" + mLatitudeFrom + "&");
            sb.append("longitudeFrom=" + mLongitudeFrom + "&");
            sb.append("radiusFrom=" + mRadiusFrom + "&");
        } else {
            sb.append("flyFrom=" + mFromId + "&");
        }
        if (AREA.equals(mTo)) {
            sb.append("latitudeTo=" + mLatitudeTo + "&");
            sb.append("longitudeTo=" + mLongitudeTo + "&");
            sb.append("radiusTo=" + mRadiusTo + "&");
        } else {
            sb.append("to=" + mToId + "&");
        }

        // For "anyTime", mDateTo is ignored and the window runs from today to 90 days ahead.
        // Calendar.add changes today in place, so the second format call sees the shifted date.
        if (ANYTIME.equals(mDateFrom)) {
            Calendar today = Calendar.getInstance();
            sb.append("dateFrom=" + SkyUtil.getInstance().formatRestDate(today) + "&");

            today.add(Calendar.DAY_OF_YEAR, 90);
            sb.append("dateTo=" + SkyUtil.getInstance().formatRestDate(today) + "&");
        } else {
            sb.append("dateFrom=" + mDateFrom + "&");
            sb.append("dateTo=" + mDateTo + "&");
        }

        // Any value other than "oneway", including null, gives a round trip. "anyTime" sends a
        // fixed stay of 2 to 14 days, "range" sends the two int fields, and anything else is sent
        // as literal returnFrom and returnTo values.
        if (ONE_WAY.equals(mReturnFrom)) {
            sb.append("typeFlight=oneway&");
        } else {
            sb.append("typeFlight=round&");
            if (ANYTIME.equals(mReturnFrom)) {
                sb.append("daysInDestinationFrom=" + 2 + "&");
                sb.append("daysInDestinationTo=" + 14 + "&");
            } else if (RANGE.equals(mReturnFrom)) {
                sb.append("daysInDestinationFrom=" + mReturnRangeFrom + "&");
                sb.append("daysInDestinationTo=" + mReturnRangeTo + "&");
            } else {
                sb.append("returnFrom=" + mReturnFrom + "&");
                sb.append("returnTo=" + mReturnTo + "&");
            }
        }

        // "%5B%5D" is the percent-encoded "[]", so this repeats flyDays[] once for each value from
        // 0 to 6.
        sb.append("flyDays%5B%5D=0&flyDays%5B%5D=1&flyDays%5B%5D=2&flyDays%5B%5D=3&flyDays%5B%5D=4&flyDays%5B%5D=5&flyDays%5B%5D=6&");

        sb.append("onlyWeekends=0&onlyWorkingDays=0&directFlights=0&");
        // Comes last and has no trailing "&".
        sb.append("locale=" + SkyUtil.getLocalization());

        return sb.toString();
    }
}
