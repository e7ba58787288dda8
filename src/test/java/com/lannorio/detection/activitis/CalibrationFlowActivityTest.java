/*
 * Drives CalibrationFlowActivity under Robolectric while the HTTPS rule records the app's posts.
 * The tests cover the device ping sent at start, the id stored with or without the phone-state
 * permission (handled through Dexter), a measurement fed with accelerometer events that repeats
 * until a stored calibration, the dialogs for each manufacturer, and the exit confirmation. State
 * is shared through Prefs and the main looper, so each test drains the looper after anything that
 * posts work.
 */
package com.lannorio.detection.activitis;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Looper;
import android.support.v7.app.AlertDialog;
import android.telephony.TelephonyManager;
import android.view.ViewGroup;
import android.widget.Switch;
import android.widget.TextView;

import com.karumi.dexter.DexterActivity;
import com.lannorio.detection.R;
import com.lannorio.detection.ServerStandIn;
import com.lannorio.detection.services.DetectFallService;
import com.lannorio.detection.utils.Prefs;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowSensor;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class CalibrationFlowActivityTest {
    @Rule
    public ServerStandIn server = new ServerStandIn();
    private Application app;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
    }

    /**
     * setup() takes the activity through creation to a resumed, visible state, so its first
     * fragment and any dialog shown at start already exist when this returns.
     */
    private CalibrationFlowActivity openFlow() {
        return Robolectric.buildActivity(CalibrationFlowActivity.class).setup().get();
    }

    private static String text(CalibrationFlowActivity flow, int id) {
        return ((TextView) flow.findViewById(id)).getText().toString();
    }

    private static String message(AlertDialog dialog) {
        return ((TextView) dialog.findViewById(android.R.id.message)).getText().toString();
    }

    /** Completes the device id's permission check that Dexter started. */
    private void answerPhoneStateCheck() {
        // Dexter asks for the permission from its own activity, so the check shows up as a started
        // activity that the test has to build itself.
        Intent request = shadowOf(app).getNextStartedActivity();
        assertEquals(DexterActivity.class.getName(), request.getComponent().getClassName());
        // The result reports the permission as not granted, because -1 is
        // PackageManager.PERMISSION_DENIED, which sends the flow down its fallback id path.
        Robolectric.buildActivity(DexterActivity.class, request).setup().get()
                .onRequestPermissionsResult(42, new String[]{Manifest.permission.READ_PHONE_STATE}, new int[]{-1});
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void startPingsTheServerStoresTheTelephonyIdAndShowsTheStartScreen() throws Exception {
        shadowOf((TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE)).setDeviceId("356938035643809");
        shadowOf(app).grantPermissions(Manifest.permission.READ_PHONE_STATE);
        CalibrationFlowActivity flow = openFlow();

        // The ping is read before Dexter's activity is built, which shows it is sent at start
        // without waiting for the permission outcome.
        JSONObject ping = server.takeJson("/fall-down/saveData");
        assertEquals(Build.MODEL, ping.getString("Model"));
        assertEquals(Build.MANUFACTURER, ping.getString("Manufacturer"));
        assertEquals(Build.VERSION.SDK_INT, ping.getInt("OsVersion"));
        assertEquals("Android", ping.getString("Os"));
        assertTrue(ping.has("Imei"));

        // The permission was granted beforehand, so building Dexter's activity completes the check
        // without a result call.
        Robolectric.buildActivity(DexterActivity.class, shadowOf(app).getNextStartedActivity()).setup();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("356938035643809", Prefs.getString("imei_key"));
        assertTrue(flow.findViewById(R.id.btnStartCalibration).isShown());
    }

    @Test
    public void deniedPhoneStateStoresTheFallbackIdAndACalibrationOpensFallDetectorActive() throws Exception {
        // A stored calibration makes the flow open on the result screen reading
        // fall_detector_active instead of the start button.
        Prefs.put("calibratedR", 40f);
        CalibrationFlowActivity flow = openFlow();
        answerPhoneStateCheck();

        String imei = Prefs.getString("imei_key");
        // The fallback id must have 16 characters and begin with "666"; its remaining characters
        // are not checked.
        assertEquals(16, imei.length());
        assertTrue(imei.startsWith("666"));
        assertEquals(app.getString(R.string.fall_detector_active), text(flow, R.id.tvResult));
        // The first flow's ping is taken and dropped, so the next takeJson reads the ping from the
        // second flow.
        server.takeRequest();
        openFlow();
        // The second flow must send the same id, so the fallback is read back from Prefs rather
        // than made again.
        assertEquals(imei, server.takeJson("/fall-down/saveData").getString("Imei"));
    }

    private int score(CalibrationFlowActivity flow) {
        // Every non-digit is stripped from the subtitle, so a text holding one number yields that
        // number.
        return Integer.parseInt(text(flow, R.id.tvResultSubtitleScore).replaceAll("\\D", ""));
    }

    /** One 5 s measurement whose strongest sample has the given peak on one axis. */
    private void measure(CalibrationFlowActivity flow, float peak) {
        // getDefaultSensor finds the accelerometer only because the calling test added one to the
        // shadow sensor manager beforehand.
        SensorManager sensorManager = (SensorManager) app.getSystemService(Context.SENSOR_SERVICE);
        Sensor accelerometer = sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
        shadowOf(sensorManager).sendSensorEventToListeners(SensorEventBuilder.newBuilder()
                .setSensor(accelerometer).setValues(new float[]{1f, -peak, 2f}).setTimestamp(1).build());
        // Five seconds of looper time let the measurement window close and post its result step.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        flow.getSupportFragmentManager().executePendingTransactions();
    }

    private void tryAgain(CalibrationFlowActivity flow) {
        assertEquals(app.getString(R.string.lets_try_again), text(flow, R.id.tvResult));
        flow.findViewById(R.id.btnFinishCalibration).performClick();
        flow.getSupportFragmentManager().executePendingTransactions();
    }

    @Test
    public void measurementRetriesUntilASecondPassingAttemptStoresTheCalibrationAndStartsDetection() {
        Prefs.put("imei_key", "1234");
        // Adds an accelerometer so that the shake step has a sensor to listen to and measure() can
        // send events to it.
        shadowOf((SensorManager) app.getSystemService(Context.SENSOR_SERVICE))
                .addSensor(ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER));
        ActivityController<CalibrationFlowActivity> controller = Robolectric.buildActivity(CalibrationFlowActivity.class).setup();
        CalibrationFlowActivity flow = controller.get();
        flow.findViewById(R.id.btnStartCalibration).performClick();
        flow.getSupportFragmentManager().executePendingTransactions();
        assertTrue(flow.findViewById(R.id.shakeDeviceAnim).isShown());
        // A pause, and leaving the app, start the 5 s anew.
        controller.pause().resume().pause().saveInstanceState(new Bundle()).stop();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        controller.restart().resume();

        measure(flow, 9.8f);
        // A rotation keeps the step that shows.
        flow = controller.recreate().get();
        // Three back-stack entries must survive recreation, so the restored stack still ends on
        // the result step.
        assertEquals(3, flow.getSupportFragmentManager().getBackStackEntryCount());
        // A peak of 9.8, about one g, must score between 1 and 10 and be offered a retry.
        assertTrue(score(flow) >= 1 && score(flow) <= 10);
        assertEquals(app.getString(R.string.fd_try_again), text(flow, R.id.btnFinishCalibration));
        tryAgain(flow);
        measure(flow, 20f);
        assertTrue(score(flow) >= 45 && score(flow) <= 65);
        assertFalse(Prefs.contains("calibratedR"));
        // After the 20 peak nothing is stored and the screen still asks to try again; only the 25
        // peak ends the flow.
        tryAgain(flow);
        measure(flow, 25f);

        assertEquals(app.getString(R.string.fall_detector_active), text(flow, R.id.tvResult));
        // The delta of 0 requires the stored calibration to equal the last peak exactly.
        assertEquals(25f, Prefs.getFloat("calibratedR", -1f), 0f);
        assertTrue(Prefs.getBoolean("fallDetectionOn", false));
        // On success the flow also turns detection on and starts DetectFallService, and a new
        // dashboard then shows the first mode row switched on.
        assertEquals(DetectFallService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
        HomePageActivity dashboard = Robolectric.buildActivity(HomePageActivity.class).setup().get();
        assertTrue(((Switch) ((ViewGroup) dashboard.findViewById(R.id.llSelectorContainer)).getChildAt(0)
                .findViewById(R.id.swMode)).isChecked());
    }

    @Test
    public void xiaomiGetsItsDialogAndInstructionsUntilTheVideoWasShown() throws Exception {
        ShadowBuild.setManufacturer("Xiaomi");
        Prefs.put("calibratedR", 40f);
        Prefs.put("imei_key", "1234");
        CalibrationFlowActivity flow = openFlow();

        // With a calibration and an id stored, opening the flow shows this manufacturer's dialog
        // over the result screen, and the result screen's instructions button is visible.
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(app.getString(R.string.xiaomi_show_video), message(dialog));
        assertTrue(flow.findViewById(R.id.btnShowInstructionsVideo).isShown());
        // The positive button starts InstructionsActivity, and the looper is drained so that the
        // start is recorded.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        Intent instructions = shadowOf(app).getNextStartedActivity();
        assertEquals(InstructionsActivity.class.getName(), instructions.getComponent().getClassName());

        InstructionsActivity video = Robolectric.buildActivity(InstructionsActivity.class, instructions).setup().get();
        // The expected URI uses the R.raw id, so the AppRes raw id must refer to the same
        // resource.
        assertEquals("android.resource://" + app.getPackageName() + "/" + R.raw.xiaomi_instructions,
                shadowOf((android.widget.VideoView) video.findViewById(R.id.vvInstructions)).getVideoURIString());

        // The count of shown dialogs stays the same when the flow opens again, so once
        // "show_video" is set no dialog follows, while the button remains.
        int shown = ShadowDialog.getShownDialogs().size();
        flow = openFlow();
        assertEquals(shown, ShadowDialog.getShownDialogs().size());
        assertTrue(flow.findViewById(R.id.btnShowInstructionsVideo).isShown());
    }

    @Test
    public void huaweiGetsItsLimitationDialog() {
        ShadowBuild.setManufacturer("HUAWEI");
        Prefs.put("calibratedR", 40f);
        Prefs.put("imei_key", "1234");
        CalibrationFlowActivity flow = openFlow();

        // For this manufacturer the dialog shows the limitations text, and the instructions button
        // stays hidden.
        assertEquals(app.getString(R.string.hauwei_limitaions), message((AlertDialog) ShadowDialog.getLatestDialog()));
        assertFalse(flow.findViewById(R.id.btnShowInstructionsVideo).isShown());
    }

    @Test
    public void backAsksBeforeLeavingTheFlow() {
        Prefs.put("imei_key", "1234");
        CalibrationFlowActivity flow = openFlow();

        // Back does not leave at once; it opens a confirmation dialog, and only its positive
        // button finishes the activity.
        flow.onBackPressed();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(message(dialog).startsWith("Are you sure you want to exit?"));
        dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(flow.isFinishing());

        flow.onBackPressed();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(flow.isFinishing());
    }
}
