/*
 * Robolectric tests that drive MainActivity from the search form to results, summary, currency and
 * back navigation, against a server that Host.Server starts fresh for each test. setUp resets the
 * currency and hosts ServerApiService so that the activity's bindService reaches it. The app's
 * startService calls are not run on their own, so after each search click the tests poll
 * Host.deliverStartedService, then wait on the service's binder until reading has finished. The
 * helpers pick, pickDate and searchRoundTrip fill the form the way a user would and wait for every
 * asynchronous step before returning.
 */
package com.alrara;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Fragment;
import android.content.DialogInterface;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.Filterable;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;
import android.webkit.WebView;

import com.alrara.datamodel.DataModelSingleton;
import com.alrara.datamodel.FlightCombination;
import com.alrara.service.ServerApiService;
import com.alrara.system.CurrencyManager;
import com.alrara.ui.MainActivity;
import com.alrara.ui.SearchFlightFormFragment;
import com.alrara.ui.SearchResultsFragment;
import com.alrara.ui.SummaryFragment;

import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.util.concurrent.PausedExecutorService;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;

/** The search form, results, selection, summary, currency and Up. */
@RunWith(RobolectricTestRunner.class)
public class SearchScreensTest {

    /**
     * Milliseconds in a day, 86,400,000; long arithmetic keeps multiples such as 15 * DAY from
     * overflowing int.
     */
    static final long DAY = 24L * 3600 * 1000;

    @Rule
    public final Host.Server server = new Host.Server();
    private ServerApiService service;
    private MainActivity main;

    @Before
    public void setUp() {
        // Set before the activity is built, so every test starts with prices in euros, and the
        // failed-fetch test has EUR to fall back to.
        CurrencyManager.getInstance().setCurrency("EUR", 0);
        // Hosted before the activity is created so that the activity's bind finds this service
        // instance.
        service = Host.hostSearchService();
        main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // An always-true condition with no timeout runs the main looper for one 20 ms step,
        // flushing work that setup posted, and returns.
        Host.idleUntil(() -> true, 0);
    }

    <T extends View> T view(int id) {
        // The generic return lets callers assign to any View type without a cast; a wrong type
        // fails with ClassCastException at the call site.
        return main.findViewById(id);
    }

    /**
     * The fragment currently in the main container, which changes as the flow moves between
     * screens.
     */
    Fragment shown() {
        return main.getFragmentManager().findFragmentById(R.id.main_container);
    }

    /** Types the term and picks the suggestion at the index, as the drop-down does. */
    void pick(int textViewId, String term, int index) {
        // The filter runs asynchronously, so the loop waits until the adapter holds more than
        // index suggestions before clicking.
        AutoCompleteTextView field = view(textViewId);
        ListAdapter suggestions = field.getAdapter();
        ((Filterable) suggestions).getFilter().filter(term);
        Host.idleUntil(() -> suggestions.getCount() > index, 5000);
        // A throwaway list holding the same adapter is passed as the parent, so a listener that
        // reads the item at the position from its parent finds the suggestion.
        ListView dropDown = new ListView(main);
        dropDown.setAdapter(suggestions);
        field.getOnItemClickListener().onItemClick(dropDown, null, index, index);
    }

    /**
     * Hands the date straight to the picker fragment, skipping its widgets, then waits until the
     * fragment is gone so the next call cannot find the old one by its tag.
     */
    void pickDate(int buttonId, Date date) {
        view(buttonId).performClick();
        Host.idleUntil(() -> main.getFragmentManager().findFragmentByTag("datePicker") != null, 5000);
        ((SearchFlightFormFragment.DatePickerFragment) main.getFragmentManager().findFragmentByTag("datePicker")).onDateSelected(date);
        Host.idleUntil(() -> main.getFragmentManager().findFragmentByTag("datePicker") == null, 5000);
    }

