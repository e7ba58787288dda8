/*
 * Drives the camera torch for falls. handleFall() lights the flash through the system
 * CameraManager unless stopAll() was called, turnOffTorch() switches it off, and reportFall()
 * passes the remembered state to the one registered listener. The stopped flag and torchOn live on
 * a lazily created singleton, and torchOn changes only after the camera has accepted a new mode.
 */
package com.lannorio.detection.utils;

import android.content.Context;
import android.hardware.camera2.CameraAccessException;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraManager;
import android.os.Build;

import com.lannorio.detection.App;

/**
 * The party-mode torch: a fall turns the camera flash on unless reactions are stopped, and the
 * dashboard turns it off. stopAll() stops reactions until restart().
 */
public class DetectionController {
	private static DetectionController instance;
	private boolean stopped;
	private boolean torchOn;
	private OnTorchListener torchListener;

	public static synchronized DetectionController getInstance() {
		if (instance == null) {
			instance = new DetectionController();
		}
		return instance;
	}

	public void stopAll() {
		stopped = true;
	}

	public void restart() {
		stopped = false;
	}

	public boolean isTorchOn() {
		return torchOn;
	}

	public void turnOffTorch() {
		setTorch(false);
	}

	public void handleFall() {
		if (!stopped) {
			setTorch(true);
		}
	}

	/**
	 * Tells the listener the torch state.
	 */
	public void reportFall() {
		if (torchListener != null) {
			torchListener.onTorchChanged(torchOn);
		}
	}

	public void setTorchListener(OnTorchListener torchListener) {
		this.torchListener = torchListener;
	}

	/**
	 * Switches the flash of the first camera that has one.
	 */
	private void setTorch(boolean on) {
		// Torch control through CameraManager needs API 23, so on older devices nothing happens
		// and torchOn keeps its value.
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
			return;
		}
		CameraManager cameraManager = (CameraManager) App.instance.getSystemService(Context.CAMERA_SERVICE);
		try {
			for (String cameraId : cameraManager.getCameraIdList()) {
				// The characteristic can be null, and Boolean.TRUE.equals treats that as no flash
				// instead of failing on unboxing.
				if (Boolean.TRUE.equals(cameraManager.getCameraCharacteristics(cameraId).get(CameraCharacteristics.FLASH_INFO_AVAILABLE))) {
					cameraManager.setTorchMode(cameraId, on);
					torchOn = on;
					// Only the first camera with a flash is switched, and the loop stops there; an
					// exception leaves torchOn unchanged.
					return;
				}
			}
		} catch (CameraAccessException ex) {
			CrashLogger.logException(ex);
		}
	}

	public interface OnTorchListener {
		void onTorchChanged(boolean isTorchOn);
	}
}
