package tv.zenmetor.analytics;

import android.content.Context;

import tv.zenmetor.logging.Logger;

/**
 * The class SmartLib notifies playback status to the analytics platform.
 */
public class SmartLib {

    /**
     * Process-wide singleton; OTTClient extends it only for compatibility.
     */
    private static SmartLib instance = null;
    private boolean multipathEnabled;
    private boolean initialized = false;

    /**
     * Creates an instance of SmartLib class.
     * @return An instance of SmartLib class.
     */
    public static synchronized SmartLib getInstance() {
        if (instance == null) {
            instance = new SmartLib();
        }
        return instance;
    }

    /**
     * It does in sequence:
     * <ul>
     * <li>the CDN redirection (if configured)
     * <li>the multipath
     * </ul>
     *
     * @param url A media URL
     * @return The resolved URL after CDN redirection
     */
    public String getURL(String url) {
        String resolvedUrl = "";

        // start must run first; init alone does not set the initialized flag.
        if (initialized) {
            resolvedUrl = MetricManagerCmn.getInstance().startSessionWithRedirect(url);
            if (multipathEnabled) {
                // Only a non-empty resolved url goes through multipath, and the playback url is
                // then updated to the rewritten one.
                if (resolvedUrl != null && !resolvedUrl.isEmpty()) {
                    resolvedUrl = MultipathManager.getInstance().rewritePort(resolvedUrl);
                    MetricManagerCmn.getInstance().setPlaybackUrl(resolvedUrl);
                }
            }
        } else {
            // Without start the caller gets an empty string, not an exception.
            Logger.getInstance().fatal("Exception: Implementation error, SmartLib.init(...) should be called prior to SmartLib.getURL(...)");
        }
        return resolvedUrl;
    }

    /**
     * Passes the Context on to both managers; it does not mark SmartLib as initialized.
     */
    public void init(Context context) {
        MetricManagerCmn.getInstance().setContext(context);
        NanoCdnManager.getInstance().setContext(context);
    }

    /**
     * Initializes the metric manager and starts Multipath if enabled.
     * @param player The player.
     * @param listener The listener to receive analytics messages.
     * @param baseUrl The base URL of the analytics server (can be null).
     * @param enableMultipath Enables the Multipath.
     * @param forceTeardown Whether teardown is used instead of keep-alive.
     * @param nanoCdnHost The nanoCDN IP or hostname if used (can be null).
     * @param domainNames The domain names that decide if the nanoCDN can be used (can be null).
     */
    public synchronized void start(Object player, Object listener, String baseUrl, boolean enableMultipath, boolean forceTeardown, String nanoCdnHost, String domainNames) {
        // The flags are set before the metric manager is set up, and multipath starts only after
        // it, as getURL depends on both.
        initialized = true;
        multipathEnabled = enableMultipath;

        MetricManagerCmn.getInstance().init(player, listener, baseUrl, enableMultipath, forceTeardown, nanoCdnHost, domainNames);

        if (enableMultipath)
            MultipathManager.getInstance().startMultipath();
    }

    /**
     * Stops the streaming session.
     */
    public void pause() {
        MetricManagerCmn.getInstance().stopStreamingSession();
    }

    /**
     * Allows garbage collection of SmartLib resources.<br/>
     * This method closes the logger.
     */
    public void stop() {
        MetricManagerCmn.getInstance().releaseResources();

        // The logger is closed before multipath is stopped, so messages logged after this point
        // may be lost.
        Logger.getInstance().close();

        if (multipathEnabled) {
            MultipathManager.getInstance().stopMultipath();
        }
    }

    /**
     * Gets the SmartLib version.
     * @return The version value.
     */
    public String getVersion() {
        String updateVersion = "02.03.03";
        // The player name is read from the metric manager at call time, so it may change between
        // calls.
        return updateVersion + "-" + MetricManagerCmn.getInstance().getPlayerName() + "-r1841";
    }

    /**
     * Gets the metric manager.
     * @return The metric manager.
     */
    public Object getMetricManager() {
        return MetricManagerCmn.getInstance();
    }

    /**
     * The Listener interface receives the messages sent by SmartLib.
     */
    public interface Listener {

        /**
         * Triggered when SmartLib sends a message.
         * @param message The message.
         */
        void onMessage(String message);
    }

    /**
     * This interface receives nanoCDN results.
     */
    public interface NanoCDNReceiver {

        /**
         * Receives the nanoCDN URL.
         * @param url A media URL
         */
        void onNanoCdnUrl(String url);

        /**
         * Receives an error message.
         * @param message The error message.
         */
        void onNanoCdnError(String message);

        /**
         * A nanoCDN was found on the local network.
         * @param terminalId The nanoCDN's terminal id.
         */
        void onNanoCdnAdded(String terminalId);

        /**
         * A nanoCDN left the local network.
         * @param terminalId The nanoCDN's terminal id.
         */
        void onNanoCdnRemoved(String terminalId);
    }
}
