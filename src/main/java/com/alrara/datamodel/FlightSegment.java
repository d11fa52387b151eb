/*
 * Immutable record of one flight leg: its id, origin, destination and airline codes, flight id,
 * and departure and arrival times in both UTC and local form. FlightCombination uses the UTC times
 * for its duration and departure ordering, and DataModelSingleton stores segments keyed by getId.
 */
package com.alrara.datamodel;

public class FlightSegment {

    private String id;
    private String originCode;
    private String destinationCode;
    private String airlineCode;
    /**
     * The UTC times are the ones FlightCombination subtracts to get a combination's duration, so
     * they must share one unit and epoch with each other.
     */
    private long departureTimeUTC;
    private long departureTimeLocal;
    private long arrivalTimeUTC;
    private long arrivalTimeLocal;
    private String flightId;

    public FlightSegment(String id, String originCode, String destinationCode, String airlineCode, long departureTimeUTC, long departureTimeLocal, long arrivalTimeUTC, long arrivalTimeLocal, String flightId) {
        this.id = id;
        this.originCode = originCode;
        this.destinationCode = destinationCode;
        this.airlineCode = airlineCode;
        this.departureTimeUTC = departureTimeUTC;
        this.departureTimeLocal = departureTimeLocal;
        this.arrivalTimeUTC = arrivalTimeUTC;
        this.arrivalTimeLocal = arrivalTimeLocal;
        this.flightId = flightId;
    }

    public String getId() {
        return id;
    }

    public String getOriginCode() {
        return originCode;
    }

    public String getDestinationCode() {
        return destinationCode;
    }

    public String getAirlineCode() {
        return airlineCode;
    }

    public long getDepartureTimeUTC() {
        return departureTimeUTC;
    }

    public long getDepartureTimeLocal() {
        return departureTimeLocal;
    }

    public long getArrivalTimeUTC() {
        return arrivalTimeUTC;
    }

    public long getArrivalTimeLocal() {
        return arrivalTimeLocal;
    }

    public String getFlightId() {
        return flightId;
    }
    
}
