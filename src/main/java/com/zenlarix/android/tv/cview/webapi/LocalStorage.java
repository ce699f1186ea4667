/*
 * Backs script's localStorage with an in-memory HashMap owned by this object, so stored items last
 * only as long as the instance. The constructor registers the five storage methods as functions on
 * the runtime object it is given, each calling the matching Java method here.
 */
package com.zenlarix.android.tv.cview.webapi;

import android.util.Log;

import com.eclipsesource.v8.V8;
import com.eclipsesource.v8.V8Object;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public class LocalStorage extends V8Object {

    private Map<Object, Object> map;

    private final String TAG;

    public LocalStorage(V8 runtime) {
        super(runtime);
        TAG = LocalStorage.class.toString();
        map = new HashMap<>();

        runtime.registerJavaMethod(this, "key", "key", new Class<?>[]{Integer.TYPE});
        runtime.registerJavaMethod(this, "getItem", "getItem", new Class<?>[]{Object.class});
        runtime.registerJavaMethod(this, "setItem", "setItem", new Class<?>[]{Object.class, Object.class});
        runtime.registerJavaMethod(this, "removeItem", "removeItem", new Class<?>[]{Object.class});
        runtime.registerJavaMethod(this, "clear", "clear", new Class<?>[]{});
    }

    public void clear() {
        map.clear();
    }

    public Object getItem(Object key) {
        return map.get(key);
    }

    /**
     * Returns the key at the index in the map's order, or null when there is none.
     */
    public Object key(int index) {
        // Keys follow HashMap iteration order, which need not match insertion order, so key(0) can
        // change after an unrelated setItem. The key set is copied on every call.
        return index >= 0 && index < map.size() ? new ArrayList<>(map.keySet()).get(index) : null;
    }

    public void removeItem(Object key) {
        map.remove(key);
    }

    public void setItem(Object key, Object value) {
        map.put(key, value);
    }
}
