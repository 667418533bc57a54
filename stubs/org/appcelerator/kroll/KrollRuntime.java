// Stand-in for the Titanium SDK (the host program, served by no registry): whether the app's
// JavaScript runtime runs in this application process.
package org.appcelerator.kroll;

import org.appcelerator.titanium.TiApplication;

public final class KrollRuntime {

    private static TiApplication runningIn;

    private KrollRuntime() {
    }

    static void started() {
        runningIn = TiApplication.getInstance();
    }

    /** False in a process that runs without the app, such as a service started after boot. */
    public static boolean isInitialized() {
        return runningIn != null && runningIn == TiApplication.getInstance();
    }
}
