package com.ht.commons;

import android.app.Application;

/** The app's Application class, named in the manifest. */
public class AppContext extends Application {
    private static AppContext instance;

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;
    }

    public static AppContext get() {
        return instance;
    }
}
