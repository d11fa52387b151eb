/*
 * Drives a pinned-header list on the booking screen that has two sections. Section 0 is a single
 * flight-summary row. Section 1 holds a passenger-count spinner, one row per passenger and a final
 * button row. Each passenger's form view lives in a fixed nine-slot array that is kept contiguous
 * from index 0, and row position p in section 1 maps to slot p - 1. Every change to the passenger
 * count or to bags goes through updateCurrentHeader, which recounts bags, decides whether the
 * price must be reloaded and redraws the header that getSectionHeaderView builds once and caches.
 * The button row validates the slots and then runs SaveBookingAsyncTask, which posts the booking
 * JSON off the main thread and hands the returned token and price to the fragment.
 */
package com.rallerex.booking;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;

import com.alrara.connectivity.NetworkManager;
import com.alrara.system.CurrencyManager;
import com.rallerex.main.Passenger;
import com.rallerex.main.R;
import com.rallerex.main.Trip;
import com.rallerex.util.FontUtils;
import com.rallerex.util.SkyUtil;
import com.rallerex.alrara.FlightSimpleView;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.channels.IllegalSelectorException;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import za.co.immedia.pinnedheaderlistview.SectionedBaseAdapter;

/**
 * The TextView fields below are bound only when their row or header is inflated and stay null
 * until then, so updateCurrentHeader checks each one for null before writing.
 */
public class BookingFragmentAdapter extends SectionedBaseAdapter {
    private static final String LOG_TAG = BookingFragmentAdapter.class.getSimpleName();

    /**
     * Opened in an external viewer when the privacy row of the button row is tapped.
     */
    private static final String TERMS_AND_CONDITIONS_URL = "https://booking.rallerex.com/api/booking/terms";

    /**
     * These values index the recycler's view types, so each must stay below the 4 returned by
     * getItemViewTypeCount.
     */
    private final static int TYPE_FLIGHT_DETAIL = 0;
    private final static int TYPE_NUMBER_OF_PASSENGERS = 1;
    private final static int TYPE_PASSENGER = 2;
    private final static int TYPE_BUTTON = 3;

    private BookingFragment mBookingFragment;
    private Trip mTrip;

    /**
     * Only one of two places binds these counters. On screens under 4 inches it is the flight
     * detail row; on larger screens it is the section-1 header.
     */
    private TextView mTotalPriceTV;
    private TextView mNumberOfPassengersTV;
    private TextView mNumberOfBagsTV;
    private TextView mNumberOfCarryOnsTV;

    /**
     * These live in the baggage detail view inside the flight detail row and are filled only once
     * the fragment has supplied the baggage strings.
     */
    private TextView mHandBaggageInfoTV;
    private TextView mCheckedBaggageInfoTV;

    private Context mContext;
    private CurrencyManager mCurrencyManager;

    /**
     * Slot i holds passenger i + 1 and stays null until that passenger's row is first expanded.
     * The delete and spinner paths keep the filled slots packed from index 0.
     */
    private PassengerContentView[] mPassengerContents;
    private static final int MAX_NUMBER_OF_PASSENGERS = 9;

    /**
     * Stays at least 1: the constructor bumps an empty list to 1, the spinner maps position p to p
     * + 1, and the first passenger has no delete button.
     */
    private int mNumberOfPassengers = 1;

    /**
     * While false, the next onItemSelected call is treated as programmatic and ignored.
     */
    protected boolean mSpinnerInitialized = false;
    private Spinner mSpinner;

    /**
     * Snapshots taken at the end of the previous updateCurrentHeader. The -1 start makes the first
     * call see a bag change (for example -1 versus 0), so it always goes through the reload
     * branch.
     */
    private int mLastNumberOfPassengers = -1;
    private int mLastNumberOfBags = -1;
    private int mLastNumberOfCarryOns;
    /**
     * Set by the fragment through setFlightsChecked. continueButtonPressed refuses to proceed
     * while it is false.
     */
    private boolean mFlightsChecked = false;

    /**
     * Pushed in by the fragment's setters and read only by updateCurrentHeader.
     */
    private String mHandBaggageWeight;
    private String mCheckedBaggageWeight;
    private String mHandBaggageDimensions;

    /**
     * The numeric total last passed to setTotalPrice(double); continueToPayment sends it as the
     * booking price.
     */
    private double mTotalEuroPrice;
    /**
     * The section-1 header, inflated once and then reused, so the header field references above
     * stay valid.
     */
    private View mHeaderView;
    /**
     * Set when a reload starts, so the rows are rebuilt once a usable price arrives.
     */
    private boolean mNotifyDataSetChangedWhenLoaded = false;
    /**
     * Handed to every filled slot's bag spinner on each updateCurrentHeader.
     */
    private Map<String, Double> mBagsPrice;
    /**
     * Set whenever updateCurrentHeader decides the price needs reloading; the fragment reads it
     * through isPriceInvalid.
     */
    private boolean mPriceInvalidFlag;

