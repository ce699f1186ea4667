/*
 * Creates MsgSend messages of type actionRequest, all wrapped by SendRequest so params look like
 * {type: actionRequest, value: {...}}. Activate and deactivate send only a task, openScreenMessage
 * adds the url as id, and fromIntent copies four string extras from an Intent.
 */
package com.zenlarix.android.tv.cview.message.event;

import android.content.Intent;

import com.zenlarix.android.tv.cview.core.ScreenAction;
import com.zenlarix.android.tv.cview.sse.JsonMessage;

import org.json.JSONException;
import org.json.JSONObject;

public class MessageFactory {
    public static JsonMessage activateMessage() throws JSONException {
        return new SendRequest(new JSONObject().put("task", ScreenAction.ACTIVATE.getValue()));
    }

    public static JsonMessage fromIntent(Intent intent) throws JSONException {
        String task = intent.getStringExtra("task");
        String id = intent.getStringExtra("id");
        String mappingType = intent.getStringExtra("type");
        String action = intent.getStringExtra("action");

        // putOpt skips null values, so extras missing from the intent are left out; an intent with
        // none of them yields value {}.
        JSONObject value = new JSONObject()
                .putOpt("task", task)
                .putOpt("type", mappingType)
                .putOpt("id", id)
                .putOpt("action", action);

        return new SendRequest(value);
    }

    /**
     * A null url leaves only the task in value.
     */
    public static JsonMessage openScreenMessage(String url) throws JSONException {
        return new SendRequest(
                        new JSONObject()
                        .putOpt("task", ScreenAction.OPEN_SCREEN.getValue())
                        .putOpt("id", url));
    }

    public static JsonMessage deactivateMessage() throws JSONException {
        return new SendRequest(new JSONObject().put("task", ScreenAction.DEACTIVATE.getValue()));
    }

    /**
     * Shares the MsgSend method with MediaSessionEvent; the type field, actionRequest here, tells
     * the two apart.
     */
    private static class SendRequest extends JsonMessage {
        SendRequest(JSONObject value) throws JSONException {
            super("MsgSend", new JSONObject().put("type", "actionRequest")
                    .put("value", value));
        }
    }
}
