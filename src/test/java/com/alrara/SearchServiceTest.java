/*
 * Checks the search service end to end under Robolectric, against the server that the Host.Server
 * rule provides. runSearch starts ServerApiService the way an activity would and registers a
 * listener through the service's binder. It then waits until the listener hears that reading has
 * finished, and the tests inspect the DataModelSingleton the service filled. setUp empties that
 * singleton before each test, because the searches and the parser test all write into it. The
 * remaining tests call ServerCalls, Request, Response, JsonParser and QueryResponseParser directly
 * with small inputs.
 */
package com.alrara;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;

import com.alrara.connectivity.Request;
import com.alrara.connectivity.Response;
import com.alrara.connectivity.ServerCalls;
import com.alrara.datamodel.AirlineDetail;
import com.alrara.datamodel.AirportDetail;
import com.alrara.datamodel.AutoCompleteItem;
import com.alrara.datamodel.DataModelSingleton;
import com.alrara.datamodel.FlightCombination;
import com.alrara.datamodel.FlightQuery;
import com.alrara.datamodel.FlightSegment;
import com.alrara.datamodel.OutboundFlightCombination;
import com.alrara.jsonparser.JsonParser;
import com.alrara.service.QueryResponseParser;
import com.alrara.service.ServerApiService;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Date;
import java.util.List;
import java.util.Map;

import org.apache.http.HttpVersion;
import org.apache.http.message.BasicHttpResponse;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

/** The search service, downloadImage and the parsing rules they rest on. */
@RunWith(RobolectricTestRunner.class)
public class SearchServiceTest {

    /**
     * The 24L literal makes the product a long, so 10 * DAY and 4 * DAY are added to
     * currentTimeMillis in long arithmetic.
     */
    static final long DAY = 24L * 3600 * 1000;

    /**
     * JUnit needs a rule field to be public; each test gets its own server, which
     * serverFailureEndsTheReadingWithAnErrorToast stops to make every call fail.
     */
    @Rule
    public final Host.Server server = new Host.Server();

    @Before
    public void setUp() throws Exception {
        // Without this, results of an earlier test would still be in the singleton and the size
        // and emptiness checks below would count them.
        DataModelSingleton.getInstance().cleanDataModel();
    }

    /**
     * Builds a Prague-to-London query departing ten days from now. London is one item with three
     * airport codes joined by semicolons and a count of 3, a return leaves four days after the
     * outbound, and a one-way query passes null as its return date.
     */
    static FlightQuery query(boolean oneWay) {
        // List.of is wrapped in ArrayList, so FlightQuery receives lists that can be modified.
        List<AutoCompleteItem> from = new ArrayList<>(List.of(new AutoCompleteItem("Prague", "city", "PRG", 1)));
        List<AutoCompleteItem> to = new ArrayList<>(List.of(new AutoCompleteItem("London", "city", "LHR;LGW;STN", 3)));
        Date out = new Date(System.currentTimeMillis() + 10 * DAY);
        return new FlightQuery(from, to, out, oneWay ? null : new Date(out.getTime() + 4 * DAY), oneWay, false);
    }

    /** Starts the service for the query as MainActivity does, bound like a results screen. */
    static boolean[] runSearch(FlightQuery flightQuery) {
        // The query goes into the data model before the service is started, in the same order as
        // the app's own start.
        DataModelSingleton.getInstance().setFlightQuery(flightQuery);
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        ServerApiService.startService(activity, flightQuery);
        // Under Robolectric, startService only records the intent, so it is fetched here and the
        // service is created and started by hand with it.
        Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        ServerApiService service = Robolectric.buildService(ServerApiService.class, intent).create().get();
        // An array is used because the anonymous listener can only capture effectively final
        // locals, but it can still set their elements.
        final boolean[] seen = new boolean[2]; // updated, finished
        ((ServerApiService.ServerApiBinder) service.onBind(intent)).addListener(new ServerApiService.ServerApiListener() {
            public void onDataUpdated() {
                seen[0] = true;
            }

            public void onDataReadingFinished() {
                seen[1] = true;
            }
        });
        service.onStartCommand(intent, 0, 1);
        // Blocks until the finished flag is set, with a limit of 30000; on a failed search only
        // seen[1] becomes true.
        Host.idleUntil(() -> seen[1], 30000);
        return seen;
    }

