/*
 * Drives playback through an ExoPlayer instance for the Player and PlaybackRestarter contracts,
 * and turns its events into PlaybackObserver calls. The constructor builds the bandwidth meter,
 * data source factory and track selector; prepare() then creates the player, and loadUrl() must
 * supply a URI before start(). start() stops the current playback, optionally resolves a CDN URL,
 * builds a media source for the detected stream type and seeks. The public on* methods take player
 * events, rebuild the track lists, keep the live timing anchors (firstPeriodUtcPosition,
 * timeToLive) and schedule restarts on errors or stalls. Callers see positions and durations in
 * seconds, while the player is given milliseconds.
 */
package com.zenlarix.android.tv.cview.exoplayer;

import android.content.Context;
import android.graphics.Rect;
import android.media.MediaCodec;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.Log;
import android.widget.RelativeLayout;

import com.google.android.exoplayer2.af;
import com.google.android.exoplayer2.ag;
import com.google.android.exoplayer2.d.p;
import com.google.android.exoplayer2.e_2;
import com.google.android.exoplayer2.g_2;
import com.google.android.exoplayer2.h.o;
import com.google.android.exoplayer2.h.u;
import com.google.android.exoplayer2.h.v;
import com.google.android.exoplayer2.h_2;
import com.google.android.exoplayer2.j_2;
import com.google.android.exoplayer2.ui.SubtitleView;
import com.google.android.exoplayer2.y;

import com.zenlarix.android.tv.cview.core.ErrorCode;
import com.zenlarix.android.tv.cview.core.MainThreadExecutor;
import com.zenlarix.android.tv.cview.player.CaptionSettings;
import com.zenlarix.android.tv.cview.player.AudioTrack;
import com.zenlarix.android.tv.cview.player.ContentType;
import com.zenlarix.android.tv.cview.player.Dimensions;
import com.zenlarix.android.tv.cview.player.NamedItem;
import com.zenlarix.android.tv.cview.player.PlaybackObserver;
import com.zenlarix.android.tv.cview.player.PlayerOptions;
import com.zenlarix.android.tv.cview.player.Selectable;
import com.zenlarix.android.tv.cview.player.Player;
import com.zenlarix.android.tv.cview.stream.type.MetadataKey;
import com.zenlarix.android.tv.cview.stream.type.StreamMode;
import com.zenlarix.android.tv.cview.stream.type.StreamingProtocol;
import com.zenlarix.android.tv.cview.drm.license.ExoLicenseDrmCallback;
import com.zenlarix.android.tv.cview.drm.license.LicenseCallback;
import com.zenlarix.android.tv.cview.playback.dispatch.CompositeListener;
import com.zenlarix.android.tv.cview.playback.cdn.CdnResolver;
import com.zenlarix.android.tv.cview.playback.cdn.CdnResolverFactory;
import com.zenlarix.android.tv.cview.playback.youbora.YouboraAnalytics;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Objects;
import java.util.UUID;

/**
 * State is kept in plain fields with no locking, and release() sets player to null, so most
 * methods check player for null before using it.
 */
public class ExoTvPlayer implements Player, PlaybackRestarter {
    /**
     * Class.toString() adds a "class " prefix to the fully qualified name, so every log line
     * carries that whole string as its tag.
     */
    private static final String TAG = ExoTvPlayer.class.toString();

    private Context context;
    private Handler mainHandler;
    /**
     * Built once in the constructor. stop() copies its estimate into the static lastBitrate, which
     * seeds the next instance's initial estimate.
     */
    private com.google.android.exoplayer2.k.l bandwidthMeter;
    private com.google.android.exoplayer2.k.g.a_2 dataSourceFactory;
    /**
     * This is the same selector passed to the player and the eventLogger. Every track override and
     * renderer disable is a read-modify-write of its parameters.
     */
    private com.google.android.exoplayer2.j.c_2 trackSelector;
    /**
     * Null until prepare() and again after release(). The CDN callback and the start runnable
     * check it again because they may run after a release.
     */
    private af player;
    /**
     * Rebuilt on every start(). onTimelineChanged branches on its concrete class to choose how to
     * read the UTC anchor.
     */
    private com.google.android.exoplayer2.h.n mediaSource;
    /**
     * Used to build the media source. loadUrl() sets it equal to originalUri, and a successful CDN
     * resolution replaces it with the resolved URL.
     */
    private Uri sourceUri;
    /**
     * Never changed by CDN resolution, so every resolution and getSourceUrl() work from the URL
     * passed to loadUrl().
     */
    private Uri originalUri;
    /**
     * A stream-type code from 0 to 3, recomputed on each start(). createMediaSource() throws for
     * any other value.
     */
    private int contentType;

    /**
     * After setOptions() it holds either ZENMETOR or null. Only ZENMETOR takes the asynchronous
     * CDN path in initializeCdnClient.
     */
    private StreamingProtocol cdnType;
    private String cdnUrl;

    /**
     * Picks live or VOD behaviour throughout the class: position reporting, restart positions,
     * boundary clamping and duration.
     */
    private ContentType contentTypeState = ContentType.UNKNOWN;

    /**
     * Wall-clock milliseconds of the last completed media segment load. start() resets it to 0,
     * and onLoadCompleted reads 0 as "nothing loaded yet since the channel zap".
     */
    private long lastSegmentLoadTime = 0;
    private long segmentLoadDuration = 0;

    /**
     * Seconds between playback and the live edge. onTimelineChanged sets it for live content
     * without a UTC anchor, and setContentType sets it on a LIVE to NPLTV switch.
     */
    private long timeToLive = 0;
    /**
     * UTC time in milliseconds of the start of the first window or period. 0 means no anchor is
     * known, and live seeks through seekTo() are then refused.
     */
    private long firstPeriodUtcPosition = 0;
    /**
     * Until the first timeline arrives, getLiveBroadcastPosition returns the unset sentinel
     * instead of a computed position.
     */
    private boolean timelineReady = false;

    private com.google.android.exoplayer2.ui.c_2 playerView;

    /**
     * Static, so one instance's last bandwidth estimate carries over to the next instance created
     * in the same process.
     */
    private static long lastBitrate = 0;

    // reports the bitrate and monitors the playback
    private YouboraAnalytics playbackMonitor = YouboraAnalytics.getInstance();

    // composite listener
    private CompositeListener eventListener = new CompositeListener();

    // exo normalizing internal listener
    private ExoEventListener playerListener;

    // logs bandwidth, DRM, player and video renderer events
    private EventLogger eventLogger;

    // media source event listeners
    private CompositeEventListener compositeListener;

    // renderer indexes
    private int videoRendererIndex = -1;
    /**
     * -1 means the renderer was not found. getRendererIndex and selectTrack treat -1 as "cannot
     * select".
     */
    private int audioRendererIndex = -1;
    private int textRendererIndex = -1;
    /**
     * Caches the lookup so the indexes are found once. onTracksChanged clears it when a new track
     * set arrives, forcing a fresh lookup.
     */
    private boolean renderersFound = false;

    // CC tracks, by default there exists no tracks
    private List<NamedTrack> ccTracks = new ArrayList<>();

    // selected CC track
    private NamedTrack selectedCcTrack = null;

    /**
     * Holds the video resolutions built from the video renderer, along with the resolution chosen
     * through setResolution.
     */
    private VideoResolutionTracker videoTrackHolder = new VideoResolutionTracker();

    // CDN handling
    private CdnResolver zenmetorClient;

    // Additional Audio Tracks
    private List<TrackInfo> audioTracks = new ArrayList<>();
    /**
     * A requested audio track still waiting to be applied. onTracksChanged compares it with the
     * player's actual selection and clears it once it is confirmed.
     */
    private TrackInfo selectedAudioTrack = null;

    // Additional Subtitle Tracks
    private List<SubtitleTrackInfo> subtitleTracks = new ArrayList<>();
    /**
     * A requested subtitle track still waiting to be applied, handled like selectedAudioTrack.
     * Choosing a CC track clears it.
     */
    private SubtitleTrackInfo selectedSubtitleTrack = null;

    // Playback Parameters
    private float playbackSpeed;

    // Pause flags
    private long pausePosition = 0;
    /**
     * Wall-clock seconds recorded at resume. getPosition adds the time elapsed since then to
     * pausePosition.
     */
    private long pauseWallClock = 0;
    /**
     * Set only for a paused live stream that uses the local RAM buffer without a rolling buffer.
     * It then stays set, and getPosition reports pause-based positions from that point on.
     */
    private boolean pausedLiveTv = false;
    private boolean pausedFlag = false;

    // time of the last seek and playback restarts
    private long lastPositionUpdate = 0;
    /**
     * Decides whether a failed start or playback may be retried, and schedules the delayed
     * restartPlayback call through this instance.
     */
    private PlaybackRetryManager retryManager = new PlaybackRetryManager();

    /**
     * Kept so onRenderedFirstFrame can apply the mute again after every (re)start.
     */
    private boolean audioMuted = false;

    // DRM configuration
    private LicenseCallback drmConfig;

    // configuration
    private boolean rollingBufferEnabled, useLocalRamBuffer = false;
    /**
     * Set when the NPLTV type option names live-playlist mode. It enables the NPLTV duration,
     * clamping and resume adjustments.
     */
    private boolean livePlaylistNplTv = false;

