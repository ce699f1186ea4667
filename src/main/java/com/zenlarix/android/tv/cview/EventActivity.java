/*
 * Turns an incoming URI into a launch of NitroActivity. On each resume it copies the action, id,
 * type and task query parameters into extras, starts NitroActivity in a cleared new task and
 * finishes itself.
 */
package com.zenlarix.android.tv.cview;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.util.Log;

public class EventActivity extends Activity {

    private static final String tag = EventActivity.class.toString();

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Replacing the stored intent lets onResume read the newest URI rather than the one that
        // first started the activity.
        setIntent(intent);
    }

    @Override
    protected void onResume() {
        super.onResume();
        Uri data = getIntent().getData();

        // Without a URI there is nothing to forward, and the activity finishes.
        if (data == null) {
            Log.e(tag, "onResume: there's no data in intent");
            finish();
            return;
        }

        String action = data.getQueryParameter("action");
        String id = data.getQueryParameter("id");
        String type = data.getQueryParameter("type");
        String task = data.getQueryParameter("task");

        Intent nitro = new Intent(this, NitroActivity.class);
        // Only parameters present in the URI become extras, so NitroActivity sees a missing key
        // rather than a null value.
        if (id != null) {
            nitro.putExtra("id", id);
        }
        if (task != null) {
            nitro.putExtra("task", task);
        }
        if (action != null) {
            nitro.putExtra("action", action);
        }
        if (type != null) {
            nitro.putExtra("type", type);
        }

        nitro.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        startActivity(nitro);
        finish();
    }
}
