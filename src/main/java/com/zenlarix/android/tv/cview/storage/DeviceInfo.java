/*
 * Supplies read-only device values for the Device section, which AppConfig consults last. Most
 * values come from a fixed map built from Build properties. DeviceSpecificID and DeviceName are
 * computed on each request through the ContentResolver's settings.
 */
package com.zenlarix.android.tv.cview.storage;

import android.annotation.SuppressLint;
import android.content.ContentResolver;
import android.os.Build;
import android.provider.Settings;
import android.util.Log;

import java.util.HashMap;
import java.util.Objects;

public class DeviceInfo {
    private static final String TAG = DeviceInfo.class.toString();

    private static DeviceInfo instance = null;
    private final ContentResolver resolver;
    /**
     * Static, so it is filled once when the class initializes, and the manufacturer and model are
     * logged at that point.
     */
    private static final HashMap<String, String> deviceProperties = new HashMap<String, String>() {
        {
            Log.d(TAG, "Manufacturer: " + Build.MANUFACTURER + " Model: " + Build.MODEL);
            put("PlatformID", "100");
            put("Manufacturer", Build.MANUFACTURER);
            put("Model", Build.MODEL);
            put("OS", "Android");
            put("OSVersion", Build.VERSION.RELEASE);
            put("TabletScreen", "false");
            put("isLauncher", String.valueOf(false));
        }
    };

    /**
     * Keeps the resolver from the first call; resolvers passed on later calls are ignored.
     */
    public static DeviceInfo getInstance(ContentResolver resolver) {
        if (instance == null) {
            instance = new DeviceInfo(resolver);
        }
        return instance;
    }

    private DeviceInfo(ContentResolver resolver) {
        this.resolver = resolver;
    }

    /**
     * Below Android O the build serial is appended to the Android ID; from O on, only the Android
     * ID is used.
     */
    private String getDeviceSpecificId () {
        String deviceSpecificID;
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
            deviceSpecificID = getAndroidId() + Build.SERIAL;
        }
        else {
            deviceSpecificID = getAndroidId();
        }
        Log.d(TAG, "getDeviceSpecificID: " + deviceSpecificID);
        return deviceSpecificID;
    }

    @SuppressLint("HardwareIds")
    private String getAndroidId () {
        return Settings.Secure.getString(resolver, Settings.Secure.ANDROID_ID);
    }

    /**
     * From N_MR1 on it reads the global device name setting; on older versions it builds
     * "Manufacturer Model" from the map.
     */
    private String getDeviceName() {
        String deviceName;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N_MR1) {
            deviceName = Settings.Global.getString(resolver, Settings.Global.DEVICE_NAME);
        }
        else {
            deviceName = deviceProperties.get("Manufacturer") + " " + deviceProperties.get("Model");
        }
        Log.d(TAG, "getDeviceName: " + deviceName);
        return deviceName;
    }

    /**
     * `section` must be non-null because equals is called on it. Any other section returns null,
     * and an unknown key under Device also gives null from the map.
     */
    public String getValue(String section, String key) {
        if (section.equals("Device")) {
            Log.d(TAG, "get key: " + key);
            if (Objects.equals(key, "DeviceSpecificID")) {
                return getDeviceSpecificId();
            }
            else if (Objects.equals(key, "DeviceName")) {
                return getDeviceName();
            }
            else return deviceProperties.get(key);
        }
        return null;
    }
}
