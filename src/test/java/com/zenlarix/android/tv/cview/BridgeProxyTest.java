/*
 * Sends HTTP and WebSocket traffic to the app's local server and checks that it reaches the
 * backoffice started by Backoffice.launch() through the proxies under /reverseproxy. The send
 * helper makes requests as the UI does and returns the status joined with the Location header or
 * the body, so each check compares one string. Order matters: the SSO sign-in creates the session
 * the BO and ASM calls rely on, and once the ASM account is deleted the BO proxy answers 401.
 */
package com.zenlarix.android.tv.cview;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import backoffice.Backoffice;


import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URI;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Scanner;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import fi.iki.elonen.NanoHTTPD;

import org.java_websocket.client.WebSocketClient;
import org.java_websocket.handshake.ServerHandshake;
import org.json.JSONObject;
import org.junit.Test;

/**
 * The BO, SSO and ASM reverse proxies and the notifications WebSocket relay, to
 * the backoffice stand-in.
 */
public class BridgeProxyTest extends RunningApp {

    /** A request as the web UI's XHR makes it: status, then Location or body. */
    private String send(String method, String path, String body) throws Exception {
        // Every request goes to the app's port, never straight to the backoffice.
        HttpURLConnection connection = (HttpURLConnection) new URL("http://127.0.0.1:" + app.port + path).openConnection();
        connection.setRequestMethod(method);
        // Redirects are not followed, so a 302 and its Location header can be checked as they are.
        connection.setInstanceFollowRedirects(false);
        // The device header that the ASM account call is expected to echo back as "device".
        connection.setRequestProperty("x-user-device", "living-room-box");
        if (body != null) {
            connection.setDoOutput(true);
            connection.setRequestProperty("Content-Type", "application/json");
            try (OutputStream out = connection.getOutputStream()) {
                out.write(body.getBytes(StandardCharsets.UTF_8));
            }
        }
        int status = connection.getResponseCode();
        // HttpURLConnection throws from getInputStream for statuses of 400 and above, so the error
        // stream is read instead; it can be null when there is no body.
        InputStream in = status < 400 ? connection.getInputStream() : connection.getErrorStream();
        // The \A delimiter makes next() return the whole stream as one token.
        Scanner scanner = in == null ? null : new Scanner(in, "UTF-8").useDelimiter("\\A");
        String text = scanner != null && scanner.hasNext() ? scanner.next() : "";
        String location = connection.getHeaderField("Location");
        connection.disconnect();
        // For example "302 /reverseproxy/SSO/session" for a redirect, or "200 " followed by the
        // body.
        return status + " " + (location != null ? location : text);
    }

    @Test
    public void signInThroughSsoThenBackofficeAndAccountProxies() throws Exception {
        // A wrong password is rejected with 401.
        assertTrue(send("POST", "/reverseproxy/SSO/signin", "{\"user\":\"viewer\",\"password\":\"wrong\"}").startsWith("401 "));
        // The sign-in redirect is not followed, and points back behind the proxy.
        assertEquals("302 /reverseproxy/SSO/session", send("POST", "/reverseproxy/SSO/signin", "{\"user\":\"viewer\",\"password\":\"secret\"}"));
        // substring(4) drops the three-digit status and the space before the JSON body.
        assertEquals("viewer", new JSONObject(send("GET", "/reverseproxy/SSO/session", null).substring(4)).getString("user"));

        // The session cookie reaches the backoffice through the BO proxy, and the device header through ASM.
        JSONObject cpe = new JSONObject(send("GET", "/reverseproxy/BO/Cpe/box1?fields=all", null).substring(4)).getJSONObject("Cpe");
        assertEquals("box1", cpe.getString("id"));
        assertEquals("viewer", cpe.getString("CustomerId"));
        assertEquals("living-room-box", new JSONObject(send("GET", "/reverseproxy/ASM/account", null).substring(4)).getString("device"));
        assertTrue(send("DELETE", "/reverseproxy/ASM/account", null).startsWith("200 "));
        // The same CPE read that succeeded earlier now answers 401, because the session no longer
        // holds.
        assertTrue(send("GET", "/reverseproxy/BO/Cpe/box1", null).startsWith("401 "));

        // A binary body (here one that is no text in any charset) reaches the backoffice as it was posted.
        Backoffice.launch().route("/traxis/web/upload", (session, path) -> {
            // Reads exactly content-length bytes, and readFully throws if fewer arrive.
            byte[] got = new byte[Integer.parseInt(session.getHeaders().get("content-length"))];
            new java.io.DataInputStream(session.getInputStream()).readFully(got);
            // Echoes the bytes received as Arrays.toString, so the reply shows each byte value.
            return NanoHTTPD.newFixedLengthResponse(java.util.Arrays.toString(got));
        });
        byte[] picture = {(byte) 0x89, 'P', 'N', 'G', (byte) 0xff, (byte) 0xd8, 0, (byte) 0xc3};
        HttpURLConnection upload = (HttpURLConnection) new URL("http://127.0.0.1:" + app.port + "/reverseproxy/BO/upload").openConnection();
        upload.setDoOutput(true);
        upload.setRequestProperty("Content-Type", "application/octet-stream");
        try (OutputStream out = upload.getOutputStream()) {
            out.write(picture);
        }
        // The comparison is of printed byte arrays, so a byte changed or dropped on the way (for
        // example by decoding the body as text) makes it fail.
        assertEquals(java.util.Arrays.toString(picture), new Scanner(upload.getInputStream(), "UTF-8").useDelimiter("\\A").next());
    }

    @Test
    public void notificationsAreRelayedBothWays() throws Exception {
        final BlockingQueue<String> received = new LinkedBlockingQueue<>();
        // The UI side of the relay, connected to the app's port. Every text message it receives is
        // queued for polling.
        WebSocketClient ui = new WebSocketClient(new URI("ws://127.0.0.1:" + app.port + "/reverseproxy/Notifications")) {
            @Override public void onOpen(ServerHandshake handshake) { }
            @Override public void onMessage(String message) { received.add(message); }
            @Override public void onClose(int code, String reason, boolean remote) { }
            @Override public void onError(Exception e) { }
        };
        assertTrue(ui.connectBlocking(5, TimeUnit.SECONDS));
        try {
            Backoffice backoffice = Backoffice.launch();
            long end = System.currentTimeMillis() + 5000;
            // Polls every 20 ms, for up to 5 seconds, until the proxy's upstream connection has
            // subscribed; a message published earlier could reach no one.
            while (backoffice.notifications().subscribers() == 0 && System.currentTimeMillis() < end) {
                Thread.sleep(20);
            }
            backoffice.notifications().publish("{\"type\":\"PURCHASED\"}");
            assertEquals("{\"type\":\"PURCHASED\"}", received.poll(5, TimeUnit.SECONDS));
            // The UI's keep-alive stays local; its other messages reach the channel (which sends them to all).
            ui.send("ping");
            ui.send("subscribe:kid");
            assertEquals("subscribe:kid", received.poll(5, TimeUnit.SECONDS));
        } finally {
            // Closing in finally keeps a failed assertion from leaving the socket open.
            ui.closeBlocking();
        }
    }
}
