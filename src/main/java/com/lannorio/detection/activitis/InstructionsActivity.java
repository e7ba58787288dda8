/*
 * Plays the instructions video bundled with the app as soon as the screen opens, and records in
 * Prefs that the screen was opened.
 */
package com.lannorio.detection.activitis;

import android.net.Uri;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.widget.VideoView;

import com.lannorio.detection.AppRes;
import com.lannorio.detection.R;
import com.lannorio.detection.utils.Prefs;

/**
 * Plays the Xiaomi instructions video. Once it has been opened, a successful calibration skips
 * the Xiaomi dialog ("show_video").
 */
public class InstructionsActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_instructions);

        VideoView videoView = findViewById(R.id.vvInstructions);
        // The android.resource URI is built from the package name and the raw resource id, so the
        // VideoView reads the video from the app's own resources.
        videoView.setVideoURI(Uri.parse("android.resource://" + getPackageName() + "/" + AppRes.RawRes.xiaomi_instructions));
        videoView.start();
        // The flag is written on every open, whether or not the video is watched to the end.
        Prefs.put("show_video", true);
    }
}
