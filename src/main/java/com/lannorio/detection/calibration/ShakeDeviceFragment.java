/*
 * Runs a five-second accelerometer measurement each time the fragment resumes and hands the peak
 * reading to CalibrationResultFragment. onResume registers the sensor and posts a delayed task,
 * and onSensorChanged raises maxAcceleration in the meantime. The task then unregisters the sensor
 * and replaces the main frame with the result screen on the back stack. A peak above 15 passes: a
 * passing first run only clears isFirstAttempt, while a later passing run is reported to the host
 * activity through OnAccelerationListener, which onAttach requires. Returning from the result
 * screen resumes this fragment and starts the next run.
 */
package com.lannorio.detection.calibration;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;

import com.airbnb.lottie.LottieAnimationView;
import com.lannorio.detection.R;
import com.lannorio.detection.utils.AnimationLoader;
import com.lannorio.detection.utils.SensorRegistrar;

/**
 * A {@link Fragment} subclass used to measure the best acceleration of the device.
 * Waits for 5 seconds and measures the highest acceleration it could detect
 *
 * @see {@link R.layout#fragment_shake_device}
 */
public class ShakeDeviceFragment extends Fragment implements SensorEventListener {


    private final String resultFragmentTag = "calibration_result_fragment";
    private SensorManager sensorManager;
    /**
     * Kept on the instance across back stack trips, which is how a later run is told apart from
     * the first; only a passing first run clears it.
     */
    private boolean isFirstAttempt = true;
    private OnAccelerationListener listener;
    private double bestAcceleration;
    /**
     * Peak reading of the current run in m/s², reset at each start.
     */
    private double maxAcceleration;
    /**
     * Created on the thread that constructs the fragment, normally the main thread, so the delayed
     * result task runs there.
     */
    private final Handler handler = new Handler();

    public ShakeDeviceFragment() {
        // Required empty public constructor
    }

    /**
     * @return new instance of ShakeDeviceFragment
     */
    public static ShakeDeviceFragment newInstance() {
        return new ShakeDeviceFragment();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public void onResume() {
        super.onResume();
        // The sensor manager is fetched on every resume, before startCalibration uses it.
        sensorManager = (SensorManager) getActivity().getSystemService(Context.SENSOR_SERVICE);
        startCalibration();
    }

    @Override
    public void onPause() {
        super.onPause();
        // The pending result and the sensor stop here; onResume starts a fresh measurement.
        handler.removeCallbacksAndMessages(null);
        stopSensorListening();
    }

    /**
     * Starts listening to the accelerometer, then after 5 seconds stops it and shows the result
     */
    private void startCalibration() {
        // Reset so a previous run's peak cannot carry into this one.
        maxAcceleration = 0;
        //request acceleration
        SensorRegistrar.registerSensor(sensorManager, this, sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER), SensorManager.SENSOR_DELAY_NORMAL);

        //wait 5 seconds and fetch response from listener
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                // The task is skipped if the fragment has lost its activity before the five
                // seconds elapse.
                if (getActivity() != null) {
                    //stop listening
                    stopSensorListening();
                    // if first attempt is true then show the calibrationResult scene with respect to result
                    if (isFirstAttempt) {
                        FragmentTransaction fragmentTransaction = getFragmentManager().beginTransaction();
                        // The pass flag is maxAcceleration > 15 and isFirstAttempt is still true
                        // here, so a passing first run gets the retry screen; addToBackStack lets
                        // that screen pop back to this fragment.
                        fragmentTransaction.replace(R.id.main_frame, CalibrationResultFragment.newInstance(maxAcceleration > 15, isFirstAttempt), resultFragmentTag);
                        fragmentTransaction.addToBackStack(null);
                        fragmentTransaction.commit();

                        //if calibration max success and first attempt was success
                        if (maxAcceleration > 15)
                            isFirstAttempt = false;
                        // Failed runs leave isFirstAttempt true, so the next attempt still counts
                        // as first; bestAcceleration records this run's peak, while the other
                        // branch keeps the larger of the old and new values.
                        bestAcceleration = maxAcceleration;
                    } else {
                        // On later runs only a passing peak reaches the host through
                        // reportAcceleration; the result screen is shown either way.
                        if (maxAcceleration > 15)
                            reportAcceleration(maxAcceleration);
                        //show the calibrationResult scene
                        FragmentTransaction fragmentTransaction = getFragmentManager().beginTransaction();
                        fragmentTransaction.replace(R.id.main_frame, CalibrationResultFragment.newInstance(maxAcceleration > 15, isFirstAttempt), resultFragmentTag);
                        fragmentTransaction.addToBackStack(null);
                        fragmentTransaction.commit();

                        bestAcceleration = maxAcceleration > bestAcceleration ? maxAcceleration : bestAcceleration;
                    }
                }
            }
        }, 5000);

    }

    private void stopSensorListening() {
        // Unregisters from the same default accelerometer that startCalibration registered.
        SensorRegistrar.unregisterSensor(sensorManager, this, sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER));
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        final View view = inflater.inflate(R.layout.fragment_shake_device, container, false);
        LottieAnimationView lottieAnimationView = view.findViewById(R.id.shakeDeviceAnim);
        AnimationLoader.loadAnimation(lottieAnimationView, "accelerometer");
        final ProgressBar progressBar = view.findViewById(R.id.pbShakeTimer);
        final int duration = getActivity().getResources().getInteger(R.integer.progress_max_in_millis);
        Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {
                int currentDuration = 0;
                // The bar is filled on a separate thread in steps of 100 every 100 ms; with a
                // maximum of 5000 it sets 100, 200, ... 5100, because the loop still runs when
                // currentDuration equals duration, taking about 5.1 seconds.
                while (currentDuration <= duration) { // while progress is smaller or equals to max duration
                    currentDuration += 100;
                    progressBar.setProgress(currentDuration);
                    try {
                        Thread.sleep(100);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }
            }
        });
        thread.start();

        return view;
    }

    public void reportAcceleration(double acceleration) {
        if (listener != null) {
            listener.onAccelerationMeasured(acceleration);
        }
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // The host activity must implement OnAccelerationListener; otherwise attaching fails with
        // a RuntimeException.
        if (context instanceof OnAccelerationListener) {
            listener = (OnAccelerationListener) context;
        } else {
            throw new RuntimeException(context.toString()
                    + " must implement OnAccelerationListener");
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Clearing the listener makes any later reportAcceleration a no-op.
        listener = null;
        SensorRegistrar.unregisterSensor(sensorManager, this, sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER));
    }

    @Override
    public void onSensorChanged(SensorEvent event) {
        float x = event.values[0];
        float y = event.values[1];
        float z = event.values[2];
        // Takes the largest absolute axis value rather than the vector length. For x = 3, y = -16,
        // z = 9.8 the squares are 9, 256 and 96.04, so the reading is 16, above the threshold of
        // 15; a device lying still reads about 9.8 from gravity alone.
        double acceleration = Math.sqrt(Math.max(Math.pow(x, 2), Math.max(Math.pow(y, 2), Math.pow(z, 2))));
        if (acceleration > maxAcceleration)
            maxAcceleration = acceleration;
    }

    @Override
    public void onAccuracyChanged(Sensor sensor, int accuracy) {

    }

    /**
     * Implemented by the host activity; it receives the peak of a passing run that is not the
     * first.
     */
    public interface OnAccelerationListener {
        void onAccelerationMeasured(double acceleration);
    }
}
