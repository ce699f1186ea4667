/*
 * Stand-in for J2V8's V8Array: a handle on a Rhino array (see V8). getType() gives the type shared
 * by every element, or UNDEFINED when they differ or the array is empty.
 */
package com.eclipsesource.v8;

import org.mozilla.javascript.NativeArray;
import org.mozilla.javascript.Scriptable;
import org.mozilla.javascript.ScriptableObject;
import org.mozilla.javascript.Undefined;

public class V8Array extends V8Object {

    public V8Array(V8 v8) {
        this(v8, V8.run(cx -> cx.newArray(v8.scope, 0)));
    }

    V8Array(V8 v8, Object js) {
        super(v8, js);
    }

    Object at(int index) {
        Object value = V8.run(cx -> ScriptableObject.getProperty(object(), index));
        return value == Scriptable.NOT_FOUND ? Undefined.instance : value;
    }

    Object[] items() {
        Object[] items = new Object[length()];
        for (int i = 0; i < items.length; i++) {
            items[i] = at(i);
        }
        return items;
    }

    public int length() {
        return (int) ((NativeArray) js).getLength();
    }

    public int getType(int index) {
        return V8.typeOf(at(index));
    }

    public int getType() {
        int type = UNDEFINED;
        for (int i = 0; i < length(); i++) {
            if (i > 0 && getType(i) != type) {
                return UNDEFINED;
            }
            type = getType(i);
        }
        return type;
    }

    public Object get(int index) {
        return v8.toJava(at(index));
    }

    public int getInteger(int index) {
        // A fraction is truncated here (1.9 gives 1) and a non-number element throws
        // ClassCastException. J2V8 instead throws V8ResultUndefined for any element that is not an
        // int32.
        return ((Number) at(index)).intValue();
    }

    public double getDouble(int index) {
        return ((Number) at(index)).doubleValue();
    }

    public boolean getBoolean(int index) {
        return (Boolean) at(index);
    }

    public String getString(int index) {
        return ((CharSequence) at(index)).toString();
    }

    public V8Array getArray(int index) {
        return (V8Array) v8.toJava(at(index));
    }

    public V8Object getObject(int index) {
        return v8.asObject(at(index));
    }

    public V8Array push(Object value) {
        V8.run(cx -> {
            ScriptableObject.putProperty(object(), length(), v8.toJs(value));
            return null;
        });
        return this;
    }

    @Override
    public V8Array twin() {
        return new V8Array(v8, js);
    }
}
