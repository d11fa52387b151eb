/*
 * A process-wide singleton that polls flight status. startCheckingFlightStatus restarts loader id
 * 6. Each onLoadFinished passes the result to the registered listener and then arms a one-shot 15
 * s timer whose task restarts the same loader on the main thread, so the cycle repeats. init must
 * run first, because onCreateLoader uses the stored context and flights and FlightStatusLoader
 * reads the bag and person counts back from here. pause and stopCheckingFlightStatus both clear
 * mLoaderManager, which turns every later restart into a no-op until init supplies a manager
 * again. stopCheckingFlightStatus also cancels the pending timer.
 */
package com.rallerex.network;

import android.app.LoaderManager;
import android.content.Context;
import android.content.Loader;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import java.util.Timer;
import java.util.TimerTask;

public class FlightStatusManager implements LoaderManager.LoaderCallbacks<FlightStatusLoader.FlightStatus> {
    private static FlightStatusManager instance;

    private Context context = null;
    private LoaderManager mLoaderManager;
    private Timer mFlightStatusLoaderStartTimer;
    private TimerTask mFlightStatusLoaderStartTask;
    private FlightStatusListener mFlightStatusListener;
    private String mFlights;
    private String mBags;
    private String mPersons;
    private boolean mPaused = false;

    private FlightStatusManager() {
    }

    public static FlightStatusManager getInstance() {
        if (FlightStatusManager.instance == null) {
            FlightStatusManager.instance = new FlightStatusManager();
        }
        return FlightStatusManager.instance;
    }

    /**
     * This overload defaults to "0" bags and "1" person.
     */
    public void init(Context context, LoaderManager loaderManager, String flights) {
        this.context = context;
        mLoaderManager = loaderManager;
        mFlights = flights;
        mBags = "0";
        mPersons = "1";
    }

    public void init(Context context, LoaderManager loaderManager, String flights, String bags, String persons) {
        this.context = context;
        mLoaderManager = loaderManager;
        mFlights = flights;
        mBags = bags;
        mPersons = persons;
    }

    /**
     * Reads false after pause or stopCheckingFlightStatus, even if init was called earlier,
     * because both clear mLoaderManager.
     */
    public boolean isInit() {
        return this.context != null && this.mLoaderManager != null;
    }

    public void startCheckingFlightStatus() {
        mPaused = false;

        if (mLoaderManager != null) {
            // Restarting with the same id 6 replaces any existing loader, and onCreateLoader
            // builds a new one from the current fields.
            mLoaderManager.restartLoader(6, null, this);
        }
    }

    public void registerFlightStatusListener(FlightStatusListener flightStatusListener) {
        mFlightStatusListener = flightStatusListener;
    }

    public void unregisterFlightStatusListener() {
        mFlightStatusListener = null;
    }

    public void stopCheckingFlightStatus() {
        // Stops the loader only if it is actually running, then drops the manager and the pending
        // restart.
        if (mLoaderManager != null && mLoaderManager.getLoader(6) != null && mLoaderManager.getLoader(6).isStarted()) {
            mLoaderManager.getLoader(6).stopLoading();
        }
        mLoaderManager = null;

        cancelTimer();
        cancelTask();
    }

    private void startTimer() {
        // 15 000 ms, run once. resetTimer must be called first, because a cancelled Timer or
        // TimerTask cannot be scheduled again.
        long timeout = 1000 * 15;

        mFlightStatusLoaderStartTimer.schedule(mFlightStatusLoaderStartTask, timeout);
    }

    /**
     * Cancels and recreates both the Timer and the task, so only one restart is ever pending.
     */
    private void resetTimer() {
        cancelTimer();
        mFlightStatusLoaderStartTimer = new Timer();

        cancelTask();
        mFlightStatusLoaderStartTask = new TimerTask() {
            @Override
            public void run() {
                Log.i("FlightStatusManager", "Flight status loader has been started");
                // This runs on the timer thread, so the restart is handed to the main thread, where
                // the LoaderManager is used. While paused, the task only re-arms itself every
                // 15 s, so polling restarts within 15 s of resume().
                if (!FlightStatusManager.this.isPaused()) {
                    new Handler(Looper.getMainLooper()).post(new Runnable() {
                        @Override
                        public void run() {
                            restartLoader();
                        }
                    });
                } else {
                    resetTimer();
                    startTimer();
                }
            }
        };
    }

    private void cancelTimer() {
        if (mFlightStatusLoaderStartTimer != null) {
            mFlightStatusLoaderStartTimer.cancel();
            mFlightStatusLoaderStartTimer = null;
        }
    }

    private void cancelTask() {
        if (mFlightStatusLoaderStartTask != null) {
            mFlightStatusLoaderStartTask.cancel();
            mFlightStatusLoaderStartTask = null;
        }
    }

    private void restartLoader() {
        if (mLoaderManager != null) {
            mLoaderManager.restartLoader(6, null, this);
        }
    }

    @Override
    public Loader<FlightStatusLoader.FlightStatus> onCreateLoader(int id, Bundle args) {
        return new FlightStatusLoader(this.context, mFlights);
    }

    @Override
    public void onLoadFinished(Loader<FlightStatusLoader.FlightStatus> loader, FlightStatusLoader.FlightStatus flightStatus) {
        if (mFlightStatusListener != null) {
            mFlightStatusListener.onFlightStatusLoaded(flightStatus);
        }

        resetTimer();
        startTimer();
    }

    @Override
    public void onLoaderReset(Loader<FlightStatusLoader.FlightStatus> loader) {
    }

    public boolean isPaused() {
        return mPaused;
    }

    public void pause() {
        // Dropping the manager here means resume alone does not restart loading; init has to
        // provide a manager again.
        mPaused = true;
        mLoaderManager = null;
    }

    public void resume() {
        mPaused = false;
    }

    public String getBags() {
        return mBags;
    }

    public String getPersons() {
        return mPersons;
    }

    /**
     * Receives null when the request or parsing failed before a FlightStatus was created.
     */
    public interface FlightStatusListener {
        public void onFlightStatusLoaded(FlightStatusLoader.FlightStatus flightStatus);
    }
}
