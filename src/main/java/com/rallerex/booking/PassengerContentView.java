/*
 * Builds and manages the form for one passenger inside a vertical LinearLayout. The constructor
 * inflates the layout, fills the spinners from string arrays, wires the listeners and measures the
 * finished view once. The two date spinners act as buttons: they open a DatePickerDialogFragment,
 * whose listener stores the picked Calendar and shows it as the spinner's only item through
 * refreshDateViews. loadDataOf copies a Passenger into the widgets, getPassenger reads the widgets
 * back into a new Passenger, and allInputFieldsValid checks that Passenger and returns the first
 * error or an empty string. Typing a name updates an outside title TextView, and choosing a bag
 * count notifies the controller and the home fragment.
 */
package com.rallerex.booking;

import android.app.DatePickerDialog;
import android.content.Context;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;

import com.rallerex.adapter.SpinnerAdapter;
import com.rallerex.main.Passenger;
import com.rallerex.main.R;
import com.rallerex.ui.DatePickerDialogFragment;
import com.rallerex.util.FontUtils;
import com.rallerex.util.SkyUtil;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.List;
import java.util.Map;

public class PassengerContentView extends LinearLayout {

	private BookingFragment mHomeFragment;
	private Context mContext;
	private BookingFragmentAdapter mController;
	
	private Spinner mTitleSpinner, mIdTypeSpinner,  mIdExpirationDateSpinner, 
	mNationalitySpinner, mBirthDateSpinner, mNumberOfBagsSpinner;
	private EditText mFirstNameET, mLastNameET, mPhoneET, mEmailET, mIdET;
	
	/**
	 * Both dates stay null until loadDataOf or a picker sets them; null means not chosen, which
	 * getPassenger passes on and allInputFieldsValid rejects.
	 */
	private Calendar mIdExpirationDate = null;
	private Calendar mBirthDate = null;
	
	/**
	 * Only stored and returned by the accessors below; nothing in this class reads it.
	 */
	private boolean mCurrentlyExpanded = false;
	private TextView titleNameTV;
	/**
	 * Position 0 marks the first passenger: getPassenger flags it, and only it must give phone and
	 * email. The value plus one also numbers error messages.
	 */
	private int mPosition;


	/**
	 * These keys pick the listener and preset in showDatePickerDialog and also serve as the dialog
	 * fragment's tag.
	 */
	private static final String ID_BIRTH_DATE = "idBirthDate";
	private static final String ID_EXPIRATION_DATE = "idExpirationDate";

    /**
     * Natural height of the form, measured once at the end of the constructor.
     */
    private int mHeight;
	
	/**
	 * Only calls super and builds no child views, so every widget and collaborator field stays
	 * null.
	 */
	public PassengerContentView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
	
