/*
 * Stand-in for the Traxis CPE resource (part of the backoffice stand-in): GET /<cpeId> gives the
 * device's record with the customer of the SSO session the request carries; without a session, 401.
 */
package backoffice;

import fi.iki.elonen.NanoHTTPD.IHTTPSession;
import fi.iki.elonen.NanoHTTPD.Response;

import org.json.JSONObject;

public class TraxisCpe implements Backoffice.Route {
    @Override
    public Response serve(IHTTPSession session, String path) throws Exception {
        String user = SsoSignIn.user(session);
        if (user == null) {
            return SsoSignIn.json(Response.Status.UNAUTHORIZED, new JSONObject().put("error", "not signed in"));
        }
        return SsoSignIn.json(Response.Status.OK, new JSONObject().put("Cpe",
                new JSONObject().put("id", path.replaceFirst("^/", "")).put("CustomerId", user)));
    }
}
