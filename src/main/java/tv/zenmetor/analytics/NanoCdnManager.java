/*
 * Lazily creates one shared NanoCdnManager and stores the Android Context that SmartLib.init
 * passes to it; the listener, receiver, port, log level and status message are static fields.
 */
package tv.zenmetor.analytics;

import android.content.Context;
import android.util.Log;

import tv.zenmetor.NanoCdnListener;
import tv.zenmetor.NanoCdnReceiver;

public class NanoCdnManager {

    private static NanoCdnManager instance = null;
    private static NanoCdnListener nanoCdnListener = null;
    private static NanoCdnReceiver nanoCdnReceiver = null;
    private static int logLevel = Log.DEBUG;
    private static int port = 0;
    private static String statusMessage = "";

    private Boolean initialized = false;
    protected Context context = null;

    private NanoCdnManager() {
    }

    /**
     * Synchronized, so concurrent first calls still create a single instance.
     */
    public static synchronized NanoCdnManager getInstance() {
        if (instance == null) {
            instance = new NanoCdnManager();
        }
        return instance;
    }

    protected void setContext(Context context) {
        this.context = context;
    }
}
