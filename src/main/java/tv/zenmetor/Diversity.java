/*
 * Loads the native "multipath" library when the class is first initialized and exposes its entry
 * points as native methods. logMessage writes a numeric level to the Android log under the
 * "Multipath" tag. It also keeps "loggerName:message" in an in-memory history, and the method is
 * synchronized so concurrent callers do not corrupt the list.
 */
package tv.zenmetor;

import android.util.Log;

import java.util.ArrayList;
import java.util.List;

public class Diversity {
    static {
        // If the library cannot be loaded, class initialization fails with UnsatisfiedLinkError
        // and no Diversity can be created.
        System.loadLibrary("multipath");
    }

    private List<String> history;

    public Diversity() {
        this.history = new ArrayList<String>();
    }

    //
    // Logs a message and keeps it in a history bounded to 1000 entries
    //
    public synchronized void  logMessage(int level, String loggerName, String message) {
        // Levels 1 to 3 map to error, 4 to warn, 5 and 6 to info, and 7 to verbose. Any other
        // level prints nothing but is still added to the history.
        switch (level) {
            case 1:
                Log.e("Multipath", loggerName  + ":" + message);
                break;

            case 2:
                Log.e("Multipath", loggerName  + ":" + message);
                break;

            case 3:
                Log.e("Multipath", loggerName  + ":" + message);
                break;

            case 4:
                Log.w("Multipath",loggerName  + ":" + message);
                break;

            case 5:
                Log.i("Multipath", loggerName  + ":" + message);
                break;

            case 6:
                Log.i("Multipath", loggerName  + ":" + message);
                break;

            case 7:
                Log.v("Multipath", loggerName  + ":" + message);
                break;

        }

        history.add(loggerName + ":" + message);

        // The check runs after each add, so the list never holds more than 1000 entries. Removing
        // index 0 of an ArrayList shifts every remaining entry down by one.
        if (history.size() > 1000) {
            history.remove(0);
        }
    }

    //
    // Native calls
    //
    public native String getStats(String sessionId, int withBlacklist);
    public native String getVersion();
    public native int startLib(String json);
    public native int stopLib();
    public native int setNbConnection(int nbConnection);
}