    /** Prague to London, round trip, and waits for all results. */
    SearchResultsFragment searchRoundTrip() {
        // The form starts as a round trip, so no radio button is clicked here.
        pick(R.id.textViewFlightFrom, "Prag", 0);
        pick(R.id.textViewFlightTo, "Lon", 0);
        Date out = new Date(System.currentTimeMillis() + 10 * DAY);
        pickDate(R.id.buttonDepartDate, out);
        // Departure ten days ahead and return four days after it.
        pickDate(R.id.buttonReturnDate, new Date(out.getTime() + 4 * DAY));
        view(R.id.buttonSearchFlight).performClick();
        // The click only records a startService intent; the poll delivers it to the hosted
        // service, which then starts the search.
        Host.idleUntil(() -> Host.deliverStartedService(service), 5000);
        awaitReadingFinished();
        // More than 12 list items, headers included, is taken as all result rows being loaded.
        Host.idleUntil(() -> shown() instanceof SearchResultsFragment && ((SearchResultsFragment) shown()).getListView().getCount() > 12, 5000);
        return (SearchResultsFragment) shown();
    }

    /** Waits until the service reports that the search's reading has finished. */
    void awaitReadingFinished() {
        // onBind is asked for the binder on every poll; 30 seconds allows for the whole server
        // search.
        Host.idleUntil(() -> ((ServerApiService.ServerApiBinder) service.onBind(null)).isDataReadingFinished(), 30000);
    }

    /** The flight rows under the list's headers. */
    static List<FlightCombination> rows(ListView list) {
        // Headers and other non-flight items are skipped, so the size counts only flight rows.
        List<FlightCombination> rows = new ArrayList<>();
        for (int i = 0; i < list.getCount(); i++) {
            if (list.getItemAtPosition(i) instanceof FlightCombination) {
                rows.add((FlightCombination) list.getItemAtPosition(i));
            }
        }
        return rows;
    }

    static int firstRow(ListView list) {
        // Headers come before the adapter's items in list positions, so the first flight row's
        // position equals the header count.
        return list.getHeaderViewsCount();
    }

    static void clickRow(ListView list, int position) {
        // performItemClick needs a row view, so one is built from the adapter at that position;
        // the position is also passed as the id.
        list.performItemClick(list.getAdapter().getView(position, null, list), position, position);
    }

    @Test
    public void pickedSuggestionAddsAnAirportRowThatDeleteRemoves() {
        pick(R.id.textViewFlightFrom, "Lon", 0);

        ViewGroup rows = view(R.id.layoutAutocompletedFrom);
        assertEquals(1, rows.getChildCount());
        assertEquals("London (all airports)", ((TextView) rows.getChildAt(0).findViewById(R.id.textViewAirportName)).getText().toString());
        // A picked place replaces the text field with its row, and deleting the row brings the
        // field back.
        assertEquals(View.GONE, view(R.id.textViewFlightFrom).getVisibility());

        rows.getChildAt(0).findViewById(R.id.buttonAirportDelete).performClick();
        assertEquals(0, rows.getChildCount());
        assertEquals(View.VISIBLE, view(R.id.textViewFlightFrom).getVisibility());
    }

    @Test
    public void oneWayHidesTheReturnDateAndAPickedDateShowsOnItsButton() {
        view(R.id.radioButtonOneWay).performClick();
        assertEquals(View.GONE, view(R.id.buttonReturnDate).getVisibility());

        Date date = new Date(System.currentTimeMillis() + 5 * DAY);
        pickDate(R.id.buttonDepartDate, date);

        // The button shows the date in the default locale's medium date format.
        assertEquals(DateFormat.getDateInstance().format(date), ((Button) view(R.id.buttonDepartDate)).getText().toString());
    }

    @Test
    public void validationListsEveryProblemInOneDialog() {
        view(R.id.buttonSearchFlight).performClick();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // An empty form produces four problems, all in a single dialog.
        assertEquals(4, shadowOf(dialog).getItems().length);

        for (int i = 0; i < 4; i++) {
            pick(R.id.textViewFlightFrom, "Lon", 0); // three airports each
        }
        view(R.id.buttonSearchFlight).performClick();
        CharSequence[] problems = shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getItems();
        // The too-many-airports problem is listed first, and the count stays at four because other
        // problems remain.
        assertEquals(main.getText(R.string.search_flight_form_problem_many_airports), problems[0]);
        assertEquals(4, problems.length);

        Date out = new Date(System.currentTimeMillis() + 15 * DAY);
        // The return date is picked first, 12 days ahead, then the departure at 15 days, so the
        // return falls before the departure.
        pickDate(R.id.buttonReturnDate, new Date(out.getTime() - 3 * DAY));
        pickDate(R.id.buttonDepartDate, out); // now after the return date
        view(R.id.buttonSearchFlight).performClick();
        problems = shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getItems();
        // Three problems remain, and the date-order problem is the third item.
        assertEquals(3, problems.length);
        assertEquals(main.getText(R.string.search_flight_form_problem_when_return), problems[2]);
    }

