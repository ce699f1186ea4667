/*
 * Dispatches an app notification by its "type" string to the service, the channel provider or a
 * page script, and replies only with an ErrorCode through JsonResponses. An unknown type, or a
 * known type missing its extra key, gives ERR_BAD_PARAM. No branch reports any other error itself;
 * a JSONException from a wrong value type propagates to the caller.
 */
package com.zenlarix.android.tv.cview.bridge.handlers;

import android.util.Log;

import com.zenlarix.android.tv.cview.channels.ChannelProvider;
import com.zenlarix.android.tv.cview.core.ErrorCode;
import com.zenlarix.android.tv.cview.service.NAFService;
import com.zenlarix.android.tv.cview.webapi.NAFCalls;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Handle notification requests.
 */
public final class NotificationHandler extends NativeHandlerBase {
  private final String tag = NotificationHandler.class.toString();

  @Override
  public JSONObject handle(JSONObject parameters) throws JSONException {
    Log.d(tag, "notification: " + parameters);
    ErrorCode code;
    if (!parameters.has("type")) {
      Log.e(tag, "Wrong parameters: Got: " + parameters);
      code = ErrorCode.ERR_BAD_PARAM;
    } else {
      final String method;
      final String type = parameters.getString("type");


      // Matching is exact and case-sensitive; e.g. "initialized" falls through to the final else.
      if (type.equals("INITIALIZED")) {
        NAFService.initialize();
        code = ErrorCode.ERR_OK;

      } else if (type.equals("LOGGEDOUT")) {
        ChannelProvider.getInstance(NAFService.getAppContext()).logOut();
        code = ErrorCode.ERR_OK;

      } else if (type.equals("PROFILE_CHANGED")) {
        // PROFILE_CHANGED and PROFILE_UPDATED both require profileId, which is passed as a string
        // to changeProfile or refreshProfile.
        if (!parameters.has("profileId")) {
          Log.e(tag, "Wrong parameters: Got: " + parameters);
          code = ErrorCode.ERR_BAD_PARAM;
        } else {
          NAFService.changeProfile(parameters.getString("profileId"));
          code = ErrorCode.ERR_OK;
        }

      } else if (type.equals("PROFILE_UPDATED")) {
        if (!parameters.has("profileId")) {
          Log.e(tag, "Wrong parameters: Got: " + parameters);
          code = ErrorCode.ERR_BAD_PARAM;
        } else {
          NAFService.refreshProfile(parameters.getString("profileId"));
          code = ErrorCode.ERR_OK;
        }

      } else if (type.equals("PURCHASED")) {
        // The item must be a JSON object, or getJSONObject throws. Only items of type VOD reload a
        // channel; every other purchase still replies ERR_OK.
        if (!parameters.has("item")) {
          Log.e(tag, "Wrong parameters: Got: " + parameters);
          code = ErrorCode.ERR_BAD_PARAM;
        } else {
          final JSONObject item = parameters.getJSONObject("item");
          // Reload Channels for VOD
          if (item.has("type") && item.getString("type").equals("VOD")) {
            ChannelProvider.getInstance(NAFService.getAppContext()).reloadChannel("VOD");
          }
          code = ErrorCode.ERR_OK;
        }

      } else if (type.equals("CHANLIST_CHANGED")) {
        // An unready ChannelProvider is reported as ERR_BAD_PARAM, and no script runs.
        if (!ChannelProvider.getInstance(NAFService.getAppContext()).isReady()) {
          Log.e(tag, "Wrong parameters: Got: " + parameters);
          code = ErrorCode.ERR_BAD_PARAM;
        } else {
          // The id is escaped before being placed inside single quotes in the script; a missing id
          // gives setChannelList('').
          String id = parameters.has("id") ? NAFCalls.escapeStringToJS(parameters.getString("id")) : "";
          method = "NAFWrapper.setChannelList('" + id + "')";
          NAFService.runVoidScript(method);
          code = ErrorCode.ERR_OK;
        }

      } else if (type.equals("UPDATE_LOCKED_CHANNELS")){
        // Needs no extra key and no readiness check, unlike CHANLIST_CHANGED.
        method = "NAFWrapper.updateLockedChannels()";
        NAFService.runVoidScript(method);
        code = ErrorCode.ERR_OK;

      } else {
        Log.e(tag, "Wrong parameters: Got: " + parameters);
        code = ErrorCode.ERR_BAD_PARAM;
      }
    }

    return JsonResponses.toJson(code);
  }
}
