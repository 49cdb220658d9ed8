/*
 * Keeps the process-wide application instance, set in onCreate, and a GpService handle that one
 * screen stores with setGpService and others read with getGpService. The handle stays null until
 * something sets it.
 */
package com.app;

import android.app.Application;

import com.gprinter.aidl.GpService;

/**
 * The application. It keeps the printer service that SelectPrinterActivity binds, for the other
 * screens.
 */
public class App extends Application {
    private static App sInstance;
    private GpService mGpService;

    @Override
    public void onCreate() {
        super.onCreate();
        sInstance = this;
    }

    public static App getInstance() {
        return sInstance;
    }

    public GpService getGpService() {
        return mGpService;
    }

    public void setGpService(GpService gpService) {
        mGpService = gpService;
    }
}
