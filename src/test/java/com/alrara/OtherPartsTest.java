/*
 * Robolectric tests for assorted app parts, each building its own activity or view and checking
 * what the app does with it. The Host.Server rule gives every test a fresh server and, after it,
 * waits for the AsyncTask pool to drain. Tests that involve background work use Host.idleUntil,
 * which runs the main looper in 20 ms steps while worker threads run, until a condition holds or a
 * timeout fails the test. Some tests change JVM-wide state, such as the default locale or the data
 * model and bookmark singletons.
 */
package com.alrara;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.View;
import android.webkit.WebView;
import android.widget.SpinnerAdapter;

import com.alrara.datamodel.DataModelSingleton;
import com.alrara.system.AsyncFragmentTask;
import com.alrara.system.BookmarkManager;
import com.alrara.ui.MainActivity;
import com.alrara.ui.ThankYouFragment;
import com.rallerex.network.Airline;
import com.rallerex.network.Destination;
import com.rallerex.ui.CircleLayer;
import com.rallerex.ui.DateLayout;
import com.rallerex.ui.LengthLayout;
import com.rallerex.ui.MonthYearDatePickerDialog;
import com.rallerex.ui.MonthYearDatePickerDialogFragment;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

/**
 * The other parts of the app: the Cordova page, bookmarks, the fragment task, destination and
 * airline strings, the date layouts, the debug call, the circle layer and the expiry picker.
 */
@RunWith(RobolectricTestRunner.class)
public class OtherPartsTest {

    /**
     * Started before each test and torn down after it, so the app in every test points at its own
     * server, and no AsyncTask from one test outlives it.
     */
    @Rule
    public final Host.Server server = new Host.Server();

    @Test
    public void alraraShowsTheLanguagePageOrFallsBackToEnglish() {
        // The default locale is global to the JVM, so it is saved here and restored in finally;
        // otherwise every later test would run in French.
        Locale before = Locale.getDefault();
        try {
            // Both languages expect the English page, so French has no page of its own here and
            // the activity falls back to English.
            for (String language : new String[] {"en", "fr"}) {
                Locale.setDefault(new Locale(language));
                Alrara alrara = Robolectric.buildActivity(Alrara.class).setup().get();
                WebView page = (WebView) shadowOf(alrara).getContentView();
                assertEquals("file:///android_asset/www/index.en.html", shadowOf(page).getLastLoadedUrl());
            }
        } finally {
            Locale.setDefault(before);
        }
    }

    @Test
    public void bookmarkKeepsTheCurrentQuery() {
        // The bookmark is taken from whatever query the data model holds, so a query is set first.
        DataModelSingleton.getInstance().setFlightQuery(SearchServiceTest.query(true));
        BookmarkManager bookmarks = BookmarkManager.getInstance();

        bookmarks.addActualQueryAsBookmark();

        // assertSame means the bookmark holds the very query object, so later changes to that
        // object also show in the bookmark.
        assertSame(DataModelSingleton.getInstance().getFlightQuery(), bookmarks.getBookmark(0));
        // Asking past the last bookmark gives null rather than an exception.
        assertNull(bookmarks.getBookmark(1));
        SpinnerAdapter adapter = bookmarks.getBookmarkAdapter(RuntimeEnvironment.getApplication());
        // With one bookmark the adapter still has four entries, and position 0 is the "New
        // search..." entry rather than the bookmark.
        assertEquals(4, adapter.getCount());
        assertEquals("New search...", adapter.getItem(0));
    }

    /**
     * The type the task is started with and delivers its result to; TargetActivity implements it
     * so the activity can receive the result.
     */
    public interface Target {
    }

    public static class TargetActivity extends Activity implements Target {
    }

