package com.rallerex.util;

import android.app.Activity;
import android.content.Context;
import android.os.Build;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.Patterns;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;
import java.util.TimeZone;

/**
 * Date, device and input helpers of the booking screens. Trip times are the flights' local times
 * in milliseconds, so they are read in UTC, as com.rallerex.alrara.Util does.
 */
public class SkyUtil {

    private static final long DAY_MS = 24L * 60 * 60 * 1000;
    private static final TimeZone UTC = TimeZone.getTimeZone("UTC");

    private static SkyUtil instance;

    private SkyUtil() {
    }

    public static synchronized SkyUtil getInstance() {
        if (instance == null) {
            instance = new SkyUtil();
        }
        return instance;
    }

    public Calendar getTime(Long timeMs) {
        Calendar cal = Calendar.getInstance(UTC);
        cal.setTimeInMillis(timeMs);
        return cal;
    }

    public int getDayFromTime(long timeMs) {
        return getTime(timeMs).get(Calendar.DAY_OF_MONTH);
    }

    public String getDate(long timeMs) {
        DateFormat format = DateFormat.getDateInstance(DateFormat.MEDIUM);
        format.setTimeZone(UTC);
        return format.format(timeMs);
    }

    /**
     * Whole days between the two times, e.g. 36 hours gives 1.
     */
    public int getDaysInDestination(long startMs, long endMs) {
        return (int) ((endMs - startMs) / DAY_MS);
    }

    /** "HH:mm" in the calendar's own time zone. */
    public static String formatTime(Calendar cal) {
        SimpleDateFormat format = new SimpleDateFormat("HH:mm", Locale.US);
        format.setTimeZone(cal.getTimeZone());
        return format.format(cal.getTime());
    }

    /** The date in the default locale's medium form, in the calendar's own time zone. */
    public static String formatDate(Calendar cal) {
        DateFormat format = DateFormat.getDateInstance(DateFormat.MEDIUM);
        format.setTimeZone(cal.getTimeZone());
        return format.format(cal.getTime());
    }

    /** The maker and model, e.g. "Google Pixel", used in the User-Agent header. */
    public static String getDeviceName() {
        return Build.MANUFACTURER + " " + Build.MODEL;
    }

    /** The diagonal of the screen in inches. */
    public static double getScreenInchesSize(Activity activity) {
        DisplayMetrics dm = activity.getResources().getDisplayMetrics();
        double width = dm.widthPixels / dm.xdpi;
        double height = dm.heightPixels / dm.ydpi;
        return Math.sqrt(width * width + height * height);
    }

    /** The screen's width in pixels. */
    public static int getScreenWidth(Context context) {
        return context.getResources().getDisplayMetrics().widthPixels;
    }

    /** The screen's height in pixels. */
    public static int getScreenHeight(Context context) {
        return context.getResources().getDisplayMetrics().heightPixels;
    }

    /** A card's expiry as "MM/yy" from the zero-based month, e.g. 2 and 2027 give "03/27". */
    public static String formatCardExpirationDate(int month, int year) {
        return String.format(Locale.US, "%02d/%02d", month + 1, year % 100);
    }

    public static boolean isEmailValid(String email) {
        return !TextUtils.isEmpty(email) && Patterns.EMAIL_ADDRESS.matcher(email).matches();
    }
}
