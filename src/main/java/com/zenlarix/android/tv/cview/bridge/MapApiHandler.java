/*
 * Serves JSON-RPC calls sent to paths starting with /ajax. handle() reads a JSON object from the
 * query (GET) or from the body (other methods). It looks up the "method" value in a map from name
 * to JsonAction and returns that handler's result, with "jsonrpc" and the caller's id added. The
 * constructor adds the handlers that need no activity; attach() adds those that hold the activity
 * or its PlayerManager, and detach() drops them, so which methods can be called depends on whether
 * an activity is attached. Unknown methods get an ERR_NOT_SUPPORTED body, unparsable requests a
 * 400, and any exception while dispatching a 500.
 */
package com.zenlarix.android.tv.cview.bridge;

import android.util.Log;

import fi.iki.elonen.NanoHTTPD;

import com.zenlarix.android.tv.cview.NitroActivity;
import com.zenlarix.android.tv.cview.core.ErrorCode;
import com.zenlarix.android.tv.cview.storage.AppConfig;
import com.zenlarix.android.tv.cview.bridge.handlers.AudioLanguageHandler;
import com.zenlarix.android.tv.cview.bridge.handlers.AudioPermissionDialogHandler;
import com.zenlarix.android.tv.cview.bridge.handlers.AudioSettingsCommand;
import com.zenlarix.android.tv.cview.bridge.handlers.AudioSettingsHandler;
import com.zenlarix.android.tv.cview.bridge.handlers.BOConfigHandler;
import com.zenlarix.android.tv.cview.bridge.handlers.BooleanFalseCommand;
import com.zenlarix.android.tv.cview.bridge.handlers.ClosedCaptionsHandler;
import com.zenlarix.android.tv.cview.bridge.handlers.DeviceInfoCommand;
import com.zenlarix.android.tv.cview.bridge.handlers.DurationCommand;
import com.zenlarix.android.tv.cview.bridge.handlers.ErrorCodesCommand;
import com.zenlarix.android.tv.cview.bridge.handlers.ExitAppCommand;
import com.zenlarix.android.tv.cview.bridge.handlers.FirebaseToolsCommand;
import com.zenlarix.android.tv.cview.bridge.handlers.GetConfigCommand;
import com.zenlarix.android.tv.cview.bridge.handlers.GetTextTrackSettingsHandler;
import com.zenlarix.android.tv.cview.bridge.handlers.InitializeCompanionServiceHandler;
import com.zenlarix.android.tv.cview.bridge.handlers.JsonAction;
import com.zenlarix.android.tv.cview.bridge.handlers.JsonResponses;
import com.zenlarix.android.tv.cview.bridge.handlers.KeyEventCommand;
import com.zenlarix.android.tv.cview.bridge.handlers.ListApplicationsHandler;
import com.zenlarix.android.tv.cview.bridge.handlers.LockResourceHandler;
import com.zenlarix.android.tv.cview.bridge.handlers.NativeApplicationsHandler;
import com.zenlarix.android.tv.cview.bridge.handlers.NativeNotificationsHandler;
import com.zenlarix.android.tv.cview.bridge.handlers.NetworkInterfacesCommand;
import com.zenlarix.android.tv.cview.bridge.handlers.NetworkStatusCommand;
import com.zenlarix.android.tv.cview.bridge.handlers.NoopCommand;
import com.zenlarix.android.tv.cview.bridge.handlers.NormalModeHandler;
import com.zenlarix.android.tv.cview.bridge.handlers.NotificationHandler;
import com.zenlarix.android.tv.cview.bridge.handlers.OpenExternalApplicationCommand;
import com.zenlarix.android.tv.cview.bridge.handlers.OpenNativeScreenHandler;
import com.zenlarix.android.tv.cview.bridge.handlers.PlaybackHandler;
import com.zenlarix.android.tv.cview.bridge.handlers.PlayerPositionCommand;
import com.zenlarix.android.tv.cview.bridge.handlers.PostEventHandler;
import com.zenlarix.android.tv.cview.bridge.handlers.ProfileSettingsHandler;
import com.zenlarix.android.tv.cview.bridge.handlers.ResolutionHandler;
import com.zenlarix.android.tv.cview.bridge.handlers.RestartAppHandler;
import com.zenlarix.android.tv.cview.bridge.handlers.SendMessageHandler;
import com.zenlarix.android.tv.cview.bridge.handlers.SerialNumberHandler;
import com.zenlarix.android.tv.cview.bridge.handlers.SetConfigCommand;
import com.zenlarix.android.tv.cview.bridge.handlers.ShowNativeKeyboardHandler;
import com.zenlarix.android.tv.cview.bridge.handlers.SubscribeEventHandler;
import com.zenlarix.android.tv.cview.bridge.handlers.SubtitleLanguageHandler;
import com.zenlarix.android.tv.cview.bridge.handlers.TextTrackHandler;
import com.zenlarix.android.tv.cview.bridge.handlers.TunerModeCommand;
import com.zenlarix.android.tv.cview.bridge.handlers.TuningPositionCommand;
import com.zenlarix.android.tv.cview.bridge.handlers.UiUpgradeCommand;
import com.zenlarix.android.tv.cview.bridge.handlers.UnlockCommand;
import com.zenlarix.android.tv.cview.bridge.handlers.UnsubscribeEventCommand;
import com.zenlarix.android.tv.cview.bridge.handlers.UnsupportedCommandHandler;
import com.zenlarix.android.tv.cview.bridge.handlers.VersionHandler;
import com.zenlarix.android.tv.cview.bridge.handlers.VidBatchCommandHandler;
import com.zenlarix.android.tv.cview.bridge.handlers.VoiceControlStatusHandler;
import com.zenlarix.android.tv.cview.bridge.handlers.WriteProfileSettingsCommand;
import com.zenlarix.android.tv.cview.playback.PlayerManager;

