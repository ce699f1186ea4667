/*
 * Wraps the request parameters in a RawJsonMessage for SseManager's messaging broadcast, then
 * replies {"result": null} because JSONObject.NULL is passed to toJson.
 */
package com.zenlarix.android.tv.cview.bridge.handlers;

import com.zenlarix.android.tv.cview.sse.SseManager;
import com.zenlarix.android.tv.cview.message.event.RawJsonMessage;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Broadcasts the given parameters as a messaging event.
 */
public class PostEventHandler extends NativeHandlerBase {

  @Override
  public JSONObject handle(final JSONObject parameters) throws JSONException {
    SseManager.getInstance().broadcastMessagingEvent(new RawJsonMessage(parameters));
    return JsonResponses.toJson(JSONObject.NULL);
  }
}
