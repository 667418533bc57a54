// Stand-in for the Titanium SDK (the host program, served by no registry): the app's Application.
package org.appcelerator.titanium;

import android.app.Application;

public class TiApplication extends Application {

    private static TiApplication instance;

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;
    }

    public static TiApplication getInstance() {
        return instance;
    }
}
