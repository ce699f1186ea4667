package com.zenlarix.android.tv.cview.service;

import android.util.Log;

import com.eclipsesource.v8.Releasable;
import com.eclipsesource.v8.V8Array;
import com.zenlarix.android.tv.cview.util.HandlerResult;
import com.zenlarix.android.tv.cview.webapi.ParserV8Object;
import com.zenlarix.android.tv.cview.webapi.WebContext;

import org.json.JSONArray;
import org.json.JSONException;

/**
 * Evaluates one script on the V8 thread, blocking the caller as NAFService.getNafObject does, and
 * keeps its value: an array as JSON, a boolean as is. Before NAF is initialized, or when the
 * script fails, there is no value and the getters return null.
 */
public class JSEvalResult {
    private static final String TAG = JSEvalResult.class.toString();

    private final Object value;

    public JSEvalResult(String script) {
        if (!NAFService.isInitialized()) {
            Log.w(TAG, "JSEvalResult: NAF Service has not been yet initialized");
            value = null;
        } else {
            // A null from evaluate, after a script error, leaves value null, just as before
            // initialization.
            value = new HandlerResult<Object>(WebContext.getInstance().getHandler(), () -> evaluate(script)).get();
        }
    }

    private static Object evaluate(String script) {
        try {
            Object result = WebContext.getInstance().getJsRuntime().executeScript(script);
            if (result instanceof V8Array) {
                V8Array array = (V8Array) result;
                JSONArray json = new ParserV8Object(array).v8ArrayToJSON(array);
                // The JSON copy keeps the data, so the V8 handle can be released before returning.
                array.release();
                return json;
            }
            if (result instanceof Releasable) {
                ((Releasable) result).release();
            }
            return result;
        } catch (JSONException e) {
            Log.e(TAG, e.getMessage());
        } catch (Exception v8error) {
            NAFService.logException(v8error);
        }
        return null;
    }

    public JSONArray getArray() {
        // A value of any other type, such as a number or a string, makes both getters return null.
        return value instanceof JSONArray ? (JSONArray) value : null;
    }

    public Boolean getBoolean() {
        return value instanceof Boolean ? (Boolean) value : null;
    }
}
