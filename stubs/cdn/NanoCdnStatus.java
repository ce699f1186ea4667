/*
 * Stand-in for a nanoCDN box on the local network, which can't be had: its status page
 * (http://<host>:18081/nanocdnstatus.xml, the port the library asks) on 127.0.0.1, naming the
 * box's terminal id in its accountid element. Anything else is refused with a 404.
 */
package cdn;

import java.io.IOException;
import java.util.concurrent.atomic.AtomicInteger;

import fi.iki.elonen.NanoHTTPD;

public class NanoCdnStatus extends NanoHTTPD {
    public static final int PORT = 18081;
    private final String terminalId;
    /** Status page requests answered. */
    public final AtomicInteger probes = new AtomicInteger();

    public NanoCdnStatus(String terminalId) throws IOException {
        super("127.0.0.1", PORT);
        this.terminalId = terminalId;
        start(SOCKET_READ_TIMEOUT, true);
    }

    @Override
    public Response serve(IHTTPSession session) {
        if (!"/nanocdnstatus.xml".equals(session.getUri())) {
            return newFixedLengthResponse(Response.Status.NOT_FOUND, MIME_PLAINTEXT, "");
        }
        probes.incrementAndGet();
        return newFixedLengthResponse(Response.Status.OK, "text/xml", "<?xml version=\"1.0\"?>\n<nanocdnstatus>\n"
                + "<accountid id=\"" + terminalId + "\"/>\n<state>running</state>\n</nanocdnstatus>\n");
    }
}
