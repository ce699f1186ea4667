/*
 * Stand-in for the operator's ASM service (account session management, part of the backoffice
 * stand-in): GET names the account and device of the SSO session the request carries, DELETE signs
 * that session out.
 */
package backoffice;

import fi.iki.elonen.NanoHTTPD;
import fi.iki.elonen.NanoHTTPD.IHTTPSession;
import fi.iki.elonen.NanoHTTPD.Response;

import org.json.JSONObject;

public class AccountSessions implements Backoffice.Route {
    @Override
    public Response serve(IHTTPSession session, String path) throws Exception {
        String user = SsoSignIn.user(session);
        if (user == null) {
            return SsoSignIn.json(Response.Status.UNAUTHORIZED, new JSONObject().put("error", "not signed in"));
        }
        if (session.getMethod() == NanoHTTPD.Method.DELETE) {
            SsoSignIn.signOut(session);
            return SsoSignIn.json(Response.Status.OK, new JSONObject().put("signedOut", user));
        }
        return SsoSignIn.json(Response.Status.OK, new JSONObject().put("account", user)
                .put("device", session.getHeaders().get("x-user-device")));
    }
}
