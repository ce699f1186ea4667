/*
 * Supplies the app's user agent string. init() takes a configured value from JsonConfigReader, or
 * builds one from app version, device, screen size and OS, and then registers with AppReadiness.
 * onReady() then reads the config again and pushes a non-empty value to the registered listeners.
 * getUserAgent() returns null until init() has run.
 */
package com.zenlarix.android.tv.cview.runtime.host;

import android.content.Context;
import android.content.res.Configuration;
import android.os.Build;
import android.text.TextUtils;

import com.zenlarix.android.tv.cview.core.AppReadiness;
import com.zenlarix.android.tv.cview.preferences.flags.FeatureKey;
import com.zenlarix.android.tv.cview.preferences.flags.JsonConfigReader;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class UserAgentProvider implements AppReadiness.ReadyListener {
    private static UserAgentProvider instance;
    private String userAgent;
    /**
     * Copy-on-write, so onReady can iterate while other threads add listeners; a listener added
     * after a change is not told of it.
     */
    private List<UserAgentListener> listeners;

    private UserAgentProvider() {
        this.listeners = new CopyOnWriteArrayList<UserAgentListener>();
    }

    private static String capitalize(final String text) {
        // Null or empty gives ""; "foo" becomes "Foo".
        return TextUtils.isEmpty(text) ? "" : Character.toUpperCase(text.charAt(0)) + text.substring(1);
    }

    public static UserAgentProvider getInstance() {
        if (UserAgentProvider.instance == null) {
            synchronized (UserAgentProvider.class) {
                if (UserAgentProvider.instance == null) {
                    UserAgentProvider.instance = new UserAgentProvider();
                }
            }
        }
        return UserAgentProvider.instance;
    }

    private static String screenSize(final Context context) {
        // Only the size bits of screenLayout count; SCREENLAYOUT_SIZE_UNDEFINED and any unknown
        // size fall to "STB".
        switch (context.getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) {
            default: {
                return "STB";
            }
            case Configuration.SCREENLAYOUT_SIZE_SMALL: {
                return "small";
            }
            case Configuration.SCREENLAYOUT_SIZE_NORMAL: {
                return "normal";
            }
            case Configuration.SCREENLAYOUT_SIZE_LARGE: {
                return "large";
            }
            case Configuration.SCREENLAYOUT_SIZE_XLARGE: {
                return "xlarge";
            }
        }
    }

    private String readConfiguredUserAgent() {
        return JsonConfigReader.getInstance().getFeatureString(FeatureKey.USER_AGENT);
    }

    private static String appVersion() {
        return "NitroX/4.9.8";
    }

    private static String osVersion() {
        return "Android " + Build.VERSION.RELEASE;
    }

    private static String deviceType() {
        return "STB";
    }

    private static String buildType() {
        return "release";
    }

    private static String deviceName() {
        final String manufacturer = Build.MANUFACTURER;
        final String model = Build.MODEL;
        // A case-sensitive prefix check keeps the maker from repeating: "foo" with model "foo 1"
        // gives "Foo 1" and with "Z9" gives "Foo Z9", but "Foo" with "foo 1" gives "Foo foo 1".
        if (model.startsWith(manufacturer)) {
            return capitalize(model);
        }
        return capitalize(manufacturer) + " " + model;
    }

    @Override
    public synchronized void onReady() {
        // A configured non-empty value replaces the current agent, and listeners are told of the
        // new value; an empty one is treated as absent, as in init.
        final String configured = this.readConfiguredUserAgent();
        if (configured != null && !configured.isEmpty()) {
            this.userAgent = configured;
            for (final UserAgentListener userAgentListener : this.listeners) {
                userAgentListener.onUserAgentChanged(this.userAgent);
            }
        }
    }

    public void init(final Context context) {
        this.userAgent = this.readConfiguredUserAgent();
        if (this.userAgent == null || this.userAgent.isEmpty()) {
            // Fallback example: "NitroX/4.9.8 (Foo Z9; large; Android <release>; STB; release)".
            // Listeners are not notified of this value.
            this.userAgent = appVersion() + " (" + deviceName() + "; " + screenSize(context) + "; " + osVersion() + "; " + deviceType() + "; " + buildType() + ")";
        }
        AppReadiness.getInstance().addListener(this);
    }

    public void addListener(final UserAgentListener userAgentListener) {
        this.listeners.add(userAgentListener);
    }

    public synchronized String getUserAgent() {
        return this.userAgent;
    }

    public interface UserAgentListener {
        void onUserAgentChanged(String userAgent);
    }
}