    @Test
    public void oneWaySearchFillsTheDataModel() {
        boolean[] seen = runSearch(query(true));

        assertTrue(seen[0]);
        DataModelSingleton model = DataModelSingleton.getInstance();
        Collection<FlightCombination> combinations = model.getOutboundFlights();
        assertTrue(combinations.size() > 10);
        for (FlightCombination c : combinations) {
            // A one-way search must produce plain combinations, never the round-trip subclass that
            // carries inbound flights.
            assertFalse(c instanceof OutboundFlightCombination);
            assertEquals("PRG", c.getFlightSegments().get(0).getOriginCode());
            assertTrue(c.getCompanyDetails().size() >= 1);
            for (FlightSegment s : c.getFlightSegments()) {
                // Every segment's airline and destination airport must have details loaded into
                // the model, so the results screen can label each leg.
                assertNotNull(model.getAirlineDetails().get(s.getAirlineCode()));
                assertNotNull(model.getAirportDetails().get(s.getDestinationCode()));
            }
        }
        // Airport names are built as "name (code), city" from the airport details.
        assertEquals("Prague Vaclav Havel (PRG), Prague", model.getAirportDetails().get("PRG").getName());
    }

    @Test
    public void roundTripSearchGroupsInboundFlightsUnderEachOutbound() {
        runSearch(query(false));

        Collection<FlightCombination> outbound = DataModelSingleton.getInstance().getOutboundFlights();
        assertFalse(outbound.isEmpty());
        for (FlightCombination c : outbound) {
            // The cast fails the test if a round-trip search yields any plain combination.
            OutboundFlightCombination o = (OutboundFlightCombination) c;
            assertFalse(o.getInboundFlightCombinations().isEmpty());
            double cheapest = Double.MAX_VALUE;
            for (FlightCombination back : o.getInboundFlightCombinations()) {
                // Each way back must end in Prague, the origin of the query.
                assertEquals("PRG", back.getFlightSegments().get(back.getFlightSegments().size() - 1).getDestinationCode());
                cheapest = Math.min(cheapest, back.getPriceEuroMinimal());
            }
            // An outbound combination's minimal price must equal that of its cheapest inbound; for
            // inbounds at 180 and 150, for example, the outbound shows 150.
            assertEquals(cheapest, o.getPriceEuroMinimal(), 0.001);
        }
    }

