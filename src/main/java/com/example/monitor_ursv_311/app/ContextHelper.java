package com.example.monitor_ursv_311.app;

import android.app.Application;
import android.content.Context;

/**
 * The application, named in the manifest: hands its context to code that has none of its own.
 */
public class ContextHelper extends Application {
    private static Context appContext;

    @Override
    public void onCreate() {
        super.onCreate();
        // Set only here, so getAppContext returns null until the application has been created.
        appContext = getApplicationContext();
    }

    public static Context getAppContext() {
        return appContext;
    }
}
