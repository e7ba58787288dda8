/*
 * Main dashboard. On create it starts the fall-detection service if it is not already running,
 * resets DetectionController (stop, torch off, restart), and shows a torch-off button whenever the
 * torch comes on. initViews adds one ModeSelectorView per DetectionMode and routes their events
 * back here. After a 100 ms delay, toggles enforce exactly one enabled mode, keep in-development
 * modes off, request camera permission for PARTY, and save the result. The selector array is
 * indexed both by position and by mode code, so loadModes must return the modes ordered with
 * position equal to code. A hidden seekbar adjusts the impact factor, which is saved when a drag
 * ends.
 */
package com.lannorio.detection.activitis;

import android.Manifest;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.util.TypedValue;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import com.lannorio.detection.R;
import com.lannorio.detection.callback.ModeChangeListener;
import com.lannorio.detection.model.DetectionMode;
import com.lannorio.detection.services.DetectFallService;
import com.lannorio.detection.ui.ModeSelectorView;
import com.lannorio.detection.utils.AppUtils;
import com.lannorio.detection.utils.DetectionController;
import com.karumi.dexter.Dexter;
import com.karumi.dexter.PermissionToken;
import com.karumi.dexter.listener.PermissionDeniedResponse;
import com.karumi.dexter.listener.PermissionGrantedResponse;
import com.karumi.dexter.listener.PermissionRequest;
import com.karumi.dexter.listener.single.PermissionListener;

import java.util.Locale;

