package tv.zenmetor.analytics;

/**
 * Public API to call from custom Players.
 */
public interface IGenericPlayerApi {

}
