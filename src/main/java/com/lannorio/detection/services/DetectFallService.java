/*
 * Runs as a sticky foreground service that reads the accelerometer and turns each sample into
 * free-fall and impact decisions. onSensorChanged routes every sample by the enabled modes.
 * processSample keeps rolling buffers, tracks free-fall time through trackFreeFall, and checks the
 * latest axis jump against the stored calibration; a confirmed impact raises a local notification
 * and a server report. handleBeepSample plays a sound after a long free fall, and it shares
 * freeFallStart and freeFallDuration with the impact path. Samples only arrive after
 * onStartCommand registers the listener, which also loads the modes and sound ids that both
 * handlers read.
 */
package com.lannorio.detection.services;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.app.TaskStackBuilder;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.media.MediaPlayer;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.PowerManager;
import android.support.annotation.Nullable;
import android.support.v4.app.NotificationCompat;
import android.text.TextUtils;

import com.lannorio.detection.App;
import com.lannorio.detection.AppRes;
import com.lannorio.detection.R;
import com.lannorio.detection.activitis.CalibrationFlowActivity;
import com.lannorio.detection.callback.NetworkCallback;
import com.lannorio.detection.model.DetectionMode;
import com.lannorio.detection.utils.AppUtils;
import com.lannorio.detection.utils.DebugLog;
import com.lannorio.detection.utils.DetectionController;
import com.lannorio.detection.utils.NetworkClient;
import com.lannorio.detection.utils.Prefs;
import com.lannorio.detection.utils.SensorRegistrar;
import com.google.gson.JsonObject;
import com.pushwoosh.inapp.PushwooshInApp;

import java.io.IOException;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Random;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.TimeUnit;

