package tv.zenmetor.analytics;

/**
 * Playback events to report from custom Players.
 */
public interface IGenericPlayerEventListener {

}
