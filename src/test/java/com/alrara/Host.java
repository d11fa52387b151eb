package com.alrara;

import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Looper;

import com.alrara.connectivity.NetworkManager;
import com.alrara.service.ServerApiService;

import org.junit.rules.ExternalResource;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.function.BooleanSupplier;

import stubserver.FlightServer;

/**
 * The host's part of a test: the server stand-in on a free port with the app pointed at it, and
 * running the main looper until something the app does in the background has happened.
 */
public final class Host {

    private Host() {
    }

    /** The server stand-in on a free port for each test, with the app pointed at it. */
    public static class Server extends ExternalResource {
        private FlightServer server;

        @Override
        protected void before() throws Exception {
            server = FlightServer.start(0);
            System.setProperty(NetworkManager.SERVER_PROPERTY, server.url());
        }

        /** Lets the app's background tasks end first, so that none of them reaches the next test. */
        @Override
        protected void after() {
            ThreadPoolExecutor tasks = (ThreadPoolExecutor) AsyncTask.THREAD_POOL_EXECUTOR;
            idleUntil(() -> tasks.getActiveCount() == 0 && tasks.getQueue().isEmpty(), 30000);
            System.clearProperty(NetworkManager.SERVER_PROPERTY);
            server.stop();
        }

        /** Takes the server away while the app still points at it. */
        public void stop() {
            server.stop();
        }
    }

    /**
     * Creates the search service and lets bindService reach it, as Android would once the app
     * starts it; deliverStartedService then hands it each startService intent.
     */
    public static ServerApiService hostSearchService() {
        ServerApiService service = Robolectric.buildService(ServerApiService.class).create().get();
        shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindService(
                new ComponentName(RuntimeEnvironment.getApplication(), ServerApiService.class), service.onBind(null));
        return service;
    }

    public static boolean deliverStartedService(ServerApiService service) {
        Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        if (intent != null) {
            service.onStartCommand(intent, 0, 1);
        }
        return intent != null;
    }

    /** Runs the main looper until the condition holds, failing after the timeout. */
    public static void idleUntil(BooleanSupplier condition, long timeoutMs) {
        long end = System.currentTimeMillis() + timeoutMs;
        while (true) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            if (condition.getAsBoolean()) {
                return;
            }
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("not reached in " + timeoutMs + " ms");
            }
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }
}