    /**
     * The anchor plus the player's o() value at the first rendered frame, in milliseconds. It is
     * captured only once per instance.
     */
    private long liveStartPosition = 0;

    /**
     * Null until the first DASH manifest with a positive window time. It then holds that
     * manifest's d flag, so a later flip from true to false can be seen once.
     */
    private Boolean dashDynamic;
    private long playlistStart = 0;
    /**
     * Set by setPlaybackBoundaries and compared with seconds values in getMinLivePosition. 0 means
     * no boundary.
     */
    private long playbackBoundaryStart;

    /**
     * Only the application context is kept, so the player does not hold on to an activity. The
     * initial bandwidth estimate is the last recorded one, or 8000000 if none has been recorded.
     * For example, the first instance starts at 8000000, and an instance created after a stop()
     * that recorded 3000000 starts at 3000000.
     */
    public ExoTvPlayer(Context context, com.google.android.exoplayer2.ui.c_2 playerView) {
        this.context = context.getApplicationContext();
        this.playerView = playerView;
        compositeListener = new CompositeEventListener();
        eventLogger = new EventLogger();
        long initialBitrate = lastBitrate;
        if (initialBitrate <= 0) {
            initialBitrate = 8000000;
        }
        Log.d(TAG, "NitroxExoPlayer: initialBitrate: " + initialBitrate);
        // The meter reports to eventLogger on the main looper. It must exist before
        // createDataSourceFactory runs, because the factory and its HTTP source both take the
        // meter.
        bandwidthMeter = new com.google.android.exoplayer2.k.l.a_2()
                .a(new Handler(Looper.getMainLooper()), eventLogger)
                .a(initialBitrate)
                .a();
        dataSourceFactory = createDataSourceFactory();
        // The adaptive selection factory takes its bitrate estimates from the shared meter. The
        // selector built on it drives every track choice in this class.
        com.google.android.exoplayer2.j.a_2.a_3 trackSelectionFactory =
                new com.google.android.exoplayer2.j.a_2.a_3(bandwidthMeter, 10000, 15000, 5000, 1.0f);
        trackSelector = new com.google.android.exoplayer2.j.c_2(trackSelectionFactory);
        // Gives the logger the same selector, so its logs refer to the selector the player
        // actually uses.
        eventLogger.setTrackSelector(trackSelector);
    }

    /**
     * The client is created lazily, once per instance, with the player and cdnUrl current at that
     * moment. Each call resolves originalUri again, so restarts never resolve an already-resolved
     * URL. The result comes back through a callback, which is moved to the main thread before it
     * touches player state. playerCommand runs only after a successful resolution.
     */
    private void initializeZenmetorClient(Runnable playerCommand) {
        Log.d(TAG, "initializeZenmetorClient: in UI thread");
        if (this.zenmetorClient == null) {
            this.zenmetorClient = CdnResolverFactory.create(player, cdnUrl);
        }
        this.zenmetorClient.getUrl(context, originalUri.toString(), new CdnResolver.UrlCallback() {
            @Override
            public void onUrlResolved(String url) {
                MainThreadExecutor.getInstance().execute(new Runnable() {
                    @Override
                    public void run() {
                        if (url == null) {
                            Log.d(TAG, "initializeZenmetorClient: cdn not initialized");
                            // The failure is reported before any retry, so observers see one error
                            // for each failed resolution even when a restart follows.
                            eventListener.onError(ErrorCode.ERR_MAPPLAYER_PLAY_FAILED);
                            // A player released meanwhile is not retried.
                            if (player != null && retryManager.canRetry()) {
                                Log.d(TAG, "initializeZenmetorClient: retrying...");
                                // Live streams restart at position 0, which start() treats as "no
                                // seek". VOD restarts at the current position in seconds.
                                long position = contentTypeState != ContentType.LIVE ? getPosition() : 0;
                                player.c(true);
                                retryManager.scheduleRestart(ExoTvPlayer.this, position);
                            }
                        } else {
                            Log.d(TAG, "initializeZenmetorClient: cdn initialized");
                            // Only sourceUri changes, so createMediaSource, called inside
                            // playerCommand, loads from the CDN URL.
                            sourceUri = Uri.parse(url);
                            o cdnEventListener = zenmetorClient.getEventListener();
                            if (cdnEventListener != null) {
                                // start() clears compositeListener before resolving, so the CDN
                                // listener has to be added again after every resolution.
                                compositeListener.addListener(cdnEventListener);
                            }
                            playerCommand.run();
                        }
                    }
                });
            }
        });
    }

    /**
     * For anything other than ZENMETOR the command runs at once, inside start() on the caller's
     * thread. The ZENMETOR path finishes later on the main thread.
     */
    private void initializeCdnClient(Runnable playerCommand) {
        Log.d(TAG, "initializeCDNClient: cdnType: " + cdnType);
        if (this.cdnType == StreamingProtocol.ZENMETOR) {
            initializeZenmetorClient(playerCommand);
        } else {
            playerCommand.run();
        }
    }

    /**
     * After buildCcTrackList has replaced the CC entries, this looks for a new entry that isSameAs
     * the previous selection and selects it again. The new entry's group and track indexes may
     * differ from the old ones. If no entry matches, the CC selection is dropped.
     */
    private void restoreClosedCaptionsTrack() {
        for (Selectable track : ccTracks) {
            if (track.isSameAs(selectedCcTrack)) {
                setClosedCaptionsTrack(track);
                return;
            }
        }
        selectedCcTrack = null;
    }

    /**
     * Reads the selector parameters, applies the a() call, writes them back, and forgets the
     * selected resolution. After this, getSelectedIndex no longer points at a fixed resolution.
     * setResolution(null) and unavailable resolutions use it.
     */
    private void resetTrackOverrides() {
        com.google.android.exoplayer2.j.c_2.d_2 trackSelectionParameters = trackSelector.b();
        trackSelectionParameters.a();
        trackSelector.a(trackSelectionParameters);
        videoTrackHolder.setSelectedResolution(null);
    }

    /**
     * Returns "accessibility" when format.z is not -1. Otherwise it returns the text between the
     * first "(" and the first ")" in formatId, or "regular". For example, "audio(main)" gives
     * "main", while "a)b(c" gives "regular" because the closing bracket comes before the opening
     * one.
     */
    private static String getTrackRoleName(com.google.android.exoplayer2.n format) {
        String result = "regular";
        // an accessibility channel is set
        if (format.z != -1) {
            result = "accessibility";
        } else {
            String formatId = format.a;
            int openingIndex = -1;
            int closingIndex = -1;
            if (formatId != null) {
                openingIndex = formatId.indexOf("(");
                closingIndex = formatId.indexOf(")");
            }
            if (openingIndex >= 0 && closingIndex >= 0 && openingIndex < closingIndex) {
                result = formatId.substring(openingIndex + 1, closingIndex);
            }
        }
        return result;
    }

    private static String getTrackCodecs(com.google.android.exoplayer2.n format) {
        // Null and empty strings both become "", so the codec list never holds null.
        return TextUtils.isEmpty(format.c) ? "" : format.c;
    }

    private static String getTrackLanguage(com.google.android.exoplayer2.n format) {
        // Null, empty and "und" (ISO 639 undetermined) all become "", so unlabeled tracks compare
        // equal on language.
        return TextUtils.isEmpty(format.y) || "und".equals(format.y) ? "" : format.y;
    }

    /**
     * Fills the three renderer indexes from the mapped track info and the player's renderer types.
     * The indexes are reset to -1 before each attempt. If the player, selector or mapped info is
     * missing, everything stays -1 and renderersFound stays false, so the next call tries again.
     * If two renderers have the same type, the later index wins.
     */
    private void findRendererIndexes() {
        if (renderersFound) {
            return;
        }
        videoRendererIndex = -1;
        audioRendererIndex = -1;
        textRendererIndex = -1;
        if (player == null) {
            Log.e(TAG, "findRendererIndexes(): player == null -> can't look for renderer indexes");
            return;
        }
        if (trackSelector == null) {
            Log.e(TAG, "findRendererIndexes(): trackSelector == null -> can't look for renderer indexes");
            return;
        }
        com.google.android.exoplayer2.j.e.a_2 mappedTrackInfo = trackSelector.c();
        if (mappedTrackInfo == null) {
            Log.e(TAG, "findRendererIndexes(): mappedTrackInfo == null -> can't look for renderer indexes");
            return;
        }
        for (int i = 0; i < mappedTrackInfo.a(); i++) {
            int rendererType = player.b(i);
            switch (rendererType) {
                case 1: // audio
                    audioRendererIndex = i;
                    Log.d(TAG, "findRendererIndexes(): found audioRendererIndex = " + i);
                    break;
                case 2: // video
                    videoRendererIndex = i;
                    Log.d(TAG, "findRendererIndexes(): found videoRendererIndex = " + i);
                    break;
                case 3: // text
                    textRendererIndex = i;
                    Log.d(TAG, "findRendererIndexes(): found textRendererIndex = " + i);
                    break;
                default:
                    Log.d(TAG, "findRendererIndexes(): other renderer type at index " + i);
                    break;
            }
        }
        renderersFound = true;
    }

