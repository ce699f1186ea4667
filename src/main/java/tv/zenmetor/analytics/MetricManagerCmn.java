/*
 * Measures one player's streaming session and reports it to an analytics server.
 * startSessionWithRedirect resets all per-session state, resolves the URL, sets the session id and
 * teardown mode, and may post creation metrics. onPlaybackStarted starts the startup, playing-time
 * and bitrate clocks and schedules the periodic report and keep-alive. The pause, resume,
 * buffering, seek and bitrate callbacks add to the counters, watched position ranges and layer
 * list. stopStreamingSession closes every open interval, builds a PlaybackReport once per session,
 * and sends it either as a teardown ping on the playback URL or as a POST to the base URL;
 * subclasses supply the player-specific hooks.
 */
package tv.zenmetor.analytics;

import android.content.Context;
import android.os.Build;
import android.os.Handler;

import java.util.ArrayList;
import java.util.List;

import tv.zenmetor.logging.Logger;
import tv.zenmetor.analytics.model.LayerDuration;
import tv.zenmetor.analytics.model.PeriodicMetrics;
import tv.zenmetor.analytics.model.PlaybackReport;
import tv.zenmetor.analytics.model.RangeMerger;
import tv.zenmetor.analytics.model.SessionMetrics;
import tv.zenmetor.analytics.model.WatchingRange;
import tv.zenmetor.analytics.network.CdnResolverThread;
import tv.zenmetor.analytics.network.KeepAliveTask;
import tv.zenmetor.analytics.network.PingTask;
import tv.zenmetor.analytics.network.PostMetricsTask;
import tv.zenmetor.analytics.network.SessionHelper;

/**
 * Common base of the metric managers: collects the session metrics and sends them to the analytics server.
 */
public abstract class MetricManagerCmn implements PostMetricsTask.PostListener, KeepAliveTask.KeepAliveListener, PingTask.PingListener {

    /**
     * Shared manager set by register or setInstance and returned by getInstance; each registration
     * replaces the previous one.
     */
    private static MetricManagerCmn instance;

    private static String revision = "$Revision: 1832 $";

    protected boolean sessionStarted;
    protected boolean playing;
    protected boolean buffering;
    protected boolean seeking;
    /**
     * Wall-clock time of the last seek; startBuffering uses it to decide whether the next
     * buffering still belongs to that seek.
     */
    protected long seekTime;
    /**
     * Set when a buffering ended without resume; a later endBuffering(true) then restarts the
     * playing clock.
     */
    protected boolean awaitingResume;
    protected String sessionId;
    /**
     * Start of the interval currently being added into playingTime; it is set at the end of URL
     * resolution, so startupDelay is measured from there.
     */
    protected long lastStateChangeTime;
    /**
     * Player position where the open watching range starts; onSeek moves it to the seek target.
     */
    protected long currentPosition;
    /**
     * Stream length from getDuration; a value of 0 or less makes computeStreamType report LIVE.
     */
    protected float duration;
    protected PlaybackReport sessionMetrics;
    /**
     * Taken from the resolved URL; together with forceTeardown it selects the keep-alive and the
     * teardown ping instead of the POST of end metrics.
     */
    protected boolean teardownRequired = false;
    protected boolean forceTeardown = false;
    protected PlaybackReport.ErrorCode sessionEndStatus;

    protected boolean nanoCdnEnabled = false;

    protected String playbackUrl = null;
    protected String sourceUrl = null;

    /**
     * True only after a redirect resolved to a non-empty URL; sendSessionEnd consumes it, so end
     * metrics go out at most once per session.
     */
    private boolean metricsPending = false;
    private String streamType;
    private long sessionStartTime;
    /**
     * Milliseconds from the end of URL resolution to the first frame, set in onPlaybackStarted.
     */
    private long startupDelay;
    /**
     * Milliseconds spent in URL resolution, set in startSessionWithRedirect.
     */
    private int connectTime = 0;
    /**
     * Start of the open buffering interval; endBuffering treats 0 as no open interval and sets it
     * back to 0.
     */
    private long bufferingStartTime;
    private int maxBufferingTime = 0;
    private int totalBufferingTime = 0;
    private int bufferingCount = 0;
    private int maxStallTime = 0;
    private int totalStallTime = 0;
    private int stallCount = 0;
    /**
     * Milliseconds of playback without buffering, added only when a playing interval is closed.
     */
    private long playingTime;
    /**
     * Position intervals that were watched, merged when the report is built.
     */
    private List<WatchingRange> watchingRanges = new ArrayList<>();
    private long redirectStartTime = 0;

    /**
     * The last entry of layers, whose end stays -1 until updateLastLayer closes it.
     */
    private LayerDuration currentLayer = null;
    private List<LayerDuration> layers = new ArrayList<>();
    private int minBitrate = 0;
    private int maxBitrate = 0;
    private int avgBitrate = 0;
    /**
     * The last bitrate reported by the player, or -1 before any; it is replayed on start and
     * resume.
     */
    private float lastBitrate = -1;

    private KeepAliveTask keepAliveTask;
    private Handler timeFrameHandler;
    private Runnable timeFrameRunnable;

    private SmartLib.Listener listener = null;
    private String baseUrl = null;
    private CdnResolverThread nanoCdnResolver;
    /**
     * Host passed to the redirect resolution; cleared whenever resolving restarts or is switched
     * off.
     */
    private String nanoCdnHost = "localhost";
    private String domainNames = "*";
    private SmartLib.NanoCDNReceiver nanoCdnReceiver;

    /**
     * Milliseconds between periodic reports; when it is 0 or less, resetSession creates no handler
     * and no periodic report runs.
     */
    protected int timeFrameInterval = 0;
    protected Context context = null;