import okhttp3.Call;
import okhttp3.MediaType;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class DetectFallService extends Service implements SensorEventListener {
    private SensorManager sensorManager;
    private long lastBeepTime = 0;
    /**
     * Free fall lasting longer than this arms the wait for an impact, and the same span bounds how
     * long after an impact samples are checked.
     */
    private final int impactFreeFallMillis = 300;
    /**
     * In the beep path, free fall must last longer than this before a sound plays.
     */
    private final int beepFreeFallMillis = 400;
    MediaPlayer alarmPlayer;
    /**
     * Sensor-time millis of the first free-fall sample in the current run; 0 means no run is in
     * progress.
     */
    private long freeFallStart = 0;
    private long freeFallDuration;
    /**
     * Free fall longer than this sets fallDetected, which schedules a log upload.
     */
    private final long minFreeFallMillis = 100;
    private int[] soundIds;
    private Field[] soundFields;
    /**
     * Set at most once per detection window; a handler clears it after three seconds and uploads
     * the log.
     */
    private boolean fallDetected = false;
    private PowerManager.WakeLock wakeLock;
    NetworkClient httpClient;
    /**
     * The buffers below are filled in lockstep, one entry per processed sample, and each is capped
     * at SAMPLES_SIZE, so the same index refers to the same sample in every list.
     */
    private ArrayList<Float> xValues = new ArrayList<>();
    private ArrayList<Float> yValues = new ArrayList<>();
    private ArrayList<Float> zValues = new ArrayList<>();
    private ArrayList<Float> magnitudes = new ArrayList<>();
    private ArrayList<Long> timestamps = new ArrayList<>();
    /**
     * The entry added for a sample holds the debug text gathered while the previous sample was
     * processed, because debugLog is appended before the new sample is evaluated.
     */
    private ArrayList<String> statusLog = new ArrayList<>();
    private String debugLog = "";
    private long fallResetTime;
    /**
     * Reference magnitude loaded from preferences, or -1 when none is stored; impact thresholds
     * scale with it.
     */
    private float calibration;
    /**
     * Armed by a long free fall, then consumed by the first sample that is no longer in free fall.
     */
    private boolean impactPending = false;
    private long impactTime = 0;
    private long realImpactTime = 0;
    /**
     * Wall-clock time of the last sensor event of any type; the watchdog compares it to detect
     * stalled delivery.
     */
    private long lastSensorTime;
    private boolean sensorRegistered;
    /**
     * Indexed by each DetectionMode code and reloaded on every start command.
     */
    private DetectionMode[] modes;
    private Timer watchTimer;

    @Nullable
    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onCreate() {
        super.onCreate();

        sensorManager = (SensorManager) getSystemService(SENSOR_SERVICE);
        PowerManager pm = (PowerManager) this.getSystemService(Context.POWER_SERVICE);
        this.wakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, DetectFallService.class.getName());
        // With reference counting off, repeated acquire calls from repeated start commands still
        // need only one release.
        wakeLock.setReferenceCounted(false);
        httpClient = App.instance.getHelper();

        // Unregistered in onDestroy; it re-registers the sensor a minute after the screen turns
        // off.
        registerReceiver(screenOffReceiver, new IntentFilter(Intent.ACTION_SCREEN_OFF));
        startWatchdog();
    }

    /**
     * The timer fires every two minutes, starting 100 ms after creation, on the timer's own
     * thread. It posts a "Sensor off" event when no ping has been sent for more than ten minutes.
     * If no sensor event has come in for 120000 ms, it briefly turns the screen on with a wake
     * lock.
     */
    private void startWatchdog() {
        watchTimer = new Timer();
        watchTimer.scheduleAtFixedRate(new TimerTask() {
            @Override
            public void run() {
                // lastPingMillis stays 0 until the first processed sample, so no event is posted
                // before sampling starts.
                if (lastPingMillis > 0 && System.currentTimeMillis() - lastPingMillis > 10 * 60 * 1000) {
                    PushwooshInApp.getInstance().postEvent("Sensor off");
                }
                if (System.currentTimeMillis() - lastSensorTime > 120000) {
                    PowerManager pm = (PowerManager) getSystemService(Context.POWER_SERVICE);
                    // ACQUIRE_CAUSES_WAKEUP turns the screen on when the lock is acquired; it is
                    // released straight away, so only that wake-up is wanted.
                    PowerManager.WakeLock wl = pm.newWakeLock(PowerManager.SCREEN_DIM_WAKE_LOCK
                            | PowerManager.ACQUIRE_CAUSES_WAKEUP, "fallDetection:DetectFallTag");
                    wl.acquire();
                    wl.release();
                }
            }

        }, 100, 2 * 60 * 1000);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A partial wake lock keeps the CPU running with the screen off so that samples keep
        // arriving. It is not counted, so one release in onDestroy frees it.
        wakeLock.acquire();

        // Loaded here rather than in onCreate, so mode changes are picked up on the next start
        // command.
        modes = AppUtils.loadModes(this);

        // Every public field of the raw resource class is read as an int resource id; a field that
        // fails to read leaves 0 in its slot.
        soundFields = AppRes.RawRes.class.getFields();
        soundIds = new int[soundFields.length];
        for (int i = 0; i < soundFields.length; i++) {
            try {
                soundIds[i] = soundFields[i].getInt(null);
            } catch (IllegalArgumentException e) {
                e.printStackTrace();
            } catch (IllegalAccessException e) {
                e.printStackTrace();
            }
        }

        // Runs on every start command and promotes the service to the foreground under
        // notification id 1.
        showForegroundNotification();

        calibration = Prefs.getFloat("calibratedR", -1);
        //register sensor
        if (!sensorRegistered) {
            SensorRegistrar.registerSensor(sensorManager, this, sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER), 0);
            sensorRegistered = true;
        }
        // START_STICKY asks the system to recreate the service after it is killed.
        return START_STICKY;
    }

    private long lastAlarmTime;

    /**
     * Sounds are throttled to at most one per second of wall-clock time.
     */
    private void playAlarm() {
        if (System.currentTimeMillis() - lastAlarmTime > 1000) {
            lastAlarmTime = System.currentTimeMillis();
            int soundIndex = new Random().nextInt(soundIds.length - 1);
            // Each play gets its own player, and the completion listener releases it once the
            // sound ends.
            alarmPlayer = MediaPlayer.create(this, soundIds[soundIndex]);
            alarmPlayer.setOnCompletionListener(MediaPlayer::release);
            alarmPlayer.start();
        }
    }

    @Override
    public void onSensorChanged(SensorEvent event) {
        // This is updated before the type check, so any event counts as proof that the sensor is
        // alive.
        lastSensorTime = System.currentTimeMillis();
        if (event.sensor.getType() != Sensor.TYPE_ACCELEROMETER) {
            return;
        }

        // PARTY and NORMAL share one pipeline; BREAK_THE_ICE runs independently and can handle the
        // same sample too.
        if (modes[DetectionMode.PARTY.getCode()].isEnabled() || modes[DetectionMode.NORMAL.getCode()].isEnabled()) {
            processSample(event);
        }

        if (modes[DetectionMode.BREAK_THE_ICE.getCode()].isEnabled()) {
            handleBeepSample(event);
        }

    }


    /**
     * Each buffer is joined into one comma-separated string. On a JSONException the object built
     * so far is returned.
     */
    private JSONObject buildLogJson() {
        JSONObject logObj = new JSONObject();
        try {
            logObj.put("imei", Prefs.getString("imei_key"));
            logObj.put("calibration", calibration);
            logObj.put("currentR", joinFloats(magnitudes));
            logObj.put("x", joinFloats(xValues));
            logObj.put("y", joinFloats(yValues));
            logObj.put("z", joinFloats(zValues));
            logObj.put("timeStamp", joinLongs(timestamps));
            logObj.put("status", joinStrings(statusLog));
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return logObj;
    }

    /**
     * Euclidean length of the acceleration vector: a phone at rest reads about 9.8 m/s², and a
     * phone in free fall reads close to 0.
     */
    private float magnitude(float x, float y, float z) {
        return (float) Math.sqrt(Math.pow(x, 2) + Math.pow(y, 2) + Math.pow(z, 2));
    }

    /**
     * Returns impactTime, which is nonzero for one second after a free fall longer than 300 ms
     * ends. Example: free fall starts at 1000 and reaches 1350 (350 > 300, so impactPending is
     * set); the next non-free-fall sample at 1360 sets impactTime to 1360. On a run's first sample
     * only freeFallStart is set, so the duration stays 0.
     */
    private long trackFreeFall(long sampleMillis, float x, float y, float z) {
        if (classifyFreeFall(x, y, z) == 1) {
            if (freeFallStart > 0) {
                freeFallDuration = sampleMillis - freeFallStart;
            } else {
                freeFallStart = sampleMillis;
            }
            debugLog += "|free fall: " + freeFallDuration;
            if (freeFallDuration > minFreeFallMillis && !fallDetected) {
                fallDetected = true;
                // The delay lets the buffers collect three more seconds of samples after the fall
                // before sendFallLog uploads them.
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        fallDetected = false;
                        sendFallLog();
                    }
                }, 3000);

            }

            if (freeFallDuration > impactFreeFallMillis) {
                // This also pushes back the beep path, which ignores samples within one second of
                // lastBeepTime.
                lastBeepTime = sampleMillis;
                debugLog += "|waiting for impact";
                impactPending = true;
            }
        } else {
            debugLog += "|no free fall";
            freeFallStart = 0;
            freeFallDuration = 0;
            if (impactPending)
            {
                impactPending = false;
                impactTime = sampleMillis;
                debugLog += "|Impact!!";
                // After one second the impact window closes and trackFreeFall returns 0 again.
                new Handler().postDelayed(new Runnable() {
                           @Override
                           public void run() {
                               freeFallStart = 0;
                               impactTime = 0;
                               debugLog += "|Impact release";
                           }
                       }, 1000);
            }
        }
        return impactTime;
    }


    private long confirmImpact(long sampleMillis, float x, float y, float z) {
        // The allowed jump is calibration times factor. Example: with calibration 40 the factor is
        // 0.7, so a single-axis rise must exceed 28 m/s²; calibrations under 30 use 0.8.
        float factor = 0.7f;
        if (calibration < 30)
            factor = 0.8f;
        if (isRealImpact(xValues, yValues, zValues, factor)) {
            realImpactTime = sampleMillis;
            debugLog += "|real impact";
            notifyFall(sampleMillis);
        } else {
            debugLog += "|not real impact";
        }
        return realImpactTime;
    }

    private boolean inFreeFall;

    private void processSample(SensorEvent event) {
        float x = event.values[0];
        float y = event.values[1];
        float z = event.values[2];
        // Sensor timestamps are in nanoseconds and are converted to millis; all windows in this
        // path use this clock, not wall-clock time.
        long sampleMillis = toMillis(event.timestamp);

        //first time initialization.
        if (lastPingTime == 0) {
            lastPingTime = sampleMillis;
            lastPingMillis = System.currentTimeMillis();
        }

        //send alive signal as part of watchdog.
        if (sampleMillis - lastPingTime > 60 * 1000) {
            lastPingTime = sampleMillis;
            String url;
            if (App.isDebug)
                url = "Https://dev.service.example/fall-down/ping";
            else
                url = "Https://service.example/fall-down/ping";
            lastPingMillis = System.currentTimeMillis();
            sendPing(url);
        }

        appendFloat(xValues, x);
        appendFloat(yValues, y);
        appendFloat(zValues, z);
        appendLong(timestamps, sampleMillis);
        appendFloat(magnitudes, magnitude(x, y, z));
        appendString(statusLog, debugLog);

        // Cleared so the text gathered while evaluating this sample is stored with the next one.
        debugLog = "";

        // True only while impactTime is set and this sample is within 300 ms of it. Example: an
        // impact at 5000 means samples up to 5299 are checked; when impactTime is 0, the left side
        // stays larger.
        if (sampleMillis - impactFreeFallMillis < trackFreeFall(sampleMillis, x, y, z)) {
            debugLog += "|impactLogic";
            confirmImpact(sampleMillis, x, y, z);
        }

        if (fallDetected && fallResetTime > 0 && sampleMillis > fallResetTime + 3000) {
            fallDetected = false;
            fallResetTime = 0;
            sendFallLog();
        }

    }

    /**
     * At this size each buffer drops its oldest entry before adding a new one, so the logs keep
     * the latest 1200 samples.
     */
    private final long SAMPLES_SIZE = 1200;

    /**
     * Keeps the list at SAMPLES_SIZE entries at most; remove(0) on an ArrayList shifts every
     * remaining entry down by one.
     */
    private void appendFloat(ArrayList<Float> sensorData, float value) {

        if (sensorData.size() >= SAMPLES_SIZE) {
            sensorData.remove(0);
            sensorData.add(value);
        } else {
            sensorData.add(value);
        }
    }

    /**
     * Example: [1.0, 2.5] becomes "1.0, 2.5".
     */
    private String joinFloats(ArrayList<Float> values) {
        return TextUtils.join(", ", values);
    }

    private void appendLong(ArrayList<Long> sensorData, long value) {

        if (sensorData.size() >= SAMPLES_SIZE) {
            sensorData.remove(0);
            sensorData.add(value);
        } else {
            sensorData.add(value);
        }
    }

    private String joinLongs(ArrayList<Long> values) {
        return TextUtils.join(", ", values);
    }

    private void appendString(ArrayList<String> sensorData, String value) {

        if (sensorData.size() >= SAMPLES_SIZE) {
            sensorData.remove(0);
            sensorData.add(value);
        } else {
            sensorData.add(value);
        }
    }

    private String joinStrings(ArrayList<String> values) {
        return TextUtils.join(", ", values);
    }

    /**
     * Truncates: 1999999 ns becomes 1 ms.
     */
    private static long toMillis(long nanos) {
        return TimeUnit.MILLISECONDS.convert(nanos, TimeUnit.NANOSECONDS);
    }

    @Override
    public void onAccuracyChanged(Sensor sensor, int accuracy) {

    }

    private long lastPingTime;
    private long lastPingMillis;

    /**
     * Samples within one second of lastBeepTime are skipped entirely, so neither a free-fall start
     * nor a reset is recorded during that second. Free-fall timing works as in trackFreeFall, but
     * with a 400 ms threshold. Each sound restarts the quiet second.
     */
    private void handleBeepSample(SensorEvent event) {
        float[] values = event.values;
        if (lastBeepTime + 1000 < toMillis(event.timestamp)) {
            if (classifyFreeFall(values[0], values[1], values[2]) == 1) {
                if (freeFallStart > 0) {
                    freeFallDuration = toMillis(event.timestamp) - freeFallStart;
                } else {
                    freeFallStart = toMillis(event.timestamp);
                }
                inFreeFall = true;
                if (freeFallDuration > beepFreeFallMillis) {
                    playAlarm();
                    lastBeepTime = toMillis(event.timestamp);
                }
            } else {
                inFreeFall = false;
                freeFallStart = 0;
                freeFallDuration = 0;
            }
        }
    }


    // a total acceleration below 4 counts as free fall
    private int classifyFreeFall(float x, float y, float z) {
        // The result is 1 or 0 and callers compare it to 1. Example: a magnitude of 2.0 gives 1,
        // while 9.8 at rest gives 0.
        float threshold = 4.0f;
        if (Math.abs(magnitude(x, y, z)) < threshold) {
            return 1;
        }
        return 0;
    }

    /**
     * The same device-description body serves both the periodic alive ping and the fall report;
     * only the URL differs.
     */
    private void sendPing(String url) {
        JsonObject jsonObject = new JsonObject();
        jsonObject.addProperty("Model", Build.MODEL);
        jsonObject.addProperty("Manufacturer", Build.MANUFACTURER);
        jsonObject.addProperty("OsVersion", Build.VERSION.SDK_INT);
        jsonObject.addProperty("Os", "Android");
        jsonObject.addProperty("Imei", Prefs.getString("imei_key"));
        RequestBody body = RequestBody.create(MediaType.parse("application/json; charset=utf-8"), jsonObject.toString());
        Request request = new Request.Builder()
                .url(url)
                .post(body)
                .build();
        postRequest("pingFallDetection", request);
    }

    /**
     * Success and failure are only written to the debug log; nothing else reacts to the result.
     */
    private void postRequest(String requestName, Request request) {
        httpClient.sendRequest(requestName, request, new NetworkCallback() {
            @Override
            public void onFailure(Call call, IOException e) {
                DebugLog.debug("DetectFallService", "post failed: " + e.getMessage());
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                DebugLog.debug("DetectFallService", "post success: " + ((response != null) ? response.message() : ""));
            }

            @Override
            public void onResponseReceived(Response response) throws IOException {
                DebugLog.debug("DetectFallService", "post respose fail: " + ((response != null) ? response.message() : ""));
            }
        });
    }

    /**
     * Needs at least 13 buffered samples. It compares the newest value with the one before on x,
     * then y, then z, and the first rise above calibration times factor wins. Only increases
     * count, because the difference is signed. Example: x going from 2.0 to 35.0 with calibration
     * 40 and factor 0.7 gives 33 > 28, so the result is true. x.size() indexes all three lists
     * because they are filled in lockstep.
     */
    private boolean isRealImpact(ArrayList<Float> x, ArrayList<Float> y, ArrayList<Float> z, double factor) {
        if (x == null || x.size() == 0) {
            return false;
        }
        if (x.size() - 12 >= 1) {
            if (exceedsThreshold(x.get(x.size() - 1) - x.get(x.size() - 2), calibration, factor) == 1) {
                debugLog += "|REAL IMPACT!!!!|" + x.get(x.size() - 1) + ">>" + x.get(x.size() - 2) + "|logX";
                return true;
            } else if (exceedsThreshold(y.get(x.size() - 1) - y.get(x.size() - 2), calibration, factor) == 1) {
                debugLog += "|REAL IMPACT!!!!|" + y.get(x.size() - 1) + ">>" + y.get(x.size() - 2) + "|logY";
                return true;
            } else if (exceedsThreshold(z.get(x.size() - 1) - z.get(x.size() - 2), calibration, factor) == 1) {
                debugLog += "|REAL IMPACT!!!!|" + z.get(x.size() - 1) + ">>" + z.get(x.size() - 2) + "|logZ";
                return true;
            } else {
                debugLog += "|NOT IMPACT!!!";
                return false;
            }
        }
        return false;
    }

    /**
     * Strictly greater: a value exactly equal to calibrationR times ratio returns 0.
     */
    private int exceedsThreshold(double valueToCheck, double calibrationR, double ratio) {
        if (valueToCheck > calibrationR * ratio) {
            return 1;
        }
        return 0;
    }

    /**
     * Sensor-time millis of the last fall notification, used to throttle repeats.
     */
    private long lastNotifyTime;

    /**
     * The single log object is wrapped in an array, and that array's text becomes the string value
     * of the "log" property.
     */
    private void sendFallLog() {
        JSONArray array = new JSONArray();
        array.put(buildLogJson());

        JsonObject jsonObject = new JsonObject();
        jsonObject.addProperty("log", array.toString());

        RequestBody body = RequestBody.create(MediaType.parse("application/json; charset=utf-8"), jsonObject.toString());
        Request request = new Request.Builder()
                .url("Https://dev.service.example/falldown-log")
                .post(body)
                .build();
        postRequest("fallDownLog", request);
    }

    /**
     * Ignores calls within five seconds of sensor time of the previous notification. Example:
     * after a notification at 10000, a call at 14000 returns early and one at 15000 goes through.
     */
    public void notifyFall(long sampleMillis) {
        long timeWin = 5000;
        if (lastNotifyTime + timeWin > sampleMillis) {
            return;
        }
        lastNotifyTime = sampleMillis;

        NotificationManager notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);

        // The id of the channel.
        String channelId = "channel-0222";

        // Notification channels exist only from Android O on; re-creating an existing channel with
        // the same id does not create a duplicate.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel(channelId, "Channel Name", NotificationManager.IMPORTANCE_HIGH);
            notificationManager.createNotificationChannel(channel);
        }
        Uri soundUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
        // Create an explicit intent for an Activity in your app
        Intent resultIntent = new Intent(this, CalibrationFlowActivity.class);
        resultIntent.putExtra("is_fall_local_push", true);
