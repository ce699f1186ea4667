/*
 * Runs the plugin's HTTP layer on Robolectric against real local servers: a JDK HttpServer on a
 * free loopback port for HttpRequest, and a DataService whose received list records the requests
 * PreloadClient makes. Results reach the tests through listeners that add to blocking queues, and
 * each test waits for them through next, which idles the main looper between polls so posted
 * callbacks can run. Both servers are started before and stopped after each test.
 */
package com.talmetec.plugin.core.comm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import analytics.DataService;

import android.os.Looper;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class CommTest {
    private HttpServer server;
    private String host;
    private DataService service;
    private final BlockingQueue<String> seen = new LinkedBlockingQueue<>();

    @Before
    public void start() throws Exception {
        // Port 0 lets the system choose a free port; the port actually bound is read back after
        // start to build host.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.start();
        host = "127.0.0.1:" + server.getAddress().getPort();
        service = new DataService();
    }

    @After
    public void stop() {
        server.stop(0);
        service.stop();
    }

    private static void reply(HttpExchange ex, int code, String body) throws java.io.IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        // For HttpServer a length of -1 means no body, while 0 would mean a chunked body of
        // unknown length.
        ex.sendResponseHeaders(code, bytes.length == 0 ? -1 : bytes.length);
        ex.getResponseBody().write(bytes);
        ex.close();
    }

    /** Runs the main looper (where HttpRequest.send posts) until a value arrives, at most 10 s. */
    private static String next(BlockingQueue<String> queue) throws InterruptedException {
        long end = System.currentTimeMillis() + 10000;
        while (System.currentTimeMillis() < end) {
            // Idling before each poll runs whatever was posted since the last one; the 20 ms poll
            // keeps the loop from spinning.
            shadowOf(Looper.getMainLooper()).idle();
            String value = queue.poll(20, TimeUnit.MILLISECONDS);
            if (value != null) {
                return value;
            }
        }
        throw new AssertionError("timed out");
    }

    @Test
    public void preloadClientParsesTheServiceAnswerThenSendsQueuedRequests() throws Exception {
        BlockingQueue<String> results = new LinkedBlockingQueue<>();
        PreloadClient client = new PreloadClient(service.host(), false);
        client.setListener(data -> results.add("data code=" + data.get("code")));
        // The code the test later expects, U1_0, begins with this key.
        client.nextKey('U');

        Map<String, Object> params = new HashMap<>();
        params.put("title", "x");
        // This request is made before the service's answer has arrived; the /start request
        // asserted below carries the code from that answer, so it is held back until then.
        client.fetchPath("/start", params, (content, c) -> results.add(content));
        Map<String, Object> system = new HashMap<>();
        system.put("system", "testaccount");
        client.fetchWithCallback(system, null);

        // The data listener fires before the queued request's content arrives, and the client
        // takes its period from the service's answer.
        assertEquals("data code=U1_0", next(results));
        assertEquals("ok", next(results));
        assertEquals(DataService.PERIOD, client.getPeriod());
        String data = service.received.get(0);
        assertTrue(data, data.startsWith("/data?") && data.contains("system=testaccount")
                && data.contains("outputformat=jsonp"));
        String start = service.received.get(1);
        assertTrue(start, start.startsWith("/start?") && start.contains("code=U1_0") && start.contains("title=x"));
    }

    @Test
    public void httpRequestRetriesAFailingServerUntilItSucceeds() throws Exception {
        AtomicInteger hits = new AtomicInteger();
        // The first two hits answer 500 and the third 200, so success needs exactly two retries,
        // which the hit count of 3 confirms.
        server.createContext("/r", ex -> reply(ex, hits.incrementAndGet() < 3 ? 500 : 200, "ok\nbye"));
        Map<String, Object> options = new HashMap<>();
        options.put("retryAfter", 50);
        Map<String, Object> params = new HashMap<>();
        params.put("a", "b c");
        new HttpRequest("http://" + host, "/r", params, options)
                .setSuccessListener((content, c) -> seen.add(content + " " + c.getURL().getQuery()))
                .send();

        // The body keeps its newline, and the query shows the space in "b c" encoded as a plus.
        assertEquals("ok\nbye a=b+c", next(seen));
        assertEquals(3, hits.get());
    }

    @Test
    public void httpRequestReportsFailureToItsListener() throws Exception {
        // An empty 404 body is sent with length -1 by reply.
        server.createContext("/r", ex -> reply(ex, 404, ""));
        new HttpRequest("http://" + host, "/r", null)
                .setFailureListener(c -> {
                    // getResponseCode may throw IOException, so the exception text is queued
                    // instead and would fail the assert.
                    try {
                        seen.add("failed " + c.getResponseCode());
                    } catch (java.io.IOException e) {
                        seen.add(e.toString());
                    }
                })
                .send();

        assertEquals("failed 404", next(seen));
    }
}
