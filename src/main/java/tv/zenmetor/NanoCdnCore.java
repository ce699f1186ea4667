/*
 * Loads the native "nanocdn-core" library at class initialization and holds a static library name
 * and Context.
 */
package tv.zenmetor;

import android.content.Context;

public class NanoCdnCore {

    static
    {
        System.loadLibrary("nanocdn-core");
    }

    static String libName = "NanoCdnLib";
    static Context context = null;
}
