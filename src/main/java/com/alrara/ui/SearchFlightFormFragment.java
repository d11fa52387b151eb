/*
 * Runs a flight search form with autocomplete origin and destination fields, depart and return
 * date buttons, a one-way or round-trip choice and a plus/minus days checkbox, and hands a
 * FlightQuery to the host activity. Chosen airports sit in two lists, and refreshCustomViews
 * redraws the rows, date labels and trip type from the fields after every change. Dates come from
 * a nested calendar dialog that reports back through its target fragment. On search, any text
 * still typed in a field is first resolved in the background through ServerCalls, then the form is
 * validated and either the listener fires or a dialog lists every problem.
 */
package com.alrara.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DialogFragment;
import android.app.Fragment;
import android.app.ProgressDialog;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.squareup.timessquare.CalendarPickerView;
import com.alrara.R;
import com.alrara.connectivity.ServerCalls;
import com.alrara.datamodel.AutoCompleteItem;
import com.alrara.datamodel.FlightQuery;
import com.alrara.system.L;
import com.alrara.system.AlraRaException;
import com.alrara.system.ExceptionHandler;
import com.alrara.ui.widget.AutoCompleteAdapter;

import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Iterator;
import java.util.List;

public class SearchFlightFormFragment extends Fragment implements View.OnClickListener {

    /**
     * Log tag passed to L.e when a location lookup fails.
     */
    private static final String TAG = "SearchFlightFormFragment";
    /**
     * Bundle keys written in onSaveInstanceState and read back at the top of onCreateView; each
     * pair must match.
     */
    private static final String DEPART_DATE_SAVE_KEY = "DEPART_DATE_SAVE_KEY";
    private static final String RETURN_DATE_SAVE_KEY = "RETURN_DATE_SAVE_KEY";
    private static final String FROM_LIST_SAVE_KEY = "FROM_LIST_SAVE_KEY";
    private static final String TO_LIST_SAVE_KEY = "TO_LIST_SAVE_KEY";

    /**
     * The host activity must implement this to receive the query; searchFlightsAction does nothing
     * at all when it does not.
     */
    public interface SearchFlightListener {

        public void onSearchFlightClicked(FlightQuery flightQuery);

    }

    /**
     * Containers that refreshAutocompleteList empties and refills with one row per chosen airport
     * item.
     */
    private LinearLayout layoutAutocompletedFrom;
    private LinearLayout layoutAutocompletedTo;

    private AutoCompleteTextView textViewFlightFrom;
    private AutoCompleteTextView textViewFlightTo;
    private Button buttonDepartDate;
    private Button buttonReturnDate;
    private CheckBox checkPlusMinusDays;
    private RadioGroup radioGroupFlightType;

    /**
     * Both stay null until a date is picked in the dialog and onDateSet stores it;
     * refreshCustomViews leaves a button's label alone while its date is null.
     */
    private Date departDate;
    private Date returnDate;

    /**
     * The item click listeners and delete buttons keep references to these list objects, so once
     * the view is built they are changed in place rather than replaced.
     */
    private ArrayList<AutoCompleteItem> airportsFromList = new ArrayList<AutoCompleteItem>();
    private ArrayList<AutoCompleteItem> airportsToList = new ArrayList<AutoCompleteItem>();
    /**
     * Set only by the radio group listener; refreshCustomViews reads it to re-check the matching
     * button.
     */
    private boolean oneWay = false;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        // Restoring has to happen before the item click listeners below are built, because each
        // keeps the list object it is given; a list replaced afterwards would leave picks going
        // into the old one.
        if (savedInstanceState != null) {
            departDate = (Date) savedInstanceState.getSerializable(DEPART_DATE_SAVE_KEY);
            returnDate = (Date) savedInstanceState.getSerializable(RETURN_DATE_SAVE_KEY);
            airportsFromList = (ArrayList<AutoCompleteItem>) savedInstanceState
                    .getSerializable(FROM_LIST_SAVE_KEY);
            airportsToList = (ArrayList<AutoCompleteItem>) savedInstanceState
                    .getSerializable(TO_LIST_SAVE_KEY);
        }