    private String customData;

    static {
        // Loading each player manager by name runs its static initializers when this class loads;
        // loadClass skips a class that is not present.
        loadClass("tv.zenmetor.analytics.ExoPlayerMetricManager");
        loadClass("tv.zenmetor.analytics.NexPlayerMetricManager");
        loadClass("tv.zenmetor.analytics.GenericPlayerMetricManager");
        loadClass("tv.zenmetor.analytics.LabgencyMetricManager");
        loadClass("tv.zenmetor.analytics.SquadeoMetricManager");
        loadClass("tv.zenmetor.analytics.VOPlayerMetricManager");
    }

    private String analyticsTag;

    /**
     * Attach the player to an MetricManager object
     *
     * @param player   the player object
     */
    protected abstract void attachPlayer(Object player);

    /**
     * Init the analytics
     * @param player      the player instance
     * @param listener    the listener to receive analytics messages
     * @param baseUrl     the base URL of the analytics server (can be null)
     * @param allowMultipath indicates if multipath is allowed
     * @param forceTeardown indicates if teardown will be used instead of keep-alive
     * @param nanoCdnHost indicates the nanoCDN IP or hostname if used (can be null)
     * @param domainNames indicates the domain names that decide if the nanoCDN can be used (can be null)
     */
    protected void init(Object player, Object listener, String baseUrl, boolean allowMultipath, boolean forceTeardown, String nanoCdnHost, String domainNames) {
        Logger.getInstance().info("Init Metric Manager...");
        Logger.getInstance().info("Version: " + SmartLib.getInstance().getVersion());
        Logger.getInstance().info("Parameters:analyticsAddress=" + baseUrl + ", allowMultipath=" + allowMultipath + ", forceTeardown=" + forceTeardown + ", nanoCDNHost=" + nanoCdnHost + ", vendorDomainNames=" + domainNames);
        // setBaseUrl stores null for a null or empty URL and otherwise adds a trailing slash.
        setBaseUrl(baseUrl);
        this.forceTeardown = forceTeardown;

        // Set up the nanoCDN host resolving if a host is given
        nanoCdnEnabled = nanoCdnHost != null && !nanoCdnHost.isEmpty();
        // A host containing "discover" switches to mDNS discovery: the resolver thread stops and
        // the host is cleared, but only when MdnsManager is not already started. Any other host
        // stops mDNS and restarts resolution only when it differs from the stored host. A null or
        // empty host stops both and clears the host.
        if (nanoCdnEnabled) {
            if (nanoCdnHost.contains("discover")) {
                if (!MdnsManager.getInstance().isStarted()) {
                    if (nanoCdnResolver != null) {
                        nanoCdnResolver.stopResolving();
                    }
                    this.nanoCdnHost = "";
                    MdnsManager.getInstance().start(context);
                }
            } else if (!this.nanoCdnHost.equals(nanoCdnHost)){
                MdnsManager.getInstance().stop(context);
                initNanoCdnResolving(nanoCdnHost);
            }
        } else {
            MdnsManager.getInstance().stop(context);
            if (nanoCdnResolver != null) {
                nanoCdnResolver.stopResolving();
            }
            this.nanoCdnHost = "";
        }

        this.domainNames = domainNames;

        // The player is attached before the listener; both are subclass hooks.
        attachPlayer(player);

        attachListener(listener);
    }

    /**
     * Set the NanoCDN address.
     * @param nanoCdnAddress    the NanoCDN address
     */
    public void setNanoCdnAddress(String nanoCdnAddress) {
        // Sets the host directly, without starting a resolver; setNanoCdnHost does the same.
        this.nanoCdnHost = nanoCdnAddress;
    }

    /**
     * Set the NanoCDN host.
     * @param nanoCdnHost    the NanoCDN host
     */
    public void setNanoCdnHost(String nanoCdnHost) {
        this.nanoCdnHost = nanoCdnHost;
    }

    /**
     * Attach the listener to the metric manager.
     * @param listener      the listener
     */
    protected abstract void attachListener(Object listener);

    /**
     * Returns the current position of the player
     * @return the position
     */
    protected abstract long getCurrentPosition();

    /**
     * Returns the duration of the stream
     * @return the duration
     */
    protected abstract long getDuration();

    /**
     * Receive bitrate change notifications from the player
     * @param newBitrate    the current bitrate
     */
    protected void onBitrateChanged(float newBitrate) {

        Logger.getInstance().debug("Player changed layer to " + newBitrate + "kbps");

        // Before the session starts, the bitrate is only remembered in lastBitrate, and
        // onPlaybackStarted replays it. After that, the first call opens a layer; a different
        // bitrate closes the current layer at now and opens a new one; the same bitrate returns
        // without a change.
        if (sessionStarted) {
            if (layers.size() == 0) {
                Logger.getInstance().debug("Bitrate updated for the first time, current bandwidth: " + newBitrate + "kbps");
            } else if (newBitrate != lastBitrate) {
                Logger.getInstance().debug("Player changed layer, before: " + currentLayer.getBitrate() + "kbps, now: " + newBitrate + "kbps");
                updateLastLayer();
            } else {
                return;
            }
            addBitrateLayer(newBitrate);
        }
        lastBitrate = newBitrate;
    }

    /**
     * Receive seek notifications from the player
     * @param oldPosition   the position before the seek
     * @param newPosition   the new seek position
     */
    protected void onSeek(long oldPosition, long newPosition) {
        // Closes the range watched from the last known position up to the pre-seek position and
        // restarts it at the target; the seeking flag lets the buffering that follows count as
        // buffering rather than a stall.
        addWatchingRange(currentPosition, oldPosition);
        currentPosition = newPosition;
        seeking = true;
        seekTime = System.currentTimeMillis();
    }

