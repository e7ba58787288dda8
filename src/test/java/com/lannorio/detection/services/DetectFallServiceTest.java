/*
 * Tests DetectFallService. Each test starts the service with one stored mode and a calibration,
 * feeds timed accelerometer samples through the shadow sensor manager, and advances the main
 * looper. In these samples a y value of 1 is free fall and a later rise in y is the impact. The
 * tests check the fall notification with id 2, the posts that reach the HTTPS rule, the sound
 * played in mode 4, the alive ping, the watchdog's wake lock, re-registration after the screen
 * goes off, and cleanup on low memory and destroy.
 */
package com.lannorio.detection.services;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.media.MediaPlayer;
import android.os.Looper;
import android.os.PowerManager;

import com.lannorio.detection.AppRes;
import com.lannorio.detection.R;
import com.lannorio.detection.ServerStandIn;
import com.lannorio.detection.activitis.CalibrationFlowActivity;
import com.lannorio.detection.utils.Prefs;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowPowerManager;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class DetectFallServiceTest {
    @Rule
    public ServerStandIn server = new ServerStandIn();
    private Application app;
    private SensorManager sensorManager;
    private Sensor accelerometer;
    private NotificationManager notifications;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        sensorManager = (SensorManager) app.getSystemService(Context.SENSOR_SERVICE);
        // The accelerometer is added before each start so the service has a sensor to register
        // with.
        accelerometer = ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER);
        shadowOf(sensorManager).addSensor(accelerometer);
        notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        Prefs.put("imei_key", "1234");
    }

    /** Starts the service with the one mode on (by code) and the calibration. */
    private ServiceController<DetectFallService> start(int modeCode, float calibration) {
        // The helper writes only "mode_<code>" as true, with the calibration in Prefs, before the
        // service starts and reads them.
        app.getSharedPreferences("shared_prefs_data", Context.MODE_PRIVATE).edit().putBoolean("mode_" + modeCode, true).commit();
        Prefs.put("calibratedR", calibration);
        return Robolectric.buildService(DetectFallService.class).create().startCommand(0, 1);
    }

    private void sample(long millis, float x, float y) {
        shadowOf(sensorManager).sendSensorEventToListeners(SensorEventBuilder.newBuilder().setSensor(accelerometer)
                .setValues(new float[]{x, y, 0f}).setTimestamp(millis * 1_000_000).build());
    }

    /** Free fall from start for length ms in 25 ms steps, then a sample whose y jumps by jump. */
    private void fall(long start, long length, float jump) {
        // For example, fall(10_000, 350, 30f) sends samples at 10000, 10025 and so on up to 10350
        // ms, then one at 10360 with y equal to 31.
        for (long t = start; t <= start + length; t += 25) {
            sample(t, 0f, 1f);
        }
        sample(start + length + 10, 0f, 1f + jump);
    }

    /** Whether a fall notification was shown since the last call. */
    private boolean fallNotified() {
        boolean shown = shadowOf(notifications).getNotification(2) != null;
        // Cancelling the notification means the next call sees only a fall notified after this
        // one.
        notifications.cancel(2);
        return shown;
    }

    private void idle(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    @Test
    public void fallIsNotifiedPingedAndLogged() throws Exception {
        DetectFallService service = start(0, 20f).get();
        Notification running = shadowOf(service).getLastForegroundNotification();
        assertEquals("Fall detection service is running", shadowOf(running).getContentTitle());

        fall(10_000, 350, 30f);
        Notification fall = shadowOf(notifications).getNotification(2);
        assertEquals("A fall has been detected", shadowOf(fall).getContentTitle());
        assertEquals(CalibrationFlowActivity.class.getName(),
                shadowOf(shadowOf(fall.contentIntent).getSavedIntent()).getIntentClass().getName());
        assertEquals("1234", server.takeJson("/fall-down/falldown").getString("Imei"));

        idle(3_000);
        // After 3 s of looper time the log post has arrived; its "log" field holds a JSON array as
        // a string, so it is parsed twice.
        JSONObject log = new JSONArray(server.takeJson("/falldown-log").getString("log")).getJSONObject(0);
        assertEquals("1234", log.getString("imei"));
        assertEquals(20.0, log.getDouble("calibration"), 0);
        for (String key : new String[]{"currentR", "x", "y", "z", "timeStamp", "status"}) {
            assertTrue(key, log.has(key));
        }
        // The logged time ends in 10360, the time in ms of the impact sample sent by fall(10_000,
        // 350, 30f).
        assertTrue(log.getString("timeStamp").endsWith("10360"));
    }

    @Test
    public void onlyFreeFallOver100msIsLogged() throws Exception {
        start(0, 20f);
        // Free-fall samples spanning 100 ms produce no log, while samples spanning 125 ms do.
        fall(10_000, 100, 9f);
        idle(3_000);
        // This waits only 1 s for a post that must not come, instead of the 30 s takeRequest
        // allows.
        assertNull(server.server.takeRequest(1, TimeUnit.SECONDS));

        fall(20_000, 125, 9f);
        idle(3_000);
        assertNotNull(server.takeJson("/falldown-log"));

        // The next free fall is timed from its own start.
        fall(30_000, 0, 9f);
        idle(3_000);
        assertNull(server.server.takeRequest(1, TimeUnit.SECONDS));
    }

    @Test
    public void impactNeedsFreeFallOver300msAJumpOverTheCalibrationShareAndA5sWindow() {
        start(0, 40f);
        // With calibration 40, a free fall of exactly 300 ms is not enough even with a large jump;
        // after 325 ms a jump of 27 is too small and 29 is enough.
        fall(10_000, 300, 40f);
        assertFalse(fallNotified());
        fall(20_000, 325, 27f);
        assertFalse(fallNotified());
        fall(30_000, 325, 29f);
        assertTrue(fallNotified());
        // The fall at 34 s comes 4 s after the notified fall at 30 s and is suppressed; the one at
        // 40 s, 10 s after it, is notified again.
        fall(34_000, 325, 29f);
        assertFalse(fallNotified());
        fall(40_000, 325, 29f);
        assertTrue(fallNotified());

        // A new start with calibration 25 moves the limit, so a jump of 19 fails and 21 passes.
        start(0, 25f);
        fall(50_000, 325, 19f);
        assertFalse(fallNotified());
        fall(60_000, 325, 21f);
        assertTrue(fallNotified());
    }

    @Test
    public void breakTheIcePlaysOneAlarmSoundASecondAfterFreeFallOver400ms() {
        List<MediaPlayer> players = new ArrayList<>();
        // Each player reports a 300 ms sound, and the list records every player the service
        // creates.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(300, 0));
        ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(player));
        start(4, 20f);

        // Samples from 10000 to 10400 ms span exactly 400 ms and start nothing; the sample at
        // 10425 crosses the limit and creates one player.
        for (long t = 10_000; t <= 10_400; t += 25) {
            sample(t, 0f, 1f);
        }
        assertTrue(players.isEmpty());
        sample(10_425, 0f, 1f);
        assertEquals(1, players.size());
        List<Integer> sounds = List.of(AppRes.RawRes.a_ha_moment, AppRes.RawRes.chirpy,
                AppRes.RawRes.glass_breaking, AppRes.RawRes.martian_gun, AppRes.RawRes.reload);
        assertTrue(sounds.contains(shadowOf(players.get(0)).getSourceResId()));
        assertEquals(ShadowMediaPlayer.State.STARTED, shadowOf(players.get(0)).getState());

        // Free fall that continues to 11000 ms must not start a second sound.
        for (long t = 10_450; t <= 11_000; t += 25) {
            sample(t, 0f, 1f);
        }
        assertEquals(1, players.size());
        // After the 300 ms sound the player must be in END, which it reaches only once it has been
        // released.
        idle(300);
        assertEquals(ShadowMediaPlayer.State.END, shadowOf(players.get(0)).getState());
    }

    @Test
    public void alivePingAfter60sOfSamplesAndTheWatchdogWakesTheScreenWithoutSamples() throws Exception {
        // Recorded wake locks are cleared so that the latest one found belongs to this service.
        ShadowPowerManager.clearWakeLocks();
        start(0, 20f);
        PowerManager.WakeLock wakeLock = null;
        // The watchdog runs on its own timer thread, so the test polls in real time, up to 50
        // times every 100 ms, for the lock with the service's tag.
        for (int i = 0; i < 50 && wakeLock == null; i++) {
            Thread.sleep(100);
            PowerManager.WakeLock latest = ShadowPowerManager.getLatestWakeLock();
            wakeLock = latest != null && "fallDetection:DetectFallTag".equals(shadowOf(latest).getTag()) ? latest : null;
        }
        assertNotNull(wakeLock);
        // The flags, read by reflection, must ask for a dim screen that is woken when the lock is
        // taken.
        assertEquals(PowerManager.SCREEN_DIM_WAKE_LOCK | PowerManager.ACQUIRE_CAUSES_WAKEUP,
                (int) ReflectionHelpers.getField(wakeLock, "mFlags"));
        // The lock is held once and already released, so the screen is only woken briefly.
        assertEquals(1, shadowOf(wakeLock).getTimesHeld());
        assertFalse(wakeLock.isHeld());

        sample(9_000, 0f, 9.8f);
        // The two samples are 60,001 ms apart in sensor time, which triggers the alive ping
        // without any looper time passing.
        sample(69_001, 0f, 9.8f);
        assertEquals("Android", server.takeJson("/fall-down/ping").getString("Os"));
    }

    @Test
    public void screenOffRegistersTheAccelerometerAgain60sLater() {
        DetectFallService service = start(0, 20f).get();
        app.sendBroadcast(new Intent(Intent.ACTION_SCREEN_OFF));
        // idle(0) delivers the broadcast, and the test then removes the listener itself, so the
        // later checks see only what the service registers again.
        idle(0);
        sensorManager.unregisterListener(service);

        // At 59 s the listener is still absent; at 60 s the service has registered for the
        // accelerometer again.
        idle(59_000);
        assertFalse(shadowOf(sensorManager).hasListener(service));
        idle(1_000);
        assertTrue(shadowOf(sensorManager).hasListener(service, accelerometer));

        // A stop within the 60 s stays a stop.
        app.sendBroadcast(new Intent(Intent.ACTION_SCREEN_OFF));
        idle(0);
        // onLowMemory within the 60 s stops sensor use, and the pending re-registration must not
        // undo that stop.
        service.onLowMemory();
        idle(60_000);
        assertFalse(shadowOf(sensorManager).hasListener(service));
    }

    @Test
    public void lowMemoryAndDestroyStopTheSensorAndPostTheSilentPushEvent() throws Exception {
        String event = "event: " + app.getString(R.string.pw_send_silent_push);
        // Threads are recorded before the start, so the service's new Timer- thread, its watchdog,
        // can be told apart from those that already existed.
        Set<Thread> threads = Thread.getAllStackTraces().keySet();
        ServiceController<DetectFallService> service = start(0, 20f);
        Thread watchdog = Thread.getAllStackTraces().keySet().stream()
                .filter(thread -> !threads.contains(thread) && thread.getName().startsWith("Timer-")).findFirst().get();
        service.get().onLowMemory();
        assertFalse(shadowOf(sensorManager).hasListener(service.get()));
        // Each stop writes the silent-push event line once, so low memory gives one line and
        // destroy gives a second.
        assertEquals(1, ShadowLog.getLogsForTag("Pushwoosh").stream().filter(log -> log.msg.equals(event)).count());

        // A new start command registers the listener again after low memory.
        service.startCommand(0, 2);
        assertTrue(shadowOf(sensorManager).hasListener(service.get()));
        service.destroy();
        assertFalse(shadowOf(sensorManager).hasListener(service.get()));
        assertEquals(2, ShadowLog.getLogsForTag("Pushwoosh").stream().filter(log -> log.msg.equals(event)).count());
        // The service's wakeLock field, read by reflection, must not be held after destroy.
        assertFalse(((PowerManager.WakeLock) ReflectionHelpers.getField(service.get(), "wakeLock")).isHeld());
        // join waits up to 1 s for the watchdog thread, which must have ended after destroy.
        watchdog.join(1_000);
        assertFalse(watchdog.isAlive());
    }
}
