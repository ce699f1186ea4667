/*
 * Lists the apps known to the ExternalAppLauncher singleton as
 * {"applications":[{"name":...,"isInstalled":...},...]}, without reading any parameter.
 */
package com.zenlarix.android.tv.cview.bridge.handlers;

import com.zenlarix.android.tv.cview.core.ExternalAppLauncher;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ListApplicationsHandler extends NativeHandlerBase {

  @Override
  public JSONObject handle(JSONObject parameters) throws JSONException {

    ArrayList<ExternalAppLauncher.AppEntry> apps = ExternalAppLauncher.getInstance().getApplications();

    JSONArray appsArrayJson = new JSONArray();

    // Entries keep the order getApplications returns; an empty list yields an empty array, not an
    // error.
    for (ExternalAppLauncher.AppEntry entry : apps) {
      JSONObject appJson = new JSONObject().put("name", entry.getName())
              .put("isInstalled", entry.isInstalled());
      appsArrayJson.put(appJson);
    }

    JSONObject response = new JSONObject().put("applications", appsArrayJson);

    return JsonResponses.toJson(response);
  }
}
