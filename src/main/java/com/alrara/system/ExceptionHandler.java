/*
 * Turns an AlraRaException into a long toast, logging the exception through L before mapping its
 * reason to a string resource.
 */
package com.alrara.system;

import android.content.Context;
import android.widget.Toast;

import com.alrara.R;

public class ExceptionHandler {
	private static final String TAG = "ExceptionHandler";

	public static void showToastAlert(Context context, int resId) {
		// Resolves the text through the given context, so resId must name a string resource.
		Toast.makeText(context, context.getText(resId), Toast.LENGTH_LONG).show();
	}

	public static void showToastAlert(Context context, AlraRaException e) {
		logException(e);
		int errorMessageRid;
		
		// Any reason other than the three listed falls through to the generic unknown-error
		// message.
		switch(e.getReason()) {
			case INTERNAL_PROBLEM:
				errorMessageRid = R.string.error_internal_problem;
				break;
			case NETWORK_PROBLEM:
				errorMessageRid = R.string.error_network_problem;
				break;
			case WRONG_DATA_FROM_SERVER:
				// data from the server are not correct - for example parsing problem
				errorMessageRid = R.string.error_wrong_data_from_server;
				break;
			default:
				errorMessageRid = R.string.error_unknown;
				break;
		}
		showToastAlert(context, errorMessageRid);
	}
	
	public static void logException(AlraRaException e) {
		L.w(TAG, e);
	}
}
