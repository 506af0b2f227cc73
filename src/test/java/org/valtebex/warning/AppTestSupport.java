package org.valtebex.warning;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import java.util.concurrent.Callable;

/** Test support shared by the job tests: the server stand-in in-process, and waiting for its answers. */
public final class AppTestSupport {

    private AppTestSupport() {
    }

    /** Starts the server stand-in (once), forgets what earlier tests stored, and points the app at it. */
    public static String startServer() throws Exception {
        String base = backend.Main.start();
        backend.Main.reset();
        System.setProperty("org.valtebex.server", base);
        return base;
    }

    /** Runs the main looper until the condition holds (answers arrive from OkHttp's threads), at most 10 s. */
    public static void waitFor(Callable<Boolean> condition) throws Exception {
        long end = System.currentTimeMillis() + 10000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.call()) return;
            if (System.currentTimeMillis() > end) throw new AssertionError("timed out waiting");
            Thread.sleep(20);
        }
    }

    /** Lets pending answers reach the main thread when there is nothing visible to wait for. */
    public static void settle() throws Exception {
        for (int i = 0; i < 25; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        shadowOf(Looper.getMainLooper()).idle();
    }
}
