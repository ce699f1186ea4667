/*
 * Stand-in for the analytics data service that PreloadClient (com.talmetec) asks for a view code
 * before it sends the requests it queued, which can't be had: a small server on 127.0.0.1. GET
 * /data answers in the JSONP form PreloadClient parses, from the request and its own state: "h" the
 * host the request was sent to, "c" a new view code (U, the client's first key prefix, then the
 * count of views opened), "pt" the reporting period in seconds and "b" the account that the
 * request's system parameter names. Any other path is answered 200 "ok". It keeps every request.
 */
package analytics;

import java.io.IOException;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicInteger;

import fi.iki.elonen.NanoHTTPD;

import org.json.JSONObject;

public class DataService extends NanoHTTPD {
    /** The reporting period that /data hands out, in seconds. */
    public static final int PERIOD = 10;
    /** Every request received, as path?query. */
    public final List<String> received = new CopyOnWriteArrayList<>();
    private final AtomicInteger views = new AtomicInteger();

    public DataService() throws IOException {
        super("127.0.0.1", 0);
        start(SOCKET_READ_TIMEOUT, true);
    }

    /** The host:port to give a client. */
    public String host() {
        return "127.0.0.1:" + getListeningPort();
    }

    @Override
    public Response serve(IHTTPSession session) {
        received.add(session.getUri() + "?" + session.getQueryParameterString());
        if (!session.getUri().equals("/data")) {
            return newFixedLengthResponse(Response.Status.OK, MIME_PLAINTEXT, "ok");
        }
        Map<String, Object> q = new HashMap<>();
        q.put("h", session.getHeaders().get("host"));
        q.put("c", "U" + views.incrementAndGet());
        q.put("pt", String.valueOf(PERIOD));
        q.put("b", session.getParms().get("system"));
        JSONObject answer = new JSONObject(Collections.singletonMap("q", q));
        return newFixedLengthResponse(Response.Status.OK, "application/javascript", "jsonpf(" + answer + ")");
    }
}
