package tv.zenmetor;

/**
 * Callback of the native nanoCDN core library (NanoCdnCore); it declares no method of its own.
 */
public interface NanoCdnListener {
}