    /**
     * Records which thread did the work and which one got the result, so the test can tell
     * background and UI delivery apart.
     */
    static class Task extends AsyncFragmentTask<Target> {
        /**
         * Holds the worker inside runInBackground until the test counts down, which keeps the
         * progress dialog up long enough to inspect; the 10-second cap ends the wait if it is
         * never released.
         */
        final CountDownLatch release = new CountDownLatch(1);
        Thread worker;
        Target finishedOn;
        Thread finishedThread;
        boolean cancelled;

        @Override
        protected void runInBackground() {
            worker = Thread.currentThread();
            // Sent from the worker thread; the test expects it to appear as the dialog's message.
            updateProgressMessage("half way");
            try {
                // An interrupt ends the wait early and the method simply returns.
                release.await(10, TimeUnit.SECONDS);
            } catch (InterruptedException e) {
                // cancelled
            }
        }

        @Override
        protected void onRunFinished(Target target) {
            finishedOn = target;
            finishedThread = Thread.currentThread();
        }

        @Override
        protected void onRunCancelled() {
            cancelled = true;
        }
    }

    @Test
    public void fragmentTaskRunsBehindItsProgressDialogAndDeliversOnTheUiThread() {
        TargetActivity activity = Robolectric.buildActivity(TargetActivity.class).setup().get();
        Task task = new Task();

        task.startFromActivity(activity.getFragmentManager(), Target.class, "Working");
        Host.idleUntil(() -> task.worker != null, 5000);
        ProgressDialog dialog = (ProgressDialog) ShadowDialog.getLatestDialog();
        // getMessage returns a CharSequence, so contentEquals compares the text rather than the
        // object.
        Host.idleUntil(() -> "half way".contentEquals(shadowOf(dialog).getMessage()), 5000);
        task.release.countDown();
        Host.idleUntil(() -> task.finishedOn != null, 5000);

        assertSame(activity, task.finishedOn);
        // The result must arrive on a different thread from the one that did the work.
        assertNotSame(task.worker, task.finishedThread);
        assertFalse(dialog.isShowing());

        // A second run in which the dialog is cancelled before the worker is released; the test
        // expects onRunCancelled to run and onRunFinished never to run.
        Task cancelled = new Task();
        cancelled.startFromActivity(activity.getFragmentManager(), Target.class, "Working");
        Host.idleUntil(() -> cancelled.worker != null, 5000);
        ShadowDialog.getLatestDialog().cancel();
        cancelled.release.countDown();
        Host.idleUntil(() -> cancelled.cancelled, 5000);
        assertNull(cancelled.finishedOn);
    }

    @Test
    public void destinationsAndAirlinesGoToTheirStringsAndBack() {
        // Each entry is written as code, comma, name, semicolon, the last one included: D1/Rome
        // and D2/Paris give "D1,Rome;D2,Paris;".
        ArrayList<Destination> places = new ArrayList<>(List.of(new Destination("D1", "Rome"), new Destination("D2", "Paris")));
        String text = Destination.serializeToString(places);
        assertEquals("D1,Rome;D2,Paris;", text);
        assertEquals(List.of("Rome", "Paris"), Destination.getPlaces(Destination.deserializeFromString(text)));
        // An entry that lacks its name makes the whole string fail with null instead of giving a
        // partial list.
        assertNull(Destination.deserializeFromString("D1,Rome;D2"));

        String airlines = Airline.serializeToString(List.of(new Airline("A1", "Alpha")));
        assertEquals("A1,Alpha;", airlines);
        assertEquals(List.of("Alpha"), Airline.getAirlines(Airline.deserializeFromString(airlines)));
        assertNull(Airline.deserializeFromString("A1"));
    }

