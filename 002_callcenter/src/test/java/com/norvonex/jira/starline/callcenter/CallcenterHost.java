/*
 * Starts one JiraHost per test class with this plug-in loaded, then blocks until the plug-in's
 * Asterisk manager connection has synced channels, so each test class begins with a ready host.
 * The HTTP helpers send Basic-auth requests whose password equals the user name, and get and
 * getJson turn any status other than 200 into an AssertionError. await polls a condition every 20
 * ms for up to 20 seconds. openBrowser opens a TLS WebSocket that trusts only the project's
 * certificate and sends the auth frame, and Browser queues the text frames so that next returns
 * them in arrival order.
 */
package com.norvonex.jira.starline.callcenter;

import com.google.gson.JsonElement;
import com.google.gson.JsonParser;
import com.atlassian.upm.api.license.entity.LicenseError;
import com.atlassian.upm.api.license.entity.PluginLicense;
import com.atlassian.upm.api.util.Option;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.net.http.WebSocket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyStore;
import java.security.cert.CertificateFactory;
import java.util.Base64;
import java.util.Properties;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CompletionStage;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;

import standin.Settings;
import standin.host.JiraHost;

/* Boots the Jira stand-in in-process with this plug-in, the project's seed data and the Asterisk stand-in
   (tests run in the project root, as the README's start does). */
public final class CallcenterHost {
    /**
     * Plug-in key, used both to look the plug-in up in the host and as the prefix of the
     * web-resource keys that ConditionsTest searches profile pages for.
     */
    public static final String KEY = "com.norvonex.jira.starline.callcenter";
    /**
     * Prefix that the tests put before every path of the plug-in's REST resources.
     */
    public static final String REST = "/rest/callcenter/1.0";

    private CallcenterHost() {
    }

    /**
     * Reads standin.properties relative to the working directory, so the tests must run from the
     * project root; if the file is missing, FileInputStream throws FileNotFoundException before
     * anything starts.
     */
    public static JiraHost start() throws Exception {
        Properties settings = new Properties();
        try (InputStream in = new FileInputStream("standin.properties")) {
            settings.load(in);
        }
        // Port 0 lets the system pick free ports for HTTP and for the Asterisk control listener,
        // so tests must take the real address from getBaseUrl rather than from the settings.
        settings.setProperty("http.port", "0");
        settings.setProperty("asterisk.control.port", "0");
        // Each start gets a new temporary home and an in-memory AO database, so no stored data
        // carries over from an earlier host.
        settings.setProperty("jira.home", Files.createTempDirectory("jira-home").toString());
        // The plug-in is loaded from the compiled classes directory, so the module must be
        // compiled before these tests run.
        settings.setProperty("plugins", "002_callcenter/target/classes");
        settings.setProperty("ao.database.in-memory", "true");
        JiraHost host = JiraHost.start(new Settings(settings, new File(".").getAbsoluteFile()));
        // Returns only after the manager connection has sent CoreShowChannels, which CallFlowTest
        // treats as following the login; if it never does, await fails with "timed out" after 20
        // seconds.
        await(() -> host.getAsterisk().getActions().contains("CoreShowChannels"));
        return host;
    }

    /**
     * Installs a licence whose getError returns none, which the plug-in's conditions treat as
     * licensed; ConditionsTest clears it again with setLicense(null).
     */
    public static void license(JiraHost host) {
        host.getPlugin(KEY).getLicenseManager().setLicense(new PluginLicense() {
            public Option<LicenseError> getError() {
                return Option.none();
            }
        });
    }

    public static JsonElement getJson(JiraHost host, String user, String path) throws Exception {
        // get has already failed on any status other than 200, so only a successful body reaches
        // the parser.
        return JsonParser.parseString(get(host, user, path));
    }

    public static String get(JiraHost host, String user, String path) throws Exception {
        HttpResponse<String> response = send(host, user, "GET", path, null);
        // Exactly 200 is required, so endpoints that answer 201 or 204 must be called through send
        // instead.
        if (response.statusCode() != 200) {
            throw new AssertionError(path + " answered " + response.statusCode() + ": " + response.body());
        }
        return response.body();
    }