    @Test
    public void typedPlaceIsResolvedBeforeTheSearch() {
        view(R.id.radioButtonOneWay).performClick();
        ((TextView) view(R.id.textViewFlightFrom)).setText("Prague");
        pick(R.id.textViewFlightTo, "Lon", 0);
        pickDate(R.id.buttonDepartDate, new Date(System.currentTimeMillis() + 10 * DAY));

        view(R.id.buttonSearchFlight).performClick();
        Host.idleUntil(() -> Host.deliverStartedService(service), 10000);

        // The typed name has become the airport code in the query the service received.
        assertEquals("PRG", DataModelSingleton.getInstance().getFlightQuery().getOriginCodes());
        // Waiting for the search to finish keeps its reading from running into the next test.
        awaitReadingFinished();
    }

    @Test
    public void typedPlaceResolvedAfterTheScreenIsRecreatedLeavesTheNewFormAlone() {
        // A fresh controller replaces the activity from setUp so that this one can be recreated.
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        main = controller.get();
        // Paused, the executor holds the place lookup until runAll, so the lookup can end only
        // after the activity is recreated.
        PausedExecutorService background = new PausedExecutorService();
        ShadowPausedAsyncTask.overrideExecutor(background);
        ((TextView) view(R.id.textViewFlightFrom)).setText("Prague");
        view(R.id.buttonSearchFlight).performClick();

        controller.recreate(); // e.g. turned while the place is looked up
        // The lookup finishes for the old activity; the test expects its result to leave the new
        // form unchanged.
        background.runAll();
        Host.idleUntil(() -> true, 0);

        main = controller.get();
        assertEquals(0, ((ViewGroup) view(R.id.layoutAutocompletedFrom)).getChildCount());
    }

    @Test
    public void resultsListSortsByPriceAndShowsTenMoreFlights() {
        SearchResultsFragment results = searchRoundTrip();
        ListView list = results.getListView();
        int shown = rows(list).size();
        // The list first shows ten flight rows.
        assertEquals(10, shown);

        Spinner sortBy = list.findViewById(R.id.spinnerSortBy);
        // Spinner position 1 is checked to sort by rising minimal euro price.
        sortBy.setSelection(1);
        Host.idleUntil(() -> true, 0);
        List<FlightCombination> byPrice = rows(list);
        for (int i = 1; i < byPrice.size(); i++) {
            assertTrue(byPrice.get(i - 1).getPriceEuroMinimal() <= byPrice.get(i).getPriceEuroMinimal());
        }
        View row = list.getAdapter().getView(firstRow(list), null, list);
        // Rows carry the "from" price label.
        assertEquals(main.getString(R.string.search_results_price_info_from), ((TextView) row.findViewById(R.id.textViewPriceInfo)).getText().toString());

        list.findViewById(R.id.buttonShowMoreFlights).performClick();
        // Show more adds up to ten rows, capped by the flights available: with 14 outbound flights
        // the list shows 14, not 20.
        assertEquals(Math.min(20, DataModelSingleton.getInstance().getOutboundFlights().size()), rows(list).size());
    }

    @Test
    public void outboundThenInboundReachesTheSummaryWithItsOffers() {
        ListView outbound = searchRoundTrip().getListView();
        // Choosing an outbound flight opens a new results screen for inbound flights, recognised
        // by its list being a different object.
        clickRow(outbound, firstRow(outbound));
        Host.idleUntil(() -> shown() instanceof SearchResultsFragment && ((SearchResultsFragment) shown()).getListView() != outbound, 5000);
        ListView inbound = ((SearchResultsFragment) shown()).getListView();
        Host.idleUntil(() -> rows(inbound).size() > 0, 5000);
        // The outbound summary above the inbound rows adds three headers.
        assertEquals(3, inbound.getHeaderViewsCount()); // the outbound summary above

        clickRow(inbound, firstRow(inbound));
        Host.idleUntil(() -> shown() instanceof SummaryFragment, 5000);

        // The summary offers a booking button, an external booking button and a web view of
        // alternatives.
        Button book = view(R.id.buttonGoToBooking);
        Button external = view(R.id.buttonGoToExternalBooking);
        assertEquals(View.VISIBLE, book.getVisibility());
        assertTrue(book.getText().toString().startsWith("Book now for"));
        assertTrue(external.getText().toString().startsWith("Book at FlyShop for"));
        WebView others = view(R.id.webViewAlternatives);
        assertEquals(View.VISIBLE, others.getVisibility());
    }