    /**
     * Rebuilds one slot per given passenger, in list order, so the list must hold at most nine
     * entries. With a null list the count stays 1 and every slot is empty; with an empty list the
     * count is raised back to 1.
     */
    public BookingFragmentAdapter(BookingFragment bookingFragment, Trip trip, List<Passenger> passengers) {
        mBookingFragment = bookingFragment;
        mTrip = trip;
        mContext = mBookingFragment.getActivity();
        mPassengerContents = new PassengerContentView[MAX_NUMBER_OF_PASSENGERS];
        mCurrencyManager = CurrencyManager.getInstance();

        if (passengers != null) {
            mNumberOfPassengers = 0;
            for (int x = 0; x < passengers.size(); x++) {
                // No title view exists yet; getItemView attaches one later through setTitleNameTV.
                mPassengerContents[x] = new PassengerContentView(mContext, bookingFragment, this, x, null);
                mPassengerContents[x].loadDataOf(passengers.get(x));
                mNumberOfPassengers++;
            }
            if (mNumberOfPassengers == 0) mNumberOfPassengers++;
        }
    }

    @Override
    public int getItemViewTypeCount() {
        return 4;
    }

    @Override
    public int getSectionCount() {
        return 2;
    }

    @Override
    public Object getItem(int section, int position) {
        return null;
    }

    @Override
    public long getItemId(int section, int position) {
        return 0;
    }

    @Override
    public int getCountForSection(int section) {
        switch (section) {
            case 0:
                return 1;
            case 1:
                return (mNumberOfPassengers + 1) + 1;
        }
        return 0;
    }

    @Override
    public int getItemViewType(int section, int position) {
        int viewType;
        if (section == 0 && position == 0) viewType = TYPE_FLIGHT_DETAIL;
        else if (section == 1 && position == 0) viewType = TYPE_NUMBER_OF_PASSENGERS;
        else if (section == 1 && position <= mNumberOfPassengers) viewType = TYPE_PASSENGER;
        else if (section == 1 && position > mNumberOfPassengers) viewType = TYPE_BUTTON;
        else throw new IllegalSelectorException();
        return viewType;
    }

    @Override
    public int getSectionHeaderViewTypeCount() {
        return 2;
    }

    @Override
    public int getSectionHeaderViewType(int section) {
        return section;
    }

    @Override
    public View getSectionHeaderView(final int section, View convertView, ViewGroup parent) {

        if (getSectionHeaderViewType(section) == 0)
            convertView = LayoutInflater.from(mContext).inflate(R.layout.flight_item_header2_hidden, null, false);
        else if (getSectionHeaderViewType(section) == 1) {
            if (mHeaderView == null) {
                convertView = LayoutInflater.from(mContext).inflate(R.layout.booking_total_header, null, false);
                mTotalPriceTV = (TextView) convertView.findViewById(R.id.bookingTotal);
                mHeaderView = convertView;

                // On small screens the counters move into the flight detail row instead;
                // getItemView makes the matching choice.
                if (SkyUtil.getScreenInchesSize(mBookingFragment.getActivity()) < 4) {
                    convertView.findViewById(R.id.bookingBagage).setVisibility(View.GONE);
                } else {
                    mNumberOfPassengersTV = (TextView) convertView.findViewById(R.id.numberOfPassengers);
                    mNumberOfBagsTV = (TextView) convertView.findViewById(R.id.numberOfBags);
                    mNumberOfCarryOnsTV = (TextView) convertView.findViewById(R.id.numberOfCarryOns);
                }

                FontUtils.setCustomFont(mContext, convertView);
                // mHeaderView is assigned before this call, so when updateCurrentHeader re-enters
                // through notifyHeaderChanged it gets the cached view rather than inflating a
                // second header.
                updateCurrentHeader();
                mBookingFragment.startCheckingFlightStatus();
            } else {
                convertView = mHeaderView;
            }
        }

        return convertView;
    }

