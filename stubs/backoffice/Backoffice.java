/*
 * Stand-in for the operator's backoffice (Traxis metadata, SSO sign-in, notifications), which can't
 * be had: a small server on 127.0.0.1 that the launcher and the tests start, and that the shipped
 * config (config/nxff.json, config/environment.ini) points at. Each service is a Route under its
 * path prefix; WebSocket clients go to the notifications channel.
 */
package backoffice;

import java.io.IOException;
import java.util.Map;
import java.util.TreeMap;

import fi.iki.elonen.NanoHTTPD;
import fi.iki.elonen.NanoWSD;

public class Backoffice extends NanoWSD {
    public static final int PORT = 9080;

    /** One service of the backoffice: answers the requests under its prefix. */
    public interface Route {
        Response serve(IHTTPSession session, String path) throws Exception;
    }

    private static Backoffice instance;
    private final Map<String, Route> routes = new TreeMap<>();
    private final Notifications notifications = new Notifications();

    private Backoffice(int port) {
        super("127.0.0.1", port);
        Traxis traxis;
        try {
            traxis = new Traxis();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
        route(Traxis.PREFIX, traxis);
        route("/sso", new SsoSignIn("/sso", traxis.user()));
        route("/asm", new AccountSessions());
        route("/traxis/web/Cpe", new TraxisCpe());
        route("/ui-releases", new UiReleases());
    }

    /** The notifications channel that WebSocket clients of /notifications subscribe to. */
    public Notifications notifications() {
        return notifications;
    }

    /** The backoffice on its port, started once for the process. */
    public static synchronized Backoffice launch() throws IOException {
        if (instance == null) {
            instance = new Backoffice(PORT);
            instance.start(0, true);
        }
        return instance;
    }

    public synchronized void route(String prefix, Route route) {
        routes.put(prefix, route);
    }

    @Override
    protected synchronized Response serveHttp(IHTTPSession session) {
        String uri = session.getUri();
        String match = null;
        for (String prefix : routes.keySet()) {
            if (uri.startsWith(prefix) && (match == null || prefix.length() > match.length())) {
                match = prefix;
            }
        }
        if (match == null) {
            return newFixedLengthResponse(Response.Status.NOT_FOUND, NanoHTTPD.MIME_PLAINTEXT, "no service at " + uri);
        }
        try {
            return routes.get(match).serve(session, uri.substring(match.length()));
        } catch (Exception e) {
            return newFixedLengthResponse(Response.Status.INTERNAL_ERROR, NanoHTTPD.MIME_PLAINTEXT, String.valueOf(e));
        }
    }

    @Override
    protected WebSocket openWebSocket(IHTTPSession handshake) {
        if (!handshake.getUri().startsWith("/notifications")) {
            throw new UnsupportedOperationException("no WebSocket service at " + handshake.getUri());
        }
        return notifications.open(handshake);
    }
}
