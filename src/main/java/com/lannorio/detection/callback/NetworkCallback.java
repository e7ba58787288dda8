/*
 * Declares the callbacks through which a network call reports a failure, the OkHttp call with its
 * response, or the response alone.
 */
package com.lannorio.detection.callback;

import java.io.IOException;

import okhttp3.Call;
import okhttp3.Response;

/**
 * Callbacks from Network Calls
 */
public interface NetworkCallback {
    void onFailure(Call call, IOException e);
    void onResponse(Call call, Response response) throws IOException;
    void onResponseReceived(Response response) throws IOException;
}