    /**
     * Set the context for the use of nanoCDN with NSD
     * @param context   the current context
     */
    protected void setContext(Context context) {
        this.context = context;
    }

    /**
     * Returns the name of the player.
     * @return the player name
     */
    protected abstract String fetchPlayerName();

    /**
     * Returns the player type.
     * @return the player type
     */
    protected abstract String getPlayerType();

    /**
     * Returns the player version.
     * @return the player version.
     */
    protected abstract String getPlayerVersion();

    /**
     * Set the base URL of the analytics server
     *
     * @param baseUrl           the base URL of the analytics server (can be null)
     */
    protected void setBaseUrl(String baseUrl) {
        // For example, "api" becomes "api/", so the "fservices/metricsReceiver" suffix appended by
        // the post methods forms a path.
        if (baseUrl == null || baseUrl.isEmpty()) {
            this.baseUrl = null;
        } else if (!baseUrl.endsWith("/")) {
            this.baseUrl = baseUrl + "/";
        } else {
            this.baseUrl = baseUrl;
        }
    }

    /**
     * Set the playback URL
     *
     * @param url           the playback url
     */
    protected void setPlaybackUrl(String url) {
        playbackUrl = url;
    }

    /**
     * Register the current metric manager as the current instance.
     */
    public void register() {
        // Makes this object the manager returned by the static getInstance.
        setInstance(this);
    }

    /**
     * Returns the registered metric manager.
     */
    public static MetricManagerCmn getInstance() {
        return instance;
    }

    /**
     * A missing class is ignored, so absent player integrations do not stop this class from
     * loading.
     */
    private static void loadClass(String classFullName) {
        try {
            Class.forName(classFullName);
        } catch (ClassNotFoundException e) {
        }
    }

    /**
     * Init nanoCDN host resolving
     *
     * @param hostName  the NanoCDN host name to resolve
     */
    protected void initNanoCdnResolving(String hostName) {
        // The stored host is cleared first, and any running resolver is stopped before a new
        // CdnResolverThread starts, so only the newest resolver keeps running.
        Logger.getInstance().info("Initializing nanoCDN resolving with '" + hostName + "'");
        nanoCdnHost = "";
        if (hostName != null && !hostName.isEmpty()) {
            if (nanoCdnResolver != null) {
                nanoCdnResolver.stopResolving();
            }
            nanoCdnResolver = new CdnResolverThread(hostName);
            nanoCdnResolver.start();
        } else {
            Logger.getInstance().info("nanoCDN host resolving is not required for '" + hostName + "'");
        }
    }

    /**
     * Called when a new streaming session starts
     */
    protected abstract void onStreamingSessionStart();

    private void release() {
        // Removes the pending periodic runnable, which ends its self-reposting chain; the handler
        // itself is kept.
        Logger.getInstance().info("Releasing metric manager...");
        if (timeFrameHandler != null) {
            timeFrameHandler.removeCallbacks(timeFrameRunnable);
        }
    }

    private int getStartupDelay() {
        // The reported startup delay includes URL resolution: 800 ms to the first frame plus a 200
        // ms connect gives 1000; a sum of 0 or less is reported as -1.
        int result = (int) startupDelay + connectTime;
        if (result <= 0) {
            result = -1;
        }
        return result;
    }

    private String computeStreamType() {
        // Also stores the result in streamType, which computeWatchingRatio reads, so this must run
        // first, as buildSessionMetrics does.
        streamType = duration <= 0 ? "LIVE" : "VOD";
        return streamType;
    }

    private String getDeviceType() {
        // Falls back to smartphone when no context is set; otherwise RangeMerger decides between
        // tablet and smartphone.
        String result = PlaybackReport.DeviceType.smartphone.toString();
        if (context != null) {
            PlaybackReport.DeviceType deviceType = RangeMerger.getInstance().isTablet(context) ? PlaybackReport.DeviceType.tablet : PlaybackReport.DeviceType.smartphone;
            result = deviceType.toString();
        }
        return result;
    }
    private int getConnectTime() {
        // A negative connect time is reported as -1.
        return connectTime >= 0 ? connectTime : -1;
    }

    private int getBufferingCount() {return bufferingCount;}

    private int getMaxBufferingTime() {
        return maxBufferingTime;
    }

    private int getTotalBufferingTime() {
        return totalBufferingTime;
    }

    /**
     * Result is per mille of the stream watched, in 1..1000 for VOD and 1000 for LIVE.
     */
    private int computeWatchingRatio() {
        if (streamType.equals("LIVE")) {
            return 1000;
        }
        // The loop merges the copied ranges and stops once two merges in a row compare equal.
        List<WatchingRange> oldWatchingRanges = new ArrayList<>();
        List<WatchingRange> watchingRangesCopy = RangeMerger.getInstance().copyRanges(watchingRanges);

        boolean changed = true;

        while (changed) {
            oldWatchingRanges = RangeMerger.getInstance().mergeRanges(watchingRangesCopy);
            changed = !oldWatchingRanges.equals(RangeMerger.getInstance().mergeRanges(watchingRangesCopy));
        }

        // The stored ranges are replaced by the merged list, so building the report changes the
        // session state.
        watchingRanges = oldWatchingRanges;

        float watchingDuration = sumWatchingDuration(watchingRanges);

        if (duration == 0) {
            return 0;
        }

        // Positions and duration must share a unit; 30000 watched of 120000 gives
        // 30000*100/120000=25, times 10 = 250, that is 25.0%. The result is clamped to 1..1000, so
        // a VOD session with any report shows at least 1.
        int watchingRatio = Math.round(watchingDuration*100/duration*10);
        if (watchingRatio > 1000) {
            watchingRatio = 1000;
        } else if (watchingRatio < 1) {
            watchingRatio = 1;
        }
        return watchingRatio;
    }

