/*
 * Tracks the chosen display currency in one process-wide instance. The code is persisted in
 * default shared preferences, but the rate lives only in memory, so until setCurrency supplies a
 * nonzero rate getCurrencyCode reports EUR and getCurrencyRate reports 1. The formatting methods
 * divide euro prices by that rate through Util.convertPriceToString. getCurrencyIndex caches the
 * saved code's position in the currency_codes resource array, and setCurrency clears that cache.
 */
package com.alrara.system;

import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.alrara.R;
import com.alrara.AlraRaApplication;

import java.util.Locale;

public class CurrencyManager {

	private static final String CURRENCY_KEY = "CURRENCY_KEY";
	private static final String DEFAULT_CURRENCY = "EUR";
	
	private static CurrencyManager singleton;
	
	/**
	 * Zero means no rate is known, so the getters fall back to euro at rate 1.
	 */
	private double currencyRate = 0;
	/**
	 * -1 marks the cached index as not yet computed.
	 */
	private int currencyIndex = -1; 
	
	private CurrencyManager () {
	}
	
	public synchronized static CurrencyManager getInstance() {
		if (singleton == null) {
			singleton = new CurrencyManager();
		}
		
		return singleton;
	}
	
	public String getSavedCurrencyCode() {
		SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(AlraRaApplication.getApplication());

		return sharedPref.getString(CURRENCY_KEY, DEFAULT_CURRENCY);
	}
	
	public String[] getCurrencyCodesArray() {
		return AlraRaApplication.getApplication().getResources().getStringArray(R.array.currency_codes);
	}
	
	public int getCurrencyIndex() {
		if (currencyIndex == -1) {
			// determine index code based on actual currency code
			int index;
			String actualCode = getSavedCurrencyCode();
			String[] codes = getCurrencyCodesArray();
			
			// Example: with codes {EUR, CZK, USD}, a saved "czk" gives 1. With no match the loop
			// ends at the last index, and an empty array leaves -1, so the search reruns on the
			// next call.
			index = -1;
			for (String code : codes) {
				index++;
				if (code.equalsIgnoreCase(actualCode)) break;
			}
			
			currencyIndex = index;
		}
		
		return currencyIndex;
	}
	
	public String getCurrencyCode() {
		// The saved code counts only while a rate is set, so the code and the rate always belong
		// together.
		String code = currencyRate != 0 ? getSavedCurrencyCode() : DEFAULT_CURRENCY; 
		return code.toUpperCase(Locale.US);
	}
	
	public double getCurrencyRate() {
		return currencyRate == 0 ? 1 : currencyRate; 
	}
	
	public void setCurrency(String currencyCode, double currencyRate) {
		SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(AlraRaApplication.getApplication());

		SharedPreferences.Editor e = sharedPref.edit();
		// Stored in uppercase; commit writes synchronously before the in-memory rate changes.
		e.putString(CURRENCY_KEY, currencyCode.toUpperCase(Locale.US));
		e.commit();
		
		this.currencyRate = currencyRate;
		this.currencyIndex = -1;
	}
	
	/**
	 * A euro price in the chosen currency, e.g. "CZK 2,500.00".
	 */
	public String formatPriceWithCurrency(double priceEuro) {
		return Util.convertPriceToString(priceEuro, getCurrencyCode(), getCurrencyRate());
	}

	/**
	 * A euro price in euro, followed by the chosen currency in brackets when that is not euro,
	 * e.g. "€100.00 (CZK 2,500.00)".
	 */
	public String formatPriceWithBothCurrencies(double priceEuro) {
		String euro = Util.convertPriceToString(priceEuro, DEFAULT_CURRENCY, 1);
		return DEFAULT_CURRENCY.equals(getCurrencyCode()) ? euro : euro + " (" + formatPriceWithCurrency(priceEuro) + ")";
	}

	public void resetRate() {
		currencyRate = 0; // falls back to euro until a new rate is set
	}
}
