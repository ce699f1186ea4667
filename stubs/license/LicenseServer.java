/*
 * Stand-in for the operator's DRM licence server (Irdeto, for the DRM type that PlayerFactory
 * names), which can't be had: a small server on 127.0.0.1:9083 that the launcher starts. A key
 * request whose token header holds an entitled token gets a licence made from its challenge; any
 * other is refused as Irdeto refuses it, with HTTP 403 and an X-Irdeto-Error-Code header. It keeps
 * the last request's headers.
 */
package license;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import fi.iki.elonen.NanoHTTPD;

public class LicenseServer extends NanoHTTPD {
    public static final int PORT = 9083;
    private final String tokenHeader;
    private final Set<String> entitled = ConcurrentHashMap.newKeySet();
    private volatile Map<String, String> lastHeaders = new HashMap<>();

    /** A server on its port of 127.0.0.1 that reads the token from the given request header. */
    public LicenseServer(String tokenHeader) throws IOException {
        super("127.0.0.1", PORT);
        this.tokenHeader = tokenHeader.toLowerCase();
        start(SOCKET_READ_TIMEOUT, true);
    }

    public String url() {
        return "http://127.0.0.1:" + getListeningPort() + "/license";
    }

    public void entitle(String token) {
        entitled.add(token);
    }

    /** Headers of the last key request, names in lower case. */
    public Map<String, String> lastHeaders() {
        return lastHeaders;
    }

    @Override
    public Response serve(IHTTPSession session) {
        lastHeaders = new HashMap<>(session.getHeaders());
        if (session.getMethod() != Method.POST) {
            return newFixedLengthResponse(Response.Status.BAD_REQUEST, MIME_PLAINTEXT, "key requests are POSTed");
        }
        byte[] challenge;
        try {
            challenge = read(session.getInputStream(), Integer.parseInt(lastHeaders.getOrDefault("content-length", "0")));
        } catch (IOException | NumberFormatException e) {
            return newFixedLengthResponse(Response.Status.BAD_REQUEST, MIME_PLAINTEXT, String.valueOf(e));
        }
        String token = lastHeaders.get(tokenHeader);
        if (token == null || !entitled.contains(token)) {
            Response refused = newFixedLengthResponse(Response.Status.FORBIDDEN, MIME_PLAINTEXT, "not entitled");
            refused.addHeader("X-Irdeto-Error-Code", "USER_NOT_ENTITLED");
            return refused;
        }
        // The body echoes the challenge after a prefix; a real licence server returns a signed
        // licence instead.
        return newFixedLengthResponse(Response.Status.OK, "application/octet-stream",
                "licence:" + new String(challenge, StandardCharsets.ISO_8859_1));
    }

    private static byte[] read(InputStream in, int length) throws IOException {
        byte[] body = new byte[length];
        for (int done = 0, n; done < length; done += n) {
            if ((n = in.read(body, done, length - done)) < 0) {
                throw new IOException("body ended early");
            }
        }
        return body;
    }
}