// The stack builder object will contain an artificial back stack for the
// started Activity.
// This ensures that navigating backward from the Activity leads out of
// your application to the Home screen.
        TaskStackBuilder stackBuilder = TaskStackBuilder.create(this);
        stackBuilder.addNextIntentWithParentStack(resultIntent);
// Gets a PendingIntent containing the entire back stack
        PendingIntent resultPendingIntent =
                stackBuilder.getPendingIntent(0, PendingIntent.FLAG_UPDATE_CURRENT);
        Notification notification = new NotificationCompat.Builder(this, channelId)
                .setSmallIcon(R.mipmap.ic_launcher)
                .setContentTitle("A fall has been detected")
                .setContentIntent(resultPendingIntent)
                .setAutoCancel(true)
                .setSound(soundUri)
                .setContentText("click here to run a test")
                .build();
        // Id 2 replaces any earlier fall notification and stays separate from the foreground
        // notification's id 1.
        notificationManager.notify(2, notification);
        String url;
        if (App.isDebug)
            url = "Https://dev.service.example/fall-down/falldown";
        else
            url = "Https://service.example/fall-down/falldown";
        // The fall report reuses the ping body, so it carries the same device fields.
        sendPing(url);
        // Only PARTY mode forwards the fall to the controller.
        if (modes[DetectionMode.PARTY.getCode()].isEnabled()) {
            DetectionController.getInstance().handleFall();
            DetectionController.getInstance().reportFall();
        }
    }

    /**
     * Also used by onStartCommand to satisfy the foreground requirement. Its intent and extra
     * match the fall notification, and the text differs for one manufacturer.
     */
    public void showForegroundNotification() {
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
            NotificationChannel chan = new NotificationChannel("my_channel_01",
                    "test", NotificationManager.IMPORTANCE_DEFAULT);
            NotificationManager manager = (NotificationManager) getSystemService(
                    Context.NOTIFICATION_SERVICE);
            manager.createNotificationChannel(chan);
        }
        Intent resultIntent = new Intent(this, CalibrationFlowActivity.class);
        resultIntent.putExtra("is_fall_local_push", true);
        TaskStackBuilder stackBuilder = TaskStackBuilder.create(this);
        stackBuilder.addNextIntentWithParentStack(resultIntent);
        PendingIntent resultPendingIntent =
                stackBuilder.getPendingIntent(0, PendingIntent.FLAG_UPDATE_CURRENT);
        String text = "Click here to open app";
        if (Build.MANUFACTURER.equalsIgnoreCase("Xiaomi")) {
            text = "Click here to fix issues";
        }
        Notification notification = new NotificationCompat.Builder(this, "my_channel_01")
                .setContentTitle("Fall detection service is running")
                .setSmallIcon(R.mipmap.fall_detection_silhouette)
                .setContentIntent(resultPendingIntent)
                .setContentText(text)
                .build();
        // FLAG_NO_CLEAR keeps the user from swiping the notification away.
        notification.flags |= Notification.FLAG_NO_CLEAR;
        super.startForeground(1, notification);
    }

    @Override
    public void onLowMemory() {
        // The listener stays unregistered until the next start command, because the screen-off
        // reset returns early while sensorRegistered is false.
        stopDetection();
        super.onLowMemory();
    }

    public BroadcastReceiver screenOffReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent.getAction() == null)
                return;
            if (intent.getAction().equals(Intent.ACTION_SCREEN_OFF)) {
                // Sixty seconds after the screen turns off, the accelerometer listener is
                // registered again, unless detection was stopped in the meantime.
                new Handler().postDelayed(() -> resetSensor(), 60000);
            }
        }

        private void resetSensor() {
            // The early return keeps a service whose detection was stopped from registering again.
            if (!sensorRegistered)
                return;
            SensorRegistrar.unregisterSensor(sensorManager, DetectFallService.this, sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER));
            SensorRegistrar.registerSensor(sensorManager, DetectFallService.this, sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER), 0);

        }
    };

    @Override
    public void onDestroy() {
        // Detection stops before the wake lock is released, so no sample arrives without the CPU
        // kept awake.
        stopDetection();
        wakeLock.release();
        watchTimer.cancel();
        unregisterReceiver(screenOffReceiver);
        super.onDestroy();
    }

    private void stopDetection() {
        if (sensorRegistered) {
            SensorRegistrar.unregisterSensor(sensorManager, this, sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER));
            sensorRegistered = false;
        }
        // This event is posted on every call, even when the listener was already unregistered.
        PushwooshInApp.getInstance().postEvent(getString(R.string.pw_send_silent_push));
    }

}