import java.util.HashMap;
import java.util.Iterator;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Dispatches JSON-RPC method calls received under /ajax to the registered handlers.
 */
public class MapApiHandler implements ServiceLifecycle, HttpHandler {
    /**
     * Log tag comes from Class.toString(), so it reads "class " followed by the full class name.
     */
    private static final String tag = MapApiHandler.class.toString();
    /**
     * Keyed by JSON-RPC method name; a later put under the same name replaces the earlier handler,
     * and a name with no entry is answered with ERR_NOT_SUPPORTED by handle().
     */
    private HashMap<String, JsonAction> handlers;
    /**
     * Guards attach() so activity handlers are built once per attach/detach cycle.
     */
    private boolean activityMethodsRegistered;

    /**
     * Registers the handlers usable before any activity is attached. Several names use the
     * NoopCommand type but each gets its own instance, and the config and profile handlers all
     * receive the same AppConfig singleton.
     */
    public MapApiHandler() {
        this.handlers = new HashMap();
        this.activityMethodsRegistered = false;

        this.handlers.put("MapGetCPEServiceOptions", new TunerModeCommand());
        this.handlers.put("MapGetStartUpMode", new NormalModeHandler());
        this.handlers.put("MapGetNetworkInterfaces", new NetworkInterfacesCommand());
        this.handlers.put("MapGetQuarantine", new BooleanFalseCommand());
        this.handlers.put("MapGetOnlineMode", new NetworkStatusCommand());
        this.handlers.put("AppGetExternalApplications", new ListApplicationsHandler());
        this.handlers.put("AppOpenExternalApplication", new OpenExternalApplicationCommand());
        this.handlers.put("MapFpnDisplayClock", new NoopCommand());
        this.handlers.put("MapFpnDisplayText", new NoopCommand());
        this.handlers.put("MapFpnGetBrightness", new NoopCommand());
        this.handlers.put("MapFpnSetBrightness", new NoopCommand());
        this.handlers.put("GetDiagnostics", new DeviceInfoCommand());
        this.handlers.put("GetStandbyModeSettings", new NoopCommand());
        this.handlers.put("SetStandbyModeSettings", new NoopCommand());

        this.handlers.put("SetStandbyMode", new NoopCommand());
        this.handlers.put("MapStandbySettingsGet", new UnsupportedCommandHandler());
        this.handlers.put("MdnsChangeName", new NoopCommand());
        this.handlers.put("EmulateRemoteKey", new KeyEventCommand());
        this.handlers.put("MsgEvent", new PostEventHandler());
        this.handlers.put("MsgSend", new SendMessageHandler());
        this.handlers.put("ConfigGet", new GetConfigCommand(AppConfig.getInstance()));
        this.handlers.put("ConfigSet", new SetConfigCommand(AppConfig.getInstance()));
        this.handlers.put("SetBOConfig", new BOConfigHandler());
        this.handlers.put("ReadProfile", new ProfileSettingsHandler(AppConfig.getInstance()));
        this.handlers.put("WriteProfile", new WriteProfileSettingsCommand(AppConfig.getInstance()));
        this.handlers.put("GetPlatformDefinitions", new ErrorCodesCommand());
        this.handlers.put("AppGetAppVersion", new VersionHandler());
        this.handlers.put("InitializeCompanionService", new InitializeCompanionServiceHandler());
        this.handlers.put("FirebaseTools", new FirebaseToolsCommand());
        this.handlers.put("OpenNativeScreen", new OpenNativeScreenHandler());
        this.handlers.put("NativeApplications", new NativeApplicationsHandler());
        this.handlers.put("NAFNotification", new NotificationHandler());
        this.handlers.put("LockResource", new LockResourceHandler());
        this.handlers.put("UnlockResource", new UnlockCommand());
        this.handlers.put("NativeNotifications", new NativeNotificationsHandler());
    }

