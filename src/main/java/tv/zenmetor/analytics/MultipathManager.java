package tv.zenmetor.analytics;

import android.util.Log;

import tv.zenmetor.Diversity;

/**
 * This is a Multipath Manager that deal with the multipath library.
 */
public class MultipathManager {
    private static MultipathManager instance = null;
    private static Diversity diversity = null;
    private static int port = 0;
    private static int logLevel = Log.DEBUG;
    private static int nbConnection = 0;
    private static String bracketText = null;
    private String label = "";

    /**
     * Initializes a newly created MultipathManager.
     */
    private MultipathManager() {
    }

    /**
     * Gets the single instance of MultipathManager.
     * @return The MultipathManager instance.
     */
    public static synchronized MultipathManager getInstance() {
        if (instance == null) {
            instance = new MultipathManager();
        }
        return instance;
    }

    /**
     * Method to transform the input url (which has the port 18080) to the multipath url (which has
     * the port returned by the multipath library).<br/>
     * The text between the first '[' and ']' of the url is also kept.
     * @param url The url.
     * @return The multipath url.
     */
    public String rewritePort(String url) {
        // Without a started library port the url is returned unchanged, so multipath is skipped
        // until startMultipath has set a positive port.
        if (port > 0) {
            // indexOf returns -1 when there is no '[', so idxFirst becomes 0 and the guard below
            // rejects it; a '[' at index 0 gives 1 and is also rejected.
            int idxFirst = url.indexOf("[") + 1;
            int idxLast = url.indexOf("]", idxFirst);
            if ((idxLast > 0) && (idxFirst > 1)) {
                CharSequence variableLabel = url.subSequence(idxFirst, idxLast);
                // The bracket text is kept in a static field, so it is shared by every caller and
                // holds the last url that had brackets.
                bracketText = variableLabel + "";
            }

            // The port is rewritten only when the url carries a "us=" parameter, plain or
            // percent-encoded; only the first ":18080/" changes, e.g. "h:18080/a?us=x" with port
            // 5000 gives "h:5000/a?us=x".
            if (url.matches("(.*)?(.*)(&*)us=(.*)") || url.matches("(.*)?(.*)(&*)us%3d(.*)")) {
                url = url.replaceFirst(":18080/", ":" + port + "/");
            }
        }
        return url;
    }


    /**
     * Method to get diversity stat.
     * @param sessionId The session id.
     * @param withBlacklist The blacklist flag passed to the multipath library.
     * @return The Diversity stats.
     */
    public String getDiversityStat(String sessionId, int withBlacklist){
        String ret = "";
        // Stats are read only after a successful start; an empty string means no stats.
        if (diversity != null && port > 0){
            ret = diversity.getStats(sessionId, withBlacklist);
        }else if (diversity != null){
            Log.d("Multipath", "player:diversity not detected, don't get diversity stat");
        }
        return ret;
    }

    /**
     * Starts the multipath.
     */
    public synchronized void startMultipath(){
        // A positive port means the library already started, so repeat calls do nothing; after a
        // failed start the next call builds a new Diversity and tries again.
        if (port <= 0) {
            diversity = new Diversity();
            String versionString = diversity.getVersion();
            if(versionString == null)
            {
                versionString = "multipath get version not working";
            }

            // The connection count must be set before startLib so the library starts with it.
            diversity.setNbConnection(nbConnection);

            String strlogLevel  = "--log-level " + logLevel;

            if (logLevel >= 6) {
                diversity.logMessage(6, "player", versionString);
                diversity.logMessage(6, "player", "nbconn:" + nbConnection);
            }
            // startLib returns the local port on success; zero or a negative value is a failure
            // status and leaves multipath off.
            port = diversity.startLib("--lan-if lo " +
                    "--blacklist_timeout_cdn 50 " +
                    "--nb_err_for_exclusion 10000 " + strlogLevel);

            if (port <= 0) {
                if (logLevel >= 3) {
                    diversity.logMessage(3, "player", "Init lib multipath failed, status:" + port);
                }
            } else {
                if (logLevel >= 6) {
                    diversity.logMessage(6, "player", "Init lib multipath Successfull, port:" + port);
                }
            }
        }
    }

    /**
     * Stops the multipath.
     */
    public void stopMultipath(){
        // port is reset, so urls are no longer rewritten and a later startMultipath restarts the
        // library.
        if (diversity != null){
            diversity.stopLib();
            port = 0;
        }
    }
}