        View view = inflater.inflate(R.layout.fragment_search_flight_form, container, false);

        textViewFlightFrom = (AutoCompleteTextView) view.findViewById(R.id.textViewFlightFrom);
        textViewFlightFrom.setAdapter(new AutoCompleteAdapter(getActivity()));
        textViewFlightFrom.setOnItemClickListener(new AutoCompleteItemClickListener(
                textViewFlightFrom, airportsFromList));

        textViewFlightTo = (AutoCompleteTextView) view.findViewById(R.id.textViewFlightTo);
        textViewFlightTo.setAdapter(new AutoCompleteAdapter(getActivity()));
        textViewFlightTo.setOnItemClickListener(new AutoCompleteItemClickListener(
                textViewFlightTo, airportsToList));

        layoutAutocompletedFrom = (LinearLayout) view
                .findViewById(R.id.layoutAutocompletedFrom);
        layoutAutocompletedTo = (LinearLayout) view.findViewById(R.id.layoutAutocompletedTo);

        buttonDepartDate = (Button) view.findViewById(R.id.buttonDepartDate);
        buttonDepartDate.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                showDatePicker(false);
            }
        });

        buttonReturnDate = (Button) view.findViewById(R.id.buttonReturnDate);
        buttonReturnDate.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                showDatePicker(true);
            }
        });

        checkPlusMinusDays = (CheckBox) view.findViewById(R.id.checkPlusMinusDays);

        radioGroupFlightType = (RadioGroup) view.findViewById(R.id.radioGroupFlightType);
        // The listener is in place before refreshCustomViews runs, so the check made there also
        // applies the return button's visibility for the restored trip type.
        radioGroupFlightType
                .setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
                    public void onCheckedChanged(RadioGroup group, int checkedId) {
                        switch (checkedId) {
                            case R.id.radioButtonOneWay:
                                oneWay = true;
                                buttonReturnDate.setVisibility(View.GONE);
                                break;
                            case R.id.radioButtonRoundTrip:
                                oneWay = false;
                                buttonReturnDate.setVisibility(View.VISIBLE);
                                break;
                            default:
                                break;
                        }
                    }
                });

        Button buttonSearchFlight = (Button) view.findViewById(R.id.buttonSearchFlight);
        buttonSearchFlight.setOnClickListener(this);

        // Draws the restored lists, dates and trip type into the freshly inflated views.
        refreshCustomViews();

        return view;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putSerializable(DEPART_DATE_SAVE_KEY, departDate);
        outState.putSerializable(RETURN_DATE_SAVE_KEY, returnDate);
        outState.putSerializable(FROM_LIST_SAVE_KEY, airportsFromList);
        outState.putSerializable(TO_LIST_SAVE_KEY, airportsToList);
    }

    /**
     * Rebuilds every dynamic part of the form from the fields; it is called after each edit
     * instead of patching single views.
     */
    private void refreshCustomViews() {
        // RadioGroup.check fires the change listener when the selection moves, which keeps the
        // return button's visibility in step with oneWay.
        if (oneWay) {
            radioGroupFlightType.check(R.id.radioButtonOneWay);
        } else {
            radioGroupFlightType.check(R.id.radioButtonRoundTrip);
        }

        refreshAutocompleteList(airportsFromList, layoutAutocompletedFrom, textViewFlightFrom);
        refreshAutocompleteList(airportsToList, layoutAutocompletedTo, textViewFlightTo);

        if (departDate != null) {
            buttonDepartDate.setText(DateFormat.getDateInstance().format(departDate));
        }
        if (returnDate != null) {
            buttonReturnDate.setText(DateFormat.getDateInstance().format(returnDate));
        }
    }

    /**
     * Draws one row per item with its name and a delete button, and hides the text field while the
     * list has items. Example: with two items there are two rows, only the second shows the add
     * button, and the text field is gone until that button is tapped.
     */
    private void refreshAutocompleteList(final List<AutoCompleteItem> airportsList,
            final ViewGroup root,
            final AutoCompleteTextView textViewFlight) {
        // Old rows are dropped because the whole list is redrawn each time; the text field starts
        // visible, so an empty list skips the loop and leaves it open for typing.
        root.removeAllViews();
        textViewFlight.setVisibility(View.VISIBLE);
        for (Iterator<AutoCompleteItem> iterator = airportsList.iterator(); iterator.hasNext();) {
            final AutoCompleteItem autoCompleteItem = iterator.next();
            View acView = getActivity().getLayoutInflater().inflate(
                    R.layout.view_autocomleted_airport, root, false);
            ((TextView) acView.findViewById(R.id.textViewAirportName)).setText(autoCompleteItem
                    .getName());
            ((ImageButton) acView.findViewById(R.id.buttonAirportDelete))
                    .setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // List.remove(Object) drops the first element equal to this item, then
                            // the full redraw updates both rows and field.
                            airportsList.remove(autoCompleteItem);
                            refreshCustomViews();
                        }
                    });
            // Only the last row gets the add button, which shows the text field, focuses it and
            // hides itself; the next refresh hides the field again while items remain.
            if (!iterator.hasNext()) {
                ImageButton btnAdd = (ImageButton) acView.findViewById(R.id.buttonAirportAdd);
                btnAdd.setVisibility(View.VISIBLE);
                btnAdd.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        textViewFlight.setVisibility(View.VISIBLE);
                        textViewFlight.requestFocus();
                        v.setVisibility(View.GONE);
                    }
                });
                textViewFlight.setVisibility(View.GONE);
            }
            root.addView(acView);
        }
        root.invalidate();
    }

    private void showDatePicker(boolean forReturnDate) {
        // Today is the earliest date either picker may offer.
        long minDate = System.currentTimeMillis();
        long actDate;
        if (forReturnDate) {
            // set actDate to returnDate or to minDate if not set
            if (returnDate != null) {
                actDate = returnDate.getTime();
            } else {
                actDate = minDate;
            }
            // set minDate to departDate or minDate if not set
            if (departDate != null) {
                minDate = departDate.getTime();
            }
        } else {
            // set actDate to departDate or minDate if not set
            if (departDate != null) {
                actDate = departDate.getTime();
            } else {
                actDate = minDate;
            }
        }
        // actDate cannot be before minDate
        if (actDate < minDate) {
            actDate = minDate;
        }

        // Example: when the return picker opens with a departure chosen and no return date,
        // actDate starts at now and minDate moves to the departure, so the clamp above makes the
        // calendar open on the departure day.
        DatePickerFragment datePickerFragment = new DatePickerFragment();
        Bundle args = new Bundle();
        args.putLong(DatePickerFragment.MIN_DATE_ARG, minDate);
        args.putLong(DatePickerFragment.ACT_DATE_ARG, actDate);
        args.putBoolean(DatePickerFragment.FOR_RETURN_ARG, forReturnDate);
        datePickerFragment.setArguments(args);
        // The target link is how the dialog finds this fragment again to call onDateSet with the
        // chosen date.
        datePickerFragment.setTargetFragment(this, 0);
        datePickerFragment.show(getFragmentManager(), "datePicker");
    }

    /**
     * Changing the departure does not touch an earlier return date; searchFlightsAction rejects a
     * return before the departure instead.
     */
    private void onDateSet(Date date, boolean forReturnDate) {
        if (forReturnDate) {
            returnDate = date;
        } else {
            departDate = date;
        }
        refreshCustomViews();
    }

    @Override
    public void onClick(final View v) {
        // Check if there are non-empty autocomplete text views - if so,
        // look up their locations, so the airportsLists can be updated
        // asynchronously
        final CharSequence textFrom = textViewFlightFrom.getText();
        final CharSequence textTo = textViewFlightTo.getText();
        // Text left in a field is not yet part of the lists, so the search first turns it into an
        // item; when both fields are empty the search runs at once.
        if ((textFrom != null && textFrom.length() > 0)
                || (textTo != null && textTo.length() > 0)) {
            new AsyncTask<Void, Void, Void>() {
                ProgressDialog progressDialog;
                AutoCompleteItem acItemFrom;
                AutoCompleteItem acItemTo;
                AlraRaException error;

                @Override
                protected void onPreExecute() {
                    progressDialog = new ProgressDialog(getActivity());
                    progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
                    progressDialog.setIndeterminate(true);
                    progressDialog.setTitle(R.string.application_name);
                    progressDialog.setMessage(getString(R.string.search_progress_searching_flights));
                    progressDialog.show();
                }

                @Override
                protected Void doInBackground(Void... params) {
                    // Both lookups share one try block. If the "from" lookup throws, the "to"
                    // lookup is skipped, and the error is shown instead of the search.
                    try {
                        if (textFrom != null && textFrom.length() > 0) {
                            // A null result leaves acItemFrom null, and onPostExecute then adds
                            // nothing for that side.
                            acItemFrom = ServerCalls.getLocationAsAutoComplete(textFrom.toString());
                        }
                        if (textTo != null && textTo.length() > 0) {
                            acItemTo = ServerCalls.getLocationAsAutoComplete(textTo.toString());
                        }
                    } catch (AlraRaException e) {
                        L.e(TAG, "Cannot get location.", e);
                        error = e;
                    }
                    return null;
                }

                @Override
                protected void onPostExecute(Void result) {
                    // A screen recreated meanwhile (e.g. turned) has detached this fragment and
                    // closed its window.
                    if (!isAdded()) {
                        return;
                    }
                    progressDialog.dismiss();
                    // On a failed lookup the search is not run and the typed text stays in the
                    // fields, so pressing search again retries the lookup.
                    if (error != null) {
                        ExceptionHandler.showToastAlert(getActivity(), error);
                        return;
                    }
                    if (acItemFrom != null) {
                        // The field is cleared so the next search press does not look the same
                        // text up again, and the item joins the list the rows are drawn from.
                        textViewFlightFrom.setText("");
                        airportsFromList.add(acItemFrom);
                    }
                    if (acItemTo != null) {
                        textViewFlightTo.setText("");
                        airportsToList.add(acItemTo);
                    }
                    refreshCustomViews();
                    // Runs only after both lists hold the resolved items, so validation sees them.
                    searchFlightsAction();
                }

            }.execute();
        } else
            searchFlightsAction();
    }

    /**
     * Checks the whole form, collecting every problem rather than stopping at the first, then
     * either builds the query for the host activity or shows all problems in one dialog.
     */
    private void searchFlightsAction() {
        Activity activity = getActivity();
        if (activity instanceof SearchFlightListener) {
            SearchFlightListener searchFlightListener = (SearchFlightListener) activity;

            // validate
            ArrayList<CharSequence> problems = new ArrayList<CharSequence>();

            // Each item may stand for several airports, so their counts are summed. Example: items
            // with 4 and 7 airports give 11, which is over the limit of 10 checked below.
            int airportsFromCount = 0;
            for (Iterator<AutoCompleteItem> iterator = airportsFromList.iterator(); iterator
                    .hasNext();) {
                AutoCompleteItem item = iterator.next();
                airportsFromCount += item.getAirportsCount();
            }

            int airportsToCount = 0;
            for (Iterator<AutoCompleteItem> iterator = airportsToList.iterator(); iterator
                    .hasNext();) {
                AutoCompleteItem item = iterator.next();
                airportsToCount += item.getAirportsCount();
            }

            // Either side over 10 is enough to block the search.
            if (airportsFromCount > 10 || airportsToCount > 10) {
                problems.add(getText(R.string.search_flight_form_problem_many_airports));
            }
            // An empty list means no airport was chosen for that side; text still typed was
            // already resolved by onClick.
            if (airportsFromList.isEmpty()) {
                problems.add(getText(R.string.search_flight_form_problem_from));
            }
            if (airportsToList.isEmpty()) {
                problems.add(getText(R.string.search_flight_form_problem_to));
            }
            if (departDate == null) {
                problems.add(getText(R.string.search_flight_form_problem_when));
            }
            // A return date picked before a later departure counts as not chosen.
            if (!oneWay && (returnDate == null
                    || (departDate != null && returnDate.before(departDate)))) {
                problems.add(getText(R.string.search_flight_form_problem_when_return));
            }

            // The query is built only when no problem was found; oneWay and the checkbox state
            // travel with the dates and both lists.
            if (problems.isEmpty()) {
                FlightQuery flightQuery = new FlightQuery(airportsFromList, airportsToList,
                        departDate, returnDate, oneWay,
                        checkPlusMinusDays.isChecked());
                searchFlightListener.onSearchFlightClicked(flightQuery);
            } else {

                AlertDialog.Builder builder = new AlertDialog.Builder(activity);
                // Each problem becomes one row of the dialog; with no item listener the rows only
                // inform, and the OK button closes it.
                builder.setItems(problems.toArray(new CharSequence[problems.size()]), null);
                builder.setNeutralButton(android.R.string.ok, null);
                builder.create().show();
            }
        }
    }

    /**
     * Static so the framework can recreate the dialog through its no-argument constructor; all
     * input therefore arrives through the arguments bundle set in showDatePicker.
     */
    public static class DatePickerFragment extends DialogFragment implements
            CalendarPickerView.OnDateSelectedListener {

        private static final String MIN_DATE_ARG = "MIN_DATE_ARG";
        private static final String ACT_DATE_ARG = "ACT_DATE_ARG";
        private static final String FOR_RETURN_ARG = "FOR_RETURN_ARG";

        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            // Uses a dialog theme without an action bar around the calendar view.
            setStyle(DialogFragment.STYLE_NORMAL, android.R.style.Theme_Holo_Dialog_NoActionBar);
        }

        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container,
                Bundle savedInstanceState) {
            Date actSelectedDate = new Date(getArguments().getLong(ACT_DATE_ARG));
            Date minDate = new Date(getArguments().getLong(MIN_DATE_ARG));
            // The calendar offers dates from minDate up to one year from now.
            Calendar nextYear = Calendar.getInstance();
            nextYear.add(Calendar.YEAR, 1);

            CalendarPickerView calendarPickerView = new CalendarPickerView(getActivity(), null);
            // showDatePicker already clamps actDate to at least minDate, which keeps the
            // preselected date inside this range.
            calendarPickerView.init(minDate, nextYear.getTime())
                    .withSelectedDate(actSelectedDate);
            calendarPickerView.setOnDateSelectedListener(this);

            return calendarPickerView;
        }

        @Override
        public void onDateSelected(Date date) {
            // A missing or different target is ignored, and the dialog still closes.
            Fragment targetFragment = getTargetFragment();
            if (targetFragment instanceof SearchFlightFormFragment) {
                SearchFlightFormFragment searchFlightFormFragment = (SearchFlightFormFragment) targetFragment;
                // The saved flag tells onDateSet which of the two dates to store.
                searchFlightFormFragment.onDateSet(date, getArguments().getBoolean(FOR_RETURN_ARG));
            }
            dismiss();
        }

        /**
         * Nothing to do, since a single selection closes the dialog as soon as it is made.
         */
        @Override
        public void onDateUnselected(Date date) {
        }

    }

    /**
     * An inner class so its clicks can call the enclosing fragment's refreshCustomViews after
     * adding an item.
     */
    public class AutoCompleteItemClickListener implements AdapterView.OnItemClickListener {

        private AutoCompleteTextView textView;
        private List<AutoCompleteItem> airportsList;

        public AutoCompleteItemClickListener(AutoCompleteTextView textView,
                List<AutoCompleteItem> airportsList) {
            this.textView = textView;
            this.airportsList = airportsList;
        }

        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            // The typed text is cleared so that onClick does not resolve it a second time when
            // search is pressed.
            textView.setText("");
            // The adapter supplies the full item for the tapped suggestion, so no server lookup is
            // needed here.
            AutoCompleteItem acItem = (AutoCompleteItem) parent.getItemAtPosition(position);
            airportsList.add(acItem);
            refreshCustomViews();
        }

    }

}