	public PassengerContentView(Context context, BookingFragment homeFragment,
			BookingFragmentAdapter controller, int position, TextView titleName) {
		super(context);
		mHomeFragment = homeFragment;
		mController = controller;
		// Widgets are built with the fragment's activity as their context, not with the context
		// argument, which is used only for fonts at the end.
		mContext = mHomeFragment.getActivity();
		titleNameTV = titleName;
		mPosition = position;
		setOrientation(VERTICAL);

		// Inflated with no parent and not attached, then added as the only child by addView
		// further down.
		View view = LayoutInflater.from(mContext).inflate(R.layout.passenger_content, null, false);
		mTitleSpinner = (Spinner) view.findViewById(R.id.newPassengerTitleSpinner);
		SpinnerAdapter titleAdapter = new SpinnerAdapter(mContext, R.layout.booking_reservation_spinner_item);
        ArrayList<String> titleList = new ArrayList<String>(Arrays.asList(getResources().getStringArray(R.array.passenger_title)));
        titleAdapter.setValues(titleList);
		titleAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		mTitleSpinner.setAdapter(titleAdapter);

		mFirstNameET = (EditText) view.findViewById(R.id.newPassengerFirstName);
		mFirstNameET.addTextChangedListener(updatePassengerNameListener);
		mLastNameET = (EditText) view.findViewById(R.id.newPassengerLastName);
		mLastNameET.addTextChangedListener(updatePassengerNameListener);
		mPhoneET = (EditText) view.findViewById(R.id.newPassengerPhone);
		mEmailET = (EditText) view.findViewById(R.id.newPassengerEmail);
		mIdET = (EditText) view.findViewById(R.id.newPassengerId);

		mIdTypeSpinner = (Spinner) view.findViewById(R.id.newPassengerIdTypeSpinner);
		SpinnerAdapter idTypeAdapter = new SpinnerAdapter(mContext, R.layout.booking_reservation_spinner_item);
        ArrayList<String> idTypeList = new ArrayList<String>(Arrays.asList(getResources().getStringArray(R.array.passenger_id_type)));
        idTypeAdapter.setValues(idTypeList);
		idTypeAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		mIdTypeSpinner.setAdapter(idTypeAdapter);

		mIdExpirationDateSpinner = (Spinner) view.findViewById(R.id.newPassengerIdExpirationDate);
		SpinnerAdapter idExpirationDateAdapter = new SpinnerAdapter(mContext, R.layout.booking_reservation_spinner_item);
        // Starts empty; refreshDateViews later replaces the list with the one formatted expiration
        // date.
        ArrayList<String> idExpirationDateList = new ArrayList<String>();
        idExpirationDateAdapter.setValues(idExpirationDateList);
        idExpirationDateAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		mIdExpirationDateSpinner.setAdapter(idExpirationDateAdapter);
		// A touch-up opens the picker and returns true, so the spinner's own drop-down does not
		// open; other touch actions return false and keep default handling.
		mIdExpirationDateSpinner.setOnTouchListener(new OnTouchListener() {
			
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				boolean consumeEvent = false;
				if (event.getAction() == MotionEvent.ACTION_UP){
	            	showDatePickerDialog(ID_EXPIRATION_DATE);
	            	consumeEvent=true;
				}
				return consumeEvent;
			}
		});
		// Keys other than DPAD center return false and keep the spinner's default key handling.
		mIdExpirationDateSpinner.setOnKeyListener(new OnKeyListener() {
			
			@Override
			public boolean onKey(View v, int keyCode, KeyEvent event) {
				boolean consumeEvent = false;
				if (keyCode == KeyEvent.KEYCODE_DPAD_CENTER) {  
					// Both the down and the up event arrive; the picker opens once, on up.
					if (event.getAction() == KeyEvent.ACTION_UP) {
						showDatePickerDialog(ID_EXPIRATION_DATE);
					}
					consumeEvent = true;
				}
				return consumeEvent;
			}
		});

		mNationalitySpinner = (Spinner) view.findViewById(R.id.newPassengerNationality);
		SpinnerAdapter nationalityAdapter = new SpinnerAdapter(mContext, R.layout.booking_reservation_spinner_item);
        ArrayList<String> nationalityList = new ArrayList<String>();
        nationalityList.addAll(Arrays.asList(getResources().getStringArray(R.array.countries)));
        nationalityAdapter.setValues(nationalityList);
        nationalityAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        mNationalitySpinner.setAdapter(nationalityAdapter);

		mBirthDateSpinner = (Spinner) view.findViewById(R.id.newPassengerBirthDate);
		SpinnerAdapter birthDateAdapter = new SpinnerAdapter(mContext, R.layout.booking_reservation_spinner_item);
		ArrayList<String> birthDateList = new ArrayList<String>();
        birthDateAdapter.setValues(birthDateList);
        birthDateAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        mBirthDateSpinner.setAdapter(birthDateAdapter);

