package com.alrara;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.alrara.datamodel.DataModelSingleton;
import com.alrara.datamodel.FlightCombination;
import com.alrara.datamodel.OutboundFlightCombination;
import com.alrara.system.CurrencyManager;
import com.alrara.ui.MainActivity;
import com.alrara.ui.SearchFlightFormFragment;
import com.alrara.ui.ThankYouFragment;
import com.rallerex.adapter.SpinnerAdapter;
import com.rallerex.booking.BookingActivity;
import com.rallerex.booking.PassengerContentView;
import com.rallerex.main.Passenger;
import com.rallerex.main.Trip;
import com.rallerex.network.FlightStatusManager;
import com.zooz.android.lib.CheckoutActivity;

import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;

/** Booking: from "book now" to the thank-you screen. */
@RunWith(RobolectricTestRunner.class)
public class BookingTest {

    /**
     * As a JUnit rule it wraps every test, so each test has the server running.
     */
    @Rule
    public final Host.Server server = new Host.Server();
    private MainActivity main;
    private Intent bookingIntent;

    @Before
    public void setUp() throws Exception {
        // Singletons keep state across tests in one JVM. So the currency, the checkout's paid
        // answer and the data model are reset before each test.
        CurrencyManager.getInstance().setCurrency("EUR", 0);
        CheckoutActivity.setAnswerPaidForTest(false);
        DataModelSingleton.getInstance().cleanDataModel();
        // Fills the data model through a real search. The first outbound and its first inbound
        // then become the trip that gets booked.
        SearchServiceTest.runSearch(SearchServiceTest.query(false));
        DataModelSingleton model = DataModelSingleton.getInstance();
        FlightCombination outbound = model.getOutboundFlights().iterator().next();
        model.setSelectedOutboundFlightCombination(outbound);
        // Cast because the inbound choices are read from the OutboundFlightCombination.
        model.setSelectedInboundFlightCombination(((OutboundFlightCombination) outbound).getInboundFlightCombinations().iterator().next());
        main = Robolectric.buildActivity(MainActivity.class).setup().get();

        // The intent started here is kept and reused by every test. Tests that alter the trip put
        // the altered copy back into this same intent before opening the booking.
        main.onBookingClicked(null);
        bookingIntent = shadowOf(main).getNextStartedActivityForResult().intent;
    }

    /** Ends the status checks' timer, which re-arms itself while the booking is left open. */
    @After
    public void tearDown() {
        FlightStatusManager.getInstance().stopCheckingFlightStatus();
    }

    Trip trip() {
        return bookingIntent.getParcelableExtra(BookingActivity.EXTRA_TRIP);
    }

    ActivityController<BookingActivity> open(Bundle saved) {
        ActivityController<BookingActivity> controller = Robolectric.buildActivity(BookingActivity.class, bookingIntent);
        // With a bundle, setup(saved) hands it to the activity as saved state, as after a
        // recreation.
        return saved == null ? controller.setup() : controller.setup(saved);
    }

    static ListView list(Activity booking) {
        return booking.findViewById(android.R.id.list);
    }

    static TextView total(Activity booking) {
        return booking.findViewById(R.id.bookingTotal);
    }

    static void waitForPrice(Activity booking) {
        // A non-empty total means the price check has answered; 20000 is the limit passed to
        // Host.idleUntil.
        Host.idleUntil(() -> total(booking) != null && total(booking).getText().length() > 0, 20000);
    }

    static Passenger passenger(String email) {
        Passenger p = new Passenger();
        // Every field is filled so validation passes: title 1 is the first real choice, and the
        // passport expires three years ahead.
        p.setTitle(1);
        p.setFirstName("Jana");
        p.setLastName("Novak");
        p.setPhone("+420123456789");
        p.setEmail(email);
        p.setIdType("passport");
        p.setId("P1234567");
        Calendar expires = Calendar.getInstance();
        expires.add(Calendar.YEAR, 3);
        p.setExpirationDate(expires);
        p.setNationality("Czech Republic");
        Calendar born = Calendar.getInstance();
        // set changes only the date, so the time of day stays at the current time.
        born.set(1990, Calendar.MAY, 4);
        p.setBirthDate(born);
        p.setNumberOfBags("0");
        return p;
    }

    static Bundle saved(Passenger... passengers) {
        Bundle bundle = new Bundle();
        // Uses the activity's own key, so onCreate finds the list as restored passengers.
        bundle.putParcelableArrayList(BookingActivity.EXTRA_PASSENGERS, new ArrayList<>(List.of(passengers)));
        return bundle;
    }