    /**
     * Only CEA-608 formats become CC entries. They keep their group and track indexes so they can
     * be chosen later through selectTrack. The list is cleared in place, so a list already
     * returned by getClosedCaptionsTracks sees the rebuild. Null groups are skipped.
     */
    private void buildCcTrackList(v groups) {
        ccTracks.clear();
        for (int groupIndex = 0; groupIndex < groups.b; groupIndex++) {
            u group = groups.a(groupIndex);
            if (group != null) {
                for (int trackIndex = 0; trackIndex < group.a; trackIndex++) {
                    com.google.android.exoplayer2.n format = group.a(trackIndex);
                    if (Objects.equals(format.f, "application/cea-608")) {
                        Log.d(TAG, "CC found, groupIndex = " + groupIndex + ", trackIndex = " + trackIndex);
                        ccTracks.add(new NamedTrack(groupIndex, trackIndex, getTrackLanguage(format)));
                    }
                }
            }
        }
    }

    /**
     * Builds a new list, so a list returned earlier by getAudioTracks keeps its old contents.
     */
    private void buildAudioTrackList() {
        Log.d(TAG, "buildAudioTrackList()");
        audioTracks = new ArrayList<>();
        findRendererIndexes();

        if (audioRendererIndex == -1) {
            Log.e(TAG, "buildAudioTrackList(): can't find rendererType == C.TRACK_TYPE_AUDIO");
            return;
        } else {
            com.google.android.exoplayer2.j.e.a_2 mappedTrackInfo = trackSelector.c();
            if (mappedTrackInfo == null) {
                Log.e(TAG, "buildAudioTrackList() failed due to getCurrentMappedTrackInfo() returning null");
                return;
            }
            v groups = mappedTrackInfo.b(audioRendererIndex);
            for (int groupIndex = 0; groupIndex < groups.b; groupIndex++) {
                u group = groups.a(groupIndex);
                for (int trackIndex = 0; trackIndex < group.a; trackIndex++) {
                    com.google.android.exoplayer2.n format = group.a(trackIndex);
                    TrackInfo newTrack = new TrackInfo(groupIndex, trackIndex, getTrackLanguage(format), getTrackRoleName(format), getTrackCodecs(format));
                    // Tracks that compare equal are numbered in the order they were added. When a
                    // new track equals k existing tracks, those are relabelled "1" to "k" and the
                    // new one gets "k+1". For three identical tracks: the first is unlabeled, the
                    // second addition labels them "1" and "2", and the third labels them "1", "2"
                    // and "3".
                    Integer sameTrackCount = 1;
                    for (TrackInfo existingTrack : audioTracks) {
                        if (existingTrack.equals(newTrack)) {
                            existingTrack.setLabel(sameTrackCount.toString());
                            sameTrackCount++;
                        }
                    }
                    if (sameTrackCount > 1) {
                        newTrack.setLabel(sameTrackCount.toString());
                    }
                    audioTracks.add(newTrack);
                }
            }
            for (TrackInfo audioTrack : audioTracks) {
                Log.d(TAG, "buildAudioTrackList(): added track: " + audioTrack);
            }
        }
    }

    /**
     * Builds a new list for the text renderer. It always starts with the "off" entry, so track
     * entries begin at index 1, and the indexes passed to onSubtitleTracksChanged include that
     * entry. If the renderer or mapped info is missing, the list stays empty with no "off" entry.
     */
    private void buildSubtitleTrackList() {
        Log.d(TAG, "buildSubtitleTrackList()");
        subtitleTracks = new ArrayList<>();
        findRendererIndexes();

        if (textRendererIndex == -1) {
            Log.e(TAG, "buildSubtitleTrackList(): can't find rendererType == C.TRACK_TYPE_TEXT");
            return;
        } else {
            com.google.android.exoplayer2.j.e.a_2 mappedTrackInfo = trackSelector.c();
            if (mappedTrackInfo == null) {
                Log.e(TAG, "buildSubtitleTrackList() failed due to getCurrentMappedTrackInfo() returning null");
                return;
            }
            subtitleTracks.add(new SubtitleTrackInfo("off", ""));
            v groups = mappedTrackInfo.b(textRendererIndex);
            for (int groupIndex = 0; groupIndex < groups.b; groupIndex++) {
                u group = groups.a(groupIndex);
                for (int trackIndex = 0; trackIndex < group.a; trackIndex++) {
                    com.google.android.exoplayer2.n format = group.a(trackIndex);
                    // CEA-608 tracks are left out here because buildCcTrackList lists them as
                    // closed captions instead.
                    if (Objects.equals(format.f, "application/cea-608")) {
                        continue;
                    }
                    SubtitleTrackInfo newTrack = new SubtitleTrackInfo(groupIndex, trackIndex, getTrackLanguage(format), getTrackRoleName(format));
                    // Applies the same duplicate numbering as the audio list, but through setName.
                    // The "off" entry takes part in the equals comparison.
                    Integer sameTrackCount = 1;
                    for (SubtitleTrackInfo existingTrack : subtitleTracks) {
                        if (existingTrack.equals(newTrack)) {
                            existingTrack.setName(sameTrackCount.toString());
                            sameTrackCount++;
                        }
                    }
                    if (sameTrackCount > 1) {
                        newTrack.setName(sameTrackCount.toString());
                    }
                    subtitleTracks.add(newTrack);
                }
            }
            for (SubtitleTrackInfo subtitleTrack : subtitleTracks) {
                Log.d(TAG, "buildSubtitleTrackList(): added track: " + subtitleTrack);
            }
        }
    }

    /**
     * Hands control to the shared VideoVisibilityController. onRenderedFirstFrame calls
     * deactivateShutter on the same singleton.
     */
    private void activateShutter() {
        Log.d(TAG, "calling activateShutter");
        VideoVisibilityController.getInstance().activateShutter();
    }

    /**
     * A track counts as selected only when the selection was built for this exact group object
     * (reference equality) and returns something other than -1 for the track index.
     */
    private boolean isTrackSelected(com.google.android.exoplayer2.j.f selection, u group, int trackIndex) {
        return (selection != null && selection.f() == group &&
                selection.c(trackIndex) != -1);
    }

    /**
     * Returns the first selected group and track pair for the renderer. It returns null when the
     * renderer index is -1 or nothing in its groups is selected.
     */
    private TrackIndex getSelectedTrack(com.google.android.exoplayer2.j.g selections, com.google.android.exoplayer2.j.e.a_2 mappedTrackInfo, int rendererIndex) {
        if (rendererIndex == -1) {
            Log.e(TAG, "getSelectedTrack(): unknown rendererIndex = " + rendererIndex + " provided, track not selected, returning false");
            return null;
        }
        v groups = mappedTrackInfo.b(rendererIndex);
        com.google.android.exoplayer2.j.f selection = selections.a(rendererIndex);
        for (int groupIndex = 0; groupIndex < groups.b; groupIndex++) {
            u group = groups.a(groupIndex);
            for (int trackIndex = 0; trackIndex < group.a; trackIndex++) {
                if (isTrackSelected(selection, group, trackIndex)) {
                    return new TrackIndex(groupIndex, trackIndex);
                }
            }
        }
        return null;
    }

    private boolean selectTextTrack(TrackIndex track) {
        Log.d(TAG, "selectTextTrack(): " + track);
        return selectTrack(3, track);
    }

    /**
     * TrackInfo is passed where a TrackIndex is expected, so selectTrack uses its group and track
     * indexes.
     */
    private boolean selectAudioTrack(TrackInfo newTrack) {
        Log.d(TAG, "selectAudioTrack(): " + newTrack);
        return selectTrack(1, newTrack);
    }

    /**
     * Only the two indexes of the resolution are passed on. setResolution records the resolution
     * only if this returns true.
     */
    private boolean selectVideoTrack(VideoResolution targetTrack) {
        Log.d(TAG, "selectVideoTrack(): " + targetTrack);
        return selectTrack(2, new TrackIndex(targetTrack.getGroupIndex(), targetTrack.getTrackIndex()));
    }

    // maps the renderer type (1 audio, 2 video, 3 text) to its renderer index
    private int getRendererIndex(int rendererType) {
        // Also returns -1 when the renderer has a valid type but was not found, because the fields
        // keep -1 in that case.
        switch (rendererType) {
            case 1:
                return audioRendererIndex;
            case 2:
                return videoRendererIndex;
            case 3:
                return textRendererIndex;
            default:
                Log.e(TAG, "selectTrack(): unknown rendererType = " + rendererType + " provided, track not selected, returning false");
                return -1;
        }
    }

    /**
     * Looks up the renderer indexes, then writes an override for the renderer into the selector
     * parameters. A null track is accepted only for the text renderer, where it writes a null
     * override; for audio and video it returns false without touching the selector. A true result
     * means the request was written, not that the player applied it. onTracksChanged confirms that
     * part.
     */
    private boolean selectTrack(int rendererType, TrackIndex newTrack) {
        Log.d(TAG, "selectTrack(): rendererType = " + rendererType + ", " + newTrack);
        findRendererIndexes();
        int rendererIndex = getRendererIndex(rendererType);
        if (rendererIndex == -1) {
            Log.e(TAG, "selectTrack(): unknown rendererType = " + rendererType + " provided, track not selected, returning false");
            return false;
        }
        com.google.android.exoplayer2.j.e.a_2 mappedTrackInfo = trackSelector.c();
        if (mappedTrackInfo == null) {
            Log.e(TAG, "selectTrack(): mappedTrackInfo is null, returning false");
            return false;
        }
        v trackGroups = mappedTrackInfo.b(rendererIndex);
        com.google.android.exoplayer2.j.c_2.e override = null;
        if (newTrack == null) {
            Log.d(TAG, "selectTrack(): provided track is null, " + ((rendererIndex == textRendererIndex) ? "disabling text renderer" : "returning false"));
            if (rendererIndex != textRendererIndex) {
                return false;
            }
        } else {
            override = new com.google.android.exoplayer2.j.c_2.e(newTrack.getGroupIndex(), newTrack.getTrackIndex());
        }
        com.google.android.exoplayer2.j.c_2.d_2 parameters = trackSelector.b();
        parameters.a(rendererIndex, trackGroups, override);
        trackSelector.a(parameters);
        return true;
    }

