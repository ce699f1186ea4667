package com.zenlarix.android.tv.cview.bridge.handlers;

import com.zenlarix.android.tv.cview.UiHost;
import com.zenlarix.android.tv.cview.sse.JsonMessage;
import com.zenlarix.android.tv.cview.sse.SseManager;

import org.json.JSONException;
import org.json.JSONObject;

import fi.iki.elonen.NanoHTTPD.IHTTPSession;

/**
 * Sends the parameters as a MsgSend message; requests are accepted only while the service allows it.
 */
public class SendMessageHandler extends NativeHandlerBase {
  UiHost service;

  public SendMessageHandler() {
    // Passes false, meaning requests are accepted from non-local callers too.
    super(false);
  }

  @Override
  public JSONObject handle(JSONObject parameters) throws JSONException {
    SseManager.getInstance().sendMessage(new JsonMessage("MsgSend", parameters));
    return JsonResponses.toJson(JSONObject.NULL);
  }

  public void setService(UiHost service) {
    this.service = service;
  }

  @Override
  public boolean accepts(final IHTTPSession request) {
    // Rejects the request while no service is set; otherwise isUiStarted() is called, and can have
    // side effects, before the base check.
    return (this.service != null && this.service.isUiStarted()) && super.accepts(request);
  }
}
