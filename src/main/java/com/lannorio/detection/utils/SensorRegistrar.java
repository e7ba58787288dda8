/*
 * Registers and unregisters a sensor listener on a SensorManager, logs a debug line naming the
 * sensor, and sends any exception to CrashLogger so callers never see it.
 */
package com.lannorio.detection.utils;

import android.hardware.Sensor;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;

public class SensorRegistrar {
	/**
	 * samplingPeriod goes straight to registerListener as its sampling-rate argument. Failures go to
	 * CrashLogger instead of the caller.
	 */
	public static void registerSensor(SensorManager sensorManager, SensorEventListener eventListener, Sensor sensor,
			final int samplingPeriod) {
		try {
			// The boolean result of registerListener is ignored, so a registration that returns
			// false goes unreported.
			sensorManager.registerListener(eventListener, sensor, samplingPeriod);
			if (sensor != null && sensor.getName() != null) {
				DebugLog.debug("registerListener", "sensorManager registerListener: " + sensor.getName());
			}
		} catch (Exception ex) {
			CrashLogger.logException(ex);
		}
	}

	/**
	 * Removes the listener for the given sensor only. The debug line is skipped when the sensor or
	 * its name is null, but the call is still made.
	 */
	public static void unregisterSensor(SensorManager sensorManager, SensorEventListener eventListener, Sensor sensor) {
		try {
			sensorManager.unregisterListener(eventListener, sensor);
			if (sensor != null && sensor.getName() != null) {
				DebugLog.debug("unregisterListener", "sensorManager unregisterListener: " + sensor.getName());
			}
		} catch (Exception ex) {
			CrashLogger.logException(ex);
		}
	}
}
