package com.marswin89.marsdaemon;

import android.app.Application;
import android.content.Context;
import android.util.Log;

/**
 * Stand-in for the marsdaemon keep-alive library's Application: on attach it calls
 * attachBaseContextByDaemon and reads getDaemonConfigurations, logging the process pairs; it
 * starts no processes (on a device the library would watch them).
 */
public abstract class DaemonApplication extends Application {
    @Override
    protected final void attachBaseContext(Context base) {
        super.attachBaseContext(base);
        attachBaseContextByDaemon(base);
        DaemonConfigurations configurations = getDaemonConfigurations();
        if (configurations != null) {
            log(configurations.persistentConfig);
            log(configurations.daemonAssistantConfig);
        }
    }

    private static void log(DaemonConfigurations.DaemonConfiguration config) {
        Log.i("DaemonApplication", config.processName + ": " + config.serviceName + ", " + config.receiverName);
    }

    public void attachBaseContextByDaemon(Context base) {
    }

    protected abstract DaemonConfigurations getDaemonConfigurations();
}
