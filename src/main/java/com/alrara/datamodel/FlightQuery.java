/*
 * Serializable description of a search: origin and destination autocomplete selections, outbound
 * and inbound dates, and the one-way and plus/minus-days flags. getOriginCodes and
 * getDestinationCodes flatten each selection list into one comma-separated string of airport
 * codes.
 */
package com.alrara.datamodel;

import java.io.Serializable;
import java.util.Date;
import java.util.Iterator;
import java.util.List;

public class FlightQuery implements Serializable {

    private static final long serialVersionUID = -4912544605526656016L;

    private List<AutoCompleteItem> airportsFromList;
    private List<AutoCompleteItem> airportsToList;
    private Date outboundDate;
    private Date inboundDate;
    private boolean oneWay;
    private boolean plusMinusDays;

    public FlightQuery(List<AutoCompleteItem> airportsFromList, List<AutoCompleteItem> airportsToList, Date outboundDate, Date inboundDate, boolean oneWay, boolean plusMinusDays) {
        this.airportsFromList = airportsFromList;
        this.airportsToList = airportsToList;
        this.outboundDate = outboundDate;
        this.inboundDate = inboundDate;
        this.oneWay = oneWay;
        this.plusMinusDays = plusMinusDays;
    }

    public List<AutoCompleteItem> getAirportsFromList() {
        return airportsFromList;
    }

    public List<AutoCompleteItem> getAirportsToList() {
        return airportsToList;
    }

    public Date getOutboundDate() {
        return outboundDate;
    }

    public Date getInboundDate() {
        return inboundDate;
    }

    public boolean isOneWay() {
        return oneWay;
    }

    public boolean isPlusMinusDays() {
        return plusMinusDays;
    }

    public String getOriginCodes() {
        return joinAirportCodes(getAirportsFromList());
    }

    public String getDestinationCodes() {
        return joinAirportCodes(getAirportsToList());
    }

    /**
     * Each item's airports string may hold several codes separated by semicolons; they become
     * commas and items are joined with commas, so items "AAA;BBB" and "CCC" give "AAA,BBB,CCC". An
     * empty list gives an empty string.
     */
    private String joinAirportCodes(List<AutoCompleteItem> airportsList) {
        StringBuffer sb = new StringBuffer();
        Iterator<AutoCompleteItem> iterator = airportsList.iterator();
        while (iterator.hasNext()) {
            AutoCompleteItem autoCompleteItem = iterator.next();
            sb.append(autoCompleteItem.getAirports().replace(";",","));
            // Adds a separator only between items, so there is no trailing comma.
            if (iterator.hasNext()) {
                sb.append(",");
            }
        }
        return sb.toString();
    }

}
