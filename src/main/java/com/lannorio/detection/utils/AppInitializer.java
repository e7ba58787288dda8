/*
 * A process-wide singleton that keeps one application context.
 */
package com.lannorio.detection.utils;

import android.content.Context;

/**
 * Keeps the application context, once per process: the first initialize() with a context wins.
 */
public class AppInitializer {
	private static final AppInitializer instance = new AppInitializer();
	private Context context;

	public static AppInitializer getInstance() {
		return instance;
	}

	public synchronized void initialize(Context context) {
		if (this.context == null && context != null) {
			// The application context is stored instead of the given one, so an activity passed in
			// is not held for the life of the process.
			this.context = context.getApplicationContext();
		}
	}
}
