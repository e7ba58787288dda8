package com.lannorio.detection.activitis;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.view.ViewGroup;
import android.widget.SeekBar;
import android.widget.Switch;
import android.widget.TextView;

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
        return ((ViewGroup) dashboard.findViewById(R.id.llSelectorContainer)).getChildAt(mode.getCode());
    }

    private boolean isOn(DetectionMode mode) {
        return ((Switch) row(mode).findViewById(R.id.swMode)).isChecked();
    }

    private void toggle(DetectionMode mode) {
        row(mode).findViewById(R.id.swMode).performClick();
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

        toggle(DetectionMode.BREAK_THE_ICE);
        assertTrue(isOn(DetectionMode.BREAK_THE_ICE));
        assertTrue(data().getBoolean("mode_4", false));
        assertFalse(data().getBoolean("mode_0", true));

        dashboard = Robolectric.buildActivity(HomePageActivity.class).setup().get();
        assertTrue(isOn(DetectionMode.BREAK_THE_ICE));
        assertFalse(isOn(DetectionMode.NORMAL));

        Robolectric.buildService(DetectFallService.class).create().startCommand(0, 1);
        assertTrue(DetectionMode.BREAK_THE_ICE.isEnabled());
        assertFalse(DetectionMode.NORMAL.isEnabled());
    }

    @Test
    public void modesInDevelopmentSpringBackOffAndShowTheirDescription() {
        toggle(DetectionMode.NORMAL);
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
        toggle(DetectionMode.NORMAL);

        dashboard.findViewById(R.id.btnRecalibrate).performClick();

        assertTrue(dashboard.isFinishing());
        assertEquals(DetectFallService.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());
        assertFalse(data().contains("mode_0"));
        assertFalse(Prefs.contains2("calibratedR"));
        assertFalse(Prefs.contains2("fallDetectionOn"));
        Intent next = shadowOf(app).getNextStartedActivity();
        assertEquals(CalibrationFlowActivity.class.getName(), next.getComponent().getClassName());

        Prefs.put("imei_key", "1234");
        CalibrationFlowActivity flow = Robolectric.buildActivity(CalibrationFlowActivity.class, next).setup().get();
        assertEquals("CalibrationStartFragment", flow.getSupportFragmentManager()
                .findFragmentById(R.id.main_frame).getClass().getSimpleName());
    }
}
