package com.zenlarix.android.tv.cview.bridge.handlers;

import org.json.JSONException;
import org.json.JSONObject;

import fi.iki.elonen.NanoHTTPD.IHTTPSession;

/**
 * A native action that maps JSON parameters to a JSON reply; accepts decides whether this action
 * applies to the request.
 */
public interface JsonAction {
  JSONObject handle(JSONObject parameters) throws JSONException;

  /**
   * Determine if this handler will respond to the request.
   *
   * @param request http or web socket request
   * @return true or false
   */
  boolean accepts(IHTTPSession request);
}
