/*
 * Runs a flight query on a background thread and polls the server until a response reports done,
 * feeding each response into the shared data model. onStartCommand cancels any running worker and
 * starts a new one. Each poll parses the results, fetches details for newly found airline and
 * airport codes, and notifies bound listeners. Clients bind to register listeners and to check
 * whether reading has finished. On failure the data model is cleared, listeners are told reading
 * finished, and a toast is posted to the main thread.
 */
package com.alrara.service;

import android.app.Activity;
import android.app.Service;
import android.content.Intent;
import android.os.Binder;
import android.os.Handler;
import android.os.IBinder;

import com.alrara.connectivity.ServerCalls;
import com.alrara.datamodel.AirlineDetail;
import com.alrara.datamodel.AirportDetail;
import com.alrara.datamodel.DataModelSingleton;
import com.alrara.datamodel.FlightQuery;
import com.alrara.system.ExceptionHandler;
import com.alrara.system.AlraRaException;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;

public class ServerApiService extends Service {

	private static final String FLIGHT_QUERY_KEY = "FLIGHT_QUERY_KEY";

	private final IBinder binder = new ServerApiBinder();
	// Iterated on the worker thread while the main thread adds and removes listeners.
	private CopyOnWriteArrayList<ServerApiListener> listeners = new CopyOnWriteArrayList<ServerApiListener>();

	/**
	 * Created in onStartCommand, which runs on the main thread, so runnables posted from the
	 * worker run there.
	 */
	private Handler mHandler;
	/**
	 * Volatile because the worker thread writes it while binder callers read it.
	 */
	private volatile boolean dataReadingFinished;

	private Worker workerThread;

	public interface ServerApiListener {
		public void onDataUpdated();

		public void onDataReadingFinished();
	}

	public static void startService(Activity activity, FlightQuery flightQuery) {
		Intent intent = new Intent(activity, ServerApiService.class);
		intent.putExtra(FLIGHT_QUERY_KEY, flightQuery);
		activity.startService(intent);
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		mHandler = new Handler();
		FlightQuery flightQuery = (FlightQuery) intent.getSerializableExtra(FLIGHT_QUERY_KEY);
		// The old worker stops at its next cancel check, which comes after its current sleep or at
		// its end.
		if (null != workerThread) {
			workerThread.cancel();
		}
		workerThread = new Worker(flightQuery);
		new Thread(workerThread).start();
		return Service.START_NOT_STICKY;
	}

	@Override
	public IBinder onBind(Intent intent) {
		return binder;
	}

	public class ServerApiBinder extends Binder {
		/**
		 * Synchronized so the contains check and the add happen together, keeping each listener
		 * registered only once.
		 */
		public synchronized void addListener(ServerApiListener listener) {
			if (!listeners.contains(listener)) {
				listeners.add(listener);
			}
		}

		public synchronized void removeListener(ServerApiListener listener) {
			listeners.remove(listener);
		}

		public boolean isDataReadingFinished() {
			return ServerApiService.this.dataReadingFinished;
		}
	}

	/**
	 * Runs on the worker thread, so listeners must switch threads themselves before touching the
	 * UI.
	 */
	private void callListenersOnDataUpdate() {
		for (ServerApiListener l : listeners) {
			l.onDataUpdated();
		}
	}

	private void callListenersOnDataReadingFinished() {
		for (ServerApiListener l : listeners) {
			l.onDataReadingFinished();
		}
	}

	private class Worker implements Runnable {

		private FlightQuery flightQuery;
		private volatile boolean cancel = false;

		public Worker(FlightQuery flightQuery) {
			this.flightQuery = flightQuery;
		}

		public void cancel() {cancel = true;}

		@Override
		public void run() {
			// Reset on each run so callers see reading as unfinished while the new query polls.
			dataReadingFinished = false;

			try {
				String requestId = ServerCalls.queryCreateRequest(flightQuery.getOriginCodes(), flightQuery.getDestinationCodes(), flightQuery.getOutboundDate(), flightQuery
						.getOutboundDate(), flightQuery.getInboundDate(), flightQuery
						.getInboundDate(), flightQuery.isPlusMinusDays(), flightQuery.isOneWay());

				boolean done = false;
				while (!done) {
					try { // wait before polling for results
						// Every poll waits 3000 ms first, including the first one after the
						// request is created.
						Thread.sleep(3000);
					} catch (InterruptedException e) {
						// ignore
					}

					if (cancel) {break;}

					String response = ServerCalls.queryGetResults(requestId);
					InputStream stream = null;

					try {
						stream = new ByteArrayInputStream(response.getBytes("UTF-8"));
					} catch (UnsupportedEncodingException e) {
						// Should not happen...
					}

					// A new parser per poll, so the found code sets hold only segments that were
					// new in this response.
					QueryResponseParser parser = new QueryResponseParser();
					done = parser.start(stream, flightQuery.isOneWay());

					// Details are fetched before listeners are notified, so the data model already
					// holds them when listeners run.
					detailsForCodes(parser.getFoundAirlineCodes(), parser.getFoundAirportCodes());

					callListenersOnDataUpdate();
				}

				// A cancelled worker ends without notifying and leaves the finished state to its
				// replacement.
				if (!cancel) {
					callListenersOnDataReadingFinished();
					dataReadingFinished = true;
				}

			} catch (final AlraRaException e) {
				// A cancelled worker leaves the data model and the finished state to the new query.
				if (cancel) {return;}

				DataModelSingleton.getInstance().cleanDataModel();

				callListenersOnDataReadingFinished();
				dataReadingFinished = true;

				// The toast must be shown on the main thread, so it is posted through the handler.
				mHandler.post(new Runnable() {
					@Override
					public void run() {
						ExceptionHandler.showToastAlert(getApplicationContext(), e);
					}

				});
			}

		}

		/**
		 * Downloads details for the given codes from the webservice and stores them in the data model.
		 * 
		 * @param airlineCodes
		 *            codes we want details to
		 * @param airportCodes
		 *            codes we want details to
		 */
		private void detailsForCodes(Set<String> airlineCodes, Set<String> airportCodes) throws AlraRaException {
			Map<String, AirportDetail> airports = DataModelSingleton.getInstance().getAirportDetails();
			// An empty set skips the server call.
			if (!airportCodes.isEmpty()) {
				for (AirportDetail detail : ServerCalls.getAirportDetails(airportCodes)) {
					airports.put(detail.getCode(), detail);
				}
			}

			Map<String, AirlineDetail> airlines = DataModelSingleton.getInstance().getAirlineDetails();
			if (!airlineCodes.isEmpty()) {
				for (AirlineDetail detail : ServerCalls.getAirlineDetails(airlineCodes)) {
					airlines.put(detail.getCode(), detail);
				}
			}

		}

	}
}
