/*
 * Reads and sets the media stream volume through AudioManager. getVolume takes a snapshot of
 * current and maximum level. setVolume refuses on fixed-volume devices, and when a
 * SecurityException blocks setting zero it shows a toast through MainThreadExecutor.
 */
package com.zenlarix.android.tv.cview.core;

import android.content.Context;
import android.media.AudioManager;
import android.util.Log;
import android.widget.Toast;

public final class VolumeUtils {

    public static class VolumeState {
        public int min;
        public int current;
        public int max;
        public boolean muted;
    }

    private static final String TAG = VolumeUtils.class.toString();

    public static VolumeState getVolume (Context context) {
        final AudioManager audioManager = (AudioManager)context.getSystemService(Context.AUDIO_SERVICE);

        final VolumeState volumeState = new VolumeState();
        // The minimum is reported as 0. muted is derived from the level rather than the stream's
        // mute state, so a level of 0 out of 15 reports muted.
        volumeState.min = 0;
        volumeState.current = audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
        volumeState.max =  audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
        volumeState.muted = volumeState.current == 0;

        return volumeState;
    }

    public static void setVolume(final Context context, int volume) {
        Log.d(TAG, "Setting volume to: " + volume);

        final AudioManager audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);

        // On fixed-volume devices the call returns without trying to set the volume.
        if (audioManager.isVolumeFixed()) {
            Log.e(TAG, "Device is using fixed volume policy, volume setting is not allowed.");
            return;
        }

        try {
            audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, volume, AudioManager.FLAG_SHOW_UI);
        } catch (SecurityException exception) {
            exception.printStackTrace();

            // Only a refused request for zero gets a toast. Other refused levels leave just the
            // stack trace.
            if (volume == 0) {
                Log.d(TAG, "Scheduling task to UI thread from setAudioVolume()");
                MainThreadExecutor.getInstance().execute(new Runnable() {
                    @Override
                    public void run() {
                        Log.d(TAG, "Executing task on UI thread from setAudioVolume()");
                        Toast.makeText(context, "Minimal volume can only be set from a device remote.", Toast.LENGTH_SHORT).show();
                    }
                });
            }
        }

        // The level is read back, so the log shows the volume actually in effect, which after a
        // refusal is the old one.
        Log.d(TAG, "Volume is: " + audioManager.getStreamVolume(AudioManager.STREAM_MUSIC));
    }
}