    /** Ticks the privacy box and presses continue on the list's last row, which it returns. */
    static View clickContinue(Activity booking) {
        ListView list = list(booking);
        // The adapter builds the last row directly, without scrolling. That row holds the privacy
        // checkbox, the continue button and the error text.
        View row = list.getAdapter().getView(list.getCount() - 1, null, list);
        ((CheckBox) row.findViewById(R.id.bookingCheckBox)).setChecked(true);
        row.findViewById(R.id.bookingButton).performClick();
        return row;
    }

    static void answer(int button) {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        dialog.getButton(button).performClick();
        // A condition that is already true with limit 0, used only to let the work queued by the
        // click run.
        Host.idleUntil(() -> true, 0);
    }

    @Test
    public void bookNowOpensTheBookingWithTheTripAndItsCheckedPrice() {
        assertEquals(BookingActivity.class.getName(), bookingIntent.getComponent().getClassName());
        assertEquals(Trip.ROUND_TRIP, trip().getType());
        assertFalse(trip().getBookingIds().isEmpty());
        // A trip compared with itself must give 0.
        assertEquals(0, trip().compareTo(trip()));

        BookingActivity booking = open(null).get();
        waitForPrice(booking);

        // String.format uses the default locale, like the price shown on screen.
        assertTrue(total(booking).getText().toString().contains(String.format("%.2f", trip().getPrice())));
        assertEquals("PRG", ((TextView) booking.findViewById(R.id.textViewOriginCode)).getText().toString());
        assertEquals("1x", ((TextView) booking.findViewById(R.id.numberOfPassengers)).getText().toString());
        assertEquals("1x carry-on 55x40x20 cm, 10 kg", ((TextView) booking.findViewById(R.id.textViewHandBaggageInfo)).getText().toString());
    }

    @Test
    @Config(qualifiers = "h1200dp") // the whole list on screen
    public void passengerRowOpensItsFormWithDatePickersAndBagPrices() {
        BookingActivity booking = open(null).get();
        waitForPrice(booking);
        ListView list = list(booking);
        Host.idleUntil(() -> list.getChildCount() > 4, 5000);
        // getChildAt counts only on-screen children, so list position 4 (passenger 1) is shifted
        // by the first visible position.
        View row = list.getChildAt(4 - list.getFirstVisiblePosition()); // passenger 1, on screen

        row.findViewById(R.id.titleLayout).performClick();
        Host.idleUntil(() -> true, 1000);
        LinearLayout form = row.findViewById(R.id.passengerContent);
        assertEquals(View.VISIBLE, form.getVisibility());
        PassengerContentView passenger = (PassengerContentView) form.getChildAt(0);

        // "idBirthDate" is both the field key and the tag of the picker fragment found below.
        passenger.showDatePickerDialog("idBirthDate");
        Host.idleUntil(() -> booking.getFragmentManager().findFragmentByTag("idBirthDate") != null, 5000);
        DatePickerDialog picker = (DatePickerDialog) ((DialogFragment) booking.getFragmentManager().findFragmentByTag("idBirthDate")).getDialog();
        picker.updateDate(1990, Calendar.MAY, 4);
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Host.idleUntil(() -> true, 0);
        Spinner birth = passenger.findViewById(R.id.newPassengerBirthDate);
        Calendar may4 = Calendar.getInstance();
        may4.set(1990, Calendar.MAY, 4);
        // The birth-date spinner shows the picked date as its single item, in the default locale's
        // medium form.
        assertEquals(DateFormat.getDateInstance(DateFormat.MEDIUM).format(may4.getTime()), birth.getAdapter().getItem(0));

        Spinner bags = passenger.findViewById(R.id.newPassengerNumberOfBags);
        // Entry 2 is one bag with its price in euros, because setUp set the currency to EUR.
        assertEquals("1 - 25.0\u20ac", bags.getAdapter().getItem(2));
        SpinnerAdapter given = new SpinnerAdapter(booking, R.layout.booking_reservation_spinner_item, new ArrayList<>(List.of("0")));
        // setValues replaces the initial "0", so the count is 2, not 3.
        given.setValues(List.of("1", "2"));
        assertEquals(2, given.getCount());

        // A second tap on the title closes the form, which becomes GONE once the animation ends.
        row.findViewById(R.id.titleLayout).performClick();
        Host.idleUntil(() -> form.getVisibility() == View.GONE, 5000);
    }

