/*
 * Stand-in for J2V8's V8Function: a handle on a Rhino function (see V8). A null receiver calls it
 * on the global object, null parameters with no arguments.
 */
package com.eclipsesource.v8;

import org.mozilla.javascript.Function;
import org.mozilla.javascript.Scriptable;

public class V8Function extends V8Object {

    V8Function(V8 v8, Object js) {
        super(v8, js);
    }

    public Object call(V8Object receiver, V8Array parameters) {
        Scriptable self = receiver == null ? v8.scope : receiver.object();
        Object[] args = parameters == null ? new Object[0] : parameters.items();
        return v8.toJava(V8.run(cx -> ((Function) js).call(cx, v8.scope, self, args)));
    }

    @Override
    public V8Function twin() {
        return new V8Function(v8, js);
    }
}