    /**
     * Uses the same read-modify-write pattern as selectTrack, but sets the renderer's disabled
     * flag instead of an override. setAudioMuted drives it for the audio renderer.
     */
    private void setRendererDisabled(int rendererType, boolean disabled) {
        int rendererIndex = getRendererIndex(rendererType);
        com.google.android.exoplayer2.j.c_2.d_2 trackSelectionParameters = trackSelector.b();
        trackSelectionParameters.a(rendererIndex, disabled);
        trackSelector.a(trackSelectionParameters);
    }

    /**
     * Returns seconds. With a UTC anchor it is (anchor ms + o()) / 1000; for example, anchor
     * 1000000000000 and o() 30000 give 1000000030. Without an anchor it is the current time in
     * seconds minus timeToLive, so 20 seconds behind live gives now minus 20.
     */
    private long getLiveBroadcastPosition() {
        if (!timelineReady)
            return -9223372036854775807L; // C.TIME_UNSET
        if (firstPeriodUtcPosition > 0 && player != null) {
            return (firstPeriodUtcPosition + player.o()) / 1000;
        } else {
            return System.currentTimeMillis() / 1000 - timeToLive;
        }
    }

    /**
     * Takes seconds and seeks in milliseconds. For live content, positions are absolute UTC
     * seconds and are turned into window offsets by subtracting the anchor. For example, with an
     * anchor of 1000000000 s the minimum is 1000000002. A request for 999999990 is clamped to
     * 1000000002, becomes offset 2, and triggers onBeginningOfStream. It then seeks to 2 s in
     * NPLTV live-playlist mode, or to 0 otherwise.
     */
    private void setPosition(long position, boolean isInit) {
        Log.d(TAG, "NitroxExoPlayer.setPosition() position=" + position + "/" + (player == null ? 0 : player.n() / 1000));
        if (player != null) {
            long duration = player.n();
            // Outside the initial seek, a request is dropped when the player's state code is not 1
            // and n() is still the unset sentinel.
            if (!isInit && player.c() != 1 && duration == -9223372036854775807L) {
                Log.d(TAG, "NitroxExoPlayer.setPosition() duration is not set, ignore");
                return;
            }
            long minPosition = getMinLivePosition();

            duration = duration / 1000;
            boolean livePosition = false;
            // A live request for position 0 skips the conversion and seeks straight to offset 0.
            if (position > 0 && isLive()) {
                // Without an anchor, a live UTC position cannot be turned into an offset. Only the
                // initial seek from start() goes ahead, subtracting 0.
                if (!isInit && firstPeriodUtcPosition == 0) {
                    Log.e(TAG, "setPosition: positionInFirstPeriodInUTCTime is 0, abort skip");
                    return;
                }
                // checkings in seconds scale
                if (position < minPosition) {
                    position = minPosition;
                    livePosition = true;
                }
                position -= firstPeriodUtcPosition / 1000;

                // In live-playlist NPLTV mode the end is measured from the anchor to now, minus
                // the lag. For example, 3600 s since the anchor with a timeToLive of 20 gives
                // 3580.
                if (livePlaylistNplTv) {
                    duration = (System.currentTimeMillis() - firstPeriodUtcPosition) / 1000 - timeToLive;
                }
            }

            // A request past a known end seeks nowhere. It only reports onEndOfStream.
            if (duration > 0 && position > duration) {
                Log.d(TAG, "NitroxExoPlayer.setPosition() position greater than duration (" + duration + "), notify about EOS");
                eventListener.onEndOfStream();
                return;
            }

            if (position < 0 || livePosition) {
                Log.d(TAG, "NitroxExoPlayer.setPosition() position less than 0, notify about BOS");

                if (livePlaylistNplTv && contentTypeState == ContentType.NPLTV) {
                    position = Math.max(minPosition - (firstPeriodUtcPosition / 1000), 0);
                } else {
                    position = 0;
                }
                eventListener.onBeginningOfStream();
            }
            // Marks the seek time, so onLoadCompleted skips a stall restart for one second after a
            // seek.
            lastPositionUpdate = System.currentTimeMillis();

            player.a(position * 1000);
        } else {
            Log.e(TAG, "setPosition(): player == null");
        }
    }

    private long getMinLivePosition() {
        // Two seconds past the anchor, moved later to the playback boundary when one is set and is
        // later.
        long minPosition = (firstPeriodUtcPosition / 1000) + 2;
        if (playbackBoundaryStart != 0)
            minPosition = Math.max(playbackBoundaryStart, minPosition);
        return minPosition;
    }

    /**
     * Returns null when no DRM config is set, or when building the manager throws, so the player
     * is then created without DRM. It reads mainHandler, which prepare() assigns just before
     * calling this.
     */
    private com.google.android.exoplayer2.d.g<com.google.android.exoplayer2.d.k> createDrmSessionManager() {
        com.google.android.exoplayer2.d.d_2 drmSessionManager = null;
        if (drmConfig != null) {
            UUID drmScheme = PlaybackUtils.getDrmUuid(drmConfig.getDrmScheme());
            ExoLicenseDrmCallback drmCallback = new ExoLicenseDrmCallback(drmConfig);
            try {
                drmSessionManager = new com.google.android.exoplayer2.d.d_2<>(drmScheme, com.google.android.exoplayer2.d.l.a(drmScheme), drmCallback, null);
                drmSessionManager.a(mainHandler, eventLogger);
            } catch (p exception) {
                Log.e(TAG, "init: failed to create drm session manager: " + exception.getMessage());
            }
        }
        return drmSessionManager;
    }

    /**
     * Reads bandwidthMeter, so it must run after the meter is assigned. The constructor keeps that
     * order. Every source created through it sends the fixed USER_AGENT.
     */
    private com.google.android.exoplayer2.k.g.a_2 createDataSourceFactory() {
        return new com.google.android.exoplayer2.k.n(
                context,
                bandwidthMeter,
                new com.google.android.exoplayer2.k.p(USER_AGENT, bandwidthMeter));
    }

    /**
     * Chooses the factory from contentType, where 0 to 3 are logged as DASH, SS, HLS and other.
     * DASH and SS wrap the shared dataSourceFactory and also take a second, fresh factory. The
     * source is built from sourceUri and reports on mainHandler to compositeListener, so it needs
     * prepare() to have run first.
     */
    private com.google.android.exoplayer2.h.n createMediaSource() {
        com.google.android.exoplayer2.h.a.c_2.d_2 mediaSourceFactory;
        switch (contentType) {
            case 0:
                Log.d(TAG, "TYPE_DASH");
                mediaSourceFactory =
                        new com.google.android.exoplayer2.h.c.d_2.c_2(
                                new com.google.android.exoplayer2.h.c.g.a_2(dataSourceFactory),
                                createDataSourceFactory());

                break;

            case 1:
                Log.d(TAG, "TYPE_SS");
                mediaSourceFactory =
                        new com.google.android.exoplayer2.h.e.d_2.a_2(
                                new com.google.android.exoplayer2.h.e.a_2.a_3(dataSourceFactory),
                                createDataSourceFactory());
                break;
            case 2:
                Log.d(TAG, "TYPE_HLS");
                mediaSourceFactory = new com.google.android.exoplayer2.h.d.j.a_2(dataSourceFactory);
                break;
            case 3:
                Log.d(TAG, "TYPE_OTHER");
                mediaSourceFactory = new com.google.android.exoplayer2.h.k.a_2(dataSourceFactory);
                break;
            default: {
                throw new IllegalStateException("Unsupported content type: " + contentType);
            }
        }
        com.google.android.exoplayer2.h.n mediaSource = mediaSourceFactory
                .b(sourceUri);
        mediaSource.a(mainHandler, compositeListener);
        return mediaSource;
    }

    /**
     * The RAM-buffer option read here is set by setOptions(), and the DRM config is read by
     * createDrmSessionManager(), so both must be set before this call to take effect. The two
     * buffer setups differ only in their first value.
     */
    @Override
    public void prepare() {
        e_2.a_2 builder = new e_2.a_2().a(new com.google.android.exoplayer2.k.k(true,
                65536));

        if (useLocalRamBuffer) {
            builder.a(90000, 90000, 2500,
                    5000).a(-1).a(true);
        } else {
            builder.a(60000, 90000, 2500,
                    5000).a(-1).a(true);
        }

        e_2 loadControl = builder.a();

        mainHandler = new Handler(Looper.getMainLooper());

        g_2 renderersFactory = new g_2(context);

        // The player receives the selector built in the constructor. All later track changes go
        // through that shared selector instead of through the player.
        player = j_2.a(renderersFactory, trackSelector,
                loadControl, createDrmSessionManager());

        playerListener = new ExoEventListener(this);

        // playerListener and eventLogger are each registered under both listener interfaces.
        // release() removes the same four registrations.
        player.a((y.b_2) playerListener);
        player.a((y.b_2) eventLogger);
        player.a((com.google.android.exoplayer2.m.h) playerListener);
        player.a((com.google.android.exoplayer2.m.h) eventLogger);

        if (playerView != null)
            playerView.setPlayer(player);

        // The monitor receives the new player and the shared meter, and it reports bitrate from
        // then on.
        playbackMonitor.setPlayer(player, bandwidthMeter);
    }