    @Test
    public void addingAPassengerIsAtOnceAndRemovingOneAsks() {
        BookingActivity booking = open(null).get();
        waitForPrice(booking);
        Spinner count = booking.findViewById(R.id.bookingNumberOfPassengers);

        // Position 1 means two passengers, and adding one takes effect without a dialog.
        count.setSelection(1);
        Host.idleUntil(() -> "2x".contentEquals(((TextView) booking.findViewById(R.id.numberOfPassengers)).getText()), 5000);

        // Going down to one passenger asks first, and the count stays "2x" until the positive
        // button is pressed.
        count.setSelection(0);
        Host.idleUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != null && ShadowAlertDialog.getLatestAlertDialog().isShowing(), 5000);
        assertEquals("2x", ((TextView) booking.findViewById(R.id.numberOfPassengers)).getText().toString());
        answer(DialogInterface.BUTTON_POSITIVE);
        assertEquals("1x", ((TextView) booking.findViewById(R.id.numberOfPassengers)).getText().toString());
    }

    @Test
    public void ninePassengersShowTheirCountAndADeleteFreesTheLastPlace() {
        Passenger[] nine = new Passenger[9];
        for (int i = 0; i < 9; i++) {
            nine[i] = passenger("p" + i + "@example.org");
            nine[i].setFirstName("P" + (i + 1));
        }
        BookingActivity booking = open(saved(nine)).get();
        waitForPrice(booking);
        Spinner count = booking.findViewById(R.id.bookingNumberOfPassengers);
        // Nine restored passengers put the spinner at position 8, since position is the count
        // minus 1.
        assertEquals(8, count.getSelectedItemPosition());

        ListView list = list(booking);
        // Row 5 is passenger 2, because passenger 1 sits at row 4.
        list.getAdapter().getView(5, null, list).findViewById(R.id.bookingPassengerDelete).performClick(); // passenger 2
        answer(DialogInterface.BUTTON_POSITIVE);
        // After the delete only eight places remain, so choosing 9 again adds an empty place at
        // the end.
        count.setSelection(8);
        Host.idleUntil(() -> "9x".contentEquals(((TextView) booking.findViewById(R.id.numberOfPassengers)).getText()), 5000);

        // P1 and P3 to P9 now fill rows 4 to 11, so row 11 shows P9, and row 12 is the new empty
        // place with no name.
        assertEquals("P9 Novak", ((TextView) list.getAdapter().getView(11, null, list).findViewById(R.id.bookingPassenger)).getText().toString());
        assertEquals("", ((TextView) list.getAdapter().getView(12, null, list).findViewById(R.id.bookingPassenger)).getText().toString());
    }


    @Test
    public void firstFailingFieldIsReportedWithThePassengerNumber() {
        Passenger noTitle = passenger("jana@example.org");
        noTitle.setTitle(0);
        BookingActivity booking = open(saved(noTitle)).get();
        waitForPrice(booking);

        TextView error = clickContinue(booking).findViewById(R.id.bookingErrorText);
        // The missing title is the first check to fail, and the message ends with a space and the
        // passenger number.
        assertEquals(booking.getString(R.string.new_passenger_title_empty) + " 1", error.getText().toString());

        // A second activity checks an invalid email with otherwise valid data.
        BookingActivity second = open(saved(passenger("not an address"))).get();
        waitForPrice(second);
        assertEquals(second.getString(R.string.new_passenger_email_valid) + " 1",
                ((TextView) clickContinue(second).findViewById(R.id.bookingErrorText)).getText().toString());
    }

    @Test
    public void higherCheckedPriceAsksAndAcceptTakesIt() {
        Trip cheaper = trip();
        double real = cheaper.getPrice();
        // Lowering the intent's price by 10% makes the checked price higher than expected, which
        // brings up the dialog.
        cheaper.setPrice(real * 0.9);
        bookingIntent.putExtra(BookingActivity.EXTRA_TRIP, cheaper);

        BookingActivity booking = open(null).get();
        Host.idleUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != null && ShadowAlertDialog.getLatestAlertDialog().isShowing(), 20000);
        answer(DialogInterface.BUTTON_POSITIVE);

        // Accepting the dialog puts the checked price into the activity's trip and total, to
        // within 0.01.
        assertEquals(real, booking.getTrip().getPrice(), 0.01);
        assertTrue(total(booking).getText().toString().contains(String.format("%.2f", real)));
    }

    @Test
    public void invalidFlightsCloseTheBooking() {
        Trip gone = trip();
        // Gives the trip a booking id that the check reports as invalid. Confirming the dialog
        // then finishes the booking.
        gone.setBookingIds(new ArrayList<>(List.of("BW100@2001-01-01T06:10")));
        bookingIntent.putExtra(BookingActivity.EXTRA_TRIP, gone);

        BookingActivity booking = open(null).get();
        Host.idleUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != null && ShadowAlertDialog.getLatestAlertDialog().isShowing(), 20000);
        answer(DialogInterface.BUTTON_POSITIVE);

        assertTrue(booking.isFinishing());
    }

    @Test
    public void stoppingTheStatusChecksBeforeAnyCheckIsQuiet() {
        // A plain activity hosts the manager's loaders. Stopping straight after init, before any
        // check has run, must leave the manager uninitialised.
        Activity other = Robolectric.buildActivity(Activity.class).setup().get();
        FlightStatusManager.getInstance().init(other, other.getLoaderManager(), trip().getBookingIdsAsString());

        FlightStatusManager.getInstance().stopCheckingFlightStatus();

        assertFalse(FlightStatusManager.getInstance().isInit());
    }

    /** Fills a valid passenger, continues and returns the checkout intent. */
    Intent continueToCheckout(BookingActivity booking) {
        waitForPrice(booking);
        Host.idleUntil(() -> true, 500);
        clickContinue(booking);
        // peek leaves the start request queued, so the get below can read it.
        Host.idleUntil(() -> shadowOf(booking).peekNextStartedActivityForResult() != null, 20000);
        return shadowOf(booking).getNextStartedActivityForResult().intent;
    }

    /** Runs the checkout stand-in with the intent and returns what it answered. */
    static int[] checkout(Intent intent) {
        CheckoutActivity zooz = Robolectric.buildActivity(CheckoutActivity.class, intent).setup().get();
        assertTrue(zooz.isFinishing());
        return new int[] {shadowOf(zooz).getResultCode()};
    }

    @Test
    public void continueSavesTheBookingAndOpensCheckout() {
        BookingActivity booking = open(saved(passenger("jana@example.org"))).get();

        Intent pay = continueToCheckout(booking);

        assertEquals(CheckoutActivity.class.getName(), pay.getComponent().getClassName());
        // The amount passed to checkout is the trip price, and the extra details start with "BK".
        assertEquals(trip().getPrice(), pay.getDoubleExtra("com.zooz.android.lib.ZOOZ_AMOUNT", 0), 0.01);
        assertTrue(pay.getStringExtra("com.zooz.android.lib.ZOOZ_USER_ADDITIONAL_DETAILS").startsWith("BK"));
        // No log line may contain the passenger's passport number or email.
        for (ShadowLog.LogItem line : ShadowLog.getLogs()) {
            assertFalse(line.msg, line.msg.contains("P1234567") || line.msg.contains("jana@example.org"));
        }
    }

    @Test
    public void unpaidCheckoutStaysAndPaidReachesTheThankYouScreen() {
        BookingActivity booking = open(saved(passenger("jana@example.org"))).get();
        Intent pay = continueToCheckout(booking);

        // An unpaid result leaves the booking open.
        shadowOf(booking).receiveResult(pay, checkout(pay)[0], null);
        assertFalse(booking.isFinishing());

        CheckoutActivity.setAnswerPaidForTest(true);
        // A paid result finishes the booking with RESULT_OK. MainActivity receiving that result
        // shows the thank-you screen, and its button goes back to the search form.
        shadowOf(booking).receiveResult(pay, checkout(pay)[0], null);
        assertTrue(booking.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(booking).getResultCode());

        shadowOf(main).receiveResult(bookingIntent, Activity.RESULT_OK, null);
        Host.idleUntil(() -> main.getFragmentManager().findFragmentById(R.id.main_container) instanceof ThankYouFragment, 5000);
        main.findViewById(R.id.buttonNewSearch).performClick();
        Host.idleUntil(() -> main.getFragmentManager().findFragmentById(R.id.main_container) instanceof SearchFlightFormFragment, 5000);
    }

    @Test
    public void privacyRowOpensTheTerms() {
        BookingActivity booking = open(null).get();
        ListView list = list(booking);
        View row = list.getAdapter().getView(list.getCount() - 1, null, list);

        // The privacy row opens the terms through ACTION_VIEW with the fixed terms address.
        row.findViewById(R.id.privacyPolicyLayout).performClick();

        Intent terms = shadowOf(booking).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, terms.getAction());
        assertEquals("https://booking.rallerex.com/api/booking/terms", terms.getDataString());
    }

    @Test
    public void backAsksBeforeLeaving() {
        BookingActivity booking = open(null).get();

        // Back first shows a dialog, and only the positive answer finishes the activity.
        booking.onBackPressed();
        assertFalse(booking.isFinishing());
        answer(DialogInterface.BUTTON_POSITIVE);

        assertTrue(booking.isFinishing());
    }

    @Test
    public void passengersSurviveRecreation() {
        ActivityController<BookingActivity> controller = open(saved(passenger("jana@example.org")));
        waitForPrice(controller.get());

        // Recreation passes the saved passengers on, so row 4 shows the full name again.
        controller.recreate();
        BookingActivity again = controller.get();
        Host.idleUntil(() -> list(again) != null && list(again).getCount() > 4, 5000);
        View row = list(again).getAdapter().getView(4, null, list(again));

        assertEquals("Jana Novak", ((TextView) row.findViewById(R.id.bookingPassenger)).getText().toString());
    }
}
