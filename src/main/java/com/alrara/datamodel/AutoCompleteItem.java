/*
 * Immutable value for one autocomplete suggestion: a display name, a type string, a
 * semicolon-separated airports string and its count. It is Serializable so FlightQuery, which
 * holds lists of these, can be serialized.
 */
package com.alrara.datamodel;

import java.io.Serializable;

public class AutoCompleteItem implements Serializable {

    private static final long serialVersionUID = 164161933463137078L;

    private String name;
    private String type;
    private String airports;
    private int airportsCount;

    public AutoCompleteItem(String name, String type, String airports, int airportsCount) {
        this.name = name;
        this.type = type;
        this.airports = airports;
        this.airportsCount = airportsCount;
    }

    public String getName() {
        return name;
    }

    public String getType() {
        return type;
    }

    public String getAirports() {
        return airports;
    }

    public int getAirportsCount() {
        return airportsCount;
    }

    /**
     * Gives the name as the text form of the item.
     */
    @Override
    public String toString() {
        return getName();
    }

}