    /**
     * Hands false to player.a. In live PLTV with the local RAM buffer, it also freezes the
     * reported position at the moment of pausing, so getPosition returns pausePosition while
     * paused.
     */
    private void pausePlayback() {
        if (player == null) {
            return;
        }

        Log.d(TAG, "pause()");

        player.a(false);

        // handle PLTV for LiveStreaming channel - save only flag and 'pause position'
        if (this.useLocalRamBuffer && this.isLive() && !this.rollingBufferEnabled) {
            Log.d(TAG, "pause(): handling as LiveTV with local PLTV");
            pausePosition = getPosition();
            pausedFlag = true;
            pausedLiveTv = true;
        }

    }

    /**
     * In NPLTV live-playlist mode, a position before the anchor is first moved to the minimum live
     * position, so playback does not resume outside the window. With the RAM buffer, the wall
     * clock is recorded, and getPosition then counts forward from the pause point. For example,
     * paused at 1000000 and resumed 30 s ago gives 1000030.
     */
    private void resumePlayback() {
        if (player == null) {
            return;
        }

        Log.d(TAG, "resume()");
        if (livePlaylistNplTv && contentTypeState == ContentType.NPLTV) {
            long currentPosition = getPosition();
            if (currentPosition != -9223372036854775807L && currentPosition < (firstPeriodUtcPosition / 1000)) {
                seekTo(getMinLivePosition());
            }
        }
        player.a(true);
        // handle rew from PLTV - live where it rewinded
        if (this.useLocalRamBuffer) {
            pausedFlag = false;
            pauseWallClock = PlaybackUtils.currentTimeSeconds();
        }
    }

    /**
     * Only the codes 2, 3 and 4 reach observers. Every other state code is ignored.
     */
    public void onPlayerStateChanged(int state) {
        switch (state) {
            case 2: // buffering
                eventListener.onBuffering();
                break;
            case 3: // ready
                eventListener.onReady();
                break;
            case 4: // ended
                eventListener.onEndOfStream();
                break;
            default:
                break;
        }
    }

    /**
     * Saves a resume position for VOD (live resumes at 0), then handles the error by type.
     * Renderer errors of class d.f.a_2 and IllegalStateExceptions mentioning "drm" return early
     * without onError. Every path that reaches the end reports ERR_MAPPLAYER_UNKNOWN_ERROR, even
     * when a restart was scheduled.
     */
    public void onPlayerError(h_2 error) {
        long seekPosition = 0;
        if (contentTypeState != ContentType.LIVE) {
            Log.d(TAG, "onPlayerError: VOD stream - seeking after restart necessary");
            seekPosition = getPosition();
        } else {
            Log.d(TAG, "onPlayerError: live stream - seeking after restart is not required");
        }
        switch (error.a) {
            case 1: // renderer error
                Exception rendererError = error.b();
                Log.d(TAG, "onPlayerError: renderer error - " + rendererError.getClass().toString() + ", " + rendererError.getMessage());
                if (rendererError instanceof MediaCodec.CryptoException) {
                    int cryptoErrorCode = ((MediaCodec.CryptoException) rendererError).getErrorCode();
                    Log.d(TAG, "onPlayerError: CryptoException.errorCode: " + cryptoErrorCode);
                    // insufficient output protection
                    if (cryptoErrorCode == 4) {
                        // The crypto case schedules a restart and then continues into the checks
                        // below, so the error may still be reported.
                        retryManager.scheduleRestart(this, seekPosition);
                    }
                }
                if (rendererError instanceof com.google.android.exoplayer2.d.f.a_2) {
                    return;
                }
                // DRM related errors are not reported
                if (rendererError instanceof IllegalStateException &&
                        rendererError.getMessage() != null &&
                        rendererError.getMessage().toLowerCase().contains("drm")) {
                    return;
                }
                break;
            case 0: // source error
                Log.d(TAG, "onPlayerError: source error - " + error.a().getClass().toString() + ", " + error.a().getMessage());
                // For the cause the log calls BehindLiveWindowException, playback restarts at once
                // through start() with position 2. The error is not reported when the value read
                // from o() is above 0.
                if (error.getCause() instanceof com.google.android.exoplayer2.h.b_2) {
                    seekPosition = player.o() / 1000;
                    Log.d(TAG, "BehindLiveWindowException, position: " + seekPosition);
                    restartPlayback(2);
                    if (seekPosition > 0) {
                        return;
                    }
                } else {
                    Log.d(TAG, "onPlayerError: restarting playback on source error");
                    retryManager.scheduleRestart(this, seekPosition);
                }
                break;
            case 2: // unexpected error
                Log.d(TAG, "onPlayerError: unexpected error - " + error.c().getClass().toString() + ", " + error.c().getMessage());
                break;
            default:
                Log.e(TAG, "onPlayerError: unsupported error type = " + error.a);
                break;
        }
        eventListener.onError(ErrorCode.ERR_MAPPLAYER_UNKNOWN_ERROR);
    }

    /**
     * Tells apart a new track set from the confirmation of a track this class requested. If
     * neither pending audio nor pending subtitle request matches the player's selection, it finds
     * the renderers again, rebuilds all lists, restores the CC choice, clears the pending requests
     * and notifies with index -1. If a request matches, it notifies with that track's index and
     * clears that request.
     */
    public void onTracksChanged(com.google.android.exoplayer2.j.g selections) {
        if (player == null)
            return;

        com.google.android.exoplayer2.j.e.a_2 mappedTrackInfo = trackSelector.c();
        if (mappedTrackInfo == null) {
            return;
        }

        TrackIndex selectedAudioTrack = getSelectedTrack(selections, mappedTrackInfo, audioRendererIndex);
        TrackIndex selectedTextTrack = getSelectedTrack(selections, mappedTrackInfo, textRendererIndex);

        // whether the requested track is the one now selected by the player
        boolean audioTrackApplied = this.selectedAudioTrack != null && TrackIndex.matches(selectedAudioTrack, this.selectedAudioTrack);
        boolean textTrackApplied = this.selectedSubtitleTrack != null && TrackIndex.matches(selectedTextTrack, this.selectedSubtitleTrack);
        if (!audioTrackApplied && !textTrackApplied) {
            renderersFound = false;
            findRendererIndexes();
            buildCcTrackList(mappedTrackInfo.b(textRendererIndex));
            if (selectedCcTrack != null) {
                restoreClosedCaptionsTrack();
            }
            this.selectedAudioTrack = null;
            this.selectedSubtitleTrack = null;
            buildAudioTrackList();
            buildSubtitleTrackList();
            videoTrackHolder.buildResolutions(videoRendererIndex, mappedTrackInfo);
        }
        List<TrackInfo> audioTrackList = audioTracks;
        List<SubtitleTrackInfo> subtitleTrackList = subtitleTracks;
        ArrayList videoTrackList = videoTrackHolder.getResolutions();
        List<NamedTrack> ccTrackList = ccTracks;
        if (!audioTrackApplied && !textTrackApplied) {
            eventListener.onAudioTracksChanged((List) audioTrackList, -1);
            eventListener.onSubtitleTracksChanged((List) subtitleTrackList, -1);
        } else {
            if (audioTrackApplied) {
                // indexOf works here because the lists were not rebuilt in this branch, so the
                // pending object is still the entry in audioTracks.
                eventListener.onAudioTracksChanged((List) audioTrackList, this.audioTracks.indexOf(this.selectedAudioTrack));
                this.selectedAudioTrack = null;
            }
            if (textTrackApplied) {
                eventListener.onSubtitleTracksChanged((List) subtitleTrackList, this.subtitleTracks.indexOf(this.selectedSubtitleTrack));
                this.selectedSubtitleTrack = null;
            }
        }
        // Video and CC lists are reported on every call, whichever branch ran above.
        eventListener.onVideoTracksChanged(videoTrackList, videoTrackHolder.getSelectedIndex());
        eventListener.onClosedCaptionsTracksChanged((List) ccTrackList, this.selectedCcTrack != null ? ccTracks.indexOf(this.selectedCcTrack) : -1);
    }

