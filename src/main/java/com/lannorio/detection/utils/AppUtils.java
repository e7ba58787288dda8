/*
 * Keeps app settings in the private 'shared_prefs_data' preferences file: camera permission flags,
 * which detection modes are on, and an impact factor. Every setter writes with apply(), and the
 * getters fall back to a fixed default. It also checks whether DetectFallService is among the
 * running services and wipes local app data. It obtains a device identifier and stores it under
 * 'imei_key' in Prefs' default preferences. When that identifier is unavailable or permission is
 * denied, it stores a value built from Build field lengths instead.
 */
package com.lannorio.detection.utils;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.ActivityManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;
import android.telephony.TelephonyManager;

import com.lannorio.detection.App;
import com.lannorio.detection.model.DetectionMode;
import com.lannorio.detection.services.DetectFallService;
import com.karumi.dexter.Dexter;
import com.karumi.dexter.PermissionToken;
import com.karumi.dexter.listener.DexterError;
import com.karumi.dexter.listener.PermissionDeniedResponse;
import com.karumi.dexter.listener.PermissionGrantedResponse;
import com.karumi.dexter.listener.PermissionRequest;
import com.karumi.dexter.listener.PermissionRequestErrorListener;
import com.karumi.dexter.listener.single.PermissionListener;

import java.io.File;

/**
 * These helpers use the separate 'shared_prefs_data' file, not the default preferences used by
 * Prefs; only clearAppData clears both.
 */
