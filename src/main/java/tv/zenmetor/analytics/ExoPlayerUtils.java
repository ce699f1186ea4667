package tv.zenmetor.analytics;

//
// Utilities for ExoPlayer
//
class ExoPlayerUtils {
    /**
     * The private constructor prevents instances from outside the class.
     */
    private ExoPlayerUtils() {}
}
