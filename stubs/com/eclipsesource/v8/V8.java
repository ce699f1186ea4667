/*
 * Stand-in for J2V8's V8 runtime (com.eclipsesource.v8), whose native library is served for
 * x86_64 Linux only. Scripts run on Rhino (org.mozilla:rhino), interpreted, as ES6, in a scope
 * with the standard objects and no access to Java packages. Values cross as the callers read them:
 * int32 numbers as Integer, other numbers as Double, Boolean, String, null, and handles
 * (V8Array, V8Function, V8Object, an undefined V8Object) for the rest. A Java exception in a
 * callback becomes a script error.
 */
package com.eclipsesource.v8;

import java.lang.reflect.InvocationTargetException;

import org.mozilla.javascript.BaseFunction;
import org.mozilla.javascript.Context;
import org.mozilla.javascript.ContextFactory;
import org.mozilla.javascript.Function;
import org.mozilla.javascript.NativeArray;
import org.mozilla.javascript.RhinoException;
import org.mozilla.javascript.Scriptable;
import org.mozilla.javascript.ScriptableObject;
import org.mozilla.javascript.Undefined;
import org.mozilla.javascript.WrappedException;

public class V8 extends V8Object {

    private static final ContextFactory FACTORY = new ContextFactory() {
        @Override
        protected Context makeContext() {
            Context cx = super.makeContext();
            cx.setOptimizationLevel(-1);
            cx.setLanguageVersion(Context.VERSION_ES6);
            return cx;
        }
    };

    final ScriptableObject scope;

    interface Work<T> {
        T run(Context cx);
    }

    interface Body {
        Object call(Object self, V8Array args) throws Exception;
    }

    private V8(ScriptableObject scope) {
        super(null, scope);
        this.v8 = this;
        this.scope = scope;
    }

    public static V8 createV8Runtime() {
        return new V8(run(cx -> cx.initSafeStandardObjects()));
    }

    /**
     * Runs the work with a Rhino context entered on the calling thread.
     */
    static <T> T run(Work<T> work) {
        // Any thread may enter a context here, and a runtime stays usable from every thread. J2V8
        // differs: using a runtime from a thread other than the one holding its locker throws an
        // Error.
        Context cx = FACTORY.enterContext();
        try {
            return work.run(cx);
        } finally {
            Context.exit();
        }
    }

    public void executeVoidScript(String script) {
        evaluate(script);
    }

    public V8Object executeObjectScript(String script) {
        return asObject(evaluate(script));
    }

    public Object executeScript(String script) {
        return toJava(evaluate(script));
    }

    public boolean isReleased() {
        return released;
    }

    private Object evaluate(String script) {
        return run(cx -> cx.evaluateString(scope, script, "script", 1, null));
    }

    static int typeOf(Object value) {
        if (value == null) {
            return NULL;
        } else if (Undefined.isUndefined(value)) {
            return UNDEFINED;
        } else if (value instanceof Boolean) {
            return BOOLEAN;
        } else if (value instanceof Number) {
            return isInt(((Number) value).doubleValue()) ? INTEGER : DOUBLE;
        } else if (value instanceof CharSequence) {
            return STRING;
        } else if (value instanceof NativeArray) {
            return V8_ARRAY;
        } else if (value instanceof Function) {
            return V8_FUNCTION;
        }
        return V8_OBJECT;
    }

    private static boolean isInt(double d) {
        // Minus zero passes this test, so it is typed INTEGER and read back as Integer 0. J2V8
        // types numbers by V8's int32 check, which minus zero fails, so there it comes back as a
        // Double.
        return (int) d == d;
    }

    V8Object undefined() {
        return new V8Object(this, Undefined.instance);
    }

    Object toJava(Object value) {
        switch (typeOf(value)) {
            case UNDEFINED:
                return undefined();
            case INTEGER:
                return ((Number) value).intValue();
            case DOUBLE:
                return ((Number) value).doubleValue();
            case STRING:
                return value.toString();
            case V8_ARRAY:
                return new V8Array(this, value);
            case V8_FUNCTION:
                return new V8Function(this, value);
            case V8_OBJECT:
                return value == scope ? this : new V8Object(this, value);
            default:
                return value;
        }
    }

    V8Object asObject(Object value) {
        Object java = toJava(value);
        return java == null || java instanceof V8Object ? (V8Object) java : undefined();
    }

    Object toJs(Object value) {
        return value instanceof V8Value ? ((V8Value) value).js : Context.javaToJS(value, scope);
    }

    static Object[] toParameters(V8Array args, Class<?>[] types) {
        Object[] parameters = new Object[types.length];
        for (int i = 0; i < types.length; i++) {
            Object value = args.get(i);
            if ((types[i] == int.class || types[i] == Integer.class) && value instanceof Number) {
                value = ((Number) value).intValue();
            } else if ((types[i] == double.class || types[i] == Double.class) && value instanceof Number) {
                value = ((Number) value).doubleValue();
            }
            parameters[i] = value;
        }
        return parameters;
    }

    Function function(Body body) {
        return new BaseFunction(scope, ScriptableObject.getFunctionPrototype(scope)) {
            @Override
            public Object call(Context cx, Scriptable callScope, Scriptable self, Object[] args) {
                try {
                    return toJs(body.call(self, new V8Array(V8.this, cx.newArray(scope, args))));
                } catch (RhinoException e) {
                    throw e;
                } catch (InvocationTargetException e) {
                    throw new WrappedException(e.getCause());
                } catch (Exception e) {
                    throw new WrappedException(e);
                }
            }
        };
    }
}
