/*
 * Activity that hosts the calibration flow. On each create it loads the device id if none is
 * stored and posts a device-info ping to the dev or production endpoint, depending on App.isDebug.
 * On first creation it shows the result fragment if a positive calibration value is cached, or the
 * start fragment otherwise. The shake fragment reports its measurement back through
 * onAccelerationMeasured, which stores it and turns fall detection on. The back key asks for
 * confirmation before closing.
 */
package com.lannorio.detection.activitis;

import android.content.DialogInterface;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;

import com.lannorio.detection.App;
import com.lannorio.detection.R;
import com.lannorio.detection.calibration.CalibrationResultFragment;
import com.lannorio.detection.calibration.CalibrationStartFragment;
import com.lannorio.detection.calibration.ShakeDeviceFragment;
import com.lannorio.detection.callback.NetworkCallback;
import com.lannorio.detection.utils.AppUtils;
import com.lannorio.detection.utils.DebugLog;
import com.lannorio.detection.utils.NetworkClient;
import com.lannorio.detection.utils.Prefs;
import com.google.gson.JsonObject;

import java.io.IOException;

import okhttp3.Call;
import okhttp3.MediaType;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

public class CalibrationFlowActivity extends AppCompatActivity implements ShakeDeviceFragment.OnAccelerationListener {
    /**
     * The same tag is used in both branches, so whichever calibration fragment is shown can be
     * found under one name.
     */
    private final String fragmentTag = "LETS_CALIBRATE_FRAGMENT";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_calibration_flow);

        // -1 is the "never calibrated" default; the check below uses > 0, so zero or negative
        // stored values also count as uncalibrated.
        float calibratedR = Prefs.getFloat("calibratedR", -1F);
        // Both null and an empty string trigger a reload, so a blank stored id is treated as
        // missing.
        if (Prefs.getString("imei_key") == null || Prefs.getString("imei_key").equals("")) {
            AppUtils.loadImei(this);
        }

        String pingUri = App.isDebug ? "Https://dev.service.example/fall-down/saveData" : "Https://service.example/fall-down/saveData";
        // Runs before the savedInstanceState check, so a ping is sent on every create, including
        // recreation after rotation.
        sendPing(pingUri);
        // A recreated activity keeps the fragments and back stack that the system restored.
        if (savedInstanceState != null)
            return;

        //check if calibration value is cached
        if (calibratedR > 0)
        {
            //if yes, then display complete fragment
            FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
            // A positive cached value means calibration already happened, so the start and shake
            // steps are skipped.
            CalibrationResultFragment fragment = CalibrationResultFragment.newInstance(true, false);
            transaction.replace(R.id.main_frame, fragment, fragmentTag);
            // onBackPressed never calls super, so the back key never pops this entry; it only
            // shows the exit dialog.
            transaction.addToBackStack(null);
            // Allows the commit even if state has already been saved, at the cost of losing this
            // transaction in that case.
            transaction.commitAllowingStateLoss();
        }
        else //open calibration flow fragment
        {
            FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
            CalibrationStartFragment fragment = CalibrationStartFragment.newInstance();
            transaction.replace(R.id.main_frame, fragment, fragmentTag);
            transaction.addToBackStack(null);
            transaction.commitAllowingStateLoss();
        }

    }


    @Override
    public void onAccelerationMeasured(double acceleration) {
        // The double is narrowed to a float, for example 23.7 becomes 23.7f; once it is stored,
        // the next onCreate finds calibratedR > 0 and opens the result fragment.
        Prefs.put("calibratedR", (float)acceleration);
        // Detection is switched on together with the new calibration value, so no separate step is
        // needed to enable it.
        Prefs.put("fallDetectionOn", true);
    }

    @Override
    public void onBackPressed() {

        // Yes closes the activity, while No or a tap outside the dialog (it is cancelable) keeps
        // the calibration going.
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage("Are you sure you want to exit? we haven't finished calibrating");
        builder.setCancelable(true);

        builder.setPositiveButton(
                "Yes",
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.cancel();
                        finish();
                    }
                });

        builder.setNegativeButton(
                "No",
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.cancel();
                    }
                });

        builder.create().show();
    }

    private void postRequest(String path, Request request) {
        // Builds a fresh NetworkClient for each request instead of using App.getHelper, and every
        // callback only logs, so a failed ping has no effect on the flow.
        NetworkClient helper = new NetworkClient(this);
        helper.sendRequest(path, request, new NetworkCallback() {
            @Override
            public void onFailure(Call call, IOException e) {
                DebugLog.debug("DetectFallService", "post failed: " + e.getMessage());
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                DebugLog.debug("DetectFallService", "post success: " + (response != null ? response.message() : ""));
            }

            @Override
            public void onResponseReceived(Response response) throws IOException {
                DebugLog.debug("DetectFallService", "post respose fail: " + (response != null ? response.message() : ""));
            }
        });
    }

    private void sendPing(String pingUri) {

        // Builds a body such as
        // {"Model":"...","Manufacturer":"...","OsVersion":28,"Os":"Android","Imei":"..."}, with
        // OsVersion as a JSON number; if no id is stored, Gson writes Imei as JSON null.
        JsonObject parameters = new JsonObject();
        parameters.addProperty("Model", Build.MODEL);
        parameters.addProperty("Manufacturer", Build.MANUFACTURER);
        parameters.addProperty("OsVersion", Build.VERSION.SDK_INT);
        parameters.addProperty("Os", "Android");
        parameters.addProperty("Imei", Prefs.getString("imei_key"));

        // The JSON text is sent as the POST body with a UTF-8 JSON content type.
        RequestBody body = RequestBody.create(MediaType.parse("application/json; charset=utf-8"), parameters.toString());
        Request request = new Request.Builder().url(pingUri).post(body).build();

        postRequest("pingFallDetection", request);
    }

}
