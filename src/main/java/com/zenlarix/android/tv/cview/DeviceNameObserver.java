/*
 * Watches for content changes and, on each change, reads the stored device name and pushes it to
 * SSE clients as a DeviceNameEvent. onChange fires only once the observer is registered with a
 * ContentResolver. The DeviceInfo store is fetched once in the constructor and reused for every
 * change.
 */
package com.zenlarix.android.tv.cview;

import android.content.ContentResolver;
import android.database.ContentObserver;
import android.os.Handler;
import android.util.Log;

import com.zenlarix.android.tv.cview.sse.SseManager;
import com.zenlarix.android.tv.cview.message.event.DeviceNameEvent;
import com.zenlarix.android.tv.cview.storage.DeviceInfo;

import org.json.JSONException;

//Push notifications of device name changes to SSE clients
public class DeviceNameObserver extends ContentObserver {

    private static final String tag = DeviceNameObserver.class.toString();

    private ContentResolver resolver;
    private DeviceInfo store;

    public DeviceNameObserver(Handler handler, ContentResolver resolver) {
        super(handler);
        this.resolver = resolver;
        this.store = DeviceInfo.getInstance(this.resolver);
    }

    @Override
    public boolean deliverSelfNotifications() {
        return true;
    }

    @Override
    public void onChange(boolean selfChange) {
        try {
            String name = store.getValue("Device", "DeviceName");

            SseManager sse = SseManager.getInstance();
            sse.sendMessage(new DeviceNameEvent(name));
        } catch (JSONException e) {
            Log.e(tag, "Failed to send SSEDeviceName: " + e.getMessage());
        }

        super.onChange(selfChange);
    }
}