    @Test
    public void dateLayoutCapsItsWidthAndLengthLayoutForcesIt() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        android.util.DisplayMetrics dm = activity.getResources().getDisplayMetrics();
        // One third of the screen width after subtracting 55 dp converted to pixels: at 320 px and
        // 160 dpi, (320 - 55) / 3 = 88.
        int third = (dm.widthPixels - (int) (55 * (dm.densityDpi / 160f))) / 3;
        int wide = View.MeasureSpec.makeMeasureSpec(third * 2, View.MeasureSpec.EXACTLY);
        int narrow = View.MeasureSpec.makeMeasureSpec(third / 2, View.MeasureSpec.EXACTLY);
        int any = View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED);

        DateLayout date = new DateLayout(activity);
        date.measure(wide, any);
        // Offered twice the third, DateLayout caps itself at the third.
        assertEquals(third, date.getMeasuredWidth());
        date.measure(narrow, any);
        // Offered less, it keeps the smaller width, so the third is only an upper bound.
        assertEquals(third / 2, date.getMeasuredWidth());

        LengthLayout length = new LengthLayout(activity);
        length.measure(narrow, any);
        // LengthLayout takes the full third even when given half of it.
        assertEquals(third, length.getMeasuredWidth());
    }

    @Test
    public void debugCallShowsTheThankYouScreen() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();

        // Called with no view; the test expects the thank-you fragment to replace whatever
        // main_container showed.
        main.onXxxDebug(null);
        Host.idleUntil(() -> main.getFragmentManager().findFragmentById(R.id.main_container) instanceof ThankYouFragment, 5000);

        assertTrue(main.findViewById(R.id.buttonNewSearch).isShown());
    }

    @Test
    public void circleLayerCentresOnTheScreen() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        CircleLayer circle = new CircleLayer(activity, null);

        // The circle is drawn on a 10 by 10 bitmap, yet its centre is expected at the middle of
        // the screen, so the centre comes from the display metrics and not from the canvas size.
        circle.draw(new Canvas(Bitmap.createBitmap(10, 10, Bitmap.Config.ARGB_8888)));

        DisplayMetrics dm = activity.getResources().getDisplayMetrics();
        assertEquals(dm.widthPixels / 2, circle.getCircleCenterX());
        assertEquals(dm.heightPixels / 2, circle.getCircleCenterY());
    }

    @Test
    public void monthYearPickerTitlesTheExpiryAndHandsOnTheChosenDate() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        Calendar march = Calendar.getInstance();
        march.set(2027, Calendar.MARCH, 15);
        Bundle arguments = new Bundle();
        // The picker's starting date travels in the arguments bundle as a serializable Calendar.
        arguments.putSerializable(MonthYearDatePickerDialogFragment.KEY_ACTUAL_DATE, march);
        MonthYearDatePickerDialogFragment picker = new MonthYearDatePickerDialogFragment();
        picker.setArguments(arguments);
        // A lambda cannot assign to locals, so the listener writes into this array; a year of 0 in
        // chosen[0] means the listener has not run yet.
        int[] chosen = new int[3];
        picker.setOnDateSetListener((view, year, month, day) -> {
            chosen[0] = year;
            chosen[1] = month;
            chosen[2] = day;
        });

        picker.show(activity.getFragmentManager(), "expiry");
        // show() only queues the transaction; executing it here creates the dialog so that
        // getDialog returns it.
        activity.getFragmentManager().executePendingTransactions();
        MonthYearDatePickerDialog dialog = (MonthYearDatePickerDialog) picker.getDialog();
        String hint = activity.getString(R.string.payment_credit_card_expiration_date_hint);
        // The title is the hint followed by the month and the two-digit year of the starting date.
        assertEquals(hint + " 03/27", shadowOf(dialog).getTitle().toString());

        dialog.getDatePicker().updateDate(2028, Calendar.NOVEMBER, 1);
        // Moving the picker rewrites the title at once.
        assertEquals(hint + " 11/28", shadowOf(dialog).getTitle().toString());

        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Host.idleUntil(() -> chosen[0] != 0, 5000);
        // The listener receives the picker's year, month and day as they were set.
        assertArrayEquals(new int[] {2028, Calendar.NOVEMBER, 1}, chosen);
    }
}
