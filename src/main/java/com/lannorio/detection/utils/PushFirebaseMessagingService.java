/*
 * Receives Firebase messages and hands each one to Pushwoosh. When the data carries the
 * silent-push key, it starts DetectFallService if the service is not running and the
 * 'fallDetectionOn' preference is true.
 */
package com.lannorio.detection.utils;

import android.content.Intent;

import com.lannorio.detection.App;
import com.lannorio.detection.R;
import com.lannorio.detection.services.DetectFallService;
import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;
import com.pushwoosh.PushwooshFcmHelper;

import java.util.Map;

public class PushFirebaseMessagingService extends FirebaseMessagingService {

	@Override
	public void onMessageReceived(RemoteMessage message) {
		if (message == null || message.getData() == null) {
			return;
		}

		PushwooshFcmHelper.onMessageReceived(getApplicationContext(), message);
		Map<String, String> data = message.getData();

		// Only the presence of the key named by the silent_push_woosh string resource is checked,
		// and its value is ignored.
		if (data != null && data.containsKey(getString(R.string.silent_push_woosh))) {
			if (!AppUtils.isDetectionServiceRunning(App.instance)) {
				// The preference defaults to false, so the service starts only after it has been
				// switched on.
				if (Prefs.getBoolean("fallDetectionOn", false)) {
					startService(new Intent(this, DetectFallService.class));
				}
			}
		}
	}
}
