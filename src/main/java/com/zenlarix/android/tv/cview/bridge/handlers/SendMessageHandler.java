package com.zenlarix.android.tv.cview.bridge.handlers;

import com.zenlarix.android.tv.cview.UiHost;
import com.zenlarix.android.tv.cview.sse.JsonMessage;
import com.zenlarix.android.tv.cview.sse.SseManager;

import org.json.JSONException;
import org.json.JSONObject;

import fi.iki.elonen.NanoHTTPD.IHTTPSession;

/**
 * Sends the parameters as a MsgSend message; requests are accepted only while the UI host allows it.
 */
public class SendMessageHandler extends NativeHandlerBase {
  UiHost uiHost;

  public SendMessageHandler() {
    // Passes false, meaning requests are accepted from non-local callers too.
    super(false);
  }

  @Override
  public JSONObject handle(JSONObject parameters) throws JSONException {
    SseManager.getInstance().sendMessage(new JsonMessage("MsgSend", parameters));
    return JsonResponses.toJson(JSONObject.NULL);
  }

  public void setUiHost(UiHost uiHost) {
    this.uiHost = uiHost;
  }

  @Override
  public boolean accepts(final IHTTPSession request) {
    // Rejects the request while no UI host is set; otherwise isUiStarted() is asked before the base
    // check.
    return (this.uiHost != null && this.uiHost.isUiStarted()) && super.accepts(request);
  }
}
