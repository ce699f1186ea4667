/*
 * Registers a callback for the system's default network as soon as it is constructed and relays
 * each availability and loss to the listener; stop unregisters that callback, so the owner calls
 * it once when done. The listener is fixed at construction and cannot be swapped later.
 */
package com.zenlarix.android.tv.cview;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.Network;

/**
 * Tells a listener when the default network comes and goes.
 */
public class NetworkStateManager {

    public interface NetworkStateListener {
        void onNetworkConnected();

        void onNetworkDisconnected();
    }

    private final ConnectivityManager connectivityManager;
    private final ConnectivityManager.NetworkCallback callback;

    public NetworkStateManager(Context context, final NetworkStateListener listener) {
        connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        callback = new ConnectivityManager.NetworkCallback() {
            @Override
            public void onAvailable(Network network) {
                listener.onNetworkConnected();
            }

            @Override
            public void onLost(Network network) {
                listener.onNetworkDisconnected();
            }
        };
        // With no Handler given, the callbacks run on a ConnectivityManager thread, not the main
        // thread, and onAvailable can fire right away when a default network already exists.
        connectivityManager.registerDefaultNetworkCallback(callback);
    }

    public void stop() {
        connectivityManager.unregisterNetworkCallback(callback);
    }
}
