/*
 * Stores the application context in a static field when the process starts; getContext returns
 * null if it is called before onCreate has run.
 */
package com.jalvilin.btcontrolmonitor;

import android.app.Application;
import android.content.Context;

// Keeps the application context for code that has no Context of its own (MyToast, MainActivity).
public class MyApplication extends Application {
    private static Context context;

    @Override
    public void onCreate() {
        super.onCreate();
        context = getApplicationContext();
    }

    public static Context getContext() {
        return context;
    }
}
