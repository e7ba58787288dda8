/*
 * Application subclass that runs once per process: it stores itself in a static field, sets up the
 * shared preferences in private mode, starts crash reporting when not in debug, and registers for
 * push notifications. getHelper builds one NetworkClient on first use and returns it after that.
 */
package com.lannorio.detection;

import android.app.Application;
import android.content.Context;
import android.support.annotation.NonNull;

import com.crashlytics.android.Crashlytics;
import com.lannorio.detection.utils.DebugLog;
import com.lannorio.detection.utils.NetworkClient;
import com.lannorio.detection.utils.Prefs;
import com.pushwoosh.Pushwoosh;
import com.pushwoosh.exception.RegisterForPushNotificationsException;
import com.pushwoosh.function.Callback;
import com.pushwoosh.function.Result;

import io.fabric.sdk.android.Fabric;

public class App extends Application {
    /**
     * Assigned in onCreate; stays null until the application object has been created.
     */
    public static App instance;
    private NetworkClient helper;

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;
        Prefs.init(this, Context.MODE_PRIVATE);

        initCrashlytics();
        initPushwoosh();
    }

    private void initCrashlytics() {
        // isDebug defaults to false, so crash reporting starts unless the flag is set true before
        // onCreate runs.
        if (!isDebug) {
            Fabric.with(this, new Crashlytics());
        }
    }

    private void initPushwoosh() {
        Pushwoosh.getInstance().registerForPushNotifications(new Callback<String, RegisterForPushNotificationsException>() {
            @Override
            public void process(@NonNull Result<String, RegisterForPushNotificationsException> result) {
                // The outcome is only logged; neither success nor failure changes app state.
                if (result != null) {
                    DebugLog.debug("initPushWoosh", "result:" + result.isSuccess());
                }
            }
        });
    }

    public NetworkClient getHelper() {
        // The first call builds the client from instance, and later calls reuse it, so this must
        // not be called before onCreate has set instance.
        if (helper == null) {
            helper = new NetworkClient(instance);
        }

        return helper;
    }

    /**
     * Also read by CalibrationFlowActivity to choose between the dev and production ping
     * endpoints.
     */
    public static boolean isDebug;

}