    @Test
    public void serverFailureEndsTheReadingWithAnErrorToast() {
        // With the server stopped, the search service gets no answer at all.
        server.stop();

        boolean[] seen = runSearch(query(true));
        Host.idleUntil(() -> ShadowToast.getTextOfLatestToast() != null, 5000); // posted after the listeners are told

        // No data update may be reported, the model must stay empty, and the toast must carry the
        // network error text.
        assertFalse(seen[0]);
        assertTrue(DataModelSingleton.getInstance().getOutboundFlights().isEmpty());
        assertEquals(RuntimeEnvironment.getApplication().getString(R.string.error_network_problem), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void downloadImageReturnsTheAirlineLogo() throws Exception {
        // The logo URL is taken from the airline details, so this test covers both calls.
        AirlineDetail bluewing = ServerCalls.getAirlineDetails(List.of("BW")).iterator().next();

        Bitmap logo = ServerCalls.downloadImage(bluewing.getLogoUrl());

        // The served logo is 64 by 32 pixels, so these sizes show the image was decoded, not just
        // downloaded.
        assertEquals(64, logo.getWidth());
        assertEquals(32, logo.getHeight());
    }

    @Test
    public void airportDetailsJoinCodeLabelAndCityLabel() throws Exception {
        Collection<AirportDetail> details = ServerCalls.getAirportDetails(Arrays.asList("LHR", "ORY"));

        assertEquals(2, details.size());
        for (AirportDetail d : details) {
            // As in the search test, each name joins the airport label, its code in brackets and
            // its city.
            assertEquals(d.getCode().equals("LHR") ? "London Heathrow (LHR), London" : "Paris Orly (ORY), Paris", d.getName());
        }
    }

    @Test
    public void requestSendsTheMethodItReportsAndAnAnswerWithoutContentHasNoBody() throws Exception {
        // An anonymous Request overrides only getMethod, so the test shows toHttpRequest builds
        // the request from what getMethod reports.
        Request delete = new Request("http://127.0.0.1/bookmarks/1") {
            @Override
            public String getMethod() {
                return DELETE;
            }
        };
        assertEquals("DELETE", delete.toHttpRequest().getMethod());

        // A 204 answer has no entity, so fill must leave the body null rather than fail.
        Response noContent = new Response(new BasicHttpResponse(HttpVersion.HTTP_1_1, 204, "No Content")).fill();
        assertNull(noContent.getBody());
    }

    // ---- parsing rules

    static final String SCHEMA = "{\"type\":\"object\",\"properties\":{\"done\":{\"type\":\"boolean\"},"
            + "\"n\":{\"type\":\"integer\",\"required\":false}}}";

    /**
     * The callback does nothing, so a parse only shows whether JsonParser throws.
     */
    static void parse(String json) throws Exception {
        new JsonParser(false).parse(new ByteArrayInputStream(SCHEMA.getBytes(StandardCharsets.UTF_8)),
                new ByteArrayInputStream(json.getBytes(StandardCharsets.UTF_8)), new JsonParser.Callback() {
                    public void startObject(String title, String name) {
                    }

                    public void endObject(String title, String name, Map<String, JsonParser.Value> values) {
                    }
                });
    }

    @Test
    public void jsonParserRejectsAMissingRequiredValueAndAWrongType() throws Exception {
        // This input must pass: "extra" is not in the schema and is ignored, and "n" may be left
        // out because it is marked required false.
        parse("{\"done\":true,\"extra\":[1,2]}");
        // The first input lacks "done", which has no required false and so is required. The second
        // gives "n" a string where the schema wants an integer.
        for (String bad : new String[] {"{\"n\":1}", "{\"done\":true,\"n\":\"many\"}"}) {
            try {
                parse(bad);
                // Reached only if parse accepted the input; the input itself becomes the failure
                // message.
                fail(bad);
            } catch (IOException expected) {
                // reported as a reading problem
            }
        }
    }

    @Test
    public void repeatedCombinationIsMergedIntoOne() throws Exception {
        String segment = "{\"id\":\"s1\",\"origin\":\"PRG\",\"destination\":\"LHR\",\"airlineCode\":\"BW\",\"flight_id\":\"BW100\","
                + "\"departureDateTime\":3600,\"departureDateTimeUTC\":0,\"arrivalDateTime\":7200,\"arrivalDateTimeUTC\":7200}";
        String offer = "{\"id\":[\"s1\"],\"price\":%s,\"display_score\":%s,\"name\":\"%s\",\"url\":null,\"bookable\":true,\"booking_id\":[\"b\"]}";
        // Two offers name the same segment list ["s1"]: A at price 80 and score 5, B at price 70
        // and score 3.
        String json = "{\"done\":true,\"results\":{\"segments\":[" + segment + "],\"combinations\":["
                + String.format(offer, "80", "5", "A") + "," + String.format(offer, "70", "3", "B") + "]}}";

        // The return value is the "done" flag of the answer, true here.
        boolean done = new QueryResponseParser().start(new ByteArrayInputStream(json.getBytes(StandardCharsets.UTF_8)), true);

        assertTrue(done);
        Collection<FlightCombination> all = DataModelSingleton.getInstance().getOutboundFlights();
        // Offers for the same segments collapse into one combination that keeps the lowest price
        // and lists both sellers.
        assertEquals(1, all.size());
        FlightCombination c = all.iterator().next();
        assertEquals(70, c.getPriceEuroMinimal(), 0.001);
        assertEquals(2, c.getCompanyDetails().size());
        // B, the cheaper offer, is first in the company details.
        assertEquals("B", c.getCompanyDetails().first().getName());
    }
}
