/*
 * Represents one priced itinerary: an ordered list of flight segments, the lowest euro price seen,
 * the highest display score seen, and the offering companies sorted by their price. Offers for the
 * same itinerary are folded in with merge, which lowers the minimum price, raises the score and
 * adds a CompanyDetail. The static comparators sort combinations by price, duration, score
 * (highest first) or first departure. The duration is computed lazily from the first segment's
 * departure and the last segment's arrival.
 */
package com.alrara.datamodel;

import java.util.Comparator;
import java.util.List;
import java.util.SortedSet;
import java.util.TreeSet;

public class FlightCombination {

    private String id;
    private List<FlightSegment> flightSegments;
    private long flightDurationCalculated;
    protected double priceEuroMinimal;
    protected double displayScore;
    /**
     * Sorted by price through the TreeSet comparator, so a detail whose price equals one already
     * held is treated as a duplicate and not added.
     */
    private SortedSet<CompanyDetail> companyDetails = new TreeSet<>(CompanyDetail.PRICE_COMPARATOR);

    public static final Comparator<FlightCombination> PRICE_COMPARATOR = new Comparator<FlightCombination>() {
        @Override
        public int compare(FlightCombination lhs, FlightCombination rhs) {
            return Double.compare(lhs.getPriceEuroMinimal(), rhs.getPriceEuroMinimal());
        }
    };

    public static final Comparator<FlightCombination> DURATION_COMPARATOR = new Comparator<FlightCombination>() {
        @Override
        public int compare(FlightCombination lhs, FlightCombination rhs) {
            // Shorter total duration sorts first.
            return (int) (lhs.getFlightCombinationDuration() - rhs.getFlightCombinationDuration());
        }
    };

    public static final Comparator<FlightCombination> SCORE_COMPARATOR = new Comparator<FlightCombination>() {
        @Override
        public int compare(FlightCombination lhs, FlightCombination rhs) {
            // Negating the comparison sorts higher scores first; for example scores 0.9 and 0.4
            // give -1, so 0.9 comes before 0.4.
            return 0 - Double.compare(lhs.displayScore, rhs.displayScore);
        }
    };

    public static final Comparator<FlightCombination> DEPARTURE_COMPARATOR = new Comparator<FlightCombination>() {
        @Override
        public int compare(FlightCombination lhs, FlightCombination rhs) {
            // Orders by the first segment's UTC departure, so every combination compared needs at
            // least one segment.
            return (int) (lhs.getFlightSegments().get(0).getDepartureTimeUTC()-rhs.getFlightSegments().get(0).getDepartureTimeUTC());
        }
    };

    public FlightCombination(String id, List<FlightSegment> flightSegments, double priceEuro, double displayScore) {
        this.id = id;
        this.flightSegments = flightSegments;
        this.priceEuroMinimal = priceEuro;
        this.displayScore = displayScore;
    }

    /**
     * Builds the combination with a single company offer whose price equals the starting minimum.
     */
    public FlightCombination(String id, List<FlightSegment> flightSegments, double priceEuro, double displayScore, String name, String url, boolean bookable, List<String> bookingIds) {
        this(id,flightSegments,priceEuro,displayScore);
        CompanyDetail companyDetail = new CompanyDetail(name, url, bookable, priceEuro, bookingIds);
        companyDetails.add(companyDetail);
    }

    public String getId() {
        return id;
    }

    public List<FlightSegment> getFlightSegments() {
        return flightSegments;
    }

    public double getPriceEuroMinimal() {
        return priceEuroMinimal;
    }

    public SortedSet<CompanyDetail> getCompanyDetails() {
        return companyDetails;
    }

    public long getFlightCombinationDuration() {
        // Zero marks "not computed yet", so the value is cached after the first non-zero result;
        // with a null or empty segment list it stays 0. For example departure 1000 and arrival
        // 8200 give 7200.
        if (flightDurationCalculated==0 && flightSegments!=null && !flightSegments.isEmpty()) {
            long startTime = flightSegments.get(0).getDepartureTimeUTC();
            long endTime = flightSegments.get(flightSegments.size()-1).getArrivalTimeUTC();
            flightDurationCalculated = (endTime - startTime);
        }
        return flightDurationCalculated;
    }

    public void merge(FlightCombination newFlightCombination) {
        // Keeps the cheaper price and the better score of the two; for example 120.0 and 95.5
        // leave 95.5.
        priceEuroMinimal = Math.min(this.priceEuroMinimal, newFlightCombination.priceEuroMinimal);
        displayScore = Math.max(this.displayScore, newFlightCombination.displayScore);
        // The other combination's detail objects are added by reference, not copied, and
        // equal-priced ones are dropped by the set.
        companyDetails.addAll(newFlightCombination.getCompanyDetails());
    }

    public void merge(double newPriceEuro, double newDisplayScore, String name, String url, boolean bookable, List<String> bookingIds) {
        priceEuroMinimal = Math.min(this.priceEuroMinimal, newPriceEuro);
        displayScore = Math.max(this.displayScore, newDisplayScore);
        CompanyDetail companyDetail = new CompanyDetail(name, url, bookable, newPriceEuro, bookingIds);
        companyDetails.add(companyDetail);
    }

    public static class CompanyDetail {

        public static final Comparator<CompanyDetail> PRICE_COMPARATOR = new Comparator<CompanyDetail>() {
            @Override
            public int compare(CompanyDetail lhs, CompanyDetail rhs) {
                return Double.compare(lhs.priceEuro, rhs.priceEuro);
            }
        };

        private String name;
        private String url;
        private boolean bookable;
        private double priceEuro;
        private List<String> bookingIds;

        public CompanyDetail(String name, String url, boolean bookable, double priceEuro, List<String> bookingIds) {
            this.name = name;
            this.url = url;
            this.bookable = bookable;
            this.priceEuro = priceEuro;
            this.bookingIds = bookingIds;
        }

        public String getName() {
            return name;
        }

        public String getUrl() {
            return url;
        }

        public boolean isBookable() {
            return bookable;
        }

        public double getPriceEuro() {
            return priceEuro;
        }

        public List<String> getBookingIds() {
            return bookingIds;
        }

    }

}
