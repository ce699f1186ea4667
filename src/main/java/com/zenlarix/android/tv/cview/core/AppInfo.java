/*
 * Captures an installed package's label, banner, icon and game/system flags and turns them into
 * JSON, with both images held as base64 PNG strings. The PackageManager constructor looks the
 * package up and hands the results to the Drawable constructor. That constructor encodes both
 * images at once through encodeIcon and toBitmap, so afterwards the object holds only strings, a
 * label and two booleans. loadBanner falls back to the banner of the activity that the leanback
 * launch intent resolves to when the application itself declares none.
 */
package com.zenlarix.android.tv.cview.core;

import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.util.Base64;
import android.util.Log;

import java.io.ByteArrayOutputStream;

import org.json.JSONException;
import org.json.JSONObject;

public class AppInfo {

    private static final String TAG = AppInfo.class.toString();
    private CharSequence label;
    private String packageName;
    private String banner;
    private String icon;
    private boolean isGame;
    private boolean isSystemApp;

    private AppInfo() {
    }

    public AppInfo(PackageManager packageManager, String packageName)
            throws PackageManager.NameNotFoundException {
        // getApplicationInfo throws NameNotFoundException for a package that is not installed, and
        // that exception leaves the constructor unhandled. The lookup is made twice: once for the
        // label and once for the flags.
        this(packageName,
                packageManager.getApplicationLabel(
                        packageManager.getApplicationInfo(packageName, 0)),
                        loadBanner(packageManager, packageName),
                packageManager.getApplicationIcon(packageName),
                packageManager.getApplicationInfo(packageName, 0).flags);
    }

    /**
     * flags is the ApplicationInfo.flags bitmask. A null banner or icon becomes a null string
     * field.
     */
    public AppInfo(String packageName, CharSequence label,
                   Drawable banner, Drawable icon, int flags) {
        this.packageName = packageName;
        this.label = label;
        this.banner = encodeIcon(banner);
        this.icon = encodeIcon(icon);
        // Example: flags with FLAG_SYSTEM set and FLAG_IS_GAME clear give isSystemApp true and
        // isGame false.
        this.isGame = (flags & ApplicationInfo.FLAG_IS_GAME) != 0;
        this.isSystemApp = (flags & ApplicationInfo.FLAG_SYSTEM) != 0;
    }

    private static Drawable loadBanner(PackageManager packageManager,
                                              String packageName)
            throws PackageManager.NameNotFoundException {
        Drawable banner = packageManager.getApplicationBanner(packageName);

        // Only when the application declares no banner does the method try the leanback launch
        // activity. Either step can still yield null, and null is returned as is.
        if (banner == null) {
            Intent leanbackLaunchIntent = packageManager
                    .getLeanbackLaunchIntentForPackage(packageName);
            if (leanbackLaunchIntent != null) {
                ResolveInfo resolveInfo = packageManager.resolveActivity(
                        leanbackLaunchIntent, PackageManager.MATCH_DEFAULT_ONLY);
                if (resolveInfo != null) {
                    banner = resolveInfo.activityInfo.loadBanner(packageManager);
                }
            }
        }
        return banner;
    }

    /**
     * Returns null for a null drawable. Otherwise it rasterises the drawable, compresses it as PNG
     * and base64-encodes the bytes. PNG is lossless, so the quality argument of 100 has no effect.
     * Base64.DEFAULT inserts line breaks into the output.
     */
    private String encodeIcon(Drawable param) {
        String encodeResult = null;

        if (param == null) {
            Log.e(TAG, "param is null");
            return encodeResult;
        }

        Bitmap bitmap = toBitmap(param);

        ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, byteArrayOutputStream);
        byte[] byteArray = byteArrayOutputStream.toByteArray();
        encodeResult = Base64.encodeToString(byteArray, Base64.DEFAULT);

        return encodeResult;
    }

    /**
     * A BitmapDrawable that already wraps a bitmap is returned directly. Any other drawable is
     * drawn onto a new ARGB_8888 bitmap at its intrinsic size. Drawables that report no positive
     * intrinsic width and height, such as plain colour drawables that report -1, are drawn at 1x1
     * instead.
     */
    private Bitmap toBitmap(Drawable drawable) {
        if (drawable instanceof BitmapDrawable) {
            BitmapDrawable bitmapDrawable = (BitmapDrawable) drawable;
            if (bitmapDrawable.getBitmap() != null) {
                return bitmapDrawable.getBitmap();
            }
        }

        Bitmap bitmap;

        if (drawable.getIntrinsicWidth() > 0 && drawable.getIntrinsicHeight() > 0) {
            bitmap = Bitmap.createBitmap(drawable.getIntrinsicWidth(),
                    drawable.getIntrinsicHeight(), Bitmap.Config.ARGB_8888);
        } else {
            bitmap = Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888);
        }

        Canvas canvas = new Canvas(bitmap);
        // A drawable paints into its bounds, so they must cover the canvas before draw. This call
        // changes the bounds of the drawable that was passed in.
        drawable.setBounds(0, 0, canvas.getWidth(), canvas.getHeight());
        drawable.draw(canvas);

        return bitmap;
    }

    /**
     * org.json drops a key whose value is null, so "banner" or "icon" is absent when its encoding
     * was null. The package name is written under "appId".
     */
    public JSONObject toJson() throws JSONException {
        return new JSONObject()
                .put("label", label)
                .put("appId", packageName)
                .put("banner", banner)
                .put("icon", icon)
                .put("isGame", isGame)
                .put("isSystemApp", isSystemApp);
    }

    /**
     * The encoded banner and icon are left out, which keeps log lines short.
     */
    public String toString() {
        return "label: " + label + " package: " + packageName + " isGame: " + isGame
                + " isSystemApp: " + isSystemApp;
    }
}
