/*
 * Stand-in for the ZENMETOR CDN, which can't be had: its redirector ("BkM/umbrella") and the edge
 * that serves a redirected session, in one small server on 127.0.0.1:9082 that the launcher starts.
 * Its content is the files of a folder (system property cdn.content, default target/cdn). A GET
 * of a content path is a redirect request: it opens a session and answers the edge URL
 * /<ticket>/<path>?<query>, with response=200 (the BkM API) as a 200 whose body is that URL with
 * bk-teardown=1&bk-session_id=<ticket> added, else as a 302 with it in Location. The edge serves the content
 * under an open session's ticket, and keeps its keep-alive (<url>/keepalive) and teardown
 * (<url>/teardown[/<status>]) calls; a teardown closes the session. Anything else is refused
 * with a 404.
 */
package cdn;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import fi.iki.elonen.NanoHTTPD;

public class Redirector extends NanoHTTPD {
    public static final int PORT = 9082;
    private final Set<String> sessions = ConcurrentHashMap.newKeySet();
    /** Every request the edge answered, as path?query. */
    public final List<String> edgeRequests = new CopyOnWriteArrayList<>();

    public Redirector() throws IOException {
        super("127.0.0.1", PORT);
        start(SOCKET_READ_TIMEOUT, true);
    }

    /** The redirector's URL for a path. */
    public String url(String path) {
        return "http://127.0.0.1:" + getListeningPort() + path;
    }

    /** The content folder, as the origin's. */
    public static File folder() {
        return new File(System.getProperty("cdn.content", "target/cdn"));
    }

    /** The content at a path, or null. */
    private static String content(String path) {
        File file = new File(folder(), path);
        try {
            return path.contains("..") || !file.isFile() ? null : new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
        } catch (IOException e) {
            return null;
        }
    }

    /** The sessions opened and not torn down. */
    public Set<String> openSessions() {
        return sessions;
    }

    @Override
    public Response serve(IHTTPSession session) {
        String uri = session.getUri();
        // NanoHTTPD keeps the last query of a kept-alive connection for a request that has none;
        // its parameters are the request's own.
        String query = session.getParameters().isEmpty() ? null : session.getQueryParameterString();
        if (content(uri) != null) {
            String ticket = UUID.randomUUID().toString().replace("-", "");
            sessions.add(ticket);
            String kept = query == null ? "" : query.replaceAll("(^|&)response=200", "").replaceFirst("^&", "");
            String edge = url("/" + ticket + uri) + (kept.isEmpty() ? "" : "?" + kept);
            if (query != null && query.matches("(.*&)?response=200(&.*)?")) {
                // The BkM answer carries the session's parameters for the client library.
                edge += (kept.isEmpty() ? "?" : "&") + "bk-teardown=1&bk-session_id=" + ticket;
                return newFixedLengthResponse(Response.Status.OK, MIME_PLAINTEXT, edge + "\n");
            }
            Response redirect = newFixedLengthResponse(Response.Status.REDIRECT, MIME_PLAINTEXT, "");
            redirect.addHeader("Location", edge);
            return redirect;
        }
        int slash = uri.indexOf('/', 1);
        String ticket = slash > 0 ? uri.substring(1, slash) : "";
        if (!sessions.contains(ticket)) {
            return newFixedLengthResponse(Response.Status.NOT_FOUND, MIME_PLAINTEXT, "no session " + ticket);
        }
        edgeRequests.add(query == null ? uri : uri + "?" + query);
        String path = uri.substring(slash);
        if (path.endsWith("/keepalive")) {
            return newFixedLengthResponse(Response.Status.OK, MIME_PLAINTEXT, "");
        }
        if (path.matches(".*/teardown(/\\d+)?")) {
            sessions.remove(ticket);
            return newFixedLengthResponse(Response.Status.OK, MIME_PLAINTEXT, "");
        }
        String body = content(path);
        if (body == null) {
            return newFixedLengthResponse(Response.Status.NOT_FOUND, MIME_PLAINTEXT, "not found " + path);
        }
        return newFixedLengthResponse(Response.Status.OK, path.endsWith(".mpd") ? "application/dash+xml" : MIME_PLAINTEXT, body);
    }
}
