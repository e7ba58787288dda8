/*
 * Tests HomePageActivity, which is built fresh before each test. The tests cover the rule that one
 * mode is on at a time, modes still in development, the impact-factor seek bar, recalibration, the
 * camera permission handled through Dexter for PARTY, and the torch lit by a detected fall. The
 * activity, DetectFallService and DetectionController share state through the "shared_prefs_data"
 * preferences and Prefs, so assertions read those keys after the main looper has run.
 */
package com.lannorio.detection.activitis;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraManager;
import android.net.Uri;
import android.os.Looper;
import android.provider.Settings;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.view.ViewGroup;
import android.widget.SeekBar;
import android.widget.Switch;
import android.widget.TextView;

import com.karumi.dexter.DexterActivity;
import com.lannorio.detection.R;
import com.lannorio.detection.model.DetectionMode;
import com.lannorio.detection.services.DetectFallService;
import com.lannorio.detection.utils.Prefs;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowCameraCharacteristics;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class HomePageActivityTest {
    private Application app;
    private HomePageActivity dashboard;

    @Before
    public void launchDashboard() {
        app = RuntimeEnvironment.getApplication();
        dashboard = Robolectric.buildActivity(HomePageActivity.class).setup().get();
    }

    private View row(DetectionMode mode) {
        // Rows sit in the container in the order of the DetectionMode codes, so a mode's code is
        // its child index.
        return ((ViewGroup) dashboard.findViewById(R.id.llSelectorContainer)).getChildAt(mode.getCode());
    }

    private boolean isOn(DetectionMode mode) {
        return ((Switch) row(mode).findViewById(R.id.swMode)).isChecked();
    }

    private void toggle(DetectionMode mode) {
        row(mode).findViewById(R.id.swMode).performClick();
        // 100 ms of looper time lets any change posted after the click run before the switch state
        // is read.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
    }

    private AlertDialog latestDialog() {
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    private static String message(AlertDialog dialog) {
        return ((TextView) dialog.findViewById(android.R.id.message)).getText().toString();
    }

    private SharedPreferences data() {
        return app.getSharedPreferences("shared_prefs_data", Context.MODE_PRIVATE);
    }

    @Test
    public void infoIconShowsThatModesDescriptionUntilOk() {
        // The info icon opens that mode's description, and the positive button dismisses it.
        row(DetectionMode.BREAK_THE_ICE).findViewById(R.id.ivModeInfo).performClick();

        AlertDialog dialog = latestDialog();
        assertTrue(message(dialog).startsWith("A sound is played when a fall is detected."));
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(dialog.isShowing());
    }

    @Test
    public void oneModeIsOnAtATimeTheLastCannotBeSwitchedOffAndTheChoiceIsWhatTheServiceUses() {
        toggle(DetectionMode.NORMAL);
        toggle(DetectionMode.BREAK_THE_ICE);
        assertFalse(isOn(DetectionMode.NORMAL));
        assertTrue(isOn(DetectionMode.BREAK_THE_ICE));

        // Clicking the only switch that is on leaves it on, and the stored keys agree: "mode_4" is
        // true and "mode_0" is false.
        toggle(DetectionMode.BREAK_THE_ICE);
        assertTrue(isOn(DetectionMode.BREAK_THE_ICE));
        assertTrue(data().getBoolean("mode_4", false));
        assertFalse(data().getBoolean("mode_0", true));

        // A new dashboard restores the switches from the same keys.
        dashboard = Robolectric.buildActivity(HomePageActivity.class).setup().get();
        assertTrue(isOn(DetectionMode.BREAK_THE_ICE));
        assertFalse(isOn(DetectionMode.NORMAL));

        // Starting the service makes it read the stored choice, which DetectionMode.isEnabled()
        // then reports.
        Robolectric.buildService(DetectFallService.class).create().startCommand(0, 1);
        assertTrue(DetectionMode.BREAK_THE_ICE.isEnabled());
        assertFalse(DetectionMode.NORMAL.isEnabled());
    }

    @Test
    public void modesInDevelopmentSpringBackOffAndShowTheirDescription() {
        toggle(DetectionMode.NORMAL);
        // Both modes still in development must spring back off and show their dialog, leaving
        // NORMAL, switched on above, untouched.
        for (DetectionMode mode : new DetectionMode[]{DetectionMode.GUARDIAN_ANGEL, DetectionMode.CHILD_MODE}) {
            toggle(mode);
            assertFalse(isOn(mode));
            assertTrue(message(latestDialog()).startsWith("In development (Coming soon)"));
        }
        assertTrue(isOn(DetectionMode.NORMAL));
    }

    @Test
    public void seekBarDragEndStoresTheImpactFactor() {
        SeekBar seekBar = dashboard.findViewById(R.id.sbTest);
        SeekBar.OnSeekBarChangeListener listener = shadowOf(seekBar).getOnSeekBarChangeListener();
        listener.onStartTrackingTouch(seekBar);
        // Replays one drag; the progress of 12 reported during it is the value expected afterwards
        // in the label and under "impact_factor".
        listener.onProgressChanged(seekBar, 12, true);
        listener.onStopTrackingTouch(seekBar);

        assertEquals(12, data().getInt("impact_factor", 0));
        assertEquals("Factor: 12", ((TextView) dashboard.findViewById(R.id.tvSeekBar)).getText().toString());
    }

    @Test
    public void recalibrateClearsTheDataStopsDetectionAndStartsANewCalibration() {
        Prefs.put("calibratedR", 40f);
        Prefs.put("fallDetectionOn", true);
        Prefs.put("imei_key", "1234");
        // NORMAL is switched on so that recalibration has a stored "mode_0" to remove.
        toggle(DetectionMode.NORMAL);

        // One click finishes the dashboard, stops DetectFallService, removes the mode key and both
        // calibration flags, and starts CalibrationFlowActivity.
        dashboard.findViewById(R.id.btnRecalibrate).performClick();

        assertTrue(dashboard.isFinishing());
        assertEquals(DetectFallService.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());
        assertFalse(data().contains("mode_0"));
        assertFalse(Prefs.contains("calibratedR"));
        assertFalse(Prefs.contains("fallDetectionOn"));
        Intent next = shadowOf(app).getNextStartedActivity();
        assertEquals(CalibrationFlowActivity.class.getName(), next.getComponent().getClassName());

        // An id is stored again before the flow opens, as in the other flow tests; with no
        // calibration left, the flow starts on CalibrationStartFragment.
        Prefs.put("imei_key", "1234");
        CalibrationFlowActivity flow = Robolectric.buildActivity(CalibrationFlowActivity.class, next).setup().get();
        assertEquals("CalibrationStartFragment", flow.getSupportFragmentManager()
                .findFragmentById(R.id.main_frame).getClass().getSimpleName());
    }

    /** Builds Dexter's activity from the start that check() recorded, which completes the check. */
    private Activity dexterActivity() {
        // Dexter's check shows up as a started activity, and building that activity lets Dexter
        // read the permission state the test set up.
        Intent request = shadowOf(app).getNextStartedActivity();
        assertEquals(DexterActivity.class.getName(), request.getComponent().getClassName());
        return Robolectric.buildActivity(DexterActivity.class, request).setup().get();
    }

    @Test
    public void grantedCameraPermissionLeavesPartyOnAlone() {
        // NORMAL is switched on first, and clicking PARTY leaves NORMAL on until Dexter's check
        // completes.
        toggle(DetectionMode.NORMAL);
        toggle(DetectionMode.PARTY);
        assertTrue(isOn(DetectionMode.NORMAL));

        shadowOf(app).grantPermissions(Manifest.permission.CAMERA);
        dexterActivity();
        // 120 ms of looper time lets the work posted after the grant switch PARTY on and NORMAL
        // off.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(120));

        assertTrue(isOn(DetectionMode.PARTY));
        assertFalse(isOn(DetectionMode.NORMAL));
        assertTrue(data().getBoolean("camera_permission", false));
        assertTrue(data().getBoolean("mode_1", false));
        assertFalse(data().getBoolean("mode_0", true));
        assertTrue(DetectionMode.PARTY.isEnabled());
    }

    @Test
    public void permanentDenialIsRememberedAndThenLeadsToTheAppSettings() {
        toggle(DetectionMode.PARTY);
        Activity dexter = dexterActivity();
        dexter.onRequestPermissionsResult(42, new String[]{Manifest.permission.CAMERA},
                new int[]{PackageManager.PERMISSION_DENIED});
        shadowOf(Looper.getMainLooper()).idle();

        assertFalse(isOn(DetectionMode.PARTY));
        assertTrue(isOn(DetectionMode.NORMAL));
        assertTrue(data().getBoolean("camera_permanently_denied", false));
        assertFalse(data().getBoolean("camera_permission", true));

        // Activities started earlier are cleared, so the next one read is the settings screen
        // opened from the dialog.
        shadowOf(app).clearNextStartedActivities();
        // With the denial stored, the next PARTY click shows a dialog instead of a permission
        // check, and NORMAL stays on.
        toggle(DetectionMode.PARTY);
        assertTrue(isOn(DetectionMode.NORMAL));
        latestDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        Intent settings = shadowOf(app).getNextStartedActivity();
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, settings.getAction());
        // The settings intent opens this app's details page through a package URI.
        assertEquals(Uri.fromParts("package", app.getPackageName(), null), settings.getData());
    }

    @Test
    public void aDenialThatMayBeAskedAgainIsNotRememberedAsPermanent() {
        // When a rationale can still be shown, the same denial is not stored as permanent, though
        // NORMAL still takes over.
        shadowOf(app.getPackageManager()).setShouldShowRequestPermissionRationale(Manifest.permission.CAMERA, true);
        toggle(DetectionMode.PARTY);
        dexterActivity().onRequestPermissionsResult(42, new String[]{Manifest.permission.CAMERA},
                new int[]{PackageManager.PERMISSION_DENIED});
        shadowOf(Looper.getMainLooper()).idle();

        assertTrue(isOn(DetectionMode.NORMAL));
        assertFalse(data().getBoolean("camera_permanently_denied", true));
    }

    @Test
    public void heldPermissionClearsThePermanentDenial() {
        // The stale flag is written directly; at the next PARTY click the granted permission turns
        // PARTY on and clears the flag.
        data().edit().putBoolean("camera_permanently_denied", true).commit();
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA);
        toggle(DetectionMode.NORMAL);
        toggle(DetectionMode.PARTY);

        assertTrue(isOn(DetectionMode.PARTY));
        assertFalse(isOn(DetectionMode.NORMAL));
        assertFalse(data().getBoolean("camera_permanently_denied", true));
    }

    @Test
    public void fallInPartyModeLightsTheTorchUntilTheButtonOrTheDashboardTurnsItOff() throws Exception {
        CameraManager cameraManager = (CameraManager) app.getSystemService(Context.CAMERA_SERVICE);
        CameraCharacteristics characteristics = ShadowCameraCharacteristics.newCameraCharacteristics();
        shadowOf(characteristics).set(CameraCharacteristics.FLASH_INFO_AVAILABLE, true);
        // Camera "0" reports a flash, so DetectionController's loop over the cameras switches this
        // one.
        shadowOf(cameraManager).addCamera("0", characteristics);
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA);
        toggle(DetectionMode.PARTY);

        DetectFallService service = Robolectric.buildService(DetectFallService.class).create().startCommand(0, 1).get();
        // notifyFall takes a time in ms; the two falls are 10 s apart, beyond the 5 s window the
        // service tests show for repeated falls.
        service.notifyFall(10_000);
        assertTrue(shadowOf(cameraManager).getTorchMode("0"));
        View turnOff = dashboard.findViewById(R.id.btnTurnOffTorch);
        // The dashboard shows its turn-off button while the torch is lit.
        assertEquals(View.VISIBLE, turnOff.getVisibility());

        turnOff.performClick();
        assertFalse(shadowOf(cameraManager).getTorchMode("0"));
        assertEquals(View.GONE, turnOff.getVisibility());

        service.notifyFall(20_000);
        assertTrue(shadowOf(cameraManager).getTorchMode("0"));
        // Creating a new dashboard switches a lit torch off by itself.
        Robolectric.buildActivity(HomePageActivity.class).setup();
        assertFalse(shadowOf(cameraManager).getTorchMode("0"));
    }
}
