/*
 * Forwards an incoming intent to NitroActivity. On resume it reads the id, action, type and task
 * query parameters, starts NitroActivity in a cleared new task and finishes.
 */
package com.zenlarix.android.tv.cview;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.util.Log;

//Forwarder to NitroActivity
public class SearchableActivity extends Activity {

    private static final String tag = SearchableActivity.class.toString();

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Keeps getIntent current so a repeated launch is forwarded with its own URI.
        setIntent(intent);
    }
    @Override
    protected void onResume() {
        Log.d(tag, "onResume()");
        super.onResume();

        Uri data = getIntent().getData();

        if (data == null) {
            Log.e(tag, "onResume: there's no data in intent");
            finish();
            return;
        }

        String id = data.getQueryParameter("id");
        String action = data.getQueryParameter("action");
        String type = data.getQueryParameter("type");
        String task = data.getQueryParameter("task");

        Intent content = new Intent(this, NitroActivity.class);

        // Extras are passed only for ACTION_VIEW, and then all four even when null; any other
        // action starts NitroActivity without them.
        if (Intent.ACTION_VIEW.equals(getIntent().getAction())) {
            content.putExtra("id", id);
            content.putExtra("action", action);
            content.putExtra("task", task);
            content.putExtra("type", type);
        }

        content.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        startActivity(content);
        finish();
    }

}
