/*
 * Outbound itinerary that collects the inbound combinations available with it, merging duplicates
 * by id and keeping its own minimum price and maximum score as the best across those inbounds.
 */
package com.alrara.datamodel;

import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class OutboundFlightCombination extends FlightCombination  {

    private Map<String, FlightCombination> inboundFlightCombinations = new HashMap<>();

    public OutboundFlightCombination(String id, List<FlightSegment> flightSegments) {
        // Starts at the highest price and a zero score so the first merged inbound sets both
        // values.
        super(id, flightSegments, Double.MAX_VALUE, 0.0);
    }

    public void mergeInboundFlightCombinations(List<FlightCombination> flightCombinations) {
        for (FlightCombination flightCombination : flightCombinations) {
            FlightCombination existingFC = inboundFlightCombinations.get(flightCombination.getId());
            if (existingFC != null) {
                existingFC.merge(flightCombination);
            } else {
                inboundFlightCombinations.put(flightCombination.getId(),flightCombination);
                existingFC = flightCombination;
            }
            // Updates from the merged entry, so a repeated id counts with its combined price and
            // score.
            this.priceEuroMinimal = Math.min(this.priceEuroMinimal, existingFC.priceEuroMinimal);
            this.displayScore = Math.max(this.displayScore, existingFC.displayScore);
        }
    }

    public Collection<FlightCombination> getInboundFlightCombinations() {
        return inboundFlightCombinations.values();
    }

}
