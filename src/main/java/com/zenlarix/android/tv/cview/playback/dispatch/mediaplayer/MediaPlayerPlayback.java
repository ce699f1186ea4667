/*
 * Plays a single media source through Android's MediaPlayer behind the Player interface. Calls
 * must come in order: prepare() creates the MediaPlayer, and loadUrl attaches a source from an app
 * asset, inline base64 audio or a remote URL. start() then runs the blocking MediaPlayer.prepare
 * on a worker thread through PrepareTask and starts playback on the main thread. Player events
 * reach observers through a CompositeListener, and the track, caption, DRM, boundary and option
 * methods do nothing or return null, false or 0. release frees the player, the observers and any
 * temporary audio file, and it shares a lock with PrepareTask.
 */
package com.zenlarix.android.tv.cview.playback.dispatch.mediaplayer;

import android.content.Context;
import android.content.res.AssetFileDescriptor;
import android.graphics.Rect;
import android.media.MediaPlayer;
import android.os.AsyncTask;
import android.util.Base64;
import android.util.Log;

import com.zenlarix.android.tv.cview.core.ErrorCode;
import com.zenlarix.android.tv.cview.player.CaptionSettings;
import com.zenlarix.android.tv.cview.player.AudioTrack;
import com.zenlarix.android.tv.cview.player.ContentType;
import com.zenlarix.android.tv.cview.player.Dimensions;
import com.zenlarix.android.tv.cview.player.NamedItem;
import com.zenlarix.android.tv.cview.player.PlaybackObserver;
import com.zenlarix.android.tv.cview.player.Player;
import com.zenlarix.android.tv.cview.player.PlayerOptions;
import com.zenlarix.android.tv.cview.player.Selectable;
import com.zenlarix.android.tv.cview.playback.dispatch.CompositeListener;
import com.zenlarix.android.tv.cview.drm.license.LicenseCallback;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.List;