    /**
     * Only window 0 is inspected. An empty timeline leaves a default window, but timelineReady
     * still becomes true.
     */
    public void onTimelineChanged(ag timeline, Object manifest) {
        if (player == null) {
            return;
        }
        ag.b_2 window = new ag.b_2();

        if (timeline.b() > 0) {
            window = timeline.a(0, window);
        }

        if (window == null) {
            timelineReady = false;
            return;
        }

        // For HLS, the window's c value becomes the anchor only when the manifest's b.k flag is
        // set and c is positive.
        if (mediaSource instanceof com.google.android.exoplayer2.h.d.j) {
            if (manifest != null) {
                com.google.android.exoplayer2.h.d.g hlsManifest = (com.google.android.exoplayer2.h.d.g) manifest;
                if (hlsManifest.b != null) {
                    if (hlsManifest.b.k) {
                        if (window.c > 0) {
                            firstPeriodUtcPosition = window.c;
                            Log.d(TAG, "onTimelineChanged: HLS positionInFirstPeriodInUTCTime: " + firstPeriodUtcPosition);
                        }
                    }
                }
            }
        } else if (mediaSource instanceof com.google.android.exoplayer2.h.c.d_2) {
            // For DASH, a positive window d() value becomes the anchor. dashDynamic records the
            // first manifest's d flag. Each later update with d unchanged stores the anchor in
            // playlistStart. A single flip of d from true to false moves playback back by
            // playlistStart, the last stored anchor.
            if (manifest != null && window.d() > 0) {
                firstPeriodUtcPosition = window.d();
                com.google.android.exoplayer2.h.c.a.b_2 dashManifest = (com.google.android.exoplayer2.h.c.a.b_2) manifest;
                if (dashDynamic == null) {
                    dashDynamic = dashManifest.d;
                } else {
                    if (!dashManifest.d && dashDynamic) {
                        dashDynamic = false;
                        long newPosition = player.o() - playlistStart;
                        Log.d(TAG, "onTimelineChanged: DASH dynamic->static transition, recalculating current position: " +
                                player.o() + " -> " + newPosition + " playlistStart: " + playlistStart);
                        player.a(newPosition);
                    } else {
                        playlistStart = firstPeriodUtcPosition;
                    }
                }

                Log.d(TAG, "onTimelineChanged: DASH positionInFirstPeriodInUTCTime: " + firstPeriodUtcPosition);
            }
        }

        // Without an anchor, live lag is computed as (n() minus o()) / 1000. For example, 3600000
        // and 3580000 give a timeToLive of 20.
        if (firstPeriodUtcPosition == 0 && this.contentTypeState == ContentType.LIVE) {
            long distanceToLive = player.n() - player.o();
            timeToLive = distanceToLive / 1000;
            Log.d(TAG, "onTimelineChanged: timeToLive: " + timeToLive);
        }
        timelineReady = true;
        // Everything in this block only builds log text. No state changes here.
        if (firstPeriodUtcPosition > 0) {
            SimpleDateFormat ft =
                    new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
            String startDate = ft.format(new Date(firstPeriodUtcPosition));
            String endDate = ft.format(new Date(firstPeriodUtcPosition + player.n()));
            long startPosition = player.o() / 1000;
            long duration = player.n() / 1000;
            int bufferedPercentage = player.q();
            long bufferedPosition = player.p() / 1000;

            Log.d(TAG, "onTimelineChanged: playlist boundaries: " + startDate + " - " +
                    endDate + ", position: " + startPosition + "/" + bufferedPosition + "/" + duration + " " + bufferedPercentage + "% buffered");
        }
    }

    /* Pause tracking */
    public void onLoadCompleted(o.c_2 mediaLoadData) {
        // A load with type 1 refreshes the segment timestamp. A load with type 4 checks for a
        // stall: it needs the player in state code 2 with e() true, at least 15000 ms since the
        // last segment, and more than 1000 ms since the last seek. For example, a segment at time
        // t, a manifest at t+16000 and a seek 5 s earlier restart playback, while a manifest at
        // t+12000 is ignored as too early.
        long restartPosition = 0;
        // media segment loaded
        if (mediaLoadData.a == 1) {
            lastSegmentLoadTime = System.currentTimeMillis();
            segmentLoadDuration = mediaLoadData.g - mediaLoadData.f;
            if (segmentLoadDuration < 0)
                segmentLoadDuration = 0;
        }
        // manifest loaded: restart the playback if no media segment has been loaded for too long
        if (mediaLoadData.a == 4) {
            long currentTime = System.currentTimeMillis();
            if (lastSegmentLoadTime == 0) {
                Log.d(TAG, "onLoadCompleted(): no media segment has been loaded yet since channel zap - ignoring");
            } else if (player != null && player.c() == 2) {
                if (!player.e()) {
                    Log.d(TAG, "onLoadCompleted(): player paused: " + !player.e());
                } else if (currentTime < lastSegmentLoadTime) {
                    Log.d(TAG, "onLoadCompleted(): unexpected - current time earlier than timestamp of completed loading last media segment - ignoring");
                } else {
                    long sinceLastSegment = currentTime - lastSegmentLoadTime;
                    if (sinceLastSegment >= 15000) {
                        // VOD restarts at the current position in seconds. Live keeps 0, which
                        // start() treats as "no seek".
                        if (contentTypeState != ContentType.LIVE) {
                            Log.d(TAG, "onLoadCompleted(): VOD stream - seeking after restart necessary");
                            restartPosition = getPosition();
                        } else {
                            Log.d(TAG, "onLoadCompleted(): live stream - seeking after restart is not required");
                        }
                        if (restartPosition != -9223372036854775807L && System.currentTimeMillis() - lastPositionUpdate > 1000) {
                            Log.e(TAG, "onLoadCompleted(): restarting playback as player isn't downloading media segments anymore and we are not skipping");
                            restartPlayback(restartPosition);
                        } else {
                            Log.d(TAG, "onLoadCompleted(): positionOnError == C.TIME_UNSET");
                        }
                    } else {
                        Log.d(TAG, "onLoadCompleted(): too early (" + sinceLastSegment
                                + " ms) since the last media segment was loaded - ignoring");
                    }
                }
            } else {
                Log.d(TAG, "onLoadCompleted(): no new media segment is being downloaded, but player is not in buffering state - ignoring");
            }
        }
        // default or video track
        if (mediaLoadData.c != null && (mediaLoadData.b == 0 || mediaLoadData.b == 2)) {
            playbackMonitor.setBitrate(mediaLoadData.c.b);
        }
    }

    public void onVideoEnabled() {
        Log.d(TAG, "onVideoEnabled()");
        // Monitoring starts only when a player exists, and release() stops it.
        if (player != null) {
            this.playbackMonitor.startMonitoring(this);
        }
    }

    /**
     * The first frame counts as success. It lifts the shutter, resets the retry counter, records
     * liveStartPosition once, notifies observers and applies the stored mute again.
     */
    public void onRenderedFirstFrame() {
        Log.d(TAG, "onRenderedFirstFrame()");
        Log.d(TAG, "calling deactivateShutter");
        VideoVisibilityController.getInstance().deactivateShutter();
        Log.d(TAG, "call this.notifier.onFirstFrame()");

        retryManager.resetRetries();

        if (liveStartPosition == 0)
            liveStartPosition = firstPeriodUtcPosition + player.o();

        eventListener.onFirstFrame();

        setAudioMuted(audioMuted);
    }

    /**
     * Only logs the size. Layout is changed solely through setVideoBounds.
     */
    public void onVideoSizeChanged(int width, int height) {
        Log.d(TAG, "onVideoSizeChanged(): w/h = " + width + "/" + height);
    }

    /**
     * The media source listeners are rebuilt first, so listeners left from a previous start are
     * dropped. A missing player is reported as an error, but a missing URI throws. The segment
     * timers are reset, so stall detection waits for the first segment of this playback. The
     * current playback is then stopped, the stream type is recomputed, and the rest runs once the
     * CDN step finishes.
     */
    @Override
    public void start(float speed, long position) {
        Log.d(TAG, "NitroxExoPlayer.start() rate: " + speed + ", position: " + position);
        compositeListener.clearListeners();
        compositeListener.addListener(playerListener);
        compositeListener.addListener(eventLogger);

        if (player == null) {
            Log.e(TAG, "start(): player == null");
            eventListener.onError(ErrorCode.ERR_MAPPLAYER_PLAYER_NOT_FOUND);
            return;
        }
        if (sourceUri == null) {
            throw new IllegalStateException("start(): Source URI has not been set or is invalid");
        }
        this.playbackSpeed = speed;
        segmentLoadDuration = 0;
        lastSegmentLoadTime = 0;
        this.stop();

        contentType = PlaybackUtils.determinePlaybackType(sourceUri, originalUri);

        initializeCdnClient(new Runnable() {
            @Override
            public void run() {
                Log.d(TAG, "start: cdn initialized, continue starting");
                // The CDN callback can arrive after release(), so the player is checked again
                // before the source is built.
                if (player == null) {
                    Log.e(TAG, "start: player released meantime, abort starting playback");
                    eventListener.onError(ErrorCode.ERR_MAPPLAYER_PLAY_FAILED);
                    return;
                }

                mediaSource = createMediaSource();

                player.a(true);

                player.a(mediaSource);

                // A live start with position 0 skips the seek and plays from wherever the player
                // begins. Every other case goes through setPosition with isInit set, which passes
                // the duration and anchor guards.
                if (position != 0 || contentTypeState != ContentType.LIVE) {
                    setPosition(position, true);
                }

                // Passing speed 0 here pauses straight after start. Any other value resumes.
                setSpeed(playbackSpeed);
                eventListener.onStarted();
            }
        });
    }