    private long getSessionDuration() {
        // Whole seconds since resetSession set sessionStartTime.
        return (int) ((System.currentTimeMillis() - sessionStartTime) / 1000);
    }

    private int getStallCount() {
        return stallCount;
    }

    private String getPlaybackUrl() {
        if (playbackUrl != null) {
            playbackUrl.isEmpty();
        }
        return playbackUrl;
    }

    private String getSourceUrl() {
        if (sourceUrl != null) {
            sourceUrl.isEmpty();
        }
        return sourceUrl;
    }

    private List<LayerDuration> getCollapsedLayers() {
        // SessionHelper collapses the layer history; the collapsed size minus one is used as the
        // layer switch count.
        return layers == null ? new ArrayList<LayerDuration>() : SessionHelper.getInstance().collapseLayerTimes(layers);
    }

    private List<LayerDuration> getAggregatedLayers() {
        return layers == null ? new ArrayList<LayerDuration>() : SessionHelper.getInstance().aggregateLayerTimes(layers);
    }

    private int getMaxStallTime() {
        return maxStallTime;
    }

    private int getTotalStallTime() {
        return totalStallTime;
    }

    /**
     * playingTime holds only closed intervals, so time played since the last state change is not
     * yet in the periodic report.
     */
    private PeriodicMetrics buildPeriodicMetrics() {

        Logger.getInstance().debug("Retrieving periodic metrics...");

        // Collapse the session layers history
        List<LayerDuration> collapsedLayers = getCollapsedLayers();

        // The current bitrate is that of the open layer, or 0 before any bitrate is known.
        int bitrate = currentLayer != null ? currentLayer.getBitrate() : 0;
        PeriodicMetrics result = new PeriodicMetrics(sessionId, getStallCount(), getTotalStallTime(), getBufferingCount(), getTotalBufferingTime(), bitrate, getLastLayerIndex(collapsedLayers), getPlayingSeconds(true));

        Logger.getInstance().debug(result.toString());
        Logger.getInstance().debug("Periodic metrics are retrieved, ready to be sent");

        return result;
    }

    /**
     * new Handler() binds to the Looper of the calling thread, so resetSession must run on a
     * thread with a Looper. The runnable posts itself again after each report until release
     * removes it.
     */
    private void createTimeFrameHandler() {
        timeFrameHandler = new Handler();
        timeFrameRunnable = new Runnable() {
            @Override
            public void run() {
                Logger.getInstance().debug("Running time frame handler");
                PeriodicMetrics periodicMetrics = buildPeriodicMetrics();
                if (periodicMetrics != null) {
                    postPeriodicMetrics(periodicMetrics);
                    timeFrameHandler.postDelayed(timeFrameRunnable, timeFrameInterval);
                } else {
                    Logger.getInstance().warn("Failed to retrieve metrics timeframe");
                }
            }
        };
    }
    
    /**
     * Runs only in teardown mode and when no keep-alive task is running; playbackUrl must already
     * be set.
     */
    private void startKeepAlive() {
        if (forceTeardown || teardownRequired) {
            if ((keepAliveTask == null || !keepAliveTask.isRunning())) {

                // The query is stripped and a slash added before "keepalive", so "p/t?q" gives
                // "p/t/keepalive"; a "?" at index 0 is kept.
                String ticketUrl = playbackUrl;
                int queryIndex = ticketUrl.indexOf("?");
                if (queryIndex > 0) {
                    ticketUrl = ticketUrl.substring(0, queryIndex);
                }
                if (!ticketUrl.endsWith("/")) {
                    ticketUrl = ticketUrl + "/";
                }

                String restUrl = ticketUrl + "keepalive";
                keepAliveTask = new KeepAliveTask(restUrl, this, this);
                keepAliveTask.execute();
            }
        }
    }

    /**
     * Called from onPlayerStopped, stopStreamingSession and endSession, so it can run several
     * times per session.
     */
    private void stopKeepAlive() {
        if (keepAliveTask != null) {
            keepAliveTask.stop();
        }
    }

    /**
     * Replaces the last entry with a copy whose end is now; start and bitrate are kept, so
     * repeated calls move the end forward. It relies on currentLayer being the last list entry, as
     * addBitrateLayer ensures.
     */
    private void updateLastLayer() {
        if (currentLayer == null) {
            Logger.getInstance().verbose("Last layer is null, cannot update...");
            return;
        }

        LayerDuration updatedLayer = new LayerDuration(currentLayer.getStartTime(), System.currentTimeMillis(), currentLayer.getBitrate());
        Logger.getInstance().verbose("Updated bitrate: (" + updatedLayer + ")");
        layers.set(layers.size() - 1, updatedLayer);
    }

    /**
     * Durations are summed as int, casting after each addition.
     */
    private int sumWatchingDuration(List<WatchingRange> ranges) {
        int sum = 0;
        for (WatchingRange range : ranges) {
            sum = (int) (sum + range.getDuration());
        }
        return sum;
    }

    /**
     * Truncates to whole seconds: 65999 ms gives 65.
     */
    private int getPlayingSeconds(boolean liveStats) {
        long newPlayingTime = playingTime < 0 ? -1 : playingTime;
        return (int) (newPlayingTime / 1000);
    }

