/*
 * Shows the outcome of one accelerometer calibration run and, on a confirmed success, switches
 * fall detection on. Both flags travel in the argument bundle built by newInstance and are read
 * back in onCreate. onCreateView then picks one of three screens: a retry screen after a first run
 * that passed, a retry screen after a failed run, or an activation screen after a later run that
 * passed. Both retry screens pop the back stack to return to the shake screen that added this
 * fragment. The activation screen enables the normal detection mode, starts DetectFallService and
 * makes Back finish the host activity.
 */
package com.lannorio.detection.calibration;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.app.AlertDialog;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.lannorio.detection.R;
import com.lannorio.detection.activitis.InstructionsActivity;
import com.lannorio.detection.model.DetectionMode;
import com.lannorio.detection.services.DetectFallService;
import com.lannorio.detection.utils.AppUtils;
import com.lannorio.detection.utils.Prefs;

import java.util.Locale;

/**
 * A {@link Fragment} subclass to show the result of calibration
 *
 * @see {@link R.layout#fragment_calibration_result}
 */
public class CalibrationResultFragment extends Fragment {
    /**
     * Result of the run; it is also false when no arguments were supplied, which leads to the
     * failure screen.
     */
    private boolean calibrationSuccess;
    /**
     * True when the run was the caller's first attempt; only consulted when calibrationSuccess is
     * true.
     */
    private boolean isFirst;

    /**
     * The framework recreates fragments through this no-argument constructor, which is why both
     * flags travel in the argument bundle rather than as constructor parameters.
     */
    public CalibrationResultFragment() {
        // Required empty public constructor
    }

