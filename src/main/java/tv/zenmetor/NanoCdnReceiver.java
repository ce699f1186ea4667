package tv.zenmetor;

/**
 * Callback of the native nanoCDN resolver library (NanoCdnRr); it declares no method of its own.
 */
public interface NanoCdnReceiver {
}
