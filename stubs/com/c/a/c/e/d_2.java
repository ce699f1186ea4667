// Stand-in for the Youbora plugin's log class (obfuscated "com.c.a.c.e.d_2"), not served by any
// registry: holds the debug level (0 most verbose, as android.util.Log levels below VERBOSE).
package com.c.a.c.e;

public final class d_2 {
    private static int level = 6;

    public static void a(int debugLevel) {
        level = debugLevel;
    }

    public static int level() {
        return level;
    }
}
