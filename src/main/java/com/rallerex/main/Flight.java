/*
 * Holds one flight leg, filled through its setters and carried between components inside a Parcel.
 * The Parcel constructor must read the strings and longs in exactly the sequence writeToParcel
 * writes them. Adding, removing or reordering a field therefore means changing both methods
 * together. CREATOR is the static hook Android uses to rebuild single Flights and arrays of them.
 */
package com.rallerex.main;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * One flight leg of a Trip's route. Dates and duration are in milliseconds. Parcelable so it
 * travels inside a Trip; the read order in Flight(Parcel) follows writeToParcel.
 */
public class Flight implements Parcelable {

    private String id;
    private String airline;
    private String arrivalCity;
    private String arrivalCityCode;
    private long arrivalDate;
    private String departureCity;
    private String departureCityCode;
    private long departureDate;
    private long duration;

    /**
     * Used to build a flight field by field through the setters.
     */
    public Flight() {
    }

    /**
     * Each read has to match the type written at the same position. If it does not, every later
     * field gets shifted data, for example a departure city read into arrivalDate's slot.
     */
    public Flight(Parcel in) {
        id = in.readString();
        airline = in.readString();
        arrivalCity = in.readString();
        arrivalCityCode = in.readString();
        arrivalDate = in.readLong();
        departureCity = in.readString();
        departureCityCode = in.readString();
        departureDate = in.readLong();
        duration = in.readLong();
    }

    public void setId(String id) {
        this.id = id;
    }

    public void setAirline(String airline) {
        this.airline = airline;
    }

    public void setArrivalCity(String arrivalCity) {
        this.arrivalCity = arrivalCity;
    }

    public void setArrivalCityCode(String arrivalCityCode) {
        this.arrivalCityCode = arrivalCityCode;
    }

    public void setArrivalDate(long arrivalDate) {
        this.arrivalDate = arrivalDate;
    }

    public void setDepartureCity(String departureCity) {
        this.departureCity = departureCity;
    }

    public void setDepartureCityCode(String departureCityCode) {
        this.departureCityCode = departureCityCode;
    }

    public void setDepartureDate(long departureDate) {
        this.departureDate = departureDate;
    }

    public void setDuration(long duration) {
        this.duration = duration;
    }

    @Override
    public int describeContents() {
        // 0 because none of the fields holds a file descriptor.
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Null strings are allowed here; writeString stores null, and readString gives it back as
        // null.
        dest.writeString(id);
        dest.writeString(airline);
        dest.writeString(arrivalCity);
        dest.writeString(arrivalCityCode);
        dest.writeLong(arrivalDate);
        dest.writeString(departureCity);
        dest.writeString(departureCityCode);
        dest.writeLong(departureDate);
        dest.writeLong(duration);
    }

    /**
     * Android finds this field by its exact name CREATOR, so it must stay public, static and named
     * this way.
     */
    public static final Parcelable.Creator<Flight> CREATOR = new Parcelable.Creator<Flight>() {
        public Flight createFromParcel(Parcel in) {
            return new Flight(in);
        }

        // Gives Android an empty array of the requested size when it reads a list of Flights.
        public Flight[] newArray(int size) {
            return new Flight[size];
        }
    };
}
