/*
 * A JUnit rule that, around each test, creates a certificate, makes the JVM trust it through a
 * temporary PKCS12 trust store, and serves HTTPS with MockWebServer. Tests then read what the app
 * posted with takeRequest() or takeJson().
 */
package com.lannorio.detection;

import org.json.JSONObject;
import org.junit.rules.ExternalResource;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.security.KeyStore;
import java.util.concurrent.TimeUnit;

import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.QueueDispatcher;
import okhttp3.mockwebserver.RecordedRequest;
import okhttp3.tls.HandshakeCertificates;
import okhttp3.tls.HeldCertificate;

/**
 * The app's server for tests: HTTPS on 127.0.0.1:443 under the server's names, which the hosts
 * file in surefire's argLine points at this machine. The client trusts its certificate through the
 * JVM's trust store settings, read when each OkHttp client is built. Started inside each test, as
 * Robolectric installs its TLS provider before each one; it answers 200 unless told otherwise.
 */
public class ServerStandIn extends ExternalResource {
    public final MockWebServer server = new MockWebServer();

    @Override
    protected void before() throws Exception {
        // One held certificate is both the server's identity and the client's trust anchor, so its
        // names must cover every host the client connects to.
        HeldCertificate certificate = new HeldCertificate.Builder()
                .addSubjectAlternativeName("service.example")
                .addSubjectAlternativeName("dev.service.example")
                .addSubjectAlternativeName("localhost")
                .build();
        KeyStore trustStore = KeyStore.getInstance("PKCS12");
        trustStore.load(null, null);
        trustStore.setCertificateEntry("server", certificate.certificate());
        File file = File.createTempFile("truststore", ".p12");
        // deleteOnExit removes the file when the JVM ends, not when the test ends, so every test
        // leaves one file behind until then.
        file.deleteOnExit();
        try (OutputStream out = new FileOutputStream(file)) {
            trustStore.store(out, "changeit".toCharArray());
        }
        // The three properties together point the default trust manager at this store, and the
        // type must match the PKCS12 format it was written in.
        System.setProperty("javax.net.ssl.trustStore", file.getPath());
        System.setProperty("javax.net.ssl.trustStorePassword", "changeit");
        System.setProperty("javax.net.ssl.trustStoreType", "PKCS12");

        QueueDispatcher dispatcher = new QueueDispatcher();
        // Fail-fast makes the dispatcher answer with this default 200 response whenever nothing is
        // queued, instead of blocking the request.
        dispatcher.setFailFast(new MockResponse());
        server.setDispatcher(dispatcher);
        // The second argument turns off proxy tunnelling, so clients connect straight to this
        // server over TLS.
        server.useHttps(new HandshakeCertificates.Builder().heldCertificate(certificate).build().sslSocketFactory(), false);
        // The port is fixed, so start fails if another server already holds 443 in this process or
        // on this machine.
        server.start(InetAddress.getByName("127.0.0.1"), 443);
    }

    @Override
    protected void after() {
        try {
            server.shutdown();
        } catch (Exception e) {
            // after() cannot throw checked exceptions, so a shutdown failure is rethrown as an
            // assertion error.
            throw new AssertionError(e);
        }
    }

    /** The next post that reached the server, waiting for it; null after 30 s without one. */
    public RecordedRequest takeRequest() throws InterruptedException {
        return server.takeRequest(30, TimeUnit.SECONDS);
    }

    /** The next post's path and JSON body, after checking that it went to the expected path. */
    public JSONObject takeJson(String path) throws Exception {
        RecordedRequest request = takeRequest();
        // A timeout and a post to another path both fail the test, and the message names the path
        // that was seen.
        if (request == null || !path.equals(request.getPath())) {
            throw new AssertionError("expected a post to " + path + ", got " + (request == null ? "none" : request.getPath()));
        }
        return new JSONObject(request.getBody().readUtf8());
    }
}
