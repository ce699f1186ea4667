/*
 * Stand-in for J2V8's V8Value: a Java handle on a value of the Rhino runtime (see V8). Handles that
 * hold the same JS value are equal; release() only marks the handle.
 */
package com.eclipsesource.v8;

import org.mozilla.javascript.Context;
import org.mozilla.javascript.Undefined;

public abstract class V8Value implements Releasable {
    public static final int NULL = 0;
    public static final int INTEGER = 1;
    public static final int DOUBLE = 2;
    public static final int BOOLEAN = 3;
    public static final int STRING = 4;
    public static final int V8_ARRAY = 5;
    public static final int V8_OBJECT = 6;
    public static final int V8_FUNCTION = 7;
    public static final int UNDEFINED = 99;

    V8 v8;
    Object js;
    boolean released;

    V8Value(V8 v8, Object js) {
        this.v8 = v8;
        this.js = js;
    }

    public V8 getRuntime() {
        return v8;
    }

    public boolean isUndefined() {
        return Undefined.isUndefined(js);
    }

    @Override
    public void release() {
        // This stub only sets a flag and checks it nowhere. J2V8 frees the handle here, and any
        // later use throws.
        released = true;
    }

    public abstract V8Value twin();

    @Override
    public boolean equals(Object other) {
        return other instanceof V8Value && ((V8Value) other).js == js;
    }

    @Override
    public int hashCode() {
        return System.identityHashCode(js);
    }

    @Override
    public String toString() {
        return V8.run(cx -> Context.toString(js));
    }
}
