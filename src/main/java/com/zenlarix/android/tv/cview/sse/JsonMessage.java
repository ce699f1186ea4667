/*
 * Holds a method name and a params object and serializes them as {method, params}; subclasses fill
 * params in the constructor or later through setParams.
 */
package com.zenlarix.android.tv.cview.sse;

import org.json.JSONException;
import org.json.JSONObject;

public class JsonMessage {
    private String method;
    protected JSONObject params;

    public JsonMessage(String method, JSONObject params) {
        this.method = method;
        this.params = params;
    }

    public String toJsonString() throws JSONException {
        return new JSONObject().put("method", method).put("params", params).toString();
    }

    /**
     * Maps null to "" and lower-cases everything else with the default locale.
     */
    protected String normalize(String s) {
        if (s == null) {
            return "";
        }
        return s.toLowerCase();
    }

    protected void setParams(JSONObject params) {
        this.params = params;
    }
}