    /**
     * The Logger is reset and both clocks restart at now; connectTime and metricsPending are not
     * cleared here, and startSessionWithRedirect sets them after this call.
     */
    private void resetSession() {
        Logger.getInstance().reset();

        sessionStartTime = System.currentTimeMillis();
        lastStateChangeTime = System.currentTimeMillis();

        sessionId = null;
        sourceUrl = null;
        playbackUrl = null;

        streamType = null;
        startupDelay = 0;

        currentLayer = null;
        currentPosition = 0;
        duration = 0;
        playing = false;
        lastBitrate = -1;

        maxBufferingTime = 0;
        totalBufferingTime = 0;
        bufferingCount = 0;
        seeking = false;

        maxStallTime = 0;
        totalStallTime = 0;
        stallCount = 0;

        playingTime = 0;

        sessionEndStatus = PlaybackReport.ErrorCode.BPSessionEndsNormally;

        buffering = false;
        sessionStarted = false;
        awaitingResume = false;

        watchingRanges = new ArrayList<>();
        layers = new ArrayList<>();

        minBitrate = 0;
        maxBitrate = 0;
        avgBitrate = 0;

        // Recomputed from the resolved URL in startSessionWithRedirect.
        teardownRequired = false;

        // A new handler and runnable are made per session only when a positive interval is set;
        // the previous session's runnable is removed first.
        if (timeFrameInterval > 0) {
            release();
            createTimeFrameHandler();
        }
    }

    /**
     * Replaces the shared manager returned by getInstance.
     */
    public static void setInstance(MetricManagerCmn instance) {
        MetricManagerCmn.instance = instance;
    }

    /**
     * Posted asynchronously to the base URL plus "fservices/metricsReceiver"; without a base URL
     * it is only logged. Periodic and end metrics use the same path.
     */
    private void postCreationMetrics(SessionMetrics metrics) {
        String postUrl = getPostUrl();

        if (postUrl != null) {
            postUrl += "fservices/metricsReceiver";
            new PostMetricsTask(postUrl, this).execute(metrics);
        } else {
            Logger.getInstance().error("Metrics platform URL is null, creation metrics won't be posted anywhere.");
        }
    }

    /**
     * The teardown goes to the playback URL, not the base URL: the query is stripped, a slash
     * added, then "teardown/" with the status code text and the encoded metrics as the "metrics"
     * query. So teardown mode works without a base URL.
     */
    private void postTeardownMetrics(PlaybackReport metrics) {
        String ticketUrl = playbackUrl;
        int queryIndex = ticketUrl.indexOf("?");
        if (queryIndex > 0) {
            ticketUrl = ticketUrl.substring(0, queryIndex);
        }

        if (!ticketUrl.endsWith("/")) {
            ticketUrl = ticketUrl + "/";
        }

        String restUrl = ticketUrl + "teardown/";
        restUrl += metrics.getStatusCode().getCodeText() + "?metrics=" + metrics.toEncodedString();

        new PingTask(restUrl, this).execute(metrics);
    }

    private void postPeriodicMetrics(PeriodicMetrics metrics) {
        String postUrl = getPostUrl();

        if (postUrl != null) {
            postUrl += "fservices/metricsReceiver";
            new PostMetricsTask(postUrl, this).execute(metrics);
        } else {
            Logger.getInstance().error("Metrics platform URL is null, periodic metrics won't be posted anywhere.");
        }
    }

    /**
     * Counts buffering that follows a seek; the count, the total and the maximum are kept apart
     * from the stall counters chosen in endBuffering.
     */
    private void recordBufferingEvent(boolean resume, long duration) {
        Logger.getInstance().debug("Player buffered during " + duration + "ms");
        bufferingCount++;
        totalBufferingTime += duration;
        if (duration > maxBufferingTime) {
            maxBufferingTime = (int) duration;
        }
    }


    /**
     * Three collapsed layers give 2 switches; an empty or null list gives 0.
     */
    private int getLastLayerIndex(List<LayerDuration> layerDurations) {
        return layerDurations == null || layerDurations.size() == 0 ? 0 : layerDurations.size() - 1;
    }

    /**
     * Runs inside startSessionWithRedirect before playback, so startupDelay still holds the 0 set
     * by resetSession.
     */
    private void sendCreationMetrics() {
        SessionMetrics metrics = new SessionMetrics(sessionId, (int) startupDelay, true);
        postCreationMetrics(metrics);
    }

    /**
     * The end of -1 marks the layer as open until updateLastLayer closes it.
     */
    private void addBitrateLayer(float newBitrate) {
        lastBitrate = newBitrate;
        LayerDuration newBitrateLayer = new LayerDuration(System.currentTimeMillis(), -1, (int)newBitrate);
        Logger.getInstance().verbose("Adding bitrate: (" + newBitrateLayer + ")");
        layers.add(newBitrateLayer);
        currentLayer = newBitrateLayer;
        lastBitrate = newBitrate;
    }

    private void addWatchingRange(long startTime, long endTime) {
        // Nothing is added before the session starts or when the range is empty or backwards, for
        // example when the position did not advance.
        if (watchingRanges == null || !sessionStarted || startTime >= endTime) {
            return; // No watching range when not watching
        }

        WatchingRange range = new WatchingRange(startTime, endTime);
        Logger.getInstance().verbose("Add watching range, duration " + range.getDuration() + "ms");
        watchingRanges.add(range);
    }

    /**
     * Return metrics manager POST URL
     * @return String
     */
    public String getPostUrl() {
        // Null when no base URL is set, which the post methods check before sending.
        return baseUrl != null && !baseUrl.isEmpty() ? baseUrl : null;
    }

    /**
     * Returns the PlaybackReport object for the current session
     * This object contains the collected metrics for the current session.
     * @return PlaybackReport
     */
    public PlaybackReport finishSessionMetrics() {
        // Update last layer duration
        updateLastLayer();

        // Close the last watching range
        addWatchingRange(currentPosition, getCurrentPosition());

        // Close the last state change
        if (playing && !buffering) {
            // The playing interval is added and the clock restarted at now, so a later state
            // change does not count this time again; the playing and buffering flags stay as they
            // are.
            long stateChangeDuration = System.currentTimeMillis() - lastStateChangeTime;
            playingTime += stateChangeDuration;
            lastStateChangeTime = System.currentTimeMillis();
        }

        // Builds the report without sending it.
        return buildSessionMetrics();
    }

