/*
 * Lets the bridge drive Crashlytics. The "action" parameter picks a plain log line, a leveled log
 * entry, a forced crash or a reported script exception. Each action reads its own extra keys and
 * does nothing when they are missing. An absent "action" key returns ERR_BAD_PARAM, while
 * completed or ignored actions reply with an empty JSON object.
 */
package com.zenlarix.android.tv.cview.bridge.handlers;

import android.util.Log;

import com.crashlytics.android.Crashlytics;
import com.zenlarix.android.tv.cview.JsStackTraceException;
import com.zenlarix.android.tv.cview.core.ErrorCode;

import org.json.JSONException;
import org.json.JSONObject;

public class FirebaseToolsCommand extends NativeHandlerBase
{
    private final String TAG = FirebaseToolsCommand.class.toString();

    /**
     * Maps a level name to an android.util.Log priority without regard to case, so "WARN" and
     * "warn" both give Log.WARN. Unknown names give 0, which matches none of the Log priority
     * constants.
     */
    protected static int parseLogLevel(String level) {
        switch (level.toLowerCase()) {
            case "verbose": return Log.VERBOSE;
            case "debug":  return Log.DEBUG;
            case "info":  return Log.INFO;
            case "warn":  return Log.WARN;
            case "error":  return Log.ERROR;
            case "assert":  return Log.ASSERT;
            default: return 0;
        }
    }

    @Override
    public JSONObject handle(JSONObject params) throws JSONException
    {
        Log.d(TAG, "Serving config: " + params);
        JSONObject response = new JSONObject();

        if (params.has("action")) {
            String action = params.getString("action");
            // An action outside these four cases falls through the switch and still gets the
            // empty-object reply.
            switch (action) {
                case "log":
                    if (params.has("text")) {
                        Crashlytics.a(params.getString("text"));
                    }
                    break;
                case "logcat":
                    // All three keys are required; if any one is absent nothing is logged.
                    if (params.has("level") && params.has("tag") && params.has("text")) {
                        Crashlytics.log(parseLogLevel(params.getString("level")),
                                     params.getString("tag"),
                                     params.getString("text"));
                    }
                    break;
                case "crash":
                    // crash() throws a runtime exception out of handle, so the normal reply at the
                    // end is not reached.
                    Crashlytics.getInstance().crash();
                    break;
                case "report":
                    if (params.has("stack") && params.has("text")) {
                        // The message and stack sent by the caller are wrapped in a
                        // JsStackTraceException and recorded through logException as a non-fatal
                        // exception.
                        Crashlytics.logException(new JsStackTraceException(params.getString("text"), params.getString("stack")));
                    }
                    break;
            }
        }
        else {
            Log.e(TAG, "Wrong parameters: action key needed. Got: " + params);
            return JsonResponses.errorToJson(ErrorCode.ERR_BAD_PARAM);
        }
        return JsonResponses.toJson(response);
    }
}