public class AppUtils {
    public static void setCameraPermission(boolean granted, Context context) {
        SharedPreferences sharedPref = context.getSharedPreferences(
                "shared_prefs_data", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPref.edit();
        editor.putBoolean("camera_permission", granted);
        // apply() writes to disk in the background, so readers in this process see the value at
        // once even before it is on disk.
        editor.apply();
    }

    public static void setCameraPermanentlyDenied(boolean denied, Context context) {
        SharedPreferences sharedPref = context.getSharedPreferences(
                "shared_prefs_data", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPref.edit();
        editor.putBoolean("camera_permanently_denied", denied);
        editor.apply();
    }

    public static boolean isCameraPermanentlyDenied(Context context) {
        SharedPreferences sharedPref = context.getSharedPreferences(
                "shared_prefs_data", Context.MODE_PRIVATE);
        // Returns false when the key was never written, such as on first launch or after
        // clearAppData.
        return sharedPref.getBoolean("camera_permanently_denied",
                false);
    }

    public static void saveModes(DetectionMode[] modes, Context context){
        SharedPreferences sharedPref = context.getSharedPreferences(
                "shared_prefs_data", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPref.edit();
        // Each mode's flag goes under "mode_" plus its code, the same key loadModes reads. All
        // flags land together in one apply().
        for (DetectionMode mode : modes) {
            editor.putBoolean("mode_" + mode.getCode(), mode.isEnabled());
        }
        editor.apply();
    }

    public static void setImpactFactor(Context context, int value){
        SharedPreferences sharedPref = context.getSharedPreferences(
                "shared_prefs_data", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPref.edit();
        editor.putInt("impact_factor", value);
        editor.apply();
    }

    public static int getImpactFactor(Context context){
        SharedPreferences sharedPref = context.getSharedPreferences(
                "shared_prefs_data", Context.MODE_PRIVATE);
        // Without a saved value the factor is 5.
        return sharedPref.getInt("impact_factor", 5);
    }

    public static DetectionMode[] loadModes(Context context) {
        SharedPreferences sharedPref = context.getSharedPreferences(
                "shared_prefs_data", Context.MODE_PRIVATE);
        // getEnumConstants gives a new array but the same enum instances, so setEnabled below
        // changes state that every other holder of these constants sees.
        DetectionMode[] modes = DetectionMode.class.getEnumConstants();
        for (DetectionMode mode : modes) {
            // A mode that was never saved counts as off.
            boolean isOn = sharedPref.getBoolean("mode_" + mode.getCode(), false);
            mode.setEnabled(isOn);
        }
        return modes;
    }

    public static boolean isDetectionServiceRunning(Context context) {
        ActivityManager manager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        if (manager != null) {
            // Integer.MAX_VALUE asks for every running service. A null ActivityManager makes the
            // result false.
            for (ActivityManager.RunningServiceInfo service : manager.getRunningServices(Integer.MAX_VALUE)) {
                // Services are matched by fully qualified class name.
                if (DetectFallService.class.getName().equals(service.service.getClassName())) {
                    return true;
                }
            }
        }
        return false;
    }


    /**
     * Deletes the files under every entry of the app data directory (the cache dir's parent)
     * except 'lib'. It then clears shared_prefs_data and Prefs' default preferences with commit(),
     * so the clear is written before the method returns.
     */
    public static void clearAppData(Context context) {
        // clearing app data
        File cacheDir = context.getCacheDir();
        // The cache dir's parent is the app's data directory, so each entry directly inside it is
        // walked.
        File parent = new File(cacheDir.getParent());
        if (parent.exists()) {
            String[] children = parent.list();
            for (String s : children) {
                // The 'lib' entry is skipped and left untouched.
                if (!s.equals("lib")) {
                    deleteRecursively(new File(parent, s));
                }
            }
        }
        SharedPreferences sharedPref = context.getSharedPreferences(
                "shared_prefs_data", Context.MODE_PRIVATE);
        sharedPref.edit().clear().commit();
        Prefs.getPreferences().edit().clear().commit();
    }

    /**
     * Walks a tree and deletes only plain files; directories are emptied but kept. It returns true
     * for null, and false if any file failed to delete.
     */
    private static boolean deleteRecursively(File dir) {
        if (dir == null) {
            return true;
        }

        boolean result = true;
        if (dir.isDirectory()) {
            String[] files = dir.list();

            for (String file : files) {
                // The recursive call runs first, so every child is still visited after a failure,
                // and once result is false it stays false. For example, if child A fails and child
                // B succeeds, result is false after A and remains false after B.
                if (!deleteRecursively(new File(dir, file)) || !result) {
                    result = false;
                } else {
                    result = true;
                }
            }
        } else {
            result = dir.delete();
        }

        return result;
    }


    /**
     * Ensures 'imei_key' is set in Prefs and returns nothing. On the permission path the value is
     * stored later, from Dexter's callback.
     */
    public static void loadImei(Activity activity){
        TelephonyManager tm = (TelephonyManager) App.instance.getSystemService(Context.TELEPHONY_SERVICE);
        if (tm != null) {
            // A one-element array lets the anonymous listener assign the value, since a captured
            // local must be effectively final.
            String[] imei = new String[1];
            // An existing key is kept, and permission is not asked again.
            if((Prefs.contains("imei_key"))){
                imei[0]=  Prefs.getString("imei_key");
            } else {

                // onSameThread makes Dexter deliver these callbacks on the calling thread.
                Dexter.withActivity(activity).withPermission(Manifest.permission.READ_PHONE_STATE).withListener(new PermissionListener() {
                    @SuppressLint("MissingPermission")
                    @Override
                    public void onPermissionGranted(PermissionGrantedResponse response) {
                        // getDeviceId may return null, and storing null through Prefs.put removes
                        // the key; the fallback below then writes it again.
                        imei[0] = tm.getDeviceId();
                        Prefs.put("imei_key",imei[0]);
                        if (imei[0] == null) {
                            // The fallback is "666" followed by thirteen digits, 16 characters in
                            // all. Each digit is one Build field's length mod 10, so a field of
                            // length 12 adds "2" and one of length 7 adds "7".
                            imei[0] = "666" + (Build.BOARD.length() % 10) + (Build.BRAND.length() % 10) +
                                    (Build.CPU_ABI.length() % 10) + (Build.DEVICE.length() % 10) +
                                    (Build.DISPLAY.length() % 10) + (Build.HOST.length() % 10) +
                                    (Build.ID.length() % 10) + (Build.MANUFACTURER.length() % 10) +
                                    (Build.MODEL.length() % 10) + (Build.PRODUCT.length() % 10) +
                                    (Build.TAGS.length() % 10) + (Build.TYPE.length() % 10) +
                                    (Build.USER.length() % 10);
                            Prefs.put("imei_key",imei[0]);

                        }

                    }

                    @Override
                    public void onPermissionDenied(PermissionDeniedResponse response) {
                        // Denial stores the same Build-based fallback, so the key exists
                        // afterwards either way.
                        imei[0] = "666" + (Build.BOARD.length() % 10) + (Build.BRAND.length() % 10) +
                                (Build.CPU_ABI.length() % 10) + (Build.DEVICE.length() % 10) +
                                (Build.DISPLAY.length() % 10) + (Build.HOST.length() % 10) +
                                (Build.ID.length() % 10) + (Build.MANUFACTURER.length() % 10) +
                                (Build.MODEL.length() % 10) + (Build.PRODUCT.length() % 10) +
                                (Build.TAGS.length() % 10) + (Build.TYPE.length() % 10) +
                                (Build.USER.length() % 10);
                        Prefs.put("imei_key",imei[0]);


                    }

                    @Override
                    public void onPermissionRationaleShouldBeShown(PermissionRequest permission, PermissionToken token) {
                        // The request continues without showing any rationale.
                        token.continuePermissionRequest();
                    }
                }).onSameThread().withErrorListener(new PermissionRequestErrorListener() {
                    @Override
                    public void onError(DexterError error) {

                    }
                }).check();

            }

        }else {
            // With no TelephonyManager, the Prefs check above is skipped, so the fallback is
            // stored on every call and replaces any saved value.
            String imei = "666" + (Build.BOARD.length() % 10) + (Build.BRAND.length() % 10) +
                    (Build.CPU_ABI.length() % 10) + (Build.DEVICE.length() % 10) +
                    (Build.DISPLAY.length() % 10) + (Build.HOST.length() % 10) +
                    (Build.ID.length() % 10) + (Build.MANUFACTURER.length() % 10) +
                    (Build.MODEL.length() % 10) + (Build.PRODUCT.length() % 10) +
                    (Build.TAGS.length() % 10) + (Build.TYPE.length() % 10) +
                    (Build.USER.length() % 10);
            Prefs.put("imei_key",imei);


        }
    }


}
