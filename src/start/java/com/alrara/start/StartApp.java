package com.alrara.start;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.alrara.connectivity.NetworkManager;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import stubserver.FlightServer;

/**
 * Starts the app in Robolectric the way Android does: the launcher activity of the manifest, then
 * each activity it starts. Prints the visible text of every screen and, where Robolectric can draw
 * on this machine, writes target/screen-N.png. The app talks to the server stand-in.
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {

    public static void main(String[] args) {
        // Native graphics are switched on only on x86-64 JVMs. Elsewhere Robolectric keeps its
        // default mode, and show skips the picture.
        if (System.getProperty("os.arch").matches("amd64|x86_64")) {
            System.setProperty("robolectric.graphicsMode", "NATIVE");
        }
        // JUnitCore honours @RunWith, so start runs inside Robolectric's environment. The exit
        // code is 0 only when the test passed.
        boolean ok = new JUnitCore().run(StartApp.class).wasSuccessful();
        System.exit(ok ? 0 : 1);
    }

    @Test
    public void start() throws Exception {
        // Port 0 lets the system pick a free port; url() reports the one actually used.
        FlightServer server = FlightServer.start(0);
        // Set before the first activity is built, so the address is already in place when the app
        // starts.
        System.setProperty(NetworkManager.SERVER_PROPERTY, server.url());
        System.out.println("server stand-in: " + server.url());

        Intent intent = RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName());
        // Stops after screen 2, or earlier when a screen starts no further activity within the
        // wait.
        for (int screen = 1; intent != null && screen <= 2; screen++) {
            @SuppressWarnings("unchecked")
            Class<? extends Activity> type = (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
            Activity activity = Robolectric.buildActivity(type, intent).setup().get();
            // Advances the main looper by 500 ms of simulated time, so work posted during setup
            // runs before the text is read.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
            show(screen, activity);
            intent = null;
            // Polls at most 100 times. Each round advances the looper 50 ms and also sleeps 50 ms
            // of real time, giving other threads about 5 seconds to finish work that leads to the
            // next activity.
            for (int waited = 0; waited < 100 && intent == null; waited++) {
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
                Thread.sleep(50);
                intent = shadowOf(activity).getNextStartedActivity();
            }
        }
        server.stop();
    }

    private static void show(int screen, Activity activity) {
        View decor = activity.getWindow().getDecorView();
        System.out.println("== screen " + screen + ": " + activity.getClass().getSimpleName());
        printText(decor);
        if (!"NATIVE".equals(System.getProperty("robolectric.graphicsMode"))) {
            System.out.println("(no picture: Robolectric draws only with NATIVE graphics, on x86 here)");
            return;
        }
        try {
            // Measures and lays out the decor at exactly 480x800, so drawing has a fixed size
            // whatever the window reports.
            decor.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                    View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
            decor.layout(0, 0, 480, 800);
            Bitmap bitmap = Bitmap.createBitmap(480, 800, Bitmap.Config.ARGB_8888);
            decor.draw(new Canvas(bitmap));
            File file = new File("target/screen-" + screen + ".png");
            try (FileOutputStream out = new FileOutputStream(file)) {
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
            }
            System.out.println("(picture: " + file + ")");
        } catch (Exception | LinkageError e) {
            System.out.println("(no picture: " + e + ")");
        }
    }

    private static void printText(View view) {
        // A hidden or gone view is skipped along with its whole subtree.
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView) {
            CharSequence text = ((TextView) view).getText();
            CharSequence hint = ((TextView) view).getHint();
            // Prints the text if there is any, otherwise the hint in brackets. Empty text with a
            // null hint prints nothing.
            if (text.length() > 0) {
                System.out.println("  " + text);
            } else if (hint != null) {
                System.out.println("  [" + hint + "]");
            }
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                printText(((ViewGroup) view).getChildAt(i));
            }
        }
    }
}