    /**
     * These handlers hold the activity or its player, so they are added on attach and must be
     * removed on detach.
     */
    private void registerActivityMethods(NitroActivity activity) {
        this.handlers.put("OpenAudioPermissionDialog", new AudioPermissionDialogHandler(activity));
        this.handlers.put("GetVoiceControlAvailable", new VoiceControlStatusHandler(activity));
        this.handlers.put("MapGetAudioControlSettings", new AudioSettingsCommand(activity));
        this.handlers.put("MapSetAudioControlSettings", new AudioSettingsHandler(activity));
        this.handlers.put("ShowNativeKeyboard", new ShowNativeKeyboardHandler(activity));

        /* Playback */
        PlayerManager playerManager = activity.getPlayerManager();
        // All playback handlers share the PlayerManager the activity returns at attach time; since
        // attach() skips while handlers are registered, another manager is only picked up after
        // detach() and a new attach().
        this.handlers.put("MAPGetPlaybackPosition", new PlayerPositionCommand(playerManager));
        this.handlers.put("MAPGetPlaybackDuration", new DurationCommand(playerManager));
        this.handlers.put("MAPGetPlaybackAbsoluteTuningPosition", new TuningPositionCommand(playerManager));
        this.handlers.put("MapPlayer", new PlaybackHandler(playerManager));
        this.handlers.put("MAPSubscribeEvent", new SubscribeEventHandler(playerManager));
        this.handlers.put("MAPUnsubscribeEvent", new UnsubscribeEventCommand(playerManager));
        this.handlers.put("SetSubtitleLanguage", new SubtitleLanguageHandler(playerManager));
        this.handlers.put("SetAudioLanguage", new AudioLanguageHandler(playerManager));
        this.handlers.put("VidBatchCommand", new VidBatchCommandHandler());
        this.handlers.put("SetVideoResolution", new ResolutionHandler(playerManager));

        this.handlers.put("SetTextTrackSettings", new TextTrackHandler(playerManager));
        this.handlers.put("GetTextTrackSettings", new GetTextTrackSettingsHandler(playerManager));
        this.handlers.put("SetClosedCaptionsEnabled", new ClosedCaptionsHandler(playerManager));

        this.handlers.put("Reboot", new RestartAppHandler(activity));
        this.handlers.put("TurnOff", new ExitAppCommand(activity));
        this.handlers.put("AppUpgradeUI", new UiUpgradeCommand(activity));

        this.handlers.put("MapGetSerialNumber", new SerialNumberHandler(activity));
        // Gives the MsgSend handler from the constructor the activity as its UI host. If that
        // entry were missing or of another type, the NullPointerException or ClassCastException is
        // caught and only logged, and the handlers put above stay registered.
        try {
            ((SendMessageHandler)this.handlers.get("MsgSend")).setUiHost(activity);
        } catch (Exception ex) {
            Log.e(tag, "registerActivityMethods: error setting activity");
        }
    }