public class HomePageActivity extends AppCompatActivity implements SeekBar.OnSeekBarChangeListener, ModeChangeListener, PermissionListener {
    private TextView factorText;
    /**
     * Read from AppUtils in initViews, updated live while the seekbar is dragged, and saved only
     * when the drag ends.
     */
    private int factor;
    /**
     * Filled by AppUtils.loadModes; saveModes copies each selector's switch state into it before
     * storing it.
     */
    private DetectionMode[] modes;
    /**
     * Parallel to modes: modeSelectors[i] is bound to modes[i] and is also looked up by mode code.
     */
    private ModeSelectorView[] modeSelectors;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_home_page);

        //start detection service
        if (!AppUtils.isDetectionServiceRunning(this)) {
            Intent intent = new Intent(getApplicationContext(), DetectFallService.class);
            // From Android O onward a background start must go through startForegroundService,
            // which requires the service to enter the foreground soon after.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                getApplicationContext().startForegroundService(intent);
            } else {
                getApplicationContext().startService(intent);
            }
        }

        //stop all detection upon entering the user dashboard
        DetectionController.getInstance().stopAll();

        //if the torch is on, turn it off
        if (DetectionController.getInstance().isTorchOn()) {
            DetectionController.getInstance().turnOffTorch();
        }
        //start detection again
        DetectionController.getInstance().restart();

        //once the torch is turned on, show the button to turn it off
        DetectionController.getInstance().setTorchListener(new DetectionController.OnTorchListener() {
            @Override
            public void onTorchChanged(boolean isTorchOn) {
                // Only the "on" event is handled; the button is hidden again only by its own
                // click, not by this listener.
                if (isTorchOn) {
                    findViewById(R.id.btnTurnOffTorch).setVisibility(View.VISIBLE);
                    findViewById(R.id.btnTurnOffTorch).setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            // The torch is checked again because it may have gone off since the
                            // button was shown; turning it off uses the same stop, torch off,
                            // restart order as onCreate.
                            if (DetectionController.getInstance().isTorchOn()) {
                                DetectionController.getInstance().stopAll();
                                DetectionController.getInstance().turnOffTorch();
                                DetectionController.getInstance().restart();
                                findViewById(R.id.btnTurnOffTorch).setVisibility(View.GONE);
                            }
                        }
                    });
                }
            }
        });

        initViews();
    }

    private void initViews() {
        //get the factor for the seekbar
        factor = AppUtils.getImpactFactor(this);
        factorText = findViewById(R.id.tvSeekBar);
        factorText.setText(String.format(Locale.ENGLISH, "Factor: %d", factor));
        // The factor label and the seekbar are both hidden, but they are still kept up to date.
        factorText.setVisibility(View.GONE);

        //setup button to clear user data and start the calibration flow again
        findViewById(R.id.btnRecalibrate).setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        //clear the stored app data
                        AppUtils.clearAppData(HomePageActivity.this);
                        //stop the detection service
                        Intent intent = new Intent(HomePageActivity.this, DetectFallService.class);
                        stopService(intent);
                        //finish the activity and launch the calibration flow
                        finish();
                        Intent calibrationIntent = new Intent(HomePageActivity.this, CalibrationFlowActivity.class);
                        startActivity(calibrationIntent);
                    }
                }
        );

        modes = AppUtils.loadModes(this);

        LinearLayout itemContainer = findViewById(R.id.llSelectorContainer);
        modeSelectors = new ModeSelectorView[modes.length];
        // Converts 14 dp to pixels, for example 28 px on a density-2.0 screen.
        int padding = (int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 14, getResources().getDisplayMetrics());
        for (int i = 0; i < modes.length; i++) {
            modeSelectors[i] = new ModeSelectorView(this);
            // The activity is passed both as the context and as the ModeChangeListener that
            // receives selection and toggle events.
            modeSelectors[i].bind(this, modes[i], this);
            modeSelectors[i].setPadding(padding, padding, padding, padding);
            itemContainer.addView(modeSelectors[i]);
        }

        SeekBar seekBar = findViewById(R.id.sbTest);
        seekBar.setVisibility(View.GONE);
        // Setting the progress from code reports fromUser as false, so onProgressChanged leaves
        // factor unchanged.
        seekBar.setProgress(factor);
        seekBar.setOnSeekBarChangeListener(this);
    }

    @Override
    public void onModeSelected(DetectionMode mode) {
        String message = "Mode";
        // Every current enum constant has a case, so the "Mode" fallback only shows for a value
        // not listed here.
        switch (mode)
        {
            case NORMAL:
                message = "A notification will be sent to the phone informing you that a fall and impact was detected.";
                break;
            case PARTY:
                message = "The Camera’s Flash will be turned on when a fall and impact was detected. Great for when you drop your phone at night. Just enter the app to turn off the light.";
                break;
            case GUARDIAN_ANGEL:
                message = "In development (Coming soon) - SMS text notifications are sent to a Caretaker’s phone when a fall was detected. Great for making sure your patients are safe. (Requires cell service with a SMS text plan. Additional costs may apply. This should not be used solely to monitor individuals at risk of falling)";
                break;
            case CHILD_MODE:
                message = "In development (Coming soon) - SMS text notifications are sent to a Parent phone when fall and impact was detected. Great for making sure your kids are taking care of their device. (Requires cell service with a SMS text plan. Additional costs may apply).";
                break;
            case BREAK_THE_ICE:
                message = "A sound is played when a fall is detected. Great for showing off the fall detection without having to smash your phone. Just make sure to catch it!";
                break;
            default:
                break;
        }

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage(message);
        builder.setCancelable(true);

        builder.setPositiveButton(
                "OK",
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.cancel();
                    }
                });

        builder.create().show();
    }

    @Override
    public void onModeToggled(final DetectionMode mode, final boolean isEnabled) {
        //handle the toggle after a short delay
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                //modes still in development can't be enabled, switch them back off
                if (mode.getCode() == DetectionMode.GUARDIAN_ANGEL.getCode()) {
                    modeSelectors[DetectionMode.GUARDIAN_ANGEL.getCode()].setSwitchStatus(false);
                    modeSelectors[DetectionMode.GUARDIAN_ANGEL.getCode()].notifyModeSelected();
                    return;
                }
                if (mode.getCode() == DetectionMode.CHILD_MODE.getCode()) {
                    modeSelectors[DetectionMode.CHILD_MODE.getCode()].setSwitchStatus(false);
                    modeSelectors[DetectionMode.CHILD_MODE.getCode()].notifyModeSelected();
                    return;
                }

                //can't turn off last mode selected
                if (!isEnabled && countEnabledModes() < 1) {
                    modeSelectors[mode.getCode()].setSwitchStatus(true);
                }

                //can't have more then 1 mode selected, so automatically toggle the previous mode
                if (countEnabledModes() > 1) {
                    for (ModeSelectorView modeSelector : modeSelectors) {
                        modeSelector.setSwitchStatus(modeSelector.mode.getCode() == mode.getCode());
                    }
                }

                //do checks for the party mode
                if (isEnabled && mode.getCode() == DetectionMode.PARTY.getCode() && Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    // Without the permission, PARTY is reverted to NORMAL first. Then either a
                    // settings dialog is shown (if the user denied permanently) or the permission
                    // is requested, and the answer arrives in onPermissionGranted or
                    // onPermissionDenied.
                    if (checkSelfPermission(Manifest.permission.CAMERA) == PackageManager.PERMISSION_DENIED) {
                        modeSelectors[DetectionMode.PARTY.getCode()].setSwitchStatus(false);
                        modeSelectors[DetectionMode.NORMAL.getCode()].setSwitchStatus(true);
                        if (AppUtils.isCameraPermanentlyDenied(HomePageActivity.this)) {
                            AlertDialog.Builder builder = new AlertDialog.Builder(HomePageActivity.this);
                            builder.setMessage("In order to use this mode we need you to approve the use of your torch in your camera, click OK to go to settings and turn on the permission");
                            builder.setCancelable(true);

                            builder.setPositiveButton(
                                    "OK",
                                    new DialogInterface.OnClickListener() {
                                        public void onClick(DialogInterface dialog, int id) {
                                            dialog.cancel();
                                            Intent i = new Intent();
                                            i.setAction(android.provider.Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                                            i.setData(Uri.fromParts("package", getPackageName(), null));
                                            startActivity(i);
                                        }
                                    });
                            builder.setNegativeButton(
                                    "cancel",
                                    new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialogInterface, int i) {
                                            dialogInterface.dismiss();
                                        }
                                    });

                            builder.create().show();
                        } else {
                            //ask for camera permission
                            Dexter.withActivity(HomePageActivity.this)
                                    .withPermission(Manifest.permission.CAMERA)
                                    .withListener(HomePageActivity.this).check();
                        }
                    } else {
                        // The permission is present, so the stored "permanently denied" flag is
                        // cleared for later checks.
                        AppUtils.setCameraPermanentlyDenied(false, HomePageActivity.this);
                    }
                }

                // Runs on every path that reaches here, including the reverted-to-NORMAL case
                // while the permission request is still open; a later grant saves again with PARTY
                // on.
                saveModes();
            }
        }, 100);
    }

    private void saveModes() {
        //save updates to the modes
        if (modes != null) {
            for (int i = 0; i < modes.length; i++) {
                modes[i].setEnabled(modeSelectors[i].isSwitchOn());
            }

            AppUtils.saveModes(modes, HomePageActivity.this);
        }
    }

    private int countEnabledModes() {
        // Counts switches as they are shown on screen, not the enabled flags in modes, which only
        // change in saveModes.
        int count = 0;
        for (ModeSelectorView modeSelector : modeSelectors) {
            if (modeSelector.isSwitchOn()) {
                count++;
            }
        }

        return count;
    }

    @Override
    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
        // Only user drags change factor, which keeps setProgress calls from overwriting it.
        if (fromUser) {
            factor = progress;
        }
    }

    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {
    }

    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {
        // Saved once per drag, so the positions passed through during the drag are not stored.
        AppUtils.setImpactFactor(this, factor);
        factorText.setText("Factor: " + factor);
    }

    @Override
    public void onPermissionGranted(PermissionGrantedResponse response) {
        //app has permission to access the camera, switch to party mode
        AppUtils.setCameraPermission(true, this);
        // After 120 ms only the PARTY selector is left on, and the modes are saved.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                for (ModeSelectorView modeSelector : modeSelectors) {
                    modeSelector.setSwitchStatus(modeSelector.mode.getCode() == DetectionMode.PARTY.getCode());
                }
                saveModes();
            }
        }, 120);
    }

    @Override
    public void onPermissionDenied(PermissionDeniedResponse response) {
        //app was denied access to the camera
        AppUtils.setCameraPermanentlyDenied(response.isPermanentlyDenied(), this);
        AppUtils.setCameraPermission(false, this);
        //set party mode to be off
        modeSelectors[DetectionMode.PARTY.getCode()].setSwitchStatus(false);
        modeSelectors[DetectionMode.NORMAL.getCode()].setSwitchStatus(true);
    }

    @Override
    public void onPermissionRationaleShouldBeShown(PermissionRequest permission, PermissionToken token) {
        //continue the request without showing a rationale
        token.continuePermissionRequest();
    }
}