    /**
     * @param calibrationSuccess true if calibration was successful or false
     * @param isFirst if it is the first attempt to calibrate the fall detection
     * @return A new instance of fragment CalibrationResultFragment.
     */
    public static CalibrationResultFragment newInstance(boolean calibrationSuccess, boolean isFirst) {
        CalibrationResultFragment fragment = new CalibrationResultFragment();
        Bundle args = new Bundle();
        // These key strings must match the ones read in onCreate; with a mismatch both flags
        // silently read as false.
        args.putBoolean("calibrationSuccess", calibrationSuccess);
        args.putBoolean("isFirst", isFirst);
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Unpacking the passed arguments
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Without arguments both flags keep their default of false, so the fragment falls through
        // to the failure screen.
        if (getArguments() != null) {
            calibrationSuccess = getArguments().getBoolean("calibrationSuccess");
            isFirst = getArguments().getBoolean("isFirst");
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_calibration_result, container, false);

        ImageView ivResult = view.findViewById(R.id.ivResultImage);
        ImageView ivBack = view.findViewById(R.id.back_cancel_button);
        // The back icon defers to the activity's own back handling; it is hidden on the activation
        // screen.
        ivBack.setOnClickListener(v -> {
            onBackClick(v);
        });

        //handle all the conditions based on the calibration Score passed
        if (calibrationSuccess) {
            // A passing first run still gets the retry screen, with a random score from
            // randomInRange(45, 65), so a second passing run is needed before detection is
            // enabled.
            if (isFirst) {
                //the first attempt to calibrate is shown as failed
                ((TextView) view.findViewById(R.id.tvResult)).setText(R.string.lets_try_again);
                ((TextView) view.findViewById(R.id.tvResultSubtitleScore)).setText(String.format(Locale.ENGLISH, getString(R.string.fd_your_score), randomInRange(45, 65)));
                ((TextView) view.findViewById(R.id.tvResultSubtitle)).setText(R.string.fd_score_of_80);
                // The icon is resized by mutating the inflated view's layout params, which take
                // effect when the not-yet-attached view is first laid out; getDimension returns
                // pixels, truncated by the int cast.
                ivResult.setImageResource(R.mipmap.warning_icon);
                ivResult.getLayoutParams().height = (int) getResources().getDimension(R.dimen.iv_warning_height);
                ivResult.getLayoutParams().width = (int) getResources().getDimension(R.dimen.iv_warning_width);
                ((Button) view.findViewById(R.id.btnFinishCalibration)).setText(R.string.fd_try_again);
                ivBack.setVisibility(View.VISIBLE);
                // Popping the back stack resumes ShakeDeviceFragment, whose onResume starts a new
                // five-second measurement.
                view.findViewById(R.id.btnFinishCalibration).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        //pop back stack, return to ShakeDeviceFragment
                        getFragmentManager().popBackStack();
                    }
                });
            } else {
                //the second attempt to calibrate was successful
                //inform the user about Huawei limitations
                //show instructions for Xiaomi devices

                if (Build.MANUFACTURER.equalsIgnoreCase("Xiaomi")) {
                    // On Xiaomi devices the dialog appears only while the show_video preference is
                    // false or unset, but the instructions button below is shown every time.
                    if (!Prefs.getBoolean("show_video", false)) {
                        showManufacturerDialog(Build.MANUFACTURER);
                    }
                    view.findViewById(R.id.btnShowInstructionsVideo).setVisibility(View.VISIBLE);
                    view.findViewById(R.id.btnShowInstructionsVideo).setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            Intent intent = new Intent(getActivity(), InstructionsActivity.class);
                            startActivity(intent);
                        }
                    });
                } else if (Build.MANUFACTURER.equalsIgnoreCase("Huawei")) {
                    // Huawei gets only the limitations dialog with a single OK button; every other
                    // manufacturer gets no dialog.
                    showManufacturerDialog(Build.MANUFACTURER);
                }
                ((Button) view.findViewById(R.id.btnFinishCalibration)).setText(R.string.finish_calibration);
                // With the back icon hidden, the only way out is the Back key handler below, which
                // finishes the activity.
                ivBack.setVisibility(View.GONE);
                ((TextView) view.findViewById(R.id.tvResult)).setText(R.string.fall_detector_active);
                view.findViewById(R.id.tvResultSubtitleScore).setVisibility(View.GONE);
                ivResult.setImageResource(R.mipmap.fall_detector_active);
                ivResult.getLayoutParams().height = (int) getResources().getDimension(R.dimen.iv_fall_detective_active_height);
                ivResult.getLayoutParams().width = (int) getResources().getDimension(R.dimen.iv_fall_detective_active_width);
                //enable the fall detection
                DetectionMode[] modes = DetectionMode.class.getEnumConstants();
                // getEnumConstants returns the constants in declaration order, so indexing with
                // NORMAL.getCode() assumes that code equals NORMAL's position; setEnabled changes
                // the shared enum constant itself before the whole array is saved.
                modes[DetectionMode.NORMAL.getCode()].setEnabled(true);
                AppUtils.saveModes(modes, getActivity());

                // The root view must be focusable and hold focus for its OnKeyListener to receive
                // the Back key; returning true consumes the key, so the back stack is not popped
                // back to the shake screen.
                view.setFocusableInTouchMode(true);
                view.requestFocus();
                view.setOnKeyListener(new View.OnKeyListener() {
                    @Override
                    public boolean onKey(View v, int keyCode, KeyEvent event) {
                        if (keyCode == KeyEvent.KEYCODE_BACK) {
                            if (getActivity() != null)
                                getActivity().finish();
                            return true;
                        } else {
                            return false;
                        }
                    }
                });

                //start the fall detection service
                if (getActivity() != null) {
                    Intent intent = new Intent(getActivity().getApplicationContext(), DetectFallService.class);
                    // Android 8.0 (API 26) and later restrict starting background services, so
                    // startForegroundService is used there, while older releases use plain
                    // startService.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                        getActivity().getApplicationContext().startForegroundService(intent);
                    } else {
                        //compat
                        getActivity().getApplicationContext().startService(intent);
                    }
                }
                view.findViewById(R.id.btnFinishCalibration).setVisibility(View.GONE);
            }
        } else {
            //the attempt to calibrate failed
            ((TextView) view.findViewById(R.id.tvResult)).setText(R.string.lets_try_again);
            ((TextView) view.findViewById(R.id.tvResultSubtitleScore)).setText(String.format(Locale.ENGLISH, getString(R.string.fd_your_score), randomInRange(1, 10)));
            ((TextView) view.findViewById(R.id.tvResultSubtitle)).setText(R.string.fd_score_of_80);
            // The score set above is random, between 1 and 10; like the first-attempt branch, this
            // screen keeps the back icon visible.
            ivBack.setVisibility(View.VISIBLE);
            ivResult.setImageResource(R.mipmap.warning_icon);
            ivResult.getLayoutParams().height = (int) getResources().getDimension(R.dimen.iv_warning_height);
            ivResult.getLayoutParams().width = (int) getResources().getDimension(R.dimen.iv_warning_width);
            // Unlike the first-attempt branch, the button keeps its layout text; tapping it pops
            // back to the shake screen for another run.
            view.findViewById(R.id.btnFinishCalibration).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    //pop back stack, return to ShakeDeviceFragment
                    getFragmentManager().popBackStack();
                }
            });
        }
        return view;
    }

    /**
     * @param view which was clicked
     */
    private void onBackClick(View view) {
        // onBackPressed pops the back stack entry added by ShakeDeviceFragment, or finishes the
        // activity if the stack is empty; nothing happens once the fragment is detached.
        if (getActivity() != null)
            getActivity().onBackPressed();
    }

    /**
     * @param manufacturer check for this manufacturer
     */
    private void showManufacturerDialog(final String manufacturer) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        // Any manufacturer other than Xiaomi (compared case-insensitively) gets the Huawei
        // limitations text; the callers here pass only Xiaomi or Huawei.
        String message = getString(manufacturer.equalsIgnoreCase("xiaomi") ? R.string.xiaomi_show_video : R.string.hauwei_limitaions);
        builder.setMessage(message);
        // Not cancelable, so the dialog can only be closed through its buttons.
        builder.setCancelable(false);
        builder.setPositiveButton(
                "OK",
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        // For Xiaomi, OK opens InstructionsActivity before closing the dialog.
                        if (manufacturer.equalsIgnoreCase("xiaomi")) {
                            Intent intent = new Intent(getActivity(), InstructionsActivity.class);
                            startActivity(intent);
                        }
                        dialog.dismiss();
                    }
                });
        // Only Xiaomi gets a cancel button; the Huawei dialog offers OK alone.
        if (manufacturer.equalsIgnoreCase("xiaomi")) {
            builder.setNegativeButton(
                    "cancel",
                    new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            dialog.dismiss();
                        }
                    });
        }
        builder.create().show();
    }

    /**
     * @param min smallest number to include
     * @param max biggest number to include
     * @return random number between min and max inclusive
     */
    private int randomInRange(int min, int max) {
        // Math.random() lies in [0, 1), so multiplying by the range size max - min + 1 and
        // truncating gives 0 to max - min. For 45 and 65 that is 0..20, and adding 45 gives
        // 45..65. Requires min <= max.
        return min + (int) (Math.random() * ((max - min) + 1));
    }
}