    /**
     * Post the end session metrics
     *
     * @param metrics     the PlaybackReport object
     */
    private void postEndMetrics(PlaybackReport metrics) {
        // Same target and null handling as the creation and periodic posts.
        String postUrl = getPostUrl();

        if (postUrl != null) {
            postUrl += "fservices/metricsReceiver";
            new PostMetricsTask(postUrl, this).execute(metrics);
        } else {
            Logger.getInstance().error("Metrics platform URL is null, end metrics won't be posted anywhere.");
        }
    }

    /**
     * Returns the PlaybackReport object for the current session
     * This object contains the collected metrics for the current session.
     * @return PlaybackReport
     */
    public PlaybackReport buildSessionMetrics() {
        Logger.getInstance().debug("Retrieving metrics...");

        int connectTime = getConnectTime();
        int startupDelay = getStartupDelay();
        // Must come before computeWatchingRatio, which reads the streamType this stores.
        String streamType = computeStreamType();
        String sourceUrl = getSourceUrl();
        String playbackUrl = getPlaybackUrl();
        // Also replaces the stored watching ranges with their merged form.
        int watchingRatio = computeWatchingRatio();
        int playingSeconds = getPlayingSeconds(false);
        // This duration is the session's wall time in seconds, not the stream length held in the
        // field of the same name.
        long duration = getSessionDuration();
        int stallCount = getStallCount();
        int maxStallTime = getMaxStallTime();
        int totalStallTime = getTotalStallTime();
        int bufferingCount = getBufferingCount();
        int maxBufferingTime = getMaxBufferingTime();
        int totalBufferingTime = getTotalBufferingTime();

        // Collapse the session layers history
        List<LayerDuration> collapsedLayers = getCollapsedLayers();
        // Compute the bitrate stats from the collapsed history
        computeBitrateStats(collapsedLayers);

        int maxBitrate = this.maxBitrate;
        int minBitrate = this.minBitrate;
        int avgBitrate = this.avgBitrate;

        int layerSwitchCount = getLastLayerIndex(collapsedLayers);
        // Aggregate the session layers history
        List<LayerDuration> aggregatedLayers = getAggregatedLayers();
        String playerType = getPlayerType();
        String playerVersion = getPlayerVersion();
        String os = "android";
        String osVersion = Build.VERSION.RELEASE;
        String deviceType = getDeviceType();
        PlaybackReport result = new PlaybackReport(sessionId, sessionEndStatus, connectTime, startupDelay, streamType, watchingRatio, playingSeconds, duration, stallCount, maxStallTime, totalStallTime, bufferingCount, maxBufferingTime, totalBufferingTime, sourceUrl, playbackUrl, maxBitrate, minBitrate, avgBitrate, layerSwitchCount, aggregatedLayers, -1L, playerType, playerVersion, os, osVersion, deviceType);

        // Non-empty custom data is set as the report's uuid.
        if (customData != null && !customData.isEmpty()) {
            result.setUuid(customData);
        }

        // The last built report is kept in sessionMetrics.
        sessionMetrics = result;

        Logger.getInstance().debug(result.toString());
        Logger.getInstance().debug("Metrics are retrieved, ready to be sent");

        return result;
    }

    /**
     * Counts buffering not tied to a recent seek; endBuffering chooses between this and
     * recordBufferingEvent.
     */
    private void recordStallEvent(boolean resume, long duration) {
        Logger.getInstance().debug("Player stalled during " + duration + "ms");
        stallCount++;
        totalStallTime += duration;
        if (duration > maxStallTime) {
            maxStallTime = (int) duration;
        }
    }

    /**
     * Computes min, max and a time-weighted average over the collapsed layers; with an empty list
     * all three are 0.
     */
    private void computeBitrateStats(List<LayerDuration> layerDurations) {
        int minBitrate = 0;
        int maxBitrate = 0;
        int avgBitrate = 0;

        if (layerDurations.size() == 0) {
            Logger.getInstance().verbose("No switching bitrate");
            this.minBitrate = minBitrate;
            this.maxBitrate = maxBitrate;
            this.avgBitrate = avgBitrate;
            return;
        }

        // min starts at the first layer's bitrate and max at 0, so both end at real layer values.
        minBitrate = layerDurations.get(0).getBitrate();
        float weightedBitrate = 0;
        int totalTime = 0;
        for (LayerDuration layer: layerDurations) {
            if (layer.getBitrate() < minBitrate) {
                minBitrate = layer.getBitrate();
            }

            if (layer.getBitrate() > maxBitrate) {
                maxBitrate = layer.getBitrate();
            }

            weightedBitrate += layer.getBitrate() * layer.getDuration();
            totalTime += layer.getDuration();
        }

        // 1000 kbps for 4000 ms and 3000 kbps for 1000 ms give (4000000+3000000)/5000 = 1400. If
        // every duration is 0 the float division gives NaN, every comparison below is false, and
        // the cast yields 0.
        float average = weightedBitrate / totalTime;

        // An average that is negative or outside min..max is reported as -1.
        if (average < 0) {
            Logger.getInstance().debug("Failed retrieving average bitrate");
            avgBitrate = -1;
        } else if (average > maxBitrate) {
            Logger.getInstance().debug("Average bitrate can't be greater than max bitrate");
            avgBitrate = -1;
        } else if (average < minBitrate) {
            Logger.getInstance().debug("Average bitrate can't be less than min bitrate");
            avgBitrate = -1;
        } else {
            avgBitrate = (int) average;
        }

        this.minBitrate = minBitrate;
        this.maxBitrate = maxBitrate;
        this.avgBitrate = avgBitrate;
    }