    @Override
    public void setPlaybackBoundaries(long start, long end) {
        Log.d(TAG, "setPlaybackBoundaries: " + start + " - " + end);
        // Only the start bound is stored. The end bound is logged and not kept.
        this.playbackBoundaryStart = start;
    }

    @Override
    public void seekTo(long position) {
        // Runs as a non-initial seek, so a live seek is dropped until an anchor exists.
        setPosition(position, false);
    }

    @Override
    public void setVideoBounds(Rect rect) {
        // rect.right and rect.bottom are used as width and height, not as edge coordinates. For
        // example, (100, 50, 640, 360) gives margins of 100 and 50 and a size of 640 by 360. The
        // exact values 1280 and 720 make the view fill its parent instead.
        Log.d(TAG, "CALL rect (" + rect.left + ", " + rect.top + ", " + rect.right + ", " + rect.bottom + ")");
        if ((playerView != null) && playerView.getLayoutParams() instanceof RelativeLayout.LayoutParams) {
            final RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) playerView.getLayoutParams();

            if (rect.right == 1280 && rect.bottom == 720) {
                lp.leftMargin = 0;
                lp.topMargin = 0;
                lp.width = RelativeLayout.LayoutParams.MATCH_PARENT;
                lp.height = RelativeLayout.LayoutParams.MATCH_PARENT;
            } else {
                lp.leftMargin = rect.left;
                lp.topMargin = rect.top;
                lp.height = rect.bottom;
                lp.width = rect.right;
            }

            Log.d(TAG, "Scheduling task to UI thread from setRect()");

            Log.d(TAG, "Executing task on UI thread from setRect()");

            // The layout params are changed directly on the calling thread, so the caller must be
            // on the view's thread.
            playerView.setLayoutParams(lp);
            playerView.requestLayout();

        } else {
            Log.e(TAG, "Layer NOT found");
        }
    }

    @Override
    public void reportError(ErrorCode error) {
        Log.e(TAG, "handlePlaybackError: " + error);
        eventListener.onError(error);
        // DRM errors also stop the player after observers are told. Other errors are only
        // reported.
        if (error.isDrmError()) {
            stop();
        }
    }

    @Override
    public void setDrmSystem(LicenseCallback drmConfig) {
        // Read only by createDrmSessionManager() inside prepare(), so it must be set before
        // prepare().
        this.drmConfig = drmConfig;
    }

    @Override
    public void setContentType(ContentType contentTypeState) {
        // On a LIVE to NPLTV switch in live-playlist mode, the lag is fixed from the live position
        // while the state is still LIVE. For example, now 1000000100 with a position of 1000000080
        // gives 20 s.
        if (livePlaylistNplTv && this.contentTypeState == ContentType.LIVE && contentTypeState == ContentType.NPLTV) {
            this.timeToLive = (System.currentTimeMillis() / 1000) - getPosition();
        }

        Log.d(TAG, "NitroxExoPlayer.setContentType: " + contentTypeState + " timeToLive: " + this.timeToLive);
        this.contentTypeState = contentTypeState;
    }

    @Override
    public void addListener(PlaybackObserver listener) {
        eventListener.addListener(listener);
    }

    @Override
    public void setOptions(PlayerOptions configuration) {
        // Keys that are missing leave the matching fields unchanged. The NPLTV type only ever sets
        // one of its two flags and never clears them.
        if (configuration == null) {
            Log.w(TAG, "setProperties(): properties object is null");
            return;
        }
        String value = configuration.getValue(MetadataKey.CDN_TYPE.getKey());
        if (value != null) {
            // Only ZENMETOR names a CDN protocol; other values (the config's "NONE") mean none.
            this.cdnType = StreamingProtocol.ZENMETOR.name().equals(value) ? StreamingProtocol.ZENMETOR : null;
        }
        value = configuration.getValue(MetadataKey.CDN_URL.getKey());
        if (value != null) {
            this.cdnUrl = value;
        }
        value = configuration.getValue(MetadataKey.IS_ROLLING_BUFFER.getKey());
        if (value != null) {
            // Only the exact string "true" turns the rolling buffer on.
            this.rollingBufferEnabled = value.equals("true");
        }
        value = configuration.getValue(MetadataKey.NPLTV_TYPE.getKey());
        if (value != null) {
            if (value.equals(StreamMode.LIVE.getLabel())) {
                this.livePlaylistNplTv = true;
            } else if (value.equals(StreamMode.ROLLINGBUFFER.getLabel())) {
                this.useLocalRamBuffer = true;
            }
        }
        Log.d(TAG, "setProperties: cdnType: " + cdnType + ", isRollingBuffer: " + rollingBufferEnabled + ", livePlaylistBasedNPLTV: " + livePlaylistNplTv + ", useLocalRAMBuffer: " + useLocalRamBuffer);
    }

    @Override
    public void setCaptionSettings(CaptionSettings ccProperties) {
        Log.d(TAG, "setTextTrackProperties()");
        // Expects screen coordinates. They are moved into the subtitle view's own frame by
        // subtracting its screen location, then clamped to the view size when that size is known.
        // For example, a view at y=100 with height 720, a top of 150 and a bottom of 900 gives a
        // top of 50 and a bottom of 720.
        if (playerView == null || ccProperties == null || ccProperties.isEmpty()) {
            Log.e(TAG, "setTextTrackProperties() wrong argument: playerView == " + playerView + ", ccProperties == " + ccProperties + (ccProperties != null ? ", ccProperties.isEmpty() == " + ccProperties.isEmpty() : ""));
            return;
        }
        int videoWidth = playerView.getWidth();
        int videoHeight = playerView.getHeight();
        SubtitleView subtitleView = playerView.getSubtitleView();
        if (subtitleView == null) {
            Log.e(TAG, "setTextTrackProperties(): getSubtitleView == null, exiting");
            return;
        }
        int[] locationOnScreen = new int[2];
        subtitleView.getLocationOnScreen(locationOnScreen);
        Log.d(TAG, "setTextTrackProperties(): video w/h: " + videoWidth + "/" + videoHeight + ", locationOnScreen: x/y: " + locationOnScreen[0] + "/" + locationOnScreen[1]);
        int bottom = ccProperties.getBottom();
        int top = ccProperties.getTop();
        int left = ccProperties.getLeft();
        int right = ccProperties.getRight();
        if (videoHeight > 0) {
            top = Math.max(0, top - locationOnScreen[1]);
            bottom = Math.min(videoHeight, bottom - locationOnScreen[1]);
        }
        if (videoWidth > 0) {
            left = Math.max(0, left - locationOnScreen[0]);
            right = Math.min(videoWidth, right - locationOnScreen[0]);
        }
        Log.d(TAG, "setTextTrackProperties(): setting cropped properties: {" + top + ", " + bottom + ", " + left + ", " + right + "}");
        subtitleView.setTop(top);
        subtitleView.setBottom(bottom);
        subtitleView.setLeft(left);
        subtitleView.setRight(right);
        subtitleView.setFractionalTextSize(ccProperties.getFractionalTextSize());
    }

    @Override
    public void setSpeed(Float speed) {
        Log.d(TAG, "NitroxExoPlayer.setSpeed(): speed=" + speed);
        if (player == null) {
            Log.e(TAG, "setSpeed(): player == null");
            return;
        }
        // Only zero versus non-zero changes playback. The value is stored so restartPlayback
        // starts again with it.
        this.playbackSpeed = speed;
        if (speed == 0) {
            pausePlayback();
        } else {
            resumePlayback();
        }
    }

    @Override
    public void loadUrl(String url, ContentType contentTypeState) {
        // Only records the source and content type. Nothing plays until start().
        this.sourceUri = Uri.parse(url);
        this.originalUri = sourceUri;
        this.contentTypeState = contentTypeState;
        Log.d(TAG, "setSource(): URL = " + url);
    }

    @Override
    public void setAudioMuted(boolean audioMuted) {
        Log.d(TAG, "setAudioMuted: " + audioMuted);
        this.audioMuted = audioMuted;
        // The renderer index comes from the last lookup, so muting before the renderers are found
        // uses -1. onRenderedFirstFrame applies the flag again.
        setRendererDisabled(1, audioMuted);
    }

    @Override
    public boolean setAudioTrack(AudioTrack audioTrack) {
        Log.d(TAG, "setAudioTrack(): track = " + audioTrack);
        // Fails until a track set has been seen, because the renderer indexes come from the mapped
        // track info.
        if (!renderersFound) {
            Log.e(TAG, "setAudioTrack: renderers not found");
            return false;
        }
        if (!(audioTrack instanceof TrackInfo)) {
            Log.e(TAG, "setAudioTrack(): Incorrect type of track");
            return false;
        }
        if (audioTrack.equals(selectedAudioTrack)) {
            Log.d(TAG, "setAudioTrack(): selected track = " + audioTrack + " is the current track -> audio track unchanged");
            return false;
        }
        Log.d(TAG, "setAudioTrack(): Setting track: " + audioTrack);
        // The track is kept as pending. onTracksChanged confirms it and reports its index to
        // observers.
        selectedAudioTrack = (TrackInfo) audioTrack;

        return selectAudioTrack(selectedAudioTrack);
    }

    @Override
    public boolean setClosedCaptionsTrack(Selectable track) {
        Log.d(TAG, "setClosedCaptionsTrack(): " + track);
        // Disabling captions always returns true, whatever selectTrack reports.
        if (track == null) {
            Log.d(TAG, "setClosedCaptionsTrack(): disable CC");
            selectedCcTrack = null;
            selectTextTrack(null);
            return true;
        }
        if (!(track instanceof NamedTrack)) {
            Log.e(TAG, "setClosedCaptionsTrack(): Incorrect type of track");
            return false;
        }
        if (track.equals(selectedSubtitleTrack)) {
            Log.d(TAG, "setClosedCaptionsTrack(): selected track = " + track + " is the current track -> subtitle track unchanged");
            return false;
        }

        // Choosing a CC track clears any pending subtitle request. Both use the text renderer, and
        // setSubtitleTrack clears the CC choice the same way.
        selectedCcTrack = (NamedTrack) track;
        selectTextTrack(selectedCcTrack);
        selectedSubtitleTrack = null;
        return true;
    }

    @Override
    public boolean setSubtitleTrack(NamedItem subtitleTrack) {
        Log.d(TAG, "setSubtitleTrack(): track = " + subtitleTrack);
        if (!renderersFound) {
            Log.e(TAG, "setSubtitleTrack: renderers not found");
            return false;
        }
        // A null track writes a null override for the text renderer directly, instead of going
        // through selectTrack.
        if (subtitleTrack == null) {
            Log.d(TAG, "setSubtitleTrack(): disabling subtitles");
            com.google.android.exoplayer2.j.e.a_2 mappedTrackInfo = trackSelector.c();
            if (mappedTrackInfo == null) {
                Log.e(TAG, "setSubtitleTrack(): mappedTrackInfo is null -> subtitle track unchanged");
                return false;
            }
            v groups = mappedTrackInfo.b(textRendererIndex);
            com.google.android.exoplayer2.j.c_2.d_2 trackSelectionParameters = trackSelector.b();
            trackSelectionParameters.a(textRendererIndex, groups, null);

            trackSelector.a(trackSelectionParameters);
            selectedSubtitleTrack = null;

            return true;
        }

        if (!(subtitleTrack instanceof SubtitleTrackInfo)) {
            Log.e(TAG, "setSubtitleTrack(): Incorrect type of track");
            return false;
        }
        if (subtitleTrack.equals(selectedSubtitleTrack)) {
            Log.d(TAG, "setSubtitleTrack(): selected track = " + subtitleTrack + " is the current track -> subtitle track unchanged");
            return false;
        }

        this.selectedSubtitleTrack = (SubtitleTrackInfo) subtitleTrack;
        this.selectedCcTrack = null;
        Log.d(TAG, "Setting track: " + subtitleTrack);
        return selectTextTrack(selectedSubtitleTrack);
    }

    @Override
    public boolean setResolution(Dimensions dimension) {
        Log.d(TAG, "setVideoTrack() entered, setting resolution: " + dimension);
        // Null returns to adaptive selection. A resolution that cannot be found is reported as
        // ERR_MAPPLAYER_RESOLUTION_UNAVAILABLE, adaptive selection is restored, and the result is
        // false.
        if (dimension == null) {
            Log.d(TAG, "setVideoTrack(): setting adaptive");
            resetTrackOverrides();
            return true;
        }
        VideoResolution targetTrack = videoTrackHolder.findResolution(dimension);
        if (targetTrack != null) {
            boolean rvalue = selectVideoTrack(targetTrack);
            if (rvalue) {
                videoTrackHolder.setSelectedResolution(targetTrack);
            }
            return rvalue;
        }
        Log.e(TAG, "setVideoTrack() requested video resolution not supported");

        eventListener.onError(ErrorCode.ERR_MAPPLAYER_RESOLUTION_UNAVAILABLE);
        resetTrackOverrides();
        return false;
    }

    @Override
    public String getSourceUrl() {
        // Returns the loadUrl() URL, never the CDN-resolved one.
        return originalUri.toString();
    }

    /* Seeking */

    @Override
    public void restartPlayback(long position) {
        // Runs a full start cycle at the stored speed, including stop(), stream type detection and
        // a fresh CDN resolution.
        start(playbackSpeed, position);
    }

    @Override
    public void onRestartAbandoned() {
        // Reported to observers as a play failure.
        eventListener.onError(ErrorCode.ERR_MAPPLAYER_PLAY_FAILED);
    }

    @Override
    public void removeListener(PlaybackObserver listener) {
        this.eventListener.removeListener(listener);
    }

    @Override
    public void start() {
        // Speed 1 and position 0, so live content starts without a seek.
        this.start(1.0f, 0);
    }

    /**
     * The order matters here. Playback is stopped and monitoring ended before the CDN client and
     * player are released. The player reference is cleared before observers receive onReleased,
     * and observers are cleared only afterwards, so they still get that last event.
     */
    @Override
    public void release() {
        Log.d(TAG, "NitroxExoPlayer.release()");
        if (player != null) {
            this.stop();
            playbackMonitor.stopMonitoring();
            if (cdnType == StreamingProtocol.ZENMETOR && zenmetorClient != null) {
                zenmetorClient.release();
            }
            player.A();
            player.b((y.b_2) playerListener);
            player.b((y.b_2) eventLogger);
            player.b((com.google.android.exoplayer2.m.h) playerListener);
            player.b((com.google.android.exoplayer2.m.h) eventLogger);
            player.i();
            player = null;
            compositeListener.clearListeners();
            this.activateShutter();
            eventListener.onReleased();
            eventListener.clearListeners();
        } else {
            Log.e(TAG, "release(): player == null");
        }
    }

    /**
     * Static final, so createDataSourceFactory can already use it while the constructor is
     * running.
     */
    private static final String USER_AGENT = "NitroX";

    /* GETTERS */

    @Override
    public long getDuration() {
        // Returns seconds, and 0 when the value is unset or negative. In NPLTV live-playlist mode
        // the lag is subtracted; for example, 3600000 ms with a timeToLive of 20 gives 3580.
        Log.d(TAG, "TvPlayer.getDuration");
        if (player == null) {
            Log.e(TAG, "getPosition(): player == null");
            return 0;
        }

        long duration = player.n();
        if (duration == -9223372036854775807L)
            return 0;
        duration = duration / 1000;
        if (livePlaylistNplTv && this.contentTypeState == ContentType.NPLTV) {
            duration -= timeToLive;
        }
        return duration > 0 ? duration : 0;
    }

    @Override
    public long getPosition() {
        // For VOD this is o() / 1000 seconds. For live it is the frozen or extrapolated pause
        // position, or else the broadcast position, which may be the unset sentinel before the
        // first timeline.
        if (player == null) {
            Log.e(TAG, "getPosition: this.player == null");
            return 0;
        }
        if (!isLive()) {
            return player.o() / 1000;
        }

        if (pausedLiveTv) {
            if (pausedFlag) {
                return pausePosition;
            } else {
                // paused position advanced by the time elapsed since resuming
                return pausePosition + (PlaybackUtils.currentTimeSeconds() - pauseWallClock);
            }
        } else {
            return getLiveBroadcastPosition();
        }
    }

    @Override
    public boolean isLive() {
        // Returns false while there is no player, even for live content.
        return (player != null && (contentTypeState == ContentType.LIVE || contentTypeState == ContentType.NPLTV));
    }

    @Override
    public CaptionSettings getCaptionSettings() {
        Log.d(TAG, "getTextTrackProperties()");
        if (playerView == null) {
            Log.e(TAG, "getTextTrackProperties(): playerView is null");
            return null;
        }
        SubtitleView subtitlesView = playerView.getSubtitleView();
        if (subtitlesView != null) {
            // Reads the subtitle view's current edges, but always reports a text size of 0.0f.
            return new CaptionSettings(subtitlesView.getTop(),
                    subtitlesView.getBottom(), subtitlesView.getLeft(),
                    subtitlesView.getRight(), 0.0f);
        } else {
            Log.e(TAG, "getTextTrackProperties() getSubtitleView == null");
        }
        return null;
    }

    @Override
    public List<AudioTrack> getAudioTracks() {
        // The unchecked cast returns the internal list itself. A rebuild replaces the field, so a
        // list obtained earlier keeps the old tracks.
        return (List<AudioTrack>) (List) audioTracks;
    }

    @Override
    public List<NamedItem> getSubtitleTracks() {
        return (List<NamedItem>) (List) subtitleTracks;
    }

    @Override
    public List<Selectable> getClosedCaptionsTracks() {
        // Returns the internal CC list, which buildCcTrackList clears and fills in place.
        return (List<Selectable>) (List) ccTracks;
    }

    @Override
    public List<Dimensions> getResolutions() {
        return (List<Dimensions>) (List) videoTrackHolder.getResolutions();
    }

    @Override
    public LicenseCallback getDrmSystem() {
        return drmConfig;
    }

    @Override
    public long getLiveStartPosition() {
        // In milliseconds, and 0 until the first frame has been rendered.
        return liveStartPosition;
    }

    public void stop() {
        Log.d(TAG, "NitroxExoPlayer.stop()");
        if (player != null) {
            // The bandwidth estimate is saved before player.A() runs, so the next ExoTvPlayer
            // begins with it.
            lastBitrate = bandwidthMeter.a();
            Log.d(TAG, "stop: lastBitrate: " + lastBitrate);
            player.A();
        } else {
            Log.e(TAG, "stop(): player == null");
        }
    }
}
