/*
 * Checks a cold start through the launcher activity under Robolectric. A mode saved beforehand
 * must show as the only switched-on row among the five mode rows, the App singleton must be set,
 * and the fall detection service must have been asked to start.
 */
package com.lannorio.detection;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.view.ViewGroup;
import android.widget.Switch;
import android.widget.TextView;

import com.lannorio.detection.services.DetectFallService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class AppStartTest {

    @Test
    public void launcherDashboardShowsTheFiveModesWithTheirSavedStatesAndStartsDetection() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        // commit() writes synchronously, so "mode_4" is stored before setup() creates the activity
        // that reads it.
        app.getSharedPreferences("shared_prefs_data", Context.MODE_PRIVATE).edit().putBoolean("mode_4", true).commit();

        // The activity class is taken from the manifest's launcher entry, so the test follows
        // whichever activity the app really starts with.
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        Activity dashboard = Robolectric.buildActivity(
                Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class), launch).setup().get();

        assertNotNull(App.instance);
        ViewGroup rows = dashboard.findViewById(R.id.llSelectorContainer);
        String[] labels = {"Normal mode", "Party mode", "Guardian angel", "Child mode", "Break the ice"};
        assertEquals(labels.length, rows.getChildCount());
        for (int i = 0; i < labels.length; i++) {
            assertEquals(labels[i], ((TextView) rows.getChildAt(i).findViewById(R.id.tvMode)).getText().toString());
            // Only the fifth row, index 4, may be on, which matches the "mode_4" key written
            // above.
            assertEquals(i == 4, ((Switch) rows.getChildAt(i).findViewById(R.id.swMode)).isChecked());
        }
        Intent service = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        assertEquals(DetectFallService.class.getName(), service.getComponent().getClassName());
    }
}
