/*
 * Wraps one OkHttpClient that has 20-second connect, read and write timeouts and a TLS connection
 * spec based on MODERN_TLS plus one extra cipher suite. sendRequest enqueues a request
 * asynchronously and routes the outcome to a NetworkCallback. Transport failures go to onFailure,
 * successful responses to onResponse, and all other responses to onResponseReceived.
 */
package com.lannorio.detection.utils;

import android.content.Context;

import com.lannorio.detection.callback.NetworkCallback;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.TimeUnit;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.CipherSuite;
import okhttp3.ConnectionSpec;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

public class NetworkClient {
	private OkHttpClient client;
	private Context context;
	private static int requestCount = 0;

	public NetworkClient(Context context) {
		OkHttpClient.Builder builder = new OkHttpClient.Builder();
		builder.connectTimeout(20000L, TimeUnit.MILLISECONDS);
		builder.readTimeout(20000L, TimeUnit.MILLISECONDS);
		builder.writeTimeout(20000L, TimeUnit.MILLISECONDS);
		// configureTls returns the same builder. If building the spec throws, the builder keeps
		// OkHttp's default connection specs.
		builder = configureTls(builder);
		client = builder.build();
		this.context = context;
	}

	private OkHttpClient.Builder configureTls(OkHttpClient.Builder builder) {
		try {
			// the spec's cipher suites, extended by one suite if it is missing
			List<CipherSuite> cipherSuites = ConnectionSpec.MODERN_TLS.cipherSuites();
			if (!(cipherSuites.contains(CipherSuite.TLS_DHE_RSA_WITH_AES_128_GCM_SHA256))) {
				// The list is copied before adding, so the shared MODERN_TLS spec's own list is
				// left unchanged.
				cipherSuites = new ArrayList<CipherSuite>(cipherSuites);
				cipherSuites.add(CipherSuite.TLS_DHE_RSA_WITH_AES_128_GCM_SHA256);
			}
			ConnectionSpec spec = new ConnectionSpec.Builder(ConnectionSpec.MODERN_TLS)
					.cipherSuites(cipherSuites.toArray(new CipherSuite[0])) .build();

			// This is the only allowed spec, so connections that need another one, such as
			// cleartext http, are refused.
			builder.connectionSpecs(Collections.singletonList( spec ));
		} catch ( Exception exc) {
			CrashLogger.logException(exc);
		}
		catch (Throwable t) {

		}
		return builder;
	}

	public void sendRequest(final String tag, Request request, final NetworkCallback callback) {

		Call call = client.newCall(request);
		// enqueue runs the request on OkHttp's dispatcher threads, so the callbacks below do not
		// run on the calling thread.
		call.enqueue(new Callback() {
			@Override
			public void onFailure(Call call, IOException e) {
				DebugLog.error(tag, "onFailure= " + e.getMessage());
				callback.onFailure(call, e);
			}

			@Override
			public void onResponse(Call call, Response response) throws IOException {
				if (response.isSuccessful()) {
					callback.onResponse(call, response);
					// Successful responses are closed right after onResponse returns, so their
					// body must be read inside that callback.
					response.close();
				} else {
					// Non-successful responses are passed on unclosed, which leaves closing them
					// to onResponseReceived.
					callback.onResponseReceived(response);
				}
			}
		});
	}
}