    /**
     * Send the end session message if not already sent
     */
    private void sendSessionEnd() {
        // metricsPending makes end metrics go out once per session; a second stop, or a stop of a
        // session whose redirect gave no url, only logs a warning and stops the periodic report.
        Logger.getInstance().debug("Stopping metrics manager");

        // Manage if metrics will be sent
        if (metricsPending) {
            // Sends with the status already in sessionEndStatus, which resetSession sets to
            // BPSessionEndsNormally unless endSession was called earlier with another code.
            endSession(sessionEndStatus);
            metricsPending = false;
        } else {
            Logger.getInstance().warn("Can't send metrics twice in a session");
            // The periodic report still stops, as endSession would have stopped it.
            release();
        }
    }

    /**
     * Notify buffering start
     */
    protected void startBuffering() {
        Logger.getInstance().debug("Player is buffering");

        long now = System.currentTimeMillis();
        // Repeated starts and buffering before the session starts are ignored.
        if (!buffering && sessionStarted) {
            buffering = true;
            // A seek more than 1000 ms old is forgotten, so buffering at seek+1500 ms counts as a
            // stall.
            if (seeking && now - seekTime > 1000) { // Forget a seek that happened more than a second ago
                seeking = false;
            }
            bufferingStartTime = now;
            awaitingResume = false;

            // Closes the playing interval; lastStateChangeTime is restarted when buffering ends
            // with resume.
            if (playing) {
                long stateChangeDuration = now - lastStateChangeTime;
                playingTime += stateChangeDuration;
            }
        }

    }

    /**
     * Notify buffering end
     */
    protected void endBuffering(boolean resume) {
        long now = System.currentTimeMillis();
        // Handles a resume that comes after the buffering already ended with resume=false; the
        // playing clock restarts from now.
        if (resume && awaitingResume && !buffering) {
            lastStateChangeTime = System.currentTimeMillis();
            awaitingResume = false;
        }

        // bufferingStartTime above 0 means a buffering interval is open.
        if (sessionStarted && bufferingStartTime > 0) {
            buffering = false;
            long bufferingDuration = now - bufferingStartTime;
            // The seek flag decides whether the interval counts as buffering or as a stall, and is
            // consumed here.
            if (seeking) {
                seeking = false;
                recordBufferingEvent(resume, bufferingDuration);
            } else {
                recordStallEvent(resume, bufferingDuration);
            }

            // Without resume, awaitingResume defers restarting the playing clock to a later
            // endBuffering(true).
            if (resume) {
                lastStateChangeTime = System.currentTimeMillis();
            } else {
                awaitingResume = true;
            }
            bufferingStartTime = 0;
        }
    }

    /**
     * Stop the streaming session and send the end session metrics
     */
    protected synchronized void stopStreamingSession() {
        // onPlayerStopped closes the open intervals first, so the report built by sendSessionEnd
        // sees final values; synchronized keeps two stops on this object from interleaving.
        Logger.getInstance().info("Stopping streaming session...");
        onPlayerStopped();
        onSessionStop();
        sendSessionEnd();
        stopKeepAlive();
    }

    /**
     * Called when the streaming session stops
     */
    protected abstract void onSessionStop();

    /**
     * Start a streaming session with a redirection URL resolution. Return the playback URL.
     *
     * @param redirectUrl the URL to resolve
     * @return the playback URL
     */
    protected String startSessionWithRedirect(String redirectUrl) {

        Logger.getInstance().info("Starting streaming session with redirect...");

        // All per-session state is reset before the new session starts.
        resetSession();

        onStreamingSessionStart();

        // connectTime covers URL resolution and the ticket and teardown checks below.
        redirectStartTime = System.currentTimeMillis();

        String analyticsAddress = getPostUrl();

        // The analytics address, nanoCDN host and domain names all feed the resolution.
        String resolvedUrl = RedirectorCDNManager.getInstance().resolveUrl(redirectUrl, analyticsAddress, nanoCdnHost, domainNames);

        // Only a non-empty resolved URL arms the one-time end report.
        if (resolvedUrl != null && resolvedUrl.length() > 0) {
            metricsPending = true;
        }

        // The ticket and teardown flag are read after fixTeardownQuery and before removeBkParams,
        // so they see the URL with those parameters in place.
        resolvedUrl = RedirectorCDNManager.getInstance().fixTeardownQuery(resolvedUrl);

        sessionId = SessionHelper.getInstance().getTicket(resolvedUrl);
        teardownRequired = SessionHelper.getInstance().hasTeardown(resolvedUrl);

        resolvedUrl = RedirectorCDNManager.getInstance().removeBkParams(resolvedUrl);
        playbackUrl = resolvedUrl;

        sourceUrl = redirectUrl;

        connectTime = (int) (System.currentTimeMillis() - redirectStartTime);
        // The clock restarts after resolution, so startupDelay excludes connectTime;
        // getStartupDelay adds the two back together.
        lastStateChangeTime = System.currentTimeMillis();

        // Creation metrics are posted only outside teardown mode and when SessionHelper finds no
        // session in the redirect URL.
        boolean hasSession = SessionHelper.getInstance().hasSession(redirectUrl);
        if (!isTeardownEnabled() && !hasSession) {
            sendCreationMetrics();
        }

        return resolvedUrl;
    }