		// Same as the expiration spinner: a touch-up opens the birth date picker and consumes the
		// event.
		mBirthDateSpinner.setOnTouchListener(new OnTouchListener() {
			
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				boolean consumeEvent = false;
				if (event.getAction() == MotionEvent.ACTION_UP){
	            	showDatePickerDialog(ID_BIRTH_DATE);
	            	consumeEvent=true;
				}
				return consumeEvent;
			}
		});
		mBirthDateSpinner.setOnKeyListener(new OnKeyListener() {
			
			@Override
			public boolean onKey(View v, int keyCode, KeyEvent event) {
				boolean consumeEvent = false;
				if (keyCode == KeyEvent.KEYCODE_DPAD_CENTER) {  
					// Both the down and the up event arrive; the picker opens once, on up.
					if (event.getAction() == KeyEvent.ACTION_UP) {
						showDatePickerDialog(ID_BIRTH_DATE);
					}
					consumeEvent = true;
				}
				return consumeEvent;
			}
		});


		mNumberOfBagsSpinner = (Spinner) view.findViewById(R.id.newPassengerNumberOfBags);
		SpinnerAdapter numberOfBagsAdapter = new SpinnerAdapter(mContext, R.layout.booking_reservation_spinner_item);
        ArrayList<String> numberOfBagsList = new ArrayList<String>();
        numberOfBagsList.addAll(Arrays.asList(getResources().getStringArray(R.array.passenger_number_of_bags)));
        numberOfBagsAdapter.setValues(numberOfBagsList);
        numberOfBagsAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        mNumberOfBagsSpinner.setAdapter(numberOfBagsAdapter);
        // Any new bag selection refreshes the controller's header, starts the flight status check
        // and tells the adapter its data changed, in that order.
        mNumberOfBagsSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			public void onItemSelected(AdapterView<?> parent, View view,
					int position, long id) {
				mController.updateCurrentHeader();
	        	mHomeFragment.startCheckingFlightStatus();
	        	mController.notifyDataSetChanged();
			}
			public void onNothingSelected(AdapterView<?> parent) {}
		});

		addView(view);


		// Measured at most as wide as the screen and with unlimited height, so the form's natural
		// height is known before it is attached anywhere.
		measure(MeasureSpec.makeMeasureSpec(mHomeFragment.getActivity().getWindowManager().getDefaultDisplay().getWidth(), MeasureSpec.AT_MOST),
				MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
		
		// Laid out once at its measured size so mHeight and the children's bounds are set right
		// away.
		layout(0, 0, getMeasuredWidth(), getMeasuredHeight());
		mHeight = getMeasuredHeight();
		FontUtils.setCustomFont(context, this);
	}

	/**
	 * Rebuilds the labels from the resource array and appends the price to each label whose exact
	 * text is a key in the map. For example, a label "2" mapped to 15.0 becomes "2 - 15.0€".
	 * Labels with no price keep their text, and positions do not change, so selection indexes
	 * still match bag counts. A null map leaves the spinner untouched.
	 */
	public void refreshNumberOfBagsSpinner(Map<String, Double> bagsPrice) {
		if (bagsPrice != null) {
			SpinnerAdapter adapter = (SpinnerAdapter) mNumberOfBagsSpinner.getAdapter();
			ArrayList<String> numberOfBagsList = new ArrayList<String>();
			numberOfBagsList.addAll(Arrays.asList(getResources().getStringArray(R.array.passenger_number_of_bags)));
			for (int i = 0; i < numberOfBagsList.size(); i++) {
				String str = numberOfBagsList.get(i);
				Double price = bagsPrice.get(str);
				if (price != null) {
					numberOfBagsList.set(i, str + " - " + price + "\u20ac");
				}
			}
			adapter.setValues(numberOfBagsList);
		}
	}

	public void setTitleNameTV(TextView titleNameTV) {
		this.titleNameTV = titleNameTV;
	}

	/**
	 * The title is restored as a raw spinner position. An id type matching neither of the first
	 * two values leaves the id type spinner where it was.
	 */
	public void loadDataOf(Passenger passenger) {
		mTitleSpinner.setSelection(passenger.getTitle());
		mFirstNameET.setText(passenger.getFirstName());
		mLastNameET.setText(passenger.getLastName());
		mPhoneET.setText(passenger.getPhone());
		mEmailET.setText(passenger.getEmail());
		mIdET.setText(passenger.getId());
		
		// spinner position 0 is the empty choice, so value i sits at position i + 1
		List<String> idTypeValuesList = Arrays.asList(getResources().getStringArray(R.array.passenger_id_type_values));
		if (idTypeValuesList.get(0).equals(passenger.getIdType())) {
			mIdTypeSpinner.setSelection(1);
		} else if (idTypeValuesList.get(1).equals(passenger.getIdType())) {
			mIdTypeSpinner.setSelection(2);
		}
		
		mNationalitySpinner.setSelection(getCountryPosition(passenger.getNationality()));
		
		// A stored count n selects position n + 1, because position 0 is the empty choice; "2"
		// selects position 3. A non-numeric string makes Integer.parseInt throw
		// NumberFormatException.
		if (!TextUtils.isEmpty(passenger.getNumberOfBags())) {
			mNumberOfBagsSpinner.setSelection(Integer.parseInt(passenger.getNumberOfBags()) + 1);
		}

        // A null date leaves its spinner's current items alone, because refreshDateViews skips
        // null dates.
        mBirthDate = passenger.getBirthDate();
        mIdExpirationDate = passenger.getExpirationDate();

		refreshDateViews();
	}

    /**
     * Linear search by exact string equality. A null or unknown nationality returns 0, so the
     * first entry is selected.
     */
    private int getCountryPosition(String nationality) {
		List<String> countriesList = Arrays.asList(getResources().getStringArray(R.array.countries));
		for (int i = 0; i < countriesList.size(); i++) {
			if (countriesList.get(i).equals(nationality)) {
				return i;
			}
		}
        return 0;
	}

	public int getContentHeight() {
		return mHeight;
	}
	
	/**
	 * The name is also used as the fragment tag. KEY_ACTUAL_DATE is passed only when a date
	 * already exists, so the picker gets no preset on first use.
	 */
	public void showDatePickerDialog(String name) {
	    // A name that matches neither key shows a picker with no listener and no preset date.
	    DatePickerDialogFragment newFragment = new DatePickerDialogFragment();
	    Bundle args = new Bundle();
	    if(ID_BIRTH_DATE.equals(name)) {
	    	newFragment.setOnDateSetListener(new onBirthDateSetListener());
	    	if(mBirthDate!=null){ 
	    		args.putSerializable(DatePickerDialogFragment.KEY_ACTUAL_DATE, mBirthDate);
	    	}
	    } else if(ID_EXPIRATION_DATE.equals(name)) {
	    	newFragment.setOnDateSetListener(new onIdExpireDateSetListener());
	    	if(mIdExpirationDate!=null) {
	    		args.putSerializable(DatePickerDialogFragment.KEY_ACTUAL_DATE, mIdExpirationDate);
	    	}
	    }
	    newFragment.setArguments(args);
	    // Shown through the activity's framework FragmentManager, tagged with the name.
	    newFragment.show(mHomeFragment.getActivity().getFragmentManager(), name);
	}

	/**
	 * Zeroing the millis first means only year, month and day come from the picker, and the time
	 * of day is the same for every pick, not the current time. monthOfYear is zero-based, which
	 * matches Calendar's month field.
	 */
	private class onIdExpireDateSetListener implements DatePickerDialog.OnDateSetListener {
        @Override
        public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
        	Calendar cal = GregorianCalendar.getInstance();
        	cal.setTimeInMillis(0);
        	cal.set(year, monthOfYear, dayOfMonth);
        	mIdExpirationDate = cal;
        	refreshDateViews();
        }
    }
    
    /**
     * Same construction as the expiration listener, but it stores the result in mBirthDate.
     */
    public class onBirthDateSetListener implements DatePickerDialog.OnDateSetListener {
        @Override
        public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
        	Calendar cal = GregorianCalendar.getInstance();
        	cal.setTimeInMillis(0);
        	cal.set(year, monthOfYear, dayOfMonth);
        	mBirthDate = cal;
        	refreshDateViews();
        }


    }
	
	/**
	 * Each non-null date replaces its spinner's items with a single formatted string, so the
	 * spinner shows that date. A null date keeps its current list, which is empty until a date is
	 * set.
	 */
	private void refreshDateViews() {
		if(mBirthDate!=null) {
			SpinnerAdapter adapter = (SpinnerAdapter)mBirthDateSpinner.getAdapter();
			ArrayList<String> arrayList = new ArrayList<String>();
			arrayList.add(SkyUtil.formatDate(mBirthDate));
			adapter.setValues(arrayList);
		}
		if(mIdExpirationDate!=null) {
			SpinnerAdapter adapter = (SpinnerAdapter)mIdExpirationDateSpinner.getAdapter();
			ArrayList<String> arrayList = new ArrayList<String>();
			arrayList.add(SkyUtil.formatDate(mIdExpirationDate));
			adapter.setValues(arrayList);
		}
	}

	public boolean isCurrentlyExpanded() {
		return mCurrentlyExpanded;
	}

	public void setCurrentlyExpanded(boolean currentlyExpanded) {
		this.mCurrentlyExpanded = currentlyExpanded;
	}
	
	/**
	 * On every change to either name field the outside title becomes first name, a space and last
	 * name, so "Ann" and an empty last name give "Ann ". Nothing happens while titleNameTV is
	 * null.
	 */
	TextWatcher updatePassengerNameListener = new TextWatcher(){

	    @Override 
	    public void onTextChanged(CharSequence s, int start, int before, int count) {
	    	if(titleNameTV!=null) {
		    	String name = mFirstNameET.getText()+" "+mLastNameET.getText();
		    	titleNameTV.setText(name);
	    	}
	    }
	    @Override 
	    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
	    	
	    }
	    @Override 
	    public void afterTextChanged(Editable s) {
	    	
	    }
	}; 
	
	/**
	 * Builds a new Passenger from the current widget state on each call; nothing is cached.
	 */
	public Passenger getPassenger() {
		Passenger passenger = new Passenger();
		passenger.setFirst(mPosition == 0);
		// The title is stored as its spinner position, so 0, the empty choice, is what
		// allInputFieldsValid treats as missing.
		passenger.setTitle(mTitleSpinner.getSelectedItemPosition());
		passenger.setFirstName(mFirstNameET.getText().toString());
		passenger.setLastName(mLastNameET.getText().toString());
		passenger.setPhone(mPhoneET.getText().toString());
		passenger.setEmail(mEmailET.getText().toString());
		
		// Item id 1 maps to value index 0 and id 2 to index 1, the reverse of loadDataOf. Any
		// other id means setIdType is not called on the new Passenger.
		long idTypeSelectedPosition = mIdTypeSpinner.getSelectedItemId();
		List<String> idTypeValuesList = Arrays.asList(getResources().getStringArray(R.array.passenger_id_type_values));
		if (idTypeSelectedPosition == 1) {
			passenger.setIdType(idTypeValuesList.get(0));
		} else if (idTypeSelectedPosition == 2) {
			passenger.setIdType(idTypeValuesList.get(1));
		}
		passenger.setId(mIdET.getText().toString());
		
		if(mIdExpirationDate!=null){
			passenger.setExpirationDate(mIdExpirationDate);
		} else {
			passenger.setExpirationDate(null);
		}
		// Nationality is the displayed country text, which getCountryPosition matches back to a
		// position on load.
		passenger.setNationality(mNationalitySpinner.getSelectedItem().toString());
		
		if(mBirthDate!=null){
			passenger.setBirthDate(mBirthDate);
		} else {
			passenger.setBirthDate(null);
		}
		// The position minus one reverses loadDataOf's plus one. Position 0, the empty choice,
		// gives -1 and is stored as "", which validation reports; position 3 gives "2".
		int bags = mNumberOfBagsSpinner.getSelectedItemPosition() - 1;
		passenger.setNumberOfBags(bags < 0 ? "" : Integer.toString(bags));
		return passenger;
	}
	
	/**
	 * Checks run in a fixed order, and only the first failure is reported; an empty string means
	 * everything passed. The first-passenger rules use this view's mPosition, not anything stored
	 * on the Passenger argument.
	 */
	public String allInputFieldsValid(Passenger passenger) {
		String errorMessage = "";
		Calendar yesterday = Calendar.getInstance();
        // Compared against the current moment minus one day. An expiration date of today always
        // passes, and one two or more days back always fails.
        yesterday.add(Calendar.DAY_OF_WEEK, -1);
		if (passenger.getTitle() == 0) {
			errorMessage = getString(R.string.new_passenger_title_empty);
		} else if (TextUtils.isEmpty(passenger.getFirstName())) {
			errorMessage = getString(R.string.new_passenger_firstName_empty);
		} else if (TextUtils.isEmpty(passenger.getLastName())) {
			errorMessage = getString(R.string.new_passenger_lastName_empty);
		} else if ((mPosition == 0) && (TextUtils.isEmpty(passenger.getPhone()))) {
			errorMessage = getString(R.string.new_passenger_phone_empty);
		} else if ((mPosition == 0) && (TextUtils.isEmpty(passenger.getEmail()))) {
			errorMessage = getString(R.string.new_passenger_email_empty);
		} else if ((mPosition == 0) && (!SkyUtil.isEmailValid(passenger.getEmail()))) {
			errorMessage = getString(R.string.new_passenger_email_valid);
		} else if (TextUtils.isEmpty(passenger.getIdType())) {
			errorMessage = getString(R.string.new_passenger_id_type_empty);
		} else if (TextUtils.isEmpty(passenger.getId())) {
			errorMessage = getString(R.string.new_passenger_id_empty);
		} else if (passenger.getExpirationDate()==null) {
			errorMessage = getString(R.string.new_passenger_id_expiration_date_empty);
		} else if (passenger.getExpirationDate().before(yesterday)){
			errorMessage = getString(R.string.new_passenger_id_expiration_date_correct);
		} else if ("".equals(passenger.getNationality())) {
			errorMessage = getString(R.string.new_passenger_nationality_empty);
		} else if (passenger.getBirthDate()==null) {
			errorMessage = getString(R.string.new_passenger_birthDate_empty);
		} else if (passenger.getBirthDate().after(Calendar.getInstance())){
			errorMessage = getString(R.string.new_passenger_birthDate_correct);
		} else if ("".equals(passenger.getNumberOfBags())) {
			errorMessage = getString(R.string.new_passenger_number_of_bags_empty);
		}
		
		// Appends the 1-based passenger number; an error for mPosition 1 ends in " 2".
		if(!TextUtils.isEmpty(errorMessage)){
			errorMessage = errorMessage + " " + (mPosition + 1);
		}
		
		return errorMessage;
	}

	/**
	 * Resolves strings through the activity context taken in the constructor.
	 */
	private String getString(int res) {
		return mContext.getString(res);
	}
	
}
