/*
 * Loads the native "nanocdn-rr" library at class initialization and holds a static library name
 * and Context.
 */
package tv.zenmetor;

import android.content.Context;

public class NanoCdnRr {
    static
    {
        System.loadLibrary("nanocdn-rr");
    }

    static String libName = "NanoCdnRrLib";
    static Context context = null;
}
