/*
 * Formats epoch seconds and durations for display, and converts euro prices into another
 * currency's string. The date formatters are shared static objects created once and all set to
 * UTC, so the shown clock and date do not follow the device time zone. Their month names use the
 * default locale at the moment the class loads.
 */
package com.rallerex.alrara;

import java.text.DateFormat;
import java.text.NumberFormat;
import java.text.SimpleDateFormat;
import java.util.Currency;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

public class Util {

  private static DateFormat timeFormat = new SimpleDateFormat("HH:mm", Locale.getDefault());
  private static DateFormat dateFormat;
  private static SimpleDateFormat monthDateFormat;
  private static SimpleDateFormat dayDateFormat;
  private static final int DAY_SEC = 60 * 60 * 24;

  static {
    timeFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
    dateFormat = new SimpleDateFormat("MMM dd, HH:mm", Locale.getDefault());
    dateFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
    monthDateFormat = new SimpleDateFormat("MMM", Locale.getDefault());
    monthDateFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
    dayDateFormat = new SimpleDateFormat("dd", Locale.getDefault());
    dayDateFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
  }

  public static String secondsToTimeString(long sec) {
    Date date = new Date(sec * 1000);
    return timeFormat.format(date);
  }

  public static String secondsToTimeOrDateString(long sec, long baseSec) {
    Date d = new Date(sec * 1000);
    // Compares whole UTC days since the epoch: 90000 and 100000 both give day 1 and show only
    // HH:mm, while 86399 and 86400 fall on days 0 and 1.
    if (sec / DAY_SEC == baseSec / DAY_SEC) {
      return timeFormat.format(d);
    } else {
      return dateFormat.format(d);
    }
  }

  /**
   * Hours are not wrapped at 24: 93780 s is 1563 min, giving "26:03".
   */
  public static String secondsToTimeStringUnlimitedHours(long secs) {
    int mins = (int) (secs / 60);
    int hours = mins / 60;
    int minutes = mins % 60;
    return String.format(Locale.US, "%d:%02d", hours, minutes);
  }

  public static String secondsToDateMonth(long sec) {
    return monthDateFormat.format(new Date(sec * 1000));
  }

  public static String secondsToDateDay(long sec) {
    return dayDateFormat.format(new Date(sec * 1000));
  }



  public static String convertPriceToString(double priceEuro, String currencyCode, double currencyRate) {
    NumberFormat formatter = NumberFormat.getCurrencyInstance();
    // Currency.getInstance throws IllegalArgumentException for a code it does not know.
    formatter.setCurrency(Currency.getInstance(currencyCode));
    formatter.setMaximumFractionDigits(2);
    // Dividing by the rate: 10 euro at a rate of 0.5 gives 20, formatted in the default locale
    // with at most two decimals.
    double price = priceEuro / currencyRate;
    return formatter.format(price);
    
  }

}
