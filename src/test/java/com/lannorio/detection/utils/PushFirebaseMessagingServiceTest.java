/*
 * Drives PushFirebaseMessagingService.onMessageReceived with data messages and checks when it
 * starts DetectFallService: only for the silent-push key from resources, only once fallDetectionOn
 * is set in Prefs, and not while the ActivityManager lists the service as running. It also checks
 * that every message, whether it starts the service or not, is handed to PushwooshFcmHelper.
 */
package com.lannorio.detection.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.Application;
import android.content.ComponentName;
import android.content.Context;

import com.google.firebase.messaging.RemoteMessage;
import com.lannorio.detection.R;
import com.lannorio.detection.services.DetectFallService;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

import java.util.Collections;

@RunWith(RobolectricTestRunner.class)
public class PushFirebaseMessagingServiceTest {
    private Application app;
    private PushFirebaseMessagingService push;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        push = Robolectric.buildService(PushFirebaseMessagingService.class).create().get();
    }

    private void receive(String key) {
        push.onMessageReceived(new RemoteMessage.Builder("app@fcm").addData(key, "1").build());
    }

    private long messagesHandedToThePushHelper() {
        // Counts the lines PushwooshFcmHelper logs, one per message; the prefix leaves out
        // PushwooshInApp's event lines, which share the tag.
        return ShadowLog.getLogsForTag("Pushwoosh").stream().filter(log -> log.msg.startsWith("message received")).count();
    }

    @Test
    public void silentPushRestartsDetectionOnlyWhenItIsOnAndNotRunning() {
        String silentPush = app.getString(R.string.silent_push_woosh);
        receive(silentPush);
        assertNull(shadowOf(app).getNextStartedService());

        Prefs.put("fallDetectionOn", true);
        receive("other");
        assertNull(shadowOf(app).getNextStartedService());
        receive(silentPush);
        // getNextStartedService removes the intent it returns, so the later null check sees only
        // new starts.
        assertEquals(DetectFallService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());

        ActivityManager.RunningServiceInfo running = new ActivityManager.RunningServiceInfo();
        running.service = new ComponentName(app, DetectFallService.class);
        // Robolectric's ActivityManager now lists DetectFallService as running.
        shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE)).setServices(Collections.singletonList(running));
        receive(silentPush);
        assertNull(shadowOf(app).getNextStartedService());
        // Four messages were received, the ignored ones included.
        assertEquals(4, messagesHandedToThePushHelper());
    }
}
