/*
 * Stand-in for the operator's SSO sign-in service (part of the backoffice stand-in): POST /signin
 * with {"user","password"} is checked against the configured user (the "user" of catalogue.json,
 * the one Traxis signs in too); a match opens a session, set as the SSOSESSION cookie,
 * and redirects to /session, which names the signed-in user. Other parts of the backoffice look
 * sessions up here.
 */
package backoffice;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import fi.iki.elonen.NanoHTTPD;
import fi.iki.elonen.NanoHTTPD.IHTTPSession;
import fi.iki.elonen.NanoHTTPD.Response;

import org.json.JSONObject;

public class SsoSignIn implements Backoffice.Route {
    static final String COOKIE = "SSOSESSION";
    private static final Map<String, String> sessions = new ConcurrentHashMap<>();
    private final String prefix;
    private final JSONObject user;

    SsoSignIn(String prefix, JSONObject user) {
        this.prefix = prefix;
        this.user = user;
    }

    /** The user of the request's session cookie, or null. */
    static String user(IHTTPSession session) {
        String token = session.getCookies().read(COOKIE);
        return token == null ? null : sessions.get(token);
    }

    /** Ends the request's session; false if it had none. */
    static boolean signOut(IHTTPSession session) {
        String token = session.getCookies().read(COOKIE);
        return token != null && sessions.remove(token) != null;
    }

    static Response json(Response.IStatus status, JSONObject body) {
        return NanoHTTPD.newFixedLengthResponse(status, "application/json", body.toString());
    }

    @Override
    public Response serve(IHTTPSession session, String path) throws Exception {
        if (path.equals("/signin") && session.getMethod() == NanoHTTPD.Method.POST) {
            Map<String, String> files = new java.util.HashMap<>();
            session.parseBody(files);
            JSONObject credentials = new JSONObject(files.containsKey("postData") ? files.get("postData") : "{}");
            if (!user.optString("id").equals(credentials.optString("user"))
                    || !user.optString("password").equals(credentials.optString("password"))) {
                return json(Response.Status.UNAUTHORIZED, new JSONObject().put("error", "invalid credentials"));
            }
            String token = UUID.randomUUID().toString();
            sessions.put(token, credentials.getString("user"));
            Response response = NanoHTTPD.newFixedLengthResponse(Response.Status.FOUND, NanoHTTPD.MIME_PLAINTEXT, "");
            response.addHeader("Location", "http://127.0.0.1:" + Backoffice.PORT + prefix + "/session");
            response.addHeader("Set-Cookie", COOKIE + "=" + token + "; Path=/");
            return response;
        }
        if (path.equals("/session")) {
            String user = user(session);
            return user == null ? json(Response.Status.UNAUTHORIZED, new JSONObject().put("error", "not signed in"))
                    : json(Response.Status.OK, new JSONObject().put("user", user));
        }
        return NanoHTTPD.newFixedLengthResponse(Response.Status.NOT_FOUND, NanoHTTPD.MIME_PLAINTEXT, "no " + path);
    }
}
