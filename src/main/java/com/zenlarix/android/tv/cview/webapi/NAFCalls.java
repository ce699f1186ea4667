/*
 * Runs JavaScript requests in the V8 runtime from a caller thread and blocks until the script
 * reports a result back. makeSyncRequest waits for the NAF service, makes sure javaDefaultCallback
 * is registered in the runtime, and stores an NAFCallback in callbackMap under a new numeric id.
 * It appends to the request a JS function that calls javaDefaultCallback with that id, runs the
 * script, and waits up to TIMEOUT ms. javaDefaultCallback takes the callback out of the map by id,
 * wraps the JS value as {"value": ...} and runs it, which wakes the waiting thread.
 */
package com.zenlarix.android.tv.cview.webapi;

import android.util.Log;

import com.eclipsesource.v8.JavaCallback;
import com.eclipsesource.v8.V8;
import com.eclipsesource.v8.V8Array;
import com.eclipsesource.v8.V8Object;
import com.eclipsesource.v8.V8Value;
import com.zenlarix.android.tv.cview.service.NAFService;
import com.zenlarix.android.tv.cview.util.HandlerResult;

import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class NAFCalls {
    private static final String TAG = NAFCalls.class.toString();

    /**
     * Pending callbacks keyed by the id written into the generated JS; an entry is removed when
     * the script calls back with that id.
     */
    private static HashMap<Integer, NAFCallback> callbackMap = new HashMap<>();

    /**
     * Guards callbackMap and callbackId, which registerCallback and javaDefaultCallback touch from
     * different threads.
     */
    private static final Object lock = new Object();

    /**
     * Serializes the one-time registration of javaDefaultCallback in ensureInitialized.
     */
    private static final Object initializedLock = new Object();

    /**
     * Milliseconds; bounds both the wait for NAF service init and the wait for a JS result, and
     * STEP is passed to NAFService.waitForInit with it.
     */
    private static final int TIMEOUT = 30000;
    private static final int STEP = 100;

    /**
     * Next id to hand out; it only grows, so ids are not reused.
     */
    private static int callbackId = 0;
    private static boolean initialized = false;

    /**
     * JS Callback: is called from the JS code built by addCallbackToRequest,
     * it is the java part that catch the js result and pass it to NAFCallback
     */
    static JavaCallback javaDefaultCallback = new JavaCallback() {
        // Argument 0 is the id from addCallbackToRequest; an optional argument 1 is the JS result.
        @Override
        public Object invoke(V8Object v8Object, V8Array v8Array) {
            try {
                int callbackNum = v8Array.getInteger(0);
                NAFCallback callback;
                // Lookup and removal happen under one lock, so each callback runs at most once
                // even if JS calls back twice with the same id.
                synchronized (lock) {
                    callback = callbackMap.get(callbackNum);
                    callbackMap.remove(callbackNum);
                }

                // An unknown or already used id is logged and ignored.
                if (callback == null) {
                    Log.e(TAG, "JavaDefaultCallback: callback is null");
                    return null;
                }

                // With two arguments the value is converted by its type, e.g. JS true becomes
                // {"value":true}; other types such as null set no JSON but still run the callback,
                // as does a call with the id alone.
                if (v8Array.length() == 2) {

                    switch (v8Array.getType(1)) {
                        case V8Value.INTEGER: {
                            Integer value = v8Array.getInteger(1);
                            callback.setJsonObject(new JSONObject().put("value", value));
                            break;
                        }
                        case V8Value.BOOLEAN: {
                            Boolean value = v8Array.getBoolean(1);
                            callback.setJsonObject(new JSONObject().put("value", value));
                            break;
                        }
                        case V8Value.DOUBLE: {
                            Double value = v8Array.getDouble(1);
                            callback.setJsonObject(new JSONObject().put("value", value));
                            break;
                        }
                        case V8Value.STRING: {
                            String value = v8Array.getString(1);
                            callback.setJsonObject(new JSONObject().put("value", value));
                            break;
                        }
                        // Object and array results are copied into JSON by ParserV8Object, then
                        // the handle obtained here is released.
                        case V8Value.V8_OBJECT: {
                            V8Object value = v8Array.getObject(1);
                            ParserV8Object parser = new ParserV8Object(value);
                            JSONObject result = parser.v8ObjectToJSON();
                            value.release();
                            callback.setJsonObject(new JSONObject().put("value", result));
                            break;
                        }
                        case V8Value.V8_ARRAY: {
                            V8Array value = v8Array.getArray(1);

                            ParserV8Object parser = new ParserV8Object(value);
                            JSONArray result = parser.v8ArrayToJSON(value);
                            value.release();
                            callback.setJsonObject(new JSONObject().put("value", result));
                            break;
                        }
                    }
                } else if (v8Array.length() != 1) {
                    Log.e(TAG, "JavaDefaultCallback: invalid number of args");
                    return null;
                }
                callback.run();
            } catch (JSONException e) {
                e.printStackTrace();
            }

            return null;
        }
    };

    /**
     * Runs a fully prepared request string as is; it must evaluate to a function that takes one
     * callback.
     */
    public static JSONObject JSLoadSynchronous(String request, String controllerName) {
        return makeSyncRequest(request, controllerName);
    }

    /**
     * Backslashes are doubled before quotes are escaped, so the backslash added for a quote is not
     * doubled again; e.g. it's becomes it\'s for use inside a single-quoted JS literal.
     */
    public static String escapeStringToJS(String input) {
        return input.replace("\\", "\\\\").replace("'", "\\'");
    }

    /**
     * The whole string must match, so "model.a" is true while "model" and "models" are false.
     */
    public static Boolean isModelUri(String uri) {
        return uri.matches("model\\..*");
    }

    public static JSONObject nafLoadResponse(String uri, String controllerName) {
        return nafLoadResponse(uri, true, controllerName);
    }

    /**
     * With inQuotes false the uri is inserted as a raw JS expression instead of an escaped string
     * literal.
     */
    public static JSONObject nafLoadResponse(String uri, boolean inQuotes, String controllerName) {
        String request = prepareControllerLoadStr(uri, inQuotes);
        return makeSyncRequest(request, controllerName);
    }

    /**
     * Turns a dotted path into a JS accessor: "model.items.0.name" becomes "model.items[0].name".
     * The first segment is copied as is, and an empty segment also matches the digit pattern, so
     * "a..b" becomes "a[].b".
     */
    public static String parseModelUri(String uri) {
        String[] parts = uri.split("\\.");
        boolean isFirst = true;
        StringBuilder builder = new StringBuilder();
        for (String part : parts) {
            if (isFirst) {
                builder.append(part);
                isFirst = false;
            } else {
                if (part.matches("^[0-9]*$")) {
                    builder.append("[").append(part).append("]");
                } else {
                    builder.append(".").append(part);
                }
            }
        }
        return builder.toString();
    }

    /**
     * Registers the callback before the script is built, so its id is already in the map when JS
     * calls back. With id 5 and controllerName null the result ends in "(function(param)
     * {javaDefaultCallback(5, param)});"; a non-null controllerName is inserted verbatim in front
     * of javaDefaultCallback.
     */
    private static String addCallbackToRequest(String request, String controllerName, NAFCallback callback) {
        int index = registerCallback(callback);

        StringBuilder builder = new StringBuilder();
        builder.append(request).append("(function(param) {");
        builder.append(controllerName == null ? "" : controllerName);
        builder.append("javaDefaultCallback(").append(index).append(", param)});");

        return builder.toString();
    }

    /**
     * Once registration succeeds it is cached; a failed attempt leaves initialized false, so the
     * next call tries again.
     */
    private static boolean ensureInitialized() {
        synchronized (initializedLock) {
            if (!initialized) {
                initialized = initialize();
                if (!initialized) {
                    Log.e(TAG, "ensureInitialized: initialization failed!");
                }
            }
            return initialized;
        }
    }

    /**
     * The registration runs through the WebContext handler, and this method uses the Boolean from
     * handlerResult.get(); a null or released runtime, or a null result, counts as failure.
     */
    private static boolean initialize() {
        HandlerResult<Boolean> handlerResult = new HandlerResult<>(WebContext.getInstance().getHandler(), () -> {
            V8 jsRuntime = WebContext.getInstance().getJsRuntime();
            boolean result = false;
            if (jsRuntime != null && !jsRuntime.isReleased()) {
                jsRuntime.registerJavaMethod(javaDefaultCallback, "javaDefaultCallback");
                result = true;
            }
            return result;
        });
        if (Boolean.TRUE.equals(handlerResult.get())) {
            Log.d(TAG, "initialize: javaDefaultCallback registered");
            return true;
        } else {
            Log.e(TAG, "initialize: failed to register callback!");
            return false;
        }
    }

    /**
     * Passes a callback to the request and returns the request result as json synchronously.
     */
    private static JSONObject makeSyncRequest(String request, String controllerName) {
        if (request == null || request.isEmpty()) {
            Log.e(TAG, "makeSyncRequest: request is empty/null");
            return null;
        }

        // A service that is not yet initialized gets up to TIMEOUT ms to finish before the request
        // is dropped with null.
        if (NAFService.getState() != NAFService.ServiceState.INITIALIZED) {
            Log.d(TAG, "makeSyncRequest: NAF service is initializing");
            if (!NAFService.waitForInit(TIMEOUT, STEP)) {
                Log.w(TAG, "makeSyncRequest: NAF service has not been yet initialized");
                return null;
            }
        }
        if (!ensureInitialized()) {
            Log.e(TAG, "makeSyncRequest: initialization failed!");
            return null;
        }
        // The wait below blocks the calling thread while javaDefaultCallback is invoked by the V8
        // runtime, so calls from the V8 thread are refused.
        if (WebContext.getInstance().isV8Thread()) {
            Log.e(TAG, "makeSyncRequest: method cannot be called in V8 thread");
            return null;
        }

        // One-element arrays let the anonymous callback write results that this method reads after
        // waking.
        JSONObject[] result = new JSONObject[1];
        boolean[] finished = {false};
        final Object sync = new Object();
        String jsCode = addCallbackToRequest(request, controllerName, new NAFCallback() {
            @Override
            public void run() {
                // result is written before finished is set under sync, and the waiter reads it
                // only after seeing finished under the same monitor.
                result[0] = getJsonObject();
                synchronized (sync) {
                    finished[0] = true;
                    sync.notify();
                }
            }
        });
        NAFService.runVoidScript(jsCode);

        // The timeout is measured from after the script is handed to NAFService.runVoidScript.
        long startTime = System.currentTimeMillis();
        synchronized (sync) {
            // The loop re-checks finished after spurious wake-ups and interrupts; each wait lasts
            // at most TIMEOUT, so after one full wait the elapsed check ends the call with null.
            while (!finished[0]) {
                long timeElapsed = System.currentTimeMillis() - startTime;
                if (timeElapsed > TIMEOUT) {
                    Log.e(TAG, "makeSyncRequest: JS execution timeout!");
                    return null;
                }
                try {
                    sync.wait(TIMEOUT);
                } catch (InterruptedException e) {
                    Log.e(TAG, "makeSyncRequest: interrupted!" + e.getMessage());
                }
            }
        }
        return result[0];
    }

    /**
     * Builds a function expression for addCallbackToRequest to invoke, e.g. url a'b with inQuotes
     * gives "(function(callback) { NAFWrapper.load('a\'b', callback); })".
     */
    private static String prepareControllerLoadStr(String url, boolean inQuotes) {
        StringBuilder builder = new StringBuilder();
        builder.append("(function(callback) { NAFWrapper.load(");
        if (inQuotes) {
            builder.append("'").append(escapeStringToJS(url)).append("'");
        } else {
            builder.append(url);
        }
        builder.append(", callback); })");
        return builder.toString();
    }

    /**
     * Returns the current id and then increments it, both under lock, so ids start at 0 and
     * concurrent callers get distinct ids.
     */
    private static int registerCallback(NAFCallback callback) {
        synchronized (lock) {
            callbackMap.put(callbackId, callback);
            return callbackId++;
        }
    }
}
