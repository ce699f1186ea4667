package com.zenlarix.android.tv.cview.launcher;

import android.media.MediaPlayer;

import java.io.File;
import java.io.FileDescriptor;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.nio.channels.FileChannel;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.nio.file.StandardOpenOption;

import javax.sound.sampled.AudioFileFormat;
import javax.sound.sampled.AudioSystem;
import javax.sound.sampled.UnsupportedAudioFileException;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

/**
 * The host's part: the platform media player's reading of the media, which Robolectric lacks (it
 * plays only sources that it has been told about). Each source that the app sets is read, and its
 * length (javax.sound.sampled: WAV, and MP3 through mp3spi) is the media's duration; a source that
 * can't be read makes setDataSource throw an IOException, as on a device.
 */
@Implements(MediaPlayer.class)
public class MediaPlayerHost extends ShadowMediaPlayer {

    /** The media's bytes, copied to a file. */
    private interface Media {
        void copyTo(Path file) throws IOException;
    }

    @Implementation
    @Override
    protected void setDataSource(String path) throws IOException {
        // Read before super, so the duration or error is recorded for the source before the shadow
        // looks it up.
        read(DataSource.toDataSource(path), file -> {
            try (InputStream in = new URL(path).openStream()) {
                Files.copy(in, file, StandardCopyOption.REPLACE_EXISTING);
            }
        });
        super.setDataSource(path);
    }

    /** Read from the offset, leaving the app's descriptor open and its position where it was. */
    @Implementation
    @Override
    protected void setDataSource(FileDescriptor fd, long offset, long length) throws IOException {
        // Not closed: closing the channel would close the app's descriptor. Positional transfers
        // leave its position unchanged.
        FileChannel channel = new FileInputStream(fd).getChannel();
        read(DataSource.toDataSource(fd, offset, length), file -> {
            // WRITE alone is enough, since createTempFile has already made the file.
            try (FileChannel out = FileChannel.open(file, StandardOpenOption.WRITE)) {
                // A length past the end is cut off: offset 100 and length 10 000 in a 4 000-byte
                // file copy bytes 100 to 3 999.
                long end = Math.min(offset + length, channel.size());
                for (long at = offset; at < end; ) {
                    // transferTo may move fewer bytes than asked, hence the loop.
                    at += channel.transferTo(at, end - at, out);
                }
            }
        });
        super.setDataSource(fd, offset, length);
    }

    /** Tells the media player the source's duration, or the error that setting it gives. */
    private static void read(DataSource source, Media media) {
        File copy = null;
        try {
            // A file, since an MP3's frame length is known only when read from one.
            copy = File.createTempFile("media", null);
            media.copyTo(copy.toPath());
            AudioFileFormat format = AudioSystem.getAudioFileFormat(copy);
            float frameRate = format.getFormat().getFrameRate();
            if ("MPEG2DOT5L3".equals(format.properties().get("mp3.version.encoding"))) {
                // mp3spi gives MPEG 2.5 (8 to 12 kHz) twice its frames' rate: 576 samples a frame.
                frameRate = format.getFormat().getSampleRate() / 576;
            }
            // 441 000 frames at 44 100 frames a second give 10 000 ms.
            int millis = Math.round(format.getFrameLength() * 1000f / frameRate);
            addMediaInfo(source, new MediaInfo(millis, 0));
            // A source that could not be read before no longer fails.
            addException(source, (IOException) null);
        } catch (IOException | UnsupportedAudioFileException e) {
            // The cause is kept, and setting this source now throws.
            addException(source, new IOException(e));
        } finally {
            // Deleted on success and on failure.
            if (copy != null) {
                copy.delete();
            }
        }
    }
}
