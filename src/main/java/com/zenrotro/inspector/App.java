/*
 * Sets up WorkManager by hand at process start with a default configuration, before any component
 * asks for it.
 */
package com.zenrotro.inspector;

import android.app.Application;

import androidx.work.Configuration;
import androidx.work.WorkManager;

public class App extends Application {

    @Override
    public void onCreate() {
        super.onCreate();
        WorkManager.initialize(this, new Configuration.Builder().build());// для заданий из push сообщений
    }
}
