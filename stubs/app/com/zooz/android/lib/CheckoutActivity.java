/*
 * Billing stand-in for Zooz's CheckoutActivity, which can't be had here. It takes no payment: it
 * answers unpaid (RESULT_CANCELED) and finishes. Only a test's own call to setAnswerPaidForTest
 * makes it answer paid (RESULT_OK).
 */
package com.zooz.android.lib;

import android.app.Activity;
import android.os.Bundle;

public class CheckoutActivity extends Activity {

    private static boolean answerPaid = false;

    /** For tests only. */
    public static void setAnswerPaidForTest(boolean paid) {
        answerPaid = paid;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setResult(answerPaid ? RESULT_OK : RESULT_CANCELED);
        finish();
    }
}
