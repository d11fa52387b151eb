/*
 * Shows a splash layout while a background task waits SPLASH_TIME_OUT milliseconds, then starts
 * MainActivity and finishes itself. Tapping the splash image interrupts the wait, so the switch
 * happens early. Analytics start and stop are reported in onStart and onStop.
 */
package com.alrara.ui;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import com.google.analytics.tracking.android.EasyTracker;
import com.alrara.R;
import com.alrara.system.AsyncBackgroundFragmentTask;

public class SplashActivity extends Activity {
	
    /** Duration of wait **/
    private static int SPLASH_TIME_OUT = 3000;	
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_splash);

		final BgTask splashTask = new BgTask();
		splashTask.startFromActivity(getFragmentManager(), SplashActivity.class);

		// user can click on splash screen to interrupt waiting
		findViewById(R.id.imageViewSplash).setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				splashTask.interrupt();
			}
		});
	}

	@Override
	protected void onStart() {
		super.onStart();
		
		EasyTracker.getInstance().activityStart(this);
	}

	@Override
	protected void onStop() {
		super.onStop();
		
		EasyTracker.getInstance().activityStop(this);
	}

	/*
	 * Background task that waits out the splash time, then opens the main activity
	 * */
	private static class BgTask extends AsyncBackgroundFragmentTask<SplashActivity>{
		
		/**
		 * Set on the background thread and read on the UI thread by interrupt, so it is volatile.
		 */
		private volatile Thread sleepingThread;

		@Override
		protected void runInBackground() {
			long startTime = System.currentTimeMillis();
			// Timeout minus the time elapsed since startTime: 3000 minus 0 ms leaves 3000 ms to
			// sleep.
			long restTime = SPLASH_TIME_OUT - (System.currentTimeMillis() - startTime);

			if (restTime > 0) {
				try {
					sleepingThread = Thread.currentThread();
					Thread.sleep(restTime);	
				} catch (InterruptedException e) {
					// wait interrupted
				}
			}
		}

		@Override
		protected void onRunFinished(SplashActivity activity) {
			// After completing background task Launch Main Activity
			Intent i = new Intent(activity, MainActivity.class);
			activity.startActivity(i);

			// close this activity
			activity.finish();
		}
		
		public void interrupt() {
			// Null until the sleep starts, so a tap before then does nothing.
			if (sleepingThread != null) {
				sleepingThread.interrupt();
			}
		}		
	}
}
