/*
 * A Runnable base that carries a JSONObject, set before running, for subclasses to read through
 * getJsonObject.
 */
package com.zenlarix.android.tv.cview.webapi;

import org.json.JSONObject;

abstract class NAFCallback implements Runnable {
    private JSONObject jsonObject;

    JSONObject getJsonObject() {
        return jsonObject;
    }

    public void setJsonObject(JSONObject jsonObject) {
        this.jsonObject = jsonObject;
    }
}
