/*
 * A fragment that inflates the first calibration screen and, when its button is clicked, replaces
 * itself with ShakeDeviceFragment inside the hosting activity's main_frame container.
 */
package com.lannorio.detection.calibration;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.lannorio.detection.R;

/**
 * The first calibration screen: its start button opens the shake screen in main_frame.
 *
 * @see {@link R.layout#fragment_calibration_start}
 */
public class CalibrationStartFragment extends Fragment {

    /**
     * The framework recreates fragments through this no-argument constructor, so any future input
     * must travel in an arguments bundle rather than in constructor parameters.
     */
    public CalibrationStartFragment() {
        // Required empty public constructor
    }

    /**
     * @return new instance of CalibrationStartFragment
     */
    public static CalibrationStartFragment newInstance() {
        return new CalibrationStartFragment();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself.
        View view = inflater.inflate(R.layout.fragment_calibration_start, container, false);
        view.findViewById(R.id.btnStartCalibration).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // addToBackStack records the replacement, so popping the back stack brings this
                // start screen back into main_frame.
                getFragmentManager().beginTransaction()
                        .replace(R.id.main_frame, ShakeDeviceFragment.newInstance())
                        .addToBackStack(null)
                        .commit();
            }
        });
        return view;
    }
}