    protected void onPlayerStopped() {
        Logger.getInstance().debug("Player is stopped");
        // Keep-alive stops even if the session never started.
        stopKeepAlive();

        if (sessionStarted) {
            // Closes the playing interval, unless buffering already closed it.
            if (playing && !buffering) {
                long stateChangeDuration = System.currentTimeMillis() - lastStateChangeTime;
                playingTime += stateChangeDuration;
            }

            if (buffering) {
                // The open buffering ends as resumed only when the player was playing.
                endBuffering(playing);
            }

            if (playing) {
                addWatchingRange(currentPosition, getCurrentPosition());
                playing = false;
            }

            updateLastLayer();
            // Later callbacks are then ignored until onPlaybackStarted starts the next session.
            sessionStarted = false;
        }
    }

    protected void onPlaybackStarted() {

        // The warning marks a start without a prior URL resolution; counting still begins.
        if (!metricsPending) {
            Logger.getInstance().warn("Implementation error: SmartLib.getURL(...) or SmartLib.startStreamingSession(...) should be called prior to onStartup event. This event is called when the first image is displayed.");
        }
        Logger.getInstance().info("Streaming session started");

        sessionStarted = true;
        playing = true;
        duration = getDuration();
        // A negative position is taken as 0.
        currentPosition = getCurrentPosition() >= 0 ? getCurrentPosition() : 0;

        // Measured from the end of URL resolution to this first-frame event.
        startupDelay = System.currentTimeMillis() - lastStateChangeTime;
        lastStateChangeTime = System.currentTimeMillis();

        // Replaying the bitrate seen before the start opens the first layer at now.
        if (lastBitrate != -1) {
            onBitrateChanged(lastBitrate);
        }
        // The handler exists only when timeFrameInterval was positive at resetSession.
        if (timeFrameHandler != null && timeFrameRunnable != null) {
            timeFrameHandler.postDelayed(timeFrameRunnable, timeFrameInterval);
        }
        // Needs playbackUrl from startSessionWithRedirect.
        startKeepAlive();
    }

    /**
     * Notify playback paused
     */
    protected void onPaused() {
        if (playing) {
            Logger.getInstance().debug("Player is paused");
            playing = false;
            // While buffering, startBuffering has already closed the playing interval.
            if (!buffering) {
                long stateChangeDuration = System.currentTimeMillis() - lastStateChangeTime;
                playingTime += stateChangeDuration;
            }

            // Closes the watching range and the current layer at the pause.
            addWatchingRange(currentPosition, getCurrentPosition());

            updateLastLayer();
        }
    }

    /**
     * Notify playback resumed
     */
    protected void onResumed() {
        // Only resumes a started session that is not already playing.
        if (sessionStarted && !playing) {
            playing = true;
            // Buffering is cleared, so the next startBuffering opens a new interval.
            buffering = false;
            Logger.getInstance().debug("Player is resumed");
            lastStateChangeTime = System.currentTimeMillis();

            // With an unchanged bitrate, onBitrateChanged returns early, so the layer closed at
            // the pause is extended by the next updateLastLayer instead of a new one opening.
            if (lastBitrate != -1) {
                onBitrateChanged(lastBitrate);
            }
        }
    }


    /**
     * The network task callbacks below only log.
     */
    @Override
    public void onResponseCode(int statusCode) {
        Logger.getInstance().info("Send teardown with metrics end with status code: " + statusCode);
    }

    @Override
    public void onFinished(int statusCode) {
        Logger.getInstance().debug("Keep alive post ends with status code: " + statusCode);
    }

    @Override
    public void onKeepAliveResponseCode(int statusCode) {
        Logger.getInstance().info("Send keepalive with metrics end with status code: " + statusCode);
    }

    @Override
    public void onKeepAliveUrl(String url) {
        Logger.getInstance().info("Sending keepalive with metrics to " + url + "...");
    }

    @Override
    public void onPostResponseCode(int statusCode) {
        Logger.getInstance().info("Send metrics ended with with status code: "+ statusCode);
    }

    @Override
    public void onMessage(String message) {
        Logger.getInstance().info("Posting metrics to " + message);
    }

    @Override
    public void onUrl(String url) {
        Logger.getInstance().info("Sending teardown with metrics to " + url);
    }

    public SmartLib.NanoCDNReceiver getNanoCdnReceiver() {
        return nanoCdnReceiver;
    }

    public String getPlayerName() {
        return fetchPlayerName();
    }

    /**
     * The same condition selects the keep-alive in startKeepAlive and the teardown ping in
     * endSession.
     */
    public boolean isTeardownEnabled() {
        return forceTeardown || teardownRequired;
    }

    /**
     * Release the resources used by this metric manager
     */
    protected void releaseResources() {
        // Also stops nanoCDN resolution, which release alone does not.
        release();
        if (nanoCdnResolver != null) {
            nanoCdnResolver.stopResolving();
        }
    }

    /**
     * end the session
     */
    protected void endSession(PlaybackReport.ErrorCode statusCode) {
        Logger.getInstance().debug("Session ends with status code: " + statusCode);
        // The status is stored before the report is built, so it ends up in the report.
        stopKeepAlive();

        sessionEndStatus = statusCode;

        if (buffering) {
            // Open buffering is closed as not resumed, so it still counts as buffering or a stall.
            endBuffering(false);
        }

        PlaybackReport metrics = buildSessionMetrics();

        if (metrics != null) {
            // Teardown mode sends a ping to the playback URL; otherwise the report is posted to
            // the base URL.
            if (forceTeardown || teardownRequired) {
                postTeardownMetrics(metrics);
            } else {
                postEndMetrics(metrics);
            }
        }

        // The report text also goes to the listener when one is set.
        if (listener != null && metrics != null) {
            listener.onMessage(metrics.toString());
        }


        // Stops the periodic report after the final metrics.
        release();
    }

    public String getAnalyticsTag() {
        return analyticsTag;
    }
}
