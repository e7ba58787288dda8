/*
 * Posts an empty JSON object through NetworkClient.sendRequest and checks which NetworkCallback
 * method it reaches: onResponse for a 201, onResponseReceived for a 500, and onFailure when
 * nothing answers on port 1. The outcome helper records the method and status code, then waits on
 * a latch, so each post finishes before the next response is queued.
 */
package com.lannorio.detection.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.lannorio.detection.ServerStandIn;
import com.lannorio.detection.callback.NetworkCallback;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.IOException;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import okhttp3.Call;
import okhttp3.MediaType;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;
import okhttp3.mockwebserver.MockResponse;

@RunWith(RobolectricTestRunner.class)
public class NetworkClientTest {
    @Rule
    public ServerStandIn server = new ServerStandIn();

    /** Which callback a post to the url reached, and with what status. */
    private String outcome(String url) throws Exception {
        // A count of one releases the wait on whichever callback runs first; the one-slot array
        // lets the anonymous callback hand its string back out.
        CountDownLatch done = new CountDownLatch(1);
        String[] reached = new String[1];
        Request request = new Request.Builder().url(url)
                .post(RequestBody.create(MediaType.parse("application/json; charset=utf-8"), "{}")).build();
        new NetworkClient(RuntimeEnvironment.getApplication()).sendRequest("test", request, new NetworkCallback() {
            @Override
            public void onFailure(Call call, IOException e) {
                reached[0] = "onFailure";
                done.countDown();
            }

            @Override
            public void onResponse(Call call, Response response) {
                reached[0] = "onResponse " + response.code();
                done.countDown();
            }

            @Override
            public void onResponseReceived(Response response) {
                reached[0] = "onResponseReceived " + response.code();
                response.close();
                done.countDown();
            }
        });
        // Fails after 30 seconds instead of hanging if no callback comes; returning from await
        // also makes the callback thread's write to reached visible here.
        assertTrue(done.await(30, TimeUnit.SECONDS));
        return reached[0];
    }

    @Test
    public void successReachesOnResponseOtherStatusesOnResponseReceivedAndIoErrorsOnFailure() throws Exception {
        server.server.enqueue(new MockResponse().setResponseCode(201));
        assertEquals("onResponse 201", outcome("https://service.example/fall-down/ping"));
        server.server.enqueue(new MockResponse().setResponseCode(500));
        assertEquals("onResponseReceived 500", outcome("https://dev.service.example/fall-down/ping"));
        // No response is queued before this post; port 1 is expected to refuse the connection,
        // which surfaces as onFailure.
        assertEquals("onFailure", outcome("https://service.example:1/fall-down/ping"));
    }
}