    @Test
    public void currencyChoiceRepricesTheShownRows() {
        ListView list = searchRoundTrip().getListView();
        // The first row's price text while the currency is EUR.
        String euro = ((TextView) list.getAdapter().getView(firstRow(list), null, list).findViewById(R.id.textViewPrice)).getText().toString();

        Spinner currency = main.getWindow().getDecorView().findViewById(R.id.action_currency);
        currency.setSelection(3); // CZK
        Host.idleUntil(() -> "CZK".equals(CurrencyManager.getInstance().getCurrencyCode()), 5000);
        // After the currency manager switches, one more looper step lets the list redraw.
        Host.idleUntil(() -> true, 0);

        // The row view is rebuilt from the adapter, so its text reflects the new currency.
        String czk = ((TextView) list.getAdapter().getView(firstRow(list), null, list).findViewById(R.id.textViewPrice)).getText().toString();
        assertNotEquals(euro, czk);
        assertTrue(czk.contains("CZK"));
    }

    @Test
    public void searchWithoutFlightsEndsInTheNoDataState() {
        view(R.id.radioButtonOneWay).performClick();
        // The test expects this pair on that date to give no flights.
        pick(R.id.textViewFlightFrom, "ORY", 0);
        pick(R.id.textViewFlightTo, "FCO", 0);
        pickDate(R.id.buttonDepartDate, new Date(System.currentTimeMillis() + 10 * DAY));
        view(R.id.buttonSearchFlight).performClick();
        Host.idleUntil(() -> Host.deliverStartedService(service), 5000);
        // The results screen first shows its reading state, with the reading text visible.
        Host.idleUntil(() -> shown() instanceof SearchResultsFragment && view(R.id.progressBarReadingData) != null, 5000);
        assertEquals(View.VISIBLE, view(R.id.textViewReadingData).getVisibility());

        // The no-data layout appears only after reading ends, so this wait gets the full 30
        // seconds.
        Host.idleUntil(() -> view(R.id.layoutNoData).getVisibility() == View.VISIBLE, 30000);

        assertEquals(View.GONE, view(R.id.progressBarReadingResults).getVisibility());
        assertEquals(View.GONE, view(R.id.textViewReadingData).getVisibility());
        assertTrue(rows(((SearchResultsFragment) shown()).getListView()).isEmpty());
        awaitReadingFinished();
    }

    @Test
    public void failedRateFetchFallsBackToTheSavedCurrency() {
        // The server is gone while the app still points at it, so any rate request fails.
        server.stop();
        Spinner currency = main.getWindow().getDecorView().findViewById(R.id.action_currency);

        currency.setSelection(3); // CZK, whose rate can't be fetched now
        // After the failed fetch the spinner returns to position 0, the EUR saved in setUp.
        Host.idleUntil(() -> currency.getSelectedItemPosition() == 0, 5000);

        assertEquals("EUR", currency.getSelectedItem());
        assertEquals("EUR", CurrencyManager.getInstance().getCurrencyCode());
    }

    @Test
    public void upAsksAndThenClearsBackToTheForm() {
        searchRoundTrip();

        // Up from the results asks for confirmation before leaving the search.
        shadowOf(main).clickMenuItem(android.R.id.home);
        AlertDialog ask = ShadowAlertDialog.getLatestAlertDialog();
        ask.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Host.idleUntil(() -> shown() instanceof SearchFlightFormFragment, 5000);

        // Confirming clears the whole back stack rather than stepping back a single screen.
        assertEquals(0, main.getFragmentManager().getBackStackEntryCount());
    }
}