    @Override
    public NanoHTTPD.Response handle(String path, NanoHTTPD.IHTTPSession request) {
        // Stays null unless a JSON request was parsed and dispatched; a null at the end becomes
        // 400 Bad Request.
        NanoHTTPD.Response response = null;
        JSONObject json = null;

        // The method is compared as text, so only GET reads the query string; POST, PUT and every
        // other method take the body branch.
        if (request.getMethod().toString().equals("GET")) {
            // GET requests carry the JSON body as the single parameter name
            String params = request.getParms().keySet().toString();
            // keySet().toString() renders as "[...]" and the substring drops the brackets: a
            // single key {"method":"X"} becomes "[{"method":"X"}]" and then the JSON text again.
            // With more than one parameter the keys are joined by ", ", parsing fails and json
            // stays null.
            try {
                json = new JSONObject(params.substring(1, params.length() - 1));
            } catch (JSONException e) {
                Log.e(tag, "MapApiHandler request corrupted, unable to parse: " + params);
                e.printStackTrace();
            }
        } else {
            String postData = "";
            HashMap<String, String> files = new HashMap<>();
            try {
                // NanoHTTPD's parseBody stores a raw (non-form) body under the "postData" key.
                // When that key is absent postData is null, building the JSONObject fails, and the
                // catch leaves json null, which gives a 400.
                request.parseBody(files);
                postData = files.get("postData");
                json = new JSONObject(postData);
            } catch (Exception e) {
                Log.e(tag, "MapApiHandler request corrupted, unable to parse: " + postData);
                e.printStackTrace();
            }
        }

        if (json != null) {
            try {
                // getString throws when "method" is absent, and getJSONObject throws when "params"
                // is not an object (for example an array); both end in the catch below with a 500.
                String method = json.getString("method");
                // An id of 0 or none is treated the same; no id is echoed back then. Any other id,
                // a number or a string, is echoed as it came.
                Object messId = 0;
                if (json.has("id")) {
                    messId = json.get("id");
                }
                // "params" is optional; without it the handler is called with null.
                JSONObject jsonParams = null;
                if (json.has("params")) {
                    jsonParams = json.getJSONObject("params");
                }
                JsonAction handler = this.handlers.get(method);
                if (handler != null) {
                    // The handler judges from the session whether it may be called; a refusal
                    // yields 403 without running it.
                    if (!handler.accepts(request)) {
                        Log.e(tag, "Trying to invoke protected method (" + method + ") from remote host - aborting");
                        response = NanoHTTPD.newFixedLengthResponse(
                                NanoHTTPD.Response.Status.FORBIDDEN, "text/plain", "403 Forbidden"
                        );
                    } else {

                        Log.d(tag, "start handling message " + messId + ", method: " + method);
                        // Any exception from the handler, or a null result making the put below
                        // throw, ends in the 500 branch; the response body is built only after
                        // "jsonrpc" and the id are set.
                        JSONObject result = handler.handle(jsonParams);
                        Log.d(tag, "finished handling message " + messId + ", method: " + method);
                        result.put("jsonrpc", "2.0");
                        if (!messId.equals(0)) {
                            result.put("id", messId);
                        }

                        response = NanoHTTPD.newFixedLengthResponse(
                                NanoHTTPD.Response.Status.OK, "application/json", result.toString()
                        );
                    }
                } else {
                    // An unknown method name still gets HTTP 200, with an error object from
                    // JsonResponses; only the id is added here, not a "jsonrpc" field.
                    JSONObject result = JsonResponses.errorToJson(ErrorCode.ERR_NOT_SUPPORTED);
                    if (!messId.equals(0)) {
                        result.put("id", messId);
                    }
                    response = NanoHTTPD.newFixedLengthResponse(
                            NanoHTTPD.Response.Status.OK, "application/json", result.toString()
                    );
                }
            } catch (Exception e) {
                // json is known non-null here, since this block runs only after the null check.
                Log.e(tag, "Parsing JSON failed: " + json.toString());
                response = NanoHTTPD.newFixedLengthResponse(
                        NanoHTTPD.Response.Status.INTERNAL_ERROR, "text/plain", "500 Internal server error"
                );
                e.printStackTrace();
            }
        }
        if (response == null) {
            response = NanoHTTPD.newFixedLengthResponse(
                    NanoHTTPD.Response.Status.BAD_REQUEST, "text/plain", "400 Bad Request"
            );
        }
        // Every response, including 400, 403 and 500, tells the client the connection closes after
        // it.
        response.addHeader("Connection", "close");
        return response;
    }

    @Override
    public Boolean accepts(String path, boolean isLocalRequest){
        // Only the path prefix counts, so "/ajax", "/ajax/rpc" and "/ajaxfoo" are all accepted,
        // from local and remote hosts alike; per-method restrictions are left to
        // JsonAction.accepts in handle().
        return path.startsWith("/ajax");
    }

    @Override
    public void detach() {
        if (activityMethodsRegistered) {
            // Removal goes through the iterator, since removing from the map while iterating its
            // values would throw ConcurrentModificationException. Every handler implementing the
            // MethodHandler marker is dropped, whatever name it is under, including any from the
            // constructor that implements it.
            Iterator<JsonAction> iterator = this.handlers.values().iterator();
            while (iterator.hasNext()) {
                if (iterator.next() instanceof MethodHandler) {
                    iterator.remove();
                }
            }
            // Cleared so the next attach() registers the activity handlers again for the new
            // activity.
            this.activityMethodsRegistered = false;
        }
    }

    @Override
    public void attach(NitroActivity activity) {
        // Repeated attach calls without detach keep the first activity's handlers.
        if (!activityMethodsRegistered) {
            registerActivityMethods(activity);
            activityMethodsRegistered = true;
        }
    }
}
