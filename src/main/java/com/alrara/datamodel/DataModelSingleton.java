/*
 * Holds one process-wide, in-memory store for a flight search: airline and airport detail lookups,
 * the current query, the results as flight segments and combinations keyed by id, and the selected
 * outbound and inbound combinations. Results come in through addFlightSegment and
 * addFlightCombination. The outbound list is read from the combination map, and the inbound list
 * is read from the selected outbound combination when it is an OutboundFlightCombination.
 * cleanDataModel resets results and selections while keeping the detail maps and the query.
 */
package com.alrara.datamodel;

import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

public class DataModelSingleton {

    private Map<String, AirlineDetail> airlineDetails = new HashMap<>();
    private Map<String, AirportDetail> airportDetails = new HashMap<>();
    private FlightCombination selectedOutboundFlightCombination;
    private FlightCombination selectedInboundFlightCombination;
    private FlightQuery flightQuery;

    private Map<String, FlightSegment> flightSegments = new HashMap<>();
    private Map<String, FlightCombination> flightCombinations = new HashMap<>();

    private static DataModelSingleton instance;

    /**
     * Lazily creates the single instance; synchronized so concurrent first calls cannot create
     * two.
     */
    public static synchronized DataModelSingleton getInstance() {
        if (instance == null) {
            instance = new DataModelSingleton();
        }
        return instance;
    }

    private DataModelSingleton() {
    }

    /**
     * Returns a live view of the map's values, so later adds or cleanDataModel change what the
     * caller sees; the order follows the HashMap, not any sort.
     */
    public Collection<FlightCombination> getOutboundFlights() {
        return flightCombinations.values();
    }

    public Collection<FlightCombination> getInboundFlights() {
        // Stays null when nothing is selected or the selection is a plain FlightCombination, so
        // callers must handle null.
        Collection<FlightCombination> inboundFlightCombinations = null;
        if (selectedOutboundFlightCombination instanceof OutboundFlightCombination) {
            OutboundFlightCombination ofc = (OutboundFlightCombination) selectedOutboundFlightCombination;
            inboundFlightCombinations =  ofc.getInboundFlightCombinations();
        }
        return inboundFlightCombinations;
    }

    public Map<String, AirlineDetail> getAirlineDetails() {
        return airlineDetails;
    }

    public Map<String, AirportDetail> getAirportDetails() {
        return airportDetails;
    }

    public FlightCombination getSelectedOutboundFlightCombination() {
        return selectedOutboundFlightCombination;
    }

    public void setSelectedOutboundFlightCombination(FlightCombination selectedOutboundFlightCombination) {
        this.selectedOutboundFlightCombination = selectedOutboundFlightCombination;
    }

    public FlightCombination getSelectedInboundFlightCombination() {
        return selectedInboundFlightCombination;
    }

    public void setSelectedInboundFlightCombination(FlightCombination selectedInboundFlightCombination) {
        this.selectedInboundFlightCombination = selectedInboundFlightCombination;
    }

    public FlightQuery getFlightQuery() {
        return flightQuery;
    }

    public void setFlightQuery(FlightQuery flightQuery) {
        this.flightQuery = flightQuery;
    }

    public FlightSegment getFlightSegment(String id) {
        return flightSegments.get(id);
    }

    public void addFlightSegment(FlightSegment flightSegment) {
        // A segment whose id is already present replaces the earlier one.
        flightSegments.put(flightSegment.getId(),flightSegment);
    }

    public FlightCombination getFlightCombination(String id) {
        return flightCombinations.get(id);
    }

    public void addFlightCombination(FlightCombination flightCombination) {
        flightCombinations.put(flightCombination.getId(),flightCombination);
    }

    /**
     * Clears results and selections only; airline and airport details and the flight query stay in
     * place.
     */
    public void cleanDataModel() {
        selectedInboundFlightCombination = null;
        selectedOutboundFlightCombination = null;
        flightSegments.clear();
        flightCombinations.clear();
    }

}