    /**
     * Credentials are user:user, and a null json sends no body. A new HttpClient is built for each
     * call, so no cookies or session carry from one request to the next.
     */
    public static HttpResponse<String> send(JiraHost host, String user, String method, String path, String json) throws Exception {
        HttpRequest request = HttpRequest.newBuilder(URI.create(host.getBaseUrl() + path))
                .header("Authorization", "Basic " + Base64.getEncoder().encodeToString((user + ":" + user).getBytes(StandardCharsets.UTF_8)))
                .header("Content-Type", "application/json")
                .method(method, json == null ? HttpRequest.BodyPublishers.noBody() : HttpRequest.BodyPublishers.ofString(json))
                .build();
        return HttpClient.newHttpClient().send(request, HttpResponse.BodyHandlers.ofString());
    }

    public static void await(BooleanSupplier condition) throws InterruptedException {
        // The condition is checked before any sleep, so a condition that is already true returns
        // at once. A timeout does not say which condition failed.
        long deadline = System.currentTimeMillis() + 20000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > deadline) {
                throw new AssertionError("timed out");
            }
            Thread.sleep(20);
        }
    }

    /* a browser's WebSocket to the plug-in's server (wss, the project's self-signed certificate), after sending the auth frame */
    public static Browser openBrowser(String operator, String token) throws Exception {
        // The key store starts empty (load with null) and holds only the project's certificate, so
        // the socket trusts that certificate and none of the default authorities.
        KeyStore trusted = KeyStore.getInstance(KeyStore.getDefaultType());
        trusted.load(null, null);
        try (InputStream certificate = new FileInputStream("conf/tls/localhost.crt")) {
            trusted.setCertificateEntry("localhost", CertificateFactory.getInstance("X.509").generateCertificate(certificate));
        }
        TrustManagerFactory trust = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
        trust.init(trusted);
        SSLContext ssl = SSLContext.getInstance("TLS");
        ssl.init(null, trust.getTrustManagers(), null);
        Browser browser = new Browser();
        // The address is fixed at localhost:8443 and does not depend on the host's HTTP port. Both
        // the connection and the send wait at most 10 seconds.
        WebSocket socket = HttpClient.newBuilder().sslContext(ssl).build().newWebSocketBuilder()
                .buildAsync(URI.create("wss://localhost:8443/callcenter"), browser).get(10, TimeUnit.SECONDS);
        // The method returns once the auth frame has been sent, not once the server accepts it; a
        // refused token shows up later as Browser.closed.
        socket.sendText("{\"operator\":\"" + operator + "\",\"token\":\"" + token + "\"}", true).get(10, TimeUnit.SECONDS);
        return browser;
    }

    /**
     * Listener that records what the server pushes: text frames go into messages, and closed is
     * set on a close or an error.
     */
    public static class Browser implements WebSocket.Listener {
        public final BlockingQueue<String> messages = new LinkedBlockingQueue<>();
        /**
         * Written on the WebSocket's listener thread and read on the test thread through await, so
         * it is volatile.
         */
        public volatile boolean closed;

        public String next() throws InterruptedException {
            // Waits up to 20 seconds for each message and fails with "no message" instead of
            // returning null.
            String message = messages.poll(20, TimeUnit.SECONDS);
            if (message == null) {
                throw new AssertionError("no message");
            }
            return message;
        }

        @Override
        public CompletionStage<?> onText(WebSocket webSocket, CharSequence data, boolean last) {
            // Each callback is queued as its own string, and parts of one message are not joined.
            messages.add(data.toString());
            // Asks for the next frame; without this call the WebSocket delivers nothing after the
            // first frame.
            webSocket.request(1);
            return null;
        }

        @Override
        public CompletionStage<?> onClose(WebSocket webSocket, int statusCode, String reason) {
            closed = true;
            return null;
        }

        @Override
        public void onError(WebSocket webSocket, Throwable error) {
            closed = true;
        }
    }
}
