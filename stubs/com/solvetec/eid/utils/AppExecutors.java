// Stand-in for the outside SIM-channel SDK that com.solvetec.eid.manager wraps (not served by any
// registry): a plain stand-in with only the members the project calls, opening the SIM's eID applet
// over OMAPI.
package com.solvetec.eid.utils;

import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.Executors;

public class AppExecutors {
    private static final AppExecutors INSTANCE = new AppExecutors();
    private final ScheduledExecutorService scheduledExecutor = Executors.newSingleThreadScheduledExecutor();

    public static AppExecutors getAppExecutors() {
        return INSTANCE;
    }

    public void postScheduledExecutorThread(Runnable runnable) {
        scheduledExecutor.execute(runnable);
    }
}
