/*
 * Static wrapper around the app's default SharedPreferences, set up by init or lazily by the first
 * getPreferences call. put picks the editor method from the value's runtime type and writes with
 * apply() or commit() depending on forceCommit, pendingSync and commitMode. The getters log any
 * failure and return the caller's default.
 */
package com.lannorio.detection.utils;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.lannorio.detection.App;

@SuppressLint("CommitPrefEdits")
public class Prefs {
	private static SharedPreferences preferences;
	private static boolean pendingSync;
	private static boolean forceCommit;
	/**
	 * MODE_PRIVATE is 0, so any other value passed to init makes each later put commit
	 * synchronously; init(ctx, 1) is one example.
	 */
	private static int commitMode = Context.MODE_PRIVATE;

	public static void init(Context context, int commitMode) {
		AppInitializer.getInstance().initialize(context);
		preferences = PreferenceManager.getDefaultSharedPreferences(context);
		Prefs.commitMode = commitMode;
	}

	public static SharedPreferences getPreferences() {
		try {
			if (preferences == null) {
				// If init was never run, the preferences come from App.instance, and commitMode is
				// reset so writes use apply().
				AppInitializer.getInstance().initialize(App.instance);
				preferences = PreferenceManager.getDefaultSharedPreferences(App.instance);
				commitMode = Context.MODE_PRIVATE;
			}
		} catch (Exception ex) {
			CrashLogger.logException(ex);
		}
		return preferences;
	}

	public static boolean contains(final String key) {
		return getPreferences().contains(key);
	}
	public static void put(String key, Object value) {
		SharedPreferences.Editor editor = getPreferences().edit();

		if (value instanceof String || value == null) {
			// A null value goes through putString, which removes the key.
			editor.putString(key, (String) value);
		} else if (value instanceof Integer) {
			editor.putInt(key, (Integer) value);
		}  else if (value instanceof Boolean) {
			editor.putBoolean(key, (Boolean) value);
		} else if (value instanceof Float) {
			editor.putFloat(key, (Float) value);
		} else if (value instanceof Double) {
			// Doubles are kept as raw long bits, so reading one back needs getLong followed by
			// Double.longBitsToDouble.
			editor.putLong(key, Double.doubleToRawLongBits((Double) value));
		}  else if (value instanceof Long) {
			editor.putLong(key, (Long) value);
		} else {
			// Values of any other type are dropped without writing anything.
			return;
		}

		// a non-zero commit mode or a pending sync writes synchronously
		if (forceCommit) {
			// forceCommit is checked first and cleared after a single write, which then uses
			// apply(); pendingSync likewise covers one put only.
			forceCommit = false;
			editor.apply();
		} else if(commitMode != Context.MODE_PRIVATE || pendingSync){
			pendingSync = false;
			editor.commit();
		} else {
			editor.apply();
		}

	}

	public static String getString(final String key, final String defaultValue) {
		try {
			// A failure, such as a stored value of another type under this key, is logged and the
			// default is returned.
			return getPreferences().getString(key, defaultValue);
		} catch (Exception exception) {
			CrashLogger.logException(exception);
			return defaultValue;
		}
	}

	public static String getString(final String key) {
		return getString(key, null);
	}

	public static boolean getBoolean(final String key, final boolean defaultValue) {
		try {
			return getPreferences().getBoolean(key, defaultValue);
		} catch (Exception exception) {
			CrashLogger.logException(exception);
			return defaultValue;
		}
	}

	public static float getFloat(final String key, final float defaultValue) {
		try {
			return getPreferences().getFloat(key, defaultValue);
		} catch (Exception exception) {
			CrashLogger.logException(exception);
			return defaultValue;
		}
	}


}