public class MediaPlayerPlayback implements MediaPlayer.OnCompletionListener,
        MediaPlayer.OnErrorListener, Player {

    /**
     * Class.toString gives "class " plus the fully qualified name, which becomes the log tag.
     */
    private static final String TAG = MediaPlayerPlayback.class.toString();

    private final Context context;
    /**
     * Observers registered here persist across loadUrl and start. release notifies them and then
     * drops them all, so a reused instance needs them added again.
     */
    private CompositeListener dispatcher = new CompositeListener();
    /**
     * Null before prepare() and after release(); most methods check it and log instead of
     * throwing.
     */
    private MediaPlayer player;

    private String sourceUrl;
    private File tempFile;
    private FileInputStream tempStream;
    /**
     * Becomes true once a data source is attached and is not cleared afterward, even by release.
     * start() refuses to run while it is false.
     */
    private boolean sourceReady = false;

    public MediaPlayerPlayback(Context context) {
        this.context = context;
    }

    @Override
    public void prepare() {
        // Must run before loadUrl. Otherwise loadUrl logs and returns, sourceReady stays false,
        // and start reports ERR_MAPPLAYER_PLAY_FAILED.
        player = new MediaPlayer();
        player.setOnErrorListener(this);
        player.setOnCompletionListener(this);
        // With looping off, reaching the end calls onCompletion, which reports onEndOfStream.
        player.setLooping(false);
    }

    @Override
    public void loadUrl(String url, ContentType contentType) {
        Log.d(TAG, "setSource: " + url);
        // Stored before the null check, so getSourceUrl returns it even when no player exists.
        sourceUrl = url;
        if (player == null) {
            Log.e(TAG, "start: player is null");
            return;
        }

        try {
            if (sourceUrl.startsWith("file://")) {
                String assetPath = sourceUrl.replaceFirst("file://", "");
                Log.d(TAG, "start: playing local file: " + assetPath);
                AssetFileDescriptor assetFileDescriptor = context.getAssets().openFd(assetPath);
                // The descriptor can cover a larger file than the asset, so the start offset and
                // length limit reading to the asset's bytes.
                player.setDataSource(assetFileDescriptor.getFileDescriptor(), assetFileDescriptor.getStartOffset(), assetFileDescriptor.getLength());

            } else if (sourceUrl.startsWith("audiodata://")) {
                // inline base64 audio is written to a temporary cache file
                String base64Audio = sourceUrl.replaceFirst("audiodata://", "");
                // Malformed base64 makes Base64.decode throw IllegalArgumentException, which the
                // IOException handler below does not catch, so it reaches the caller.
                byte[] audioFile = Base64.decode(base64Audio, Base64.DEFAULT);
                tempFile = File.createTempFile("audio-file", "mp3", context.getCacheDir());
                FileOutputStream fileOutputStream = new FileOutputStream(tempFile);
                fileOutputStream.write(audioFile);
                fileOutputStream.close();
                // The stream stays open in a field because the player reads through its
                // descriptor; release() closes it and deletes the file.
                tempStream = new FileInputStream(tempFile);
                player.setDataSource(tempStream.getFD());

            } else {
                Log.d(TAG, "start: playing remote file: " + sourceUrl);
                // Any other string, such as an http URL, goes to MediaPlayer as given.
                player.setDataSource(sourceUrl);
            }
            sourceReady = true;
        } catch (IOException e) {
            // No observer is told here; the failure shows up when start() finds sourceReady false.
            Log.e(TAG, "start: IOException for url: " + e.getMessage());
        }
    }

    @Override
    public void start() {
        Log.d(TAG, "start");
        if (!sourceReady) {
            Log.e(TAG, "start: failed to set data source, abort starting playback");
            dispatcher.onError(ErrorCode.ERR_MAPPLAYER_PLAY_FAILED);
            return;
        }
        // MediaPlayer.prepare blocks, so it runs off the caller's thread. THREAD_POOL_EXECUTOR
        // lets it run in parallel with other AsyncTasks instead of waiting in the default serial
        // queue.
        new PrepareTask(this).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    @Override
    public synchronized void release() {
        Log.d(TAG, "release");
        if (player != null) {
            player.release();
            player = null;
            // Observers hear onReleased before the list is cleared; later events reach no one.
            dispatcher.onReleased();
            dispatcher.clearListeners();
        }

        // The stream and file are cleaned up even if the player was already null.
        if (tempStream != null) {
            try {
                tempStream.close();
            } catch (IOException e) {
                Log.e(TAG, "release: failed to close input stream: " + e.getMessage());
            }
        }
        if (tempFile != null && !tempFile.delete()) {
            Log.e(TAG, "release: failed to delete temporary file");
        }
    }

    @Override
    public void seekTo(long position) {
        // Takes seconds, while getPosition and getDuration return MediaPlayer milliseconds. For
        // example, 12 seeks to 12000 ms, and values above 2147483 seconds overflow the int cast.
        Log.d(TAG, "setPosition: " + position);
        if (player == null) {
            Log.e(TAG, "setPosition: player is null");
            return;
        }
        // seconds to milliseconds
        player.seekTo((int) (position * 1000));
    }

    @Override
    public long getDuration() {
        if (player == null) {
            Log.e(TAG, "getDuration: player is null");
            return 0;
        }
        // MediaPlayer reports milliseconds, or -1 when no duration is available, such as for live
        // streams.
        return player.getDuration();
    }

    @Override
    public long getPosition() {
        if (player == null) {
            Log.e(TAG, "getPosition: player is null");
            return 0;
        }
        return player.getCurrentPosition();
    }

    @Override
    public void setPlaybackBoundaries(long start, long end) {
    }

    /**
     * speed and position are not used; this only starts playback as start() does.
     */
    @Override
    public void start(float speed, long position) {
        start();
    }

    @Override
    public void setSpeed(Float speed) {
        Log.d(TAG, "setSpeed: " + speed);
        if (player == null) {
            Log.e(TAG, "setSpeed: player is null");
            return;
        }

        // Only 0 (pause) and 1 (resume) have an effect; a value like 1.5 is ignored, and a null
        // speed throws NullPointerException when unboxed.
        if (speed == 0) {
            player.pause();
        } else if (speed == 1) {
            player.start();
        }
    }

    @Override
    public void setVideoBounds(Rect bound) {
    }

    @Override
    public void setCaptionSettings(CaptionSettings style) {
    }

    @Override
    public CaptionSettings getCaptionSettings() {
        return null;
    }

    @Override
    public void reportError(ErrorCode code) {
    }

    @Override
    public void setAudioMuted(boolean muted) {
        Log.d(TAG, "setAudioMuted: " + muted);
        if (player == null) {
            Log.e(TAG, "stop: player is null");
            return;
        }
        // Unmuting sets full volume 1.0 on both channels, so any earlier volume is not restored.
        float volume = muted ? 0 : 1;
        player.setVolume(volume, volume);
    }

    @Override
    public void setDrmSystem(LicenseCallback callback) {

    }

    @Override
    public void setContentType(ContentType contentType) {

    }

    @Override
    public void addListener(PlaybackObserver observer) {
        dispatcher.addListener(observer);
    }

    @Override
    public void removeListener(PlaybackObserver observer) {
        dispatcher.removeListener(observer);
    }

    /**
     * The track and resolution getters below return null, not empty lists, so callers must check
     * for null.
     */
    @Override
    public boolean setAudioTrack(AudioTrack track) {
        return false;
    }

    @Override
    public List<AudioTrack> getAudioTracks() {
        return null;
    }

    @Override
    public boolean setClosedCaptionsTrack(Selectable track) {
        return false;
    }

    @Override
    public List<Selectable> getClosedCaptionsTracks() {
        return null;
    }

    @Override
    public boolean setSubtitleTrack(NamedItem track) {
        return false;
    }

    @Override
    public List<NamedItem> getSubtitleTracks() {
        return null;
    }

    @Override
    public boolean setResolution(Dimensions resolution) {
        return false;
    }

    @Override
    public List<Dimensions> getResolutions() {
        return null;
    }

    @Override
    public String getSourceUrl() {
        return sourceUrl;
    }

    @Override
    public void setOptions(PlayerOptions options) {
    }

    public PlayerOptions getOptions() {
        return null;
    }

    @Override
    public LicenseCallback getDrmSystem() {
        return null;
    }

    @Override
    public long getLiveStartPosition() {
        return 0;
    }

    @Override
    public boolean isLive() {
        return false;
    }

    @Override
    public void onCompletion(MediaPlayer mp) {
        Log.d(TAG, "onCompletion");
        dispatcher.onEndOfStream();
    }

    @Override
    public boolean onError(MediaPlayer mp, int what, int extra) {
        Log.d(TAG, "onError: what: " + what + ", extra: " + extra);
        // Every MediaPlayer error maps to ERR_MAPPLAYER_UNKNOWN_ERROR; what and extra are only
        // logged.
        dispatcher.onError(ErrorCode.ERR_MAPPLAYER_UNKNOWN_ERROR);
        // Returning false lets MediaPlayer also call onCompletion after the error, so observers
        // may get onError then onEndOfStream.
        return false;
    }

    /**
     * Runs on the main thread from onPostExecute. The player is checked again because release()
     * may have run after the background prepare finished.
     */
    private void onPrepared(boolean success) {
        if (player == null) {
            Log.e(TAG, "playerPrepared: player is null");
            return;
        }
        if (!success) {
            Log.e(TAG, "playerPrepared: failed to prepare playback");
            dispatcher.onError(ErrorCode.ERR_MAPPLAYER_PLAY_FAILED);
            return;
        }
        // onFirstFrame is sent right after start(), not when a frame is actually shown.
        player.start();
        dispatcher.onStarted();
        dispatcher.onFirstFrame();
    }

    static class PrepareTask extends AsyncTask<Void, Void, Boolean> {

        /**
         * Holds the playback strongly until the task finishes, so the instance is not collected
         * while preparing.
         */
        private final MediaPlayerPlayback owner;

        PrepareTask(MediaPlayerPlayback owner) {
            this.owner = owner;
        }

        @Override
        protected Boolean doInBackground(Void... voids) {
            try {
                synchronized (owner) {
                    if (owner.player == null) {
                        Log.e(TAG, "doInBackground: player has been released meantime");
                        // Null rather than false marks a release, not a failure. onPostExecute
                        // turns it into false, and onPrepared then only logs because the player is
                        // null.
                        return null;
                    }
                    owner.player.prepare();
                }
                return true;
            } catch (IOException e) {
                Log.e(TAG, "setRemoteDataSource: prepare: " + e.getMessage());
                // This dispatch runs on the worker thread, so observers can get this error off the
                // main thread.
                owner.dispatcher.onError(ErrorCode.ERR_MAPPLAYER_PLAY_FAILED);
                return false;
            }
        }

        @Override
        protected void onPostExecute(Boolean prepared) {

            // Both null (released meanwhile) and false collapse to false.
            owner.onPrepared(prepared != null && prepared);
        }
    }
}
