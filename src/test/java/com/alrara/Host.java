package com.alrara;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import java.time.Duration;
import java.util.function.BooleanSupplier;

import stubserver.FlightServer;

/**
 * The host's part of a test: the server stand-in on a free port with the app pointed at it, and
 * running the main looper until something the app does in the background has happened.
 */
public final class Host {

    private Host() {
    }

    public static FlightServer startServer() throws Exception {
        FlightServer server = FlightServer.start(0);
        System.setProperty("alrara.server", server.url());
        return server;
    }

    public static void stopServer(FlightServer server) {
        System.clearProperty("alrara.server");
        server.stop();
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
