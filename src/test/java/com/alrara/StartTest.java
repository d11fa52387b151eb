/*
 * Checks the app's start under Robolectric: SplashActivity opens MainActivity on its own after at
 * least three seconds, or within two seconds of a tap on its image. MainActivity shows the flight
 * form and a currency spinner in the action bar, listing every currency code with the saved one
 * selected.
 */
package com.alrara;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.Spinner;

import com.alrara.system.CurrencyManager;
import com.alrara.ui.MainActivity;
import com.alrara.ui.SplashActivity;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

/** The splash screen and the main screen it opens. */
@RunWith(RobolectricTestRunner.class)
public class StartTest {

    @Rule
    public final Host.Server server = new Host.Server();

    @Test
    public void splashOpensMainActivityAfterItsWait() {
        // The clock starts before the splash is built, so the three-second check covers its whole
        // wait.
        long start = System.currentTimeMillis();
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        ShadowActivity shadow = shadowOf(splash);

        Host.idleUntil(() -> shadow.peekNextStartedActivity() != null, 10000);

        assertTrue(System.currentTimeMillis() - start >= 3000);
        assertEquals(MainActivity.class.getName(), shadow.getNextStartedActivity().getComponent().getClassName());
        // The splash finishes itself, so Back cannot return to it.
        assertTrue(splash.isFinishing());
    }

    @Test
    public void tapOnSplashImageOpensMainActivityAtOnce() throws Exception {
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        ShadowActivity shadow = shadowOf(splash);
        // let the wait start sleeping, then tap
        Host.idleUntil(() -> true, 0);
        // The sleep lets the splash's waiting start before the click.
        Thread.sleep(300);
        long start = System.currentTimeMillis();

        splash.findViewById(R.id.imageViewSplash).performClick();
        Host.idleUntil(() -> shadow.peekNextStartedActivity() != null, 10000);

        // A tap must cut the wait short; two seconds is well under the three-second wait.
        assertTrue(System.currentTimeMillis() - start < 2000);
        Intent next = shadow.getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
    }

    @Test
    public void mainScreenShowsTheFormAndTheSavedCurrency() {
        // CZK saved, no rate fetched yet in this process
        CurrencyManager.getInstance().setCurrency("CZK", 0);
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // The check waits because the action bar's currency view may appear only after setup
        // returns.
        Host.idleUntil(() -> main.getWindow().getDecorView().findViewById(R.id.action_currency) != null, 5000);

        assertNotNull(main.findViewById(R.id.main_container).findViewById(R.id.textViewFlightFrom));
        // the action view of the options menu's currency item, in the action bar
        Spinner currency = main.getWindow().getDecorView().findViewById(R.id.action_currency);
        String[] codes = main.getResources().getStringArray(R.array.currency_codes);
        // The spinner offers exactly one entry per currency code in the resources.
        assertEquals(codes.length, currency.getCount());
        // The saved currency is selected even though no rate for it has been fetched.
        assertEquals("CZK", currency.getSelectedItem());
    }
}
