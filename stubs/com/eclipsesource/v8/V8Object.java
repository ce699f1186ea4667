/*
 * Stand-in for J2V8's V8Object: a handle on a Rhino object (see V8). Getters read own and inherited
 * properties; getKeys lists the own enumerable ones. A missing property reads as undefined, and
 * getObject gives an undefined handle for a value that is not an object.
 */
package com.eclipsesource.v8;

import java.lang.reflect.Method;

import org.mozilla.javascript.Scriptable;
import org.mozilla.javascript.ScriptableObject;
import org.mozilla.javascript.Undefined;

public class V8Object extends V8Value {

    public V8Object(V8 v8) {
        this(v8, V8.run(cx -> cx.newObject(v8.scope)));
    }

    V8Object(V8 v8, Object js) {
        super(v8, js);
    }

    Scriptable object() {
        return (Scriptable) js;
    }

    Object get(String key) {
        Object value = V8.run(cx -> ScriptableObject.getProperty(object(), key));
        return value == Scriptable.NOT_FOUND ? Undefined.instance : value;
    }

    V8Object put(String key, Object value) {
        V8.run(cx -> {
            ScriptableObject.putProperty(object(), key, value);
            return null;
        });
        return this;
    }

    public V8Object add(String key, int value) {
        return put(key, value);
    }

    public V8Object add(String key, boolean value) {
        return put(key, value);
    }

    public V8Object add(String key, String value) {
        return put(key, value);
    }

    public V8Object add(String key, V8Value value) {
        return put(key, value == null ? null : value.js);
    }

    public V8Object addNull(String key) {
        return put(key, null);
    }

    public String[] getKeys() {
        Object[] ids = V8.run(cx -> object().getIds());
        String[] keys = new String[ids.length];
        for (int i = 0; i < ids.length; i++) {
            keys[i] = String.valueOf(ids[i]);
        }
        return keys;
    }

    public int getType(String key) {
        return V8.typeOf(get(key));
    }

    public int getInteger(String key) {
        // A property that is missing or not a number throws ClassCastException in this stub, where
        // J2V8 throws V8ResultUndefined.
        return ((Number) get(key)).intValue();
    }

    public double getDouble(String key) {
        return ((Number) get(key)).doubleValue();
    }

    public boolean getBoolean(String key) {
        return (Boolean) get(key);
    }

    public String getString(String key) {
        return ((CharSequence) get(key)).toString();
    }

    public V8Array getArray(String key) {
        return (V8Array) v8.toJava(get(key));
    }

    public V8Object getObject(String key) {
        return v8.asObject(get(key));
    }

    /**
     * The callback gets the object the script called it on and the call's arguments.
     */
    public void registerJavaMethod(JavaCallback callback, String jsFunctionName) {
        put(jsFunctionName, v8.function((self, args) -> callback.invoke(v8.asObject(self), args)));
    }

    /**
     * Calls the public method of that name and parameter types; JS numbers are converted for int
     * and double parameters, other arguments arrive as V8Array.get gives them (missing ones as
     * undefined), and a void method returns undefined.
     */
    public void registerJavaMethod(Object object, String methodName, String jsFunctionName, Class<?>[] parameterTypes) {
        Method method;
        try {
            method = object.getClass().getMethod(methodName, parameterTypes);
        } catch (NoSuchMethodException e) {
            throw new IllegalArgumentException(e);
        }
        put(jsFunctionName, v8.function((self, args) -> {
            Object result = method.invoke(object, V8.toParameters(args, parameterTypes));
            return method.getReturnType() == void.class ? v8.undefined() : result;
        }));
    }

    @Override
    public V8Object twin() {
        return new V8Object(v8, js);
    }
}
