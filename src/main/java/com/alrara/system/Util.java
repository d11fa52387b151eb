package com.alrara.system;

import java.text.DateFormat;
import java.text.NumberFormat;
import java.text.SimpleDateFormat;
import java.util.Currency;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

public class Util {

	/**
	 * One day in seconds: 60*60*24 = 86400.
	 */
	private static final int DAY_SEC = 60*60*24;
	
	/**
	 * The formats are shared statics, created once and fixed to UTC so the output does not depend
	 * on the device time zone.
	 */
	private static DateFormat timeFormat; //it is not necessary to create instance every call 
	private static DateFormat dateFormat;
	private static SimpleDateFormat monthDateFormat;
	private static SimpleDateFormat dayDateFormat;

	static {
	/*24-hour formats in UTC time zone*/
		timeFormat = new SimpleDateFormat("HH:mm", Locale.getDefault());
		timeFormat.setTimeZone(TimeZone.getTimeZone("UTC"));

		dateFormat = new SimpleDateFormat("MMM dd, HH:mm", Locale.getDefault());
		dateFormat.setTimeZone(TimeZone.getTimeZone("UTC"));

		monthDateFormat = new SimpleDateFormat("MMM", Locale.getDefault());
		monthDateFormat.setTimeZone(TimeZone.getTimeZone("UTC"));

		dayDateFormat = new SimpleDateFormat("dd", Locale.getDefault());
		dayDateFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
	}

	/**
	 * Converts UNIX Epoch time in seconds to time string always like this: HH:mm
	 */
	public static String secondsToTimeString(long sec) {
		// Seconds are multiplied by 1000 because Date takes milliseconds.
		final Date date =  new Date(sec*1000);
		return timeFormat.format(date);
	}
	
	/**
	 * Converts UNIX Epoch time in seconds to date string like this: MMM dd, HH:mm
	 * (baseSec is not used)
	 */
	public static String secondsToTimeOrDateString(long sec, long baseSec) {
		final Date date =  new Date(sec*1000);
            return dateFormat.format(date);
	}
	
	public static String secondsToTimeStringUnlimitedHours(long sec) {
		// Hours are not wrapped at 24. For example, 93784 s gives 1563 minutes, which gives
		// "26:03".
		final int allMinutes = (int)(sec/60);
		final int hours = allMinutes/60;
		final int minutes = allMinutes%60;
		// Locale.US keeps ASCII digits whatever the device locale is.
		return String.format(Locale.US, "%d:%02d", hours, minutes);
	}
	
	public static String secondsToDateMonth(long sec) {
		final Date date =  new Date(sec*1000);
		return monthDateFormat.format(date);
	}
	
	public static String secondsToDateDay(long sec) {
		final Date date =  new Date(sec*1000);
		return dayDateFormat.format(date);
	}
	
	/***
	 * Convert double price to currency string
	 */
	public static String convertPriceToString(double priceEuro, String currencyCode, double currencyRate) {
		// The symbol position and separators follow the default locale; only the currency comes
		// from currencyCode.
		NumberFormat format = NumberFormat.getCurrencyInstance();
		// Currency.getInstance throws IllegalArgumentException for a code that is not ISO 4217.
		format.setCurrency(Currency.getInstance(currencyCode));
		format.setMaximumFractionDigits(2);
		double price = priceEuro / currencyRate;
		return format.format(price);
	}
}
