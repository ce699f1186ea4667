/*
 * Stand-in for the operator's UI release server (part of the backoffice stand-in): serves
 * <version>/<name> from a release folder (system property backoffice.releases, default
 * target/ui-releases), for HEAD and GET.
 */
package backoffice;

import java.io.File;
import java.io.FileInputStream;

import fi.iki.elonen.NanoHTTPD;
import fi.iki.elonen.NanoHTTPD.IHTTPSession;
import fi.iki.elonen.NanoHTTPD.Response;

public class UiReleases implements Backoffice.Route {
    public static File folder() {
        return new File(System.getProperty("backoffice.releases", "target/ui-releases"));
    }

    @Override
    public Response serve(IHTTPSession session, String path) throws Exception {
        File file = new File(folder(), path);
        boolean found = !path.contains("..") && file.isFile();
        // NanoHTTPD would write a body after a HEAD reply too, which breaks the client's next
        // request on a kept-alive connection: HEAD gets none.
        if (session.getMethod() == NanoHTTPD.Method.HEAD) {
            return NanoHTTPD.newFixedLengthResponse(found ? Response.Status.OK : Response.Status.NOT_FOUND, "application/zip", "");
        }
        if (!found) {
            return NanoHTTPD.newFixedLengthResponse(Response.Status.NOT_FOUND, NanoHTTPD.MIME_PLAINTEXT, "no release " + path);
        }
        return NanoHTTPD.newFixedLengthResponse(Response.Status.OK, "application/zip", new FileInputStream(file), file.length());
    }
}