    @Override
    public View getItemView(final int section, final int position, View convertView, ViewGroup parent) {
        final int type = getItemViewType(section, position);
        ViewHolder holder;

        if (convertView == null) {
            holder = new ViewHolder();
            switch (type) {
                case TYPE_FLIGHT_DETAIL:
                    convertView = LayoutInflater.from(mContext).inflate(R.layout.booking_flight_detail, null, false);
                    // The content layout receives the outbound flight view, a return view for
                    // round trips only, and the baggage detail view.
                    LinearLayout ll = (LinearLayout) convertView.findViewById(R.id.content);

                    FlightSimpleView simpleView = new FlightSimpleView(mContext);
                    simpleView.setTrip(mTrip, false);
                    ll.addView(simpleView);

                    if (mTrip.getType() == Trip.ROUND_TRIP) {
                        FlightSimpleView returnSimpleView = new FlightSimpleView(mContext);
                        returnSimpleView.setTrip(mTrip, true);
                        ll.addView(returnSimpleView);
                    }

                    View baggageDetailView = LayoutInflater.from(mContext).inflate(R.layout.alrara_view_baggage_detail, null, false);
                    ll.addView(baggageDetailView);

                    // These views sit inside the baggage detail view, which has just been added
                    // under convertView, so findViewById can reach them.
                    mHandBaggageInfoTV = (TextView) convertView.findViewById(R.id.textViewHandBaggageInfo);
                    mCheckedBaggageInfoTV = (TextView) convertView.findViewById(R.id.textViewCheckedBaggageInfo);

                    holder.title = (TextView) convertView.findViewById(R.id.title);
                    holder.title.setVisibility(View.GONE);

                    if (SkyUtil.getScreenInchesSize(mBookingFragment.getActivity()) < 4) {
                        mNumberOfPassengersTV = (TextView) convertView.findViewById(R.id.numberOfPassengers);
                        mNumberOfBagsTV = (TextView) convertView.findViewById(R.id.numberOfBags);
                        mNumberOfCarryOnsTV = (TextView) convertView.findViewById(R.id.numberOfCarryOns);
                    } else {
                        convertView.findViewById(R.id.bookingBagage).setVisibility(View.GONE);
                    }

                    break;

                case TYPE_NUMBER_OF_PASSENGERS:
                    convertView = LayoutInflater.from(mBookingFragment.getActivity()).inflate(R.layout.booking_number_of_passangers, null, false);
                    // NumberOfPassengersAdapter supplies the nine counts with no backing list.
                    NumberOfPassengersAdapter adapter = new NumberOfPassengersAdapter(mBookingFragment.getActivity(), R.layout.number_of_passengers_simple_spinner_item);
                    adapter.setDropDownViewResource(R.layout.simple_spinner_dropdown_item);
                    // Reset each time this row is inflated, because Spinner fires onItemSelected
                    // once for its initial selection, the current passenger count. The listener
                    // uses that first call only to set this flag back to true.
                    mSpinnerInitialized = false;
                    mSpinner = (Spinner) convertView.findViewById(R.id.bookingNumberOfPassengers);
                    mSpinner.setAdapter(adapter);
                    // Spinner position is count - 1; for example, 3 passengers select position 2.
                    mSpinner.setSelection(mNumberOfPassengers - 1);
                    mSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                        @Override
                        public void onItemSelected(AdapterView<?> parent, View view, final int position, long id) {
                            if (mSpinnerInitialized) {

                                String warningText = "";
                                String name = "";
                                // This is the number of trailing passengers lost. Going from 5 to
                                // position 1 (2 passengers) gives 5 - 1 - 1 = 3, which uses the 2
                                // to 4 message. Growing from 2 to position 4 gives -3, so no
                                // warning appears.
                                int passengersToDelete = mNumberOfPassengers - position - 1;
                                if (passengersToDelete == 1) {
                                    // The single dropped passenger is the last slot. Its name is
                                    // shown if it has been filled in; otherwise its number is
                                    // shown.
                                    if (mPassengerContents[mNumberOfPassengers - 1] != null) {
                                        Passenger passenger = mPassengerContents[mNumberOfPassengers - 1].getPassenger();
                                        name = passenger.getFirstName() + " " + passenger.getLastName();
                                    }

                                    if (!TextUtils.isEmpty(name))
                                        warningText = mContext.getString(R.string.booking_delete_passenger, name);
                                    else
                                        warningText = mContext.getString(R.string.booking_delete_passenger, String.valueOf(mNumberOfPassengers));
                                } else if (2 <= passengersToDelete && passengersToDelete <= 4) {
                                    warningText = mContext.getString(R.string.booking_delete_passengers_2_4, passengersToDelete);
                                } else if (passengersToDelete > 4) {
                                    warningText = mContext.getString(R.string.booking_delete_passengers_5, passengersToDelete);
                                }

                                if (!TextUtils.isEmpty(warningText)) {
                                    mBookingFragment.showDialog(mContext.getString(R.string.reservation_warning), warningText, true, true, new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int id) {
                                            mNumberOfPassengers = position + 1;
                                            // Clears every slot past the new count so the count
                                            // and the filled slots agree before the rows redraw.
                                            for (int i = position + 1; i < MAX_NUMBER_OF_PASSENGERS; i++)
                                                mPassengerContents[i] = null;
                                            updateCurrentHeader();
                                            mBookingFragment.startCheckingFlightStatus();
                                            notifyDataSetChanged();
                                        }
                                    });
                                } else {
                                    // Growth or no change is applied directly. The new rows start
                                    // with empty slots that are created when the user first
                                    // expands them.
                                    mNumberOfPassengers = position + 1;
                                    for (int i = position + 1; i < MAX_NUMBER_OF_PASSENGERS; i++)
                                        mPassengerContents[i] = null;
                                    updateCurrentHeader();
                                    mBookingFragment.startCheckingFlightStatus();
                                    notifyDataSetChanged();
                                }
                            } else {
                                mSpinnerInitialized = true;
                            }
                        }

                        @Override
                        public void onNothingSelected(AdapterView<?> parent) {
                        }
                    });
                    break;

                case TYPE_PASSENGER:
                    // Only passenger rows fill the holder's row fields; the other types store an
                    // empty holder so the getTag cast still works on recycling.
                    convertView = LayoutInflater.from(mBookingFragment.getActivity()).inflate(R.layout.booking_passangers_item, null, false);
                    holder.titleLayout = (LinearLayout) convertView.findViewById(R.id.titleLayout);
                    holder.passengerLabel = (TextView) convertView.findViewById(R.id.bookingPassengerLabel);
                    holder.passenger = (TextView) convertView.findViewById(R.id.bookingPassenger);
                    holder.delete = convertView.findViewById(R.id.bookingPassengerDelete);
                    holder.passengerContent = (LinearLayout) convertView.findViewById(R.id.passengerContent);
                    break;

                case TYPE_BUTTON:
                    convertView = LayoutInflater.from(mBookingFragment.getActivity()).inflate(R.layout.booking_button, null, false);

                    convertView.findViewById(R.id.privacyPolicyLayout).setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            Intent i = new Intent(Intent.ACTION_VIEW);
                            i.setData(Uri.parse(TERMS_AND_CONDITIONS_URL));
                            mBookingFragment.getActivity().startActivity(i);
                        }
                    });
                    final TextView errorMessageTV = (TextView) convertView.findViewById(R.id.bookingErrorText);
                    final CheckBox privacyCB = (CheckBox) convertView.findViewById(R.id.bookingCheckBox);
                    // The CheckBox and error text are captured from this row, because
                    // continueButtonPressed needs this row's instances.
                    convertView.findViewById(R.id.bookingButton).setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            continueButtonPressed(errorMessageTV, privacyCB);
                        }
                    });

                    break;
            }

            // The font is set only at inflation; recycled views keep it.
            FontUtils.setCustomFont(mContext, convertView);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        switch (type) {
            case TYPE_FLIGHT_DETAIL:
                if (mTrip.getType() == Trip.ONEWAY_TRIP) {
                    holder.title.setText(mContext.getString(R.string.booking_flight_title, mTrip.getDepartureDestination(), mTrip.getArrivalDestination()));
                } else {
                    // Any trip type other than ONEWAY_TRIP uses the return-trip title.
                    holder.title.setText(mContext.getString(R.string.booking_flight_title_and_back, mTrip.getDepartureDestination(), mTrip.getArrivalDestination()));
                }

                break;
            case TYPE_NUMBER_OF_PASSENGERS:
                break;
            case TYPE_PASSENGER:
                // The label uses the 1-based row position directly, so row 1 reads as passenger 1
                // while using slot 0.
                holder.passengerLabel.setText(mContext.getString(R.string.booking_passenger, String.valueOf(position)));
                if (mPassengerContents[position - 1] != null) {
                    final Passenger passenger = mPassengerContents[position - 1].getPassenger();
                    holder.passenger.setText((passenger.getFirstName() + " " + passenger.getLastName()));
                } else {
                    holder.passenger.setText("");
                }
                final int passengerPosition = position - 1;

                // Hiding delete on the first row is what keeps the passenger count from falling
                // below 1 through this path.
                if (passengerPosition == 0)
                    holder.delete.setVisibility(View.GONE);
                else {
                    // The row may be recycled from the first passenger's.
                    holder.delete.setVisibility(View.VISIBLE);
                    holder.delete.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {

                            String name = "";
                            if (mPassengerContents[passengerPosition] != null) {
                                Passenger passenger = mPassengerContents[passengerPosition].getPassenger();
                                name = passenger.getFirstName() + " " + passenger.getLastName();
                            }

                            String warningText = "";
                            if (!TextUtils.isEmpty(name))
                                warningText = mContext.getString(R.string.booking_delete_passenger, name);
                            else
                                warningText = mContext.getString(R.string.booking_delete_passenger, String.valueOf((passengerPosition + 1)));

                            mBookingFragment.showDialog(mContext.getString(R.string.reservation_warning), warningText, true, true, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int id) {
                                    mPassengerContents[passengerPosition] = null;
                                    // Shifts each later slot one place to the left so the filled
                                    // slots stay contiguous from index 0, and frees the last one.
                                    // continueButtonPressed and the row position - 1 mapping both
                                    // rely on that.
                                    for (int i = passengerPosition + 1; i < MAX_NUMBER_OF_PASSENGERS; i++)
                                        mPassengerContents[i - 1] = mPassengerContents[i];
                                    mPassengerContents[MAX_NUMBER_OF_PASSENGERS - 1] = null;
                                    // Example: deleting slot 1 of [A, B, C] leaves [A, C, null]
                                    // with count 2.
                                    mNumberOfPassengers--;
                                    // Clearing the flag first means the spinner callback caused by
                                    // setSelection is ignored instead of opening the shrink
                                    // dialog.
                                    mSpinnerInitialized = false;
                                    mSpinner.setSelection(mNumberOfPassengers - 1);
                                    updateCurrentHeader();
                                    mBookingFragment.startCheckingFlightStatus();
                                    notifyDataSetChanged();
                                }
                            });
                        }
                    });
                }

                // Gives the slot this row's name view, so edits in the form can update the visible
                // name.
                if (mPassengerContents[position - 1] != null) {
                    mPassengerContents[position - 1].setTitleNameTV(holder.passenger);
                }

                // A View can have only one parent, so an expanded slot is detached from the layout
                // that last held it before being added to this row. Otherwise addView would throw.
                if (mPassengerContents[position - 1] != null && mPassengerContents[position - 1].isCurrentlyExpanded()) {
                    holder.passengerContent.removeAllViews();

                    if (mPassengerContents[position - 1].getParent() != null && mPassengerContents[position - 1].getParent() instanceof LinearLayout) {
                        LinearLayout oldPassengerContent = (LinearLayout) mPassengerContents[position - 1].getParent();
                        oldPassengerContent.removeAllViews();
                    }

                    holder.passengerContent.addView(mPassengerContents[position - 1]);
                    holder.passengerContent.setVisibility(View.VISIBLE);
                } else {
                    // Collapsed or never-opened slots show nothing.
                    holder.passengerContent.removeAllViews();
                    holder.passengerContent.setVisibility(View.GONE);
                }
                final LinearLayout passengerContentLayout = holder.passengerContent;
                final TextView passengerTitleNameTV = holder.passenger;

                // Tapping the title toggles the passenger form. Taps are ignored while the
                // fragment reports animations disabled.
                holder.titleLayout.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (!mBookingFragment.isAnimationDisabled()) {
                            if (passengerContentLayout.getVisibility() == View.GONE) {
                                // The slot is created lazily here on the first expand. That is the
                                // only way a slot added by the spinner gets filled, and
                                // continueButtonPressed requires it.
                                PassengerContentView pcv;
                                if (mPassengerContents[position - 1] != null)
                                    pcv = mPassengerContents[position - 1];
                                else {
                                    pcv = new PassengerContentView(mContext, mBookingFragment, BookingFragmentAdapter.this, position - 1, passengerTitleNameTV);
                                    mPassengerContents[position - 1] = pcv;
                                }

                                passengerContentLayout.addView(pcv);
                                LinearLayout.LayoutParams flightContentViewParams = (LinearLayout.LayoutParams) passengerContentLayout.getLayoutParams();
                                // Sets a negative bottom margin equal to the content height, so
                                // the layout starts pulled up by its full height before
                                // performPassengerAnimation runs.
                                flightContentViewParams.bottomMargin = pcv.getContentHeight() * -1;
                                pcv.setCurrentlyExpanded(true);
                            } else {
                                mPassengerContents[position - 1].setCurrentlyExpanded(false);
                            }
                            performAnimation();
                        }
                    }

                    // Hides the keyboard, collapses every passenger layout currently visible, then
                    // animates this row's layout with true.
                    private void performAnimation() {
                        InputMethodManager imm = (InputMethodManager) mContext.getSystemService(Context.INPUT_METHOD_SERVICE);
                        imm.hideSoftInputFromWindow(passengerTitleNameTV.getWindowToken(), 0);

                        for (int i = 0; i < mPassengerContents.length; i++) {
                            if (mPassengerContents[i] != null) {
                                LinearLayout ll = (LinearLayout) mPassengerContents[i].getParent();
                                if (ll != null && ll.getVisibility() == View.VISIBLE) {
                                    mPassengerContents[i].setCurrentlyExpanded(false);
                                    mBookingFragment.performPassengerAnimation(ll, false);
                                }
                            }
                        }
                        mBookingFragment.performPassengerAnimation(passengerContentLayout, true);
                    }
                });
                break;
            case TYPE_BUTTON:
                break;
        }

        return convertView;
    }

    /**
     * One holder class serves all four row types; each type sets only the fields it uses.
     */
    private class ViewHolder {
        public TextView title;
        public LinearLayout titleLayout;
        public TextView passengerLabel;
        public TextView passenger;
        public LinearLayout passengerContent;
        public View delete;
    }

    /**
     * onPreExecute shows the progress dialog on the main thread, doInBackground posts and parses,
     * and onPostExecute acts on the result. The phone, email, price and passenger list are fixed
     * when the task is constructed.
     */
    private class SaveBookingAsyncTask extends AsyncTask<Void, Void, BookingResponce> {

        private final String LOG_TAG = SaveBookingAsyncTask.class.getSimpleName();
        private ProgressDialog mProgressDialog;
        /**
         * Flipped to true by the progress dialog's dismiss listener.
         */
        private boolean mCanceled = false;

        private Trip mTrip;

        private String mPhone;
        private String mEmail;
        private double mPrice;
        private List<Passenger> mPassengers;

        public SaveBookingAsyncTask(Trip trip, String phone, String email, double price, List<Passenger> passengers) {
            super();

            mTrip = trip;
            mPhone = phone;
            mEmail = email;
            mPrice = price;
            mPassengers = passengers;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            mProgressDialog = new ProgressDialog(mContext, ProgressDialog.THEME_HOLO_LIGHT);
            mProgressDialog.setCancelable(true);
            mProgressDialog.setCanceledOnTouchOutside(false);
            mProgressDialog.setMessage(mContext.getResources().getString(R.string.reservation_processing));
            mProgressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialog) {
                }
            });
            mProgressDialog.show();
            mProgressDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                @Override
                public void onDismiss(DialogInterface dialog) {
                    mCanceled = true;
                }
            });
        }

        @Override
        protected BookingResponce doInBackground(Void... nothing) {
            String URL = "https://www.rallerex.com/api/v0.1/save_booking";
            BookingResponce bookingResponce = null;

            Log.i(LOG_TAG, "Request: \n" + URL);
            // The address passes through NetworkManager.serverUrl before the request is made.
            String jsonResponce = getJsonFromUrl(NetworkManager.serverUrl(URL));
            Log.i(LOG_TAG, "Response: \n" + jsonResponce);
            try {
                if (!TextUtils.isEmpty(jsonResponce)) {
                    JSONObject jResponce = new JSONObject(jsonResponce);
                    bookingResponce = new BookingResponce();

                    if (jResponce.has("status"))
                        bookingResponce.setStatus(jResponce.getString("status"));

                    if (jResponce.has("error"))
                        bookingResponce.setError(jResponce.getString("error"));

                    if (jResponce.has("booking_id"))
                        bookingResponce.setBookingToken(jResponce.getString("booking_id"));

                    if (jResponce.has("msg"))
                        bookingResponce.setMsg(jResponce.getString("msg"));
                }
            } catch (JSONException e) {
                Log.e(LOG_TAG, "Problem parsing booking response.", e);
            }
            return bookingResponce;
        }

        @Override
        protected void onPostExecute(BookingResponce bookingResponce) {
            super.onPostExecute(bookingResponce);
            dismissProgressDialog();

            if (bookingResponce == null) {
                mBookingFragment.showDialog(mContext.getString(R.string.new_passenger_warning), mContext.getString(R.string.reservation_not_saved));
            } else {
                if (!TextUtils.isEmpty(bookingResponce.getError())) {
                    mBookingFragment.showDialog(mContext.getString(R.string.new_passenger_warning), bookingResponce.getError());
                } else if ("error".equals(bookingResponce.getStatus())) {
                    mBookingFragment.showDialog(mContext.getString(R.string.new_passenger_warning), bookingResponce.getMsg());
                } else if (!TextUtils.isEmpty(bookingResponce.getBookingToken()) && !mCanceled) {
                    mBookingFragment.zooz(bookingResponce.getBookingToken(), mPrice);
                }
            }
        }

        /**
         * Sends the booking JSON as a UTF-8 POST body and reads the reply only on HTTP 200. It
         * returns "" for other status codes, a missing entity, or any exception, including a
         * JSONException from createJsonBooking.
         */
        private String getJsonFromUrl(String url) {

            InputStream is = null;
            String json = "";
            DefaultHttpClient httpClient = new DefaultHttpClient();
            try {
                HttpPost httpPost = new HttpPost(url);
                httpPost.setHeader("User-Agent", "AlraRa/" + SkyUtil.getDeviceName());
                httpPost.setEntity(new StringEntity(createJsonBooking(String.valueOf(mPrice), mPhone, mEmail).toString(), "UTF-8"));

                HttpResponse httpResponse = httpClient.execute(httpPost);
                if (httpResponse.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {
                    HttpEntity httpEntity = httpResponse.getEntity();
                    if (httpEntity != null) {
                        is = httpEntity.getContent();
                    }
                }

                BufferedReader reader;
                if (is != null) {
                    // Uses an 8-character buffer. readLine strips line ends, so each line is
                    // re-joined with "\n".
                    reader = new BufferedReader(new InputStreamReader(is, "UTF-8"), 8);
                    StringBuilder sb = new StringBuilder();
                    String line = null;
                    while ((line = reader.readLine()) != null) {
                        sb.append(line + "\n");
                    }
                    is.close();
                    json = sb.toString();
                }

            } catch (Exception e) {
                Log.e(LOG_TAG, "Flight status could not be received", e);
            } finally {
                // Also releases a response stream left open by a failed read.
                httpClient.getConnectionManager().shutdown();
            }
            return json;
        }

        /**
         * The bags value is mLastNumberOfBags parsed back from its string form, so it is -1 if
         * updateCurrentHeader never ran. Dates are sent as epoch seconds; for example,
         * 1500000000000 ms becomes 1500000000. Email and phone go only on a passenger whose
         * isFirst is true.
         */
        private String createJsonBooking(String price, String phone, String email) throws JSONException {
            JSONObject jsonBooking = new JSONObject();
            jsonBooking.put("lang", Locale.getDefault().getLanguage());
            jsonBooking.put("affily", "alrara_android");
            jsonBooking.put("bags", Integer.parseInt(getNumberOfBags()));

            JSONArray jsonPassengersArray = new JSONArray();
            for (Passenger passenger : mPassengers) {
                JSONObject jsonPassenger = new JSONObject();
                jsonPassenger.put("name", passenger.getFirstName());
                jsonPassenger.put("surname", passenger.getLastName());
                jsonPassenger.put("title", Passenger.getTitleValue(passenger.getTitle(), mContext));
                jsonPassenger.put("cardno", passenger.getId());
                jsonPassenger.put("checkin", passenger.getIdType());
                jsonPassenger.put("birthday", passenger.getBirthDate().getTimeInMillis() / 1000);
                jsonPassenger.put("expiration", passenger.getExpirationDate().getTimeInMillis() / 1000);
                jsonPassenger.put("nationality", passenger.getNationality());
                // The nationality value is sent as the issuer as well.
                jsonPassenger.put("issuer", passenger.getNationality());

                if (passenger.isFirst()) {
                    jsonPassenger.put("email", passenger.getEmail());
                    jsonPassenger.put("phone", passenger.getPhone());
                }
                jsonPassengersArray.put(jsonPassenger);
            }
            jsonBooking.put("passengers", jsonPassengersArray);
            // The price arrives as String.valueOf of the double and is converted back to a Float
            // here; for example, "123.45" becomes 123.45f.
            jsonBooking.put("price", Float.valueOf(price));
            jsonBooking.put("flights", mTrip.getBookingIdsAsJson());

            // The JSON holds the passengers' documents and contacts, so it is not logged.
            Log.i(LOG_TAG, "Save_boooking request JSON built for " + jsonPassengersArray.length() + " passengers");
            return jsonBooking.toString();
        }

        /**
         * Called from onPostExecute, which also triggers the dismiss listener that sets mCanceled.
         */
        public void dismissProgressDialog() {
            if (mProgressDialog.isShowing())
                mProgressDialog.dismiss();
        }
    }

    /**
     * Exposes a count of MAX_NUMBER_OF_PASSENGERS and builds each label from its position, so the
     * spinner shows 1 to 9.
     */
    public class NumberOfPassengersAdapter extends ArrayAdapter<String> {

        public NumberOfPassengersAdapter(Context context, int textViewResourceId) {
            super(context, textViewResourceId);
        }

        @Override
        public String getItem(int position) {
            // Items are generated from the position, "1" to "9", so the backing list stays empty.
            // Spinner position p stands for p + 1 passengers.
            return String.valueOf(position + 1);
        }

        @Override
        public int getCount() {
            return MAX_NUMBER_OF_PASSENGERS;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            convertView = super.getView(position, convertView, parent);
            FontUtils.setCustomFont(mContext, convertView);
            return convertView;
        }

        @Override
        public View getDropDownView(int position, View convertView, ViewGroup parent) {
            convertView = super.getDropDownView(position, convertView, parent);

            TextView text = (TextView) convertView.findViewById(android.R.id.text1);
            text.setText(String.valueOf(position + 1));
            FontUtils.setCustomFont(mContext, convertView);

            return convertView;
        }
    }

    /**
     * Runs the checks in order and shows only the first failure. First, every slot below the count
     * must exist; because slots are packed, a null slot i means passenger i + 1 was never opened.
     * Then every filled slot must validate, then the privacy box, the loaded price and the flight
     * check.
     */
    private void continueButtonPressed(TextView errorMessageTV, CheckBox privacyCB) {
        for (int i = 0; i < mNumberOfPassengers; i++) {
            if (mPassengerContents[i] == null) {
                showErrorMessage(errorMessageTV, mContext.getString(R.string.booking_no_passenger_error, String.valueOf(i + 1)));
                return;
            }
        }

        // Scans all nine slots; those past the count are kept null by the spinner and delete
        // paths, so they are skipped.
        for (int i = 0; i < MAX_NUMBER_OF_PASSENGERS; i++) {
            if (mPassengerContents[i] != null) {
                String errorMessage = mPassengerContents[i].allInputFieldsValid(mPassengerContents[i].getPassenger());
                if (!TextUtils.isEmpty(errorMessage)) {
                    showErrorMessage(errorMessageTV, errorMessage);
                    return;
                }
            }
        }

        if (!privacyCB.isChecked()) {
            showErrorMessage(errorMessageTV, mContext.getString(R.string.booking_privacy_not_agree));
        } else if (TextUtils.isEmpty(mTotalPriceTV.getText().toString())) {
            showErrorMessage(errorMessageTV, mContext.getString(R.string.booking_price_not_loaded));
        } else if (!mFlightsChecked) {
            showErrorMessage(errorMessageTV, mContext.getString(R.string.booking_flight_not_checked));
        } else {
            errorMessageTV.setVisibility(View.GONE);
            continueToPayment();
        }
    }

    private void showErrorMessage(TextView errorMessageTV, String errorMessage) {
        errorMessageTV.setVisibility(View.VISIBLE);
        errorMessageTV.setText(errorMessage);
    }

    /**
     * Stops status polling before saving. Contact details come from the first filled slot, which
     * the earlier checks guarantee exists.
     */
    private void continueToPayment() {
        mBookingFragment.stopCheckingFlightStatus();

        ArrayList<Passenger> passengers = getPassengerList();
        new SaveBookingAsyncTask(mTrip, passengers.get(0).getPhone(), passengers.get(0).getEmail(), mTotalEuroPrice, passengers).execute();
    }

    /**
     * Sums bags over the filled slots and refreshes each bag spinner with mBagsPrice, then writes
     * the counters and baggage lines. It then chooses a price branch: reload needed, check still
     * pending (-1), or a usable price. Finally it snapshots the counts and redraws the header.
     */
    public void updateCurrentHeader() {
        //get current number of bags
        int numberOfBags = 0;
        for (int i = 0; i < MAX_NUMBER_OF_PASSENGERS; i++) {
            if (mPassengerContents[i] != null) {
                Passenger passenger = mPassengerContents[i].getPassenger();
                try {
                    // A passenger whose bag count does not parse adds 0.
                    numberOfBags += Integer.parseInt(passenger.getNumberOfBags());
                } catch (Exception e) {
                }

                mPassengerContents[i].refreshNumberOfBagsSpinner(mBagsPrice);
            }
        }

        if (mNumberOfBagsTV != null)
            mNumberOfBagsTV.setText(numberOfBags + "x");
        // Carry-ons are shown as one per passenger.
        if (mNumberOfCarryOnsTV != null)
            mNumberOfCarryOnsTV.setText(mNumberOfPassengers + "x");
        if (mNumberOfPassengersTV != null)
            mNumberOfPassengersTV.setText(mNumberOfPassengers + "x");

        if (mHandBaggageInfoTV != null && mHandBaggageDimensions != null && mHandBaggageWeight != null)
            mHandBaggageInfoTV.setText(mContext.getString(R.string.booking_hand_baggage_info, mNumberOfPassengers, mHandBaggageDimensions, mHandBaggageWeight));
        if (mCheckedBaggageInfoTV != null && mCheckedBaggageWeight != null)
            mCheckedBaggageInfoTV.setText(mContext.getString(R.string.booking_checked_baggage_info, numberOfBags, mCheckedBaggageWeight));

        // On a reload the total is blanked, which also blocks continueButtonPressed, and the later
        // successful pass will notify the rows.
        if (isFlightPriceReloadNecessary(numberOfBags, mNumberOfPassengers)) {
            mBookingFragment.getActivity().setProgressBarIndeterminateVisibility(true);
            mPriceInvalidFlag = true;
            mNotifyDataSetChangedWhenLoaded = true;
            setTotalPrice("");
        } else if (mTrip.getCheckFlightPrice() == -1) {
            setTotalPrice("");
            mBookingFragment.getActivity().setProgressBarIndeterminateVisibility(true);
        } else {
            if (mNotifyDataSetChangedWhenLoaded) {
                notifyDataSetChanged();
                mNotifyDataSetChangedWhenLoaded = false;
            }

            // A single passenger with no bags keeps the listed trip price unless the checked price
            // is more than 1% higher. With a price of 100, a check of 101.5 exceeds 101 and opens
            // the price-changed dialog; a check of 100.8 shows 100.
            if (numberOfBags == 0 && mNumberOfPassengers == 1) {
                mBookingFragment.getActivity().setProgressBarIndeterminateVisibility(false);
                if ((mTrip.getPrice() * 1.01) < mTrip.getCheckFlightPrice()) {
                    mBookingFragment.showPriceChangedDialog(mTrip.getCheckFlightPrice());
                    setTotalPrice("");
                } else {
                    setTotalPrice(mTrip.getPrice());
                }
            } else {
                // Any other combination uses the checked price, or stays blank if it is negative.
                mBookingFragment.getActivity().setProgressBarIndeterminateVisibility(false);
                if (mTrip.getCheckFlightPrice() >= 0)
                    setTotalPrice(mTrip.getCheckFlightPrice());
                else
                    setTotalPrice("");
            }
        }

        // The snapshots must come after the comparison above, or isFlightPriceReloadNecessary
        // would always see no change.
        mLastNumberOfBags = numberOfBags;
        mLastNumberOfCarryOns = mNumberOfPassengers;
        mLastNumberOfPassengers = mNumberOfPassengers;
        notifyHeaderChanged();
    }

    /**
     * Shows the price in both currencies and remembers the numeric value for the booking request.
     */
    private void setTotalPrice(double price) {
        setTotalPrice(mCurrencyManager.formatPriceWithBothCurrencies(price));
        mTotalEuroPrice = price;
    }

    private void setTotalPrice(String price) {
        if (mTotalPriceTV != null) {
            mTotalPriceTV.setText(price);
        }
    }

    /**
     * If the header does not exist yet, this builds it, which runs updateCurrentHeader once more;
     * that second pass finds mHeaderView set and stops.
     */
    private void notifyHeaderChanged() {
        mHeaderView = getSectionHeaderView(1, mHeaderView, mBookingFragment.getListView());
    }

    /**
     * Any bag change forces a reload. A passenger change forces one too, except a change whose new
     * and previous counts are both at most 1. For example, 1 to 2 and 3 to 1 reload, while the
     * initial -1 to 1 does not.
     */
    private boolean isFlightPriceReloadNecessary(int newBags, int newPassengers) {
        boolean bagsChange = mLastNumberOfBags != newBags;
        boolean passengersChange = mLastNumberOfPassengers != newPassengers;

        return bagsChange || (passengersChange &&
                (newPassengers > 1 ||  //more than 1 passenger
                        (newPassengers < 2 && mLastNumberOfPassengers > 1))); //less than 2 passenger, but last was more
    }

    /**
     * Keeps slot order and skips empty slots, so the first entry is passenger 1.
     */
    private ArrayList<Passenger> getPassengerList() {
        ArrayList<Passenger> passengers = new ArrayList<Passenger>();

        for (PassengerContentView contentView : mPassengerContents)
            if (contentView != null) passengers.add(contentView.getPassenger());

        return passengers;
    }

    /**
     * Both getters report the last snapshot as a string and read "-1" before the first
     * updateCurrentHeader.
     */
    public String getLastNumberOfPassengers() {
        return String.valueOf(mLastNumberOfPassengers);
    }

    public String getNumberOfBags() {
        return String.valueOf(mLastNumberOfBags);
    }

    public boolean isPriceInvalid() {
        return mPriceInvalidFlag;
    }

    public void setPriceInvalid(boolean priceInvalid) {
        this.mPriceInvalidFlag = false;
    }

    public boolean isFlightsChecked() {
        return mFlightsChecked;
    }

    /**
     * Gates the final check in continueButtonPressed.
     */
    public void setFlightsChecked(boolean flightChecked) {
        this.mFlightsChecked = flightChecked;
    }

    /**
     * Any field stays null when its key is absent from the reply, and onPostExecute tests them in
     * a fixed order.
     */
    public class BookingResponce {
        private String status;
        private String error;
        private String bookingToken;
        private String msg;

        public String getStatus() {
            return status;
        }

        public void setStatus(String status) {
            this.status = status;
        }

        public String getError() {
            return error;
        }

        public void setError(String error) {
            this.error = error;
        }

        public String getBookingToken() {
            return bookingToken;
        }

        public void setBookingToken(String bookingToken) {
            this.bookingToken = bookingToken;
        }

        public String getMsg() {
            return msg;
        }

        public void setMsg(String msg) {
            this.msg = msg;
        }
    }

    /**
     * The baggage values take effect on the next updateCurrentHeader. The hand-baggage line needs
     * both the dimensions and the weight to be set.
     */
    public String getHandBaggageDimensions() {
        return mHandBaggageDimensions;
    }

    public void setHandBaggageDimensions(String handBaggageDimensions) {
        this.mHandBaggageDimensions = handBaggageDimensions;
    }

    public void setHandBaggageWeight(String weight) {
        mHandBaggageWeight = weight;
    }

    public void setCheckedBaggageWeight(String weight) {
        mCheckedBaggageWeight = weight;
    }

    /**
     * Reaches the passenger bag spinners only on the next updateCurrentHeader.
     */
    public void setBagsPrice(Map<String, Double> bagsPrice) {
        this.mBagsPrice = bagsPrice;
    }

    /**
     * Returns the array field itself, so a caller's writes change the adapter's slots and must
     * keep them packed from index 0.
     */
    public PassengerContentView[] getPassengerContents() {
        return mPassengerContents;
    }

    /**
     * Returns the live count, not the snapshot reported by getLastNumberOfPassengers.
     */
    public int getNumberOfPassengers() {
        return mNumberOfPassengers;
    }
}
