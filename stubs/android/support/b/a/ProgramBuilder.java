/*
 * Part of the TV provider stand-in: the fields that preview and Watch Next programs share
 * (BaseProgram.Builder), written to the TvContract columns.
 */
package android.support.b.a;

import android.content.ContentValues;
import android.media.tv.TvContract;
import android.net.Uri;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

@SuppressWarnings("unchecked")
public abstract class ProgramBuilder<T extends ProgramBuilder<T>> {
    final ContentValues values = new ContentValues();

    /** type */
    public T c(int type) {
        values.put(TvContract.PreviewPrograms.COLUMN_TYPE, type);
        return (T) this;
    }

    /** content id */
    public T c(String contentId) {
        values.put(TvContract.PreviewPrograms.COLUMN_CONTENT_ID, contentId);
        return (T) this;
    }

    /** title */
    public T d(String title) {
        values.put(TvContract.PreviewPrograms.COLUMN_TITLE, title);
        return (T) this;
    }

    /** weight */
    public T d(int weight) {
        values.put(TvContract.PreviewPrograms.COLUMN_WEIGHT, weight);
        return (T) this;
    }

    /** intent uri */
    public T a(Uri intentUri) {
        values.put(TvContract.PreviewPrograms.COLUMN_INTENT_URI, intentUri == null ? null : intentUri.toString());
        return (T) this;
    }

    /** episode title */
    public T e(String episodeTitle) {
        values.put(TvContract.PreviewPrograms.COLUMN_EPISODE_TITLE, episodeTitle);
        return (T) this;
    }

    /** season number */
    public T e(int season) {
        values.put(TvContract.PreviewPrograms.COLUMN_SEASON_DISPLAY_NUMBER, String.valueOf(season));
        return (T) this;
    }

    /** episode number */
    public T f(int episode) {
        values.put(TvContract.PreviewPrograms.COLUMN_EPISODE_DISPLAY_NUMBER, String.valueOf(episode));
        return (T) this;
    }

    /** poster art */
    public T c(Uri poster) {
        values.put(TvContract.PreviewPrograms.COLUMN_POSTER_ART_URI, poster == null ? null : poster.toString());
        return (T) this;
    }

    /** description */
    public T f(String description) {
        values.put(TvContract.PreviewPrograms.COLUMN_SHORT_DESCRIPTION, description);
        return (T) this;
    }

    /** release date */
    public T a(String releaseDate) {
        values.put(TvContract.PreviewPrograms.COLUMN_RELEASE_DATE, releaseDate);
        return (T) this;
    }

    /** release date */
    public T a(Date releaseDate) {
        // This stub formats in the default time zone, unlike the support library, which formats
        // the date in UTC, so the day can differ near midnight.
        return a(new SimpleDateFormat("yyyy-MM-dd", Locale.US).format(releaseDate));
    }

    /** duration */
    public T b(int durationMillis) {
        values.put(TvContract.PreviewPrograms.COLUMN_DURATION_MILLIS, durationMillis);
        return (T) this;
    }

    /** author */
    public T b(String author) {
        values.put(TvContract.PreviewPrograms.COLUMN_AUTHOR, author);
        return (T) this;
    }

    /** logo */
    public T b(Uri logo) {
        values.put(TvContract.PreviewPrograms.COLUMN_LOGO_URI, logo == null ? null : logo.toString());
        return (T) this;
    }
}
