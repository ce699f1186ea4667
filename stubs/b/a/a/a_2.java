/*
 * Stand-in for the V8 Java adapter (io.alicorn.v8 V8JavaAdapter), which needs J2V8's native
 * library; it works through the J2V8 stand-in on Rhino. a(name, Class, runtime) makes a global
 * constructor: `new name(args)` calls the public constructor with that many parameters.
 * a(name, Object, runtime) makes a global for the object. In both, each public method of the
 * class becomes a JS method of the same name, and a getX()/isX() without parameters and a setX(v)
 * become the JS property x (so `es.onmessage = f` calls setOnmessage(f)); other properties that
 * a script sets stay on the JS object.
 */
package b.a.a;

import com.eclipsesource.v8.V8;
import com.eclipsesource.v8.V8Array;
import com.eclipsesource.v8.V8Function;
import com.eclipsesource.v8.V8Object;

import java.lang.reflect.Constructor;
import java.lang.reflect.Method;
import java.util.Map;
import java.util.TreeMap;

public class a_2 {

    public static void a(String name, Class<?> type, V8 runtime) {
        runtime.registerJavaMethod((receiver, args) -> wrap(construct(type, args), runtime), name);
    }

    public static void a(String name, Object object, V8 runtime) {
        V8Object wrapper = wrap(object, runtime);
        runtime.add(name, wrapper);
        wrapper.release();
    }

    private static Object construct(Class<?> type, V8Array args) {
        for (Constructor<?> constructor : type.getConstructors()) {
            Class<?>[] types = constructor.getParameterTypes();
            if (types.length == args.length()) {
                Object[] parameters = new Object[types.length];
                for (int i = 0; i < types.length; i++) {
                    Object value = args.get(i);
                    parameters[i] = types[i] == int.class && value instanceof Number ? ((Number) value).intValue() : value;
                }
                try {
                    return constructor.newInstance(parameters);
                } catch (ReflectiveOperationException e) {
                    throw new IllegalStateException(e.getCause() != null ? e.getCause() : e);
                }
            }
        }
        throw new IllegalArgumentException(type.getSimpleName() + ": no constructor for " + args.length() + " arguments");
    }

    private static V8Object wrap(Object object, V8 runtime) {
        V8Object wrapper = new V8Object(runtime);
        Map<String, String[]> properties = new TreeMap<>();
        for (Method method : object.getClass().getMethods()) {
            String owner = method.getDeclaringClass().getName();
            if (owner.equals("java.lang.Object") || owner.startsWith("com.eclipsesource.v8.")) {
                continue;
            }
            String name = method.getName();
            wrapper.registerJavaMethod(object, name, name, method.getParameterTypes());
            int parameters = method.getParameterTypes().length;
            String property = name.replaceFirst("^(get|is|set)(?=[A-Z])", "");
            if (property.equals(name) || property.isEmpty()) {
                continue;
            }
            property = Character.toLowerCase(property.charAt(0)) + property.substring(1);
            if (!name.startsWith("set") && parameters == 0 && method.getReturnType() != void.class) {
                accessors(properties, property)[0] = name;
            } else if (name.startsWith("set") && parameters == 1) {
                accessors(properties, property)[1] = name;
            }
        }
        if (!properties.isEmpty()) {
            StringBuilder script = new StringBuilder("(function(o) {");
            for (Map.Entry<String, String[]> entry : properties.entrySet()) {
                String getter = entry.getValue()[0];
                String setter = entry.getValue()[1];
                script.append("Object.defineProperty(o, '").append(entry.getKey()).append("', {configurable: true");
                if (getter != null) {
                    script.append(", get: function() { return o.").append(getter).append("(); }");
                }
                if (setter != null) {
                    script.append(", set: function(v) { o.").append(setter).append("(v); }");
                }
                script.append("});");
            }
            V8Function define = (V8Function) runtime.executeObjectScript(script.append("})").toString());
            V8Array args = new V8Array(runtime).push(wrapper);
            define.call(null, args);
            args.release();
            define.release();
        }
        return wrapper;
    }

    private static String[] accessors(Map<String, String[]> properties, String property) {
        if (!properties.containsKey(property)) {
            properties.put(property, new String[2]);
        }
        return properties.get(property);
    }
}
