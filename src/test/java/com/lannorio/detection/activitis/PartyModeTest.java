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
import android.widget.Switch;

import com.karumi.dexter.DexterActivity;
import com.lannorio.detection.R;
import com.lannorio.detection.model.DetectionMode;
import com.lannorio.detection.services.DetectFallService;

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
public class PartyModeTest {
    private Application app;
    private HomePageActivity dashboard;

    @Before
    public void launchDashboard() {
        app = RuntimeEnvironment.getApplication();
        dashboard = Robolectric.buildActivity(HomePageActivity.class).setup().get();
    }

    private Switch modeSwitch(DetectionMode mode) {
        return ((ViewGroup) dashboard.findViewById(R.id.llSelectorContainer)).getChildAt(mode.getCode()).findViewById(R.id.swMode);
    }

    private void idle(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    private void toggle(DetectionMode mode) {
        modeSwitch(mode).performClick();
        idle(100);
    }

    private SharedPreferences data() {
        return app.getSharedPreferences("shared_prefs_data", Context.MODE_PRIVATE);
    }

    /** Builds Dexter's activity from the start that check() recorded, which completes the check. */
    private Activity dexterActivity() {
        Intent request = shadowOf(app).getNextStartedActivity();
        assertEquals(DexterActivity.class.getName(), request.getComponent().getClassName());
        return Robolectric.buildActivity(DexterActivity.class, request).setup().get();
    }

    @Test
    public void grantedCameraPermissionLeavesPartyOnAlone() {
        toggle(DetectionMode.NORMAL);
        toggle(DetectionMode.PARTY);
        assertTrue(modeSwitch(DetectionMode.NORMAL).isChecked());

        shadowOf(app).grantPermissions(Manifest.permission.CAMERA);
        dexterActivity();
        idle(120);

        assertTrue(modeSwitch(DetectionMode.PARTY).isChecked());
        assertFalse(modeSwitch(DetectionMode.NORMAL).isChecked());
        assertTrue(data().getBoolean("camera_permission", false));
    }

    @Test
    public void permanentDenialIsRememberedAndThenLeadsToTheAppSettings() {
        toggle(DetectionMode.PARTY);
        Activity dexter = dexterActivity();
        dexter.onRequestPermissionsResult(42, new String[]{Manifest.permission.CAMERA},
                new int[]{PackageManager.PERMISSION_DENIED});
        idle(0);

        assertFalse(modeSwitch(DetectionMode.PARTY).isChecked());
        assertTrue(modeSwitch(DetectionMode.NORMAL).isChecked());
        assertTrue(data().getBoolean("camera_permanently_denied", false));
        assertFalse(data().getBoolean("camera_permission", true));

        shadowOf(app).clearNextStartedActivities();
        toggle(DetectionMode.PARTY);
        assertTrue(modeSwitch(DetectionMode.NORMAL).isChecked());
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle(0);
        Intent settings = shadowOf(app).getNextStartedActivity();
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, settings.getAction());
        assertEquals(Uri.fromParts("package", app.getPackageName(), null), settings.getData());
    }

    @Test
    public void aDenialThatMayBeAskedAgainIsNotRememberedAsPermanent() {
        shadowOf(app.getPackageManager()).setShouldShowRequestPermissionRationale(Manifest.permission.CAMERA, true);
        toggle(DetectionMode.PARTY);
        dexterActivity().onRequestPermissionsResult(42, new String[]{Manifest.permission.CAMERA},
                new int[]{PackageManager.PERMISSION_DENIED});
        idle(0);

        assertTrue(modeSwitch(DetectionMode.NORMAL).isChecked());
        assertFalse(data().getBoolean("camera_permanently_denied", true));
    }

    @Test
    public void heldPermissionClearsThePermanentDenial() {
        data().edit().putBoolean("camera_permanently_denied", true).commit();
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA);
        toggle(DetectionMode.NORMAL);
        toggle(DetectionMode.PARTY);

        assertTrue(modeSwitch(DetectionMode.PARTY).isChecked());
        assertFalse(modeSwitch(DetectionMode.NORMAL).isChecked());
        assertFalse(data().getBoolean("camera_permanently_denied", true));
    }

    @Test
    public void fallInPartyModeLightsTheTorchUntilTheButtonOrTheDashboardTurnsItOff() throws Exception {
        CameraManager cameraManager = (CameraManager) app.getSystemService(Context.CAMERA_SERVICE);
        CameraCharacteristics characteristics = ShadowCameraCharacteristics.newCameraCharacteristics();
        shadowOf(characteristics).set(CameraCharacteristics.FLASH_INFO_AVAILABLE, true);
        shadowOf(cameraManager).addCamera("0", characteristics);
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA);
        toggle(DetectionMode.PARTY);

        DetectFallService service = Robolectric.buildService(DetectFallService.class).create().startCommand(0, 1).get();
        service.notifyFall(10_000);
        assertTrue(shadowOf(cameraManager).getTorchMode("0"));
        View turnOff = dashboard.findViewById(R.id.btnTurnOffTorch);
        assertEquals(View.VISIBLE, turnOff.getVisibility());

        turnOff.performClick();
        assertFalse(shadowOf(cameraManager).getTorchMode("0"));
        assertEquals(View.GONE, turnOff.getVisibility());

        service.notifyFall(20_000);
        assertTrue(shadowOf(cameraManager).getTorchMode("0"));
        Robolectric.buildActivity(HomePageActivity.class).setup();
        assertFalse(shadowOf(cameraManager).getTorchMode("0"));
    }
}
