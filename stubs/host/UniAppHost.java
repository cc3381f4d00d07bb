/*
 * Keeps one instance of each module for the whole session, so connections and servers started by
 * one command are still there for the next.
 */
package host;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.ixlevan.uniplugin.socket.SocketPlugin;
import com.ixlevan.uniplugin.socket.SocketServerPlugin;

import io.dcloud.feature.uniapp.annotation.UniJSMethod;
import io.dcloud.feature.uniapp.bridge.UniJSCallback;
import io.dcloud.uts.UTSArray;
import io.dcloud.uts.UTSCallback;
import io.dcloud.uts.UTSJSONObject;
import uts.sdk.modules.wrsUtsSocket.IndexKt;
import uts.sdk.modules.wrsUtsSocket.UTSSocketClientByJs;
import uts.sdk.modules.wrsUtsSocket.UTSSocketServerByJs;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.util.Map;

/**
 * Stand-in for the uni-app runtime, the host that loads the modules and calls them from a page's
 * JS. Reads lines "Module.method {json}" until end of input or "exit", calls the module with that
 * JSON, and prints each callback call as "Module.method -> json" and a return value as
 * "Module.method = json".
 */
public class UniAppHost {

    public static void main(String[] args) throws Exception {
        SocketPlugin socketPlugin = new SocketPlugin();
        SocketServerPlugin socketServerPlugin = new SocketServerPlugin();
        UTSSocketClientByJs utsSocketClient = new UTSSocketClientByJs();
        UTSSocketServerByJs utsSocketServer = new UTSSocketServerByJs();
        BufferedReader reader = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        String line;
        while ((line = reader.readLine()) != null && !line.trim().equals("exit")) {
            line = line.trim();
            if (line.isEmpty()) {
                continue;
            }
            int space = line.indexOf(' ');
            String name = space < 0 ? line : line.substring(0, space);
            int dot = name.indexOf('.');
            String module = dot < 0 ? name : name.substring(0, dot);
            // A line with no dot, such as "SocketPlugin", gives module and method both
            // "SocketPlugin", which then finds no method.
            String method = name.substring(dot + 1);
            try {
                JSONObject options = space < 0 ? new JSONObject() : JSON.parseObject(line.substring(space + 1));
                switch (module) {
                    case "SocketPlugin":
                        call(name, socketPlugin, method, true, options);
                        break;
                    case "SocketServerPlugin":
                        call(name, socketServerPlugin, method, true, options);
                        break;
                    // The UTS bridge calls the ByJs form of each method and function.
                    case "UTSSocketClient":
                        call(name, utsSocketClient, method + "ByJs", false, options);
                        break;
                    case "UTSSocketServer":
                        call(name, utsSocketServer, method + "ByJs", false, options);
                        break;
                    case "wrsUtsSocket":
                        call(name, IndexKt.class, method + "ByJs", false, options);
                        break;
                    default:
                        System.out.println("error: no module " + module);
                }
            } catch (InvocationTargetException e) {
                System.out.println("error: " + name + " threw " + e.getCause());
            } catch (Exception e) {
                System.out.println("error: " + e);
            }
        }
        // The modules' accept and read threads never end by themselves.
        System.exit(0);
    }

    /**
     * Fills each parameter by its type, as the runtime does, and prints the return value if any.
     * target is the module instance, or the class of a file's functions.
     */
    private static void call(final String name, Object target, String method, boolean annotated, JSONObject options) throws Exception {
        Class<?> type = target instanceof Class ? (Class<?>) target : target.getClass();
        for (Method candidate : type.getMethods()) {
            // Takes the first public method with the name. With annotated set, that method must
            // also carry UniJSMethod.
            if (!candidate.getName().equals(method) || (annotated && !candidate.isAnnotationPresent(UniJSMethod.class))) {
                continue;
            }
            Class<?>[] parameterTypes = candidate.getParameterTypes();
            Object[] arguments = new Object[parameterTypes.length];
            for (int i = 0; i < arguments.length; i++) {
                if (parameterTypes[i] == JSONObject.class) {
                    arguments[i] = options;
                } else if (parameterTypes[i] == UTSJSONObject.class) {
                    arguments[i] = toUTS(options);
                } else if (parameterTypes[i] == UniJSCallback.class) {
                    arguments[i] = new UniJSCallback() {
                        // Once invoke has answered, the runtime drops the callback.
                        private boolean answered;

                        @Override
                        public synchronized void invoke(Object data) {
                            invokeAndKeepAlive(data);
                            // After the first invoke, this callback prints nothing more, even
                            // through invokeAndKeepAlive.
                            answered = true;
                        }

                        @Override
                        public synchronized void invokeAndKeepAlive(Object data) {
                            if (!answered) {
                                System.out.println(name + " -> " + JSON.toJSONString(data));
                            }
                        }
                    };
                } else if (parameterTypes[i] == UTSCallback.class) {
                    arguments[i] = new UTSCallback() {
                        @Override
                        public void invoke(Object... args) {
                            System.out.println(name + " -> " + JSON.toJSONString(args.length == 1 ? args[0] : args));
                        }
                    };
                }
            }
            // A Class target means a static function, invoked with a null receiver.
            Object result = candidate.invoke(target instanceof Class ? null : target, arguments);
            if (candidate.getReturnType() != void.class) {
                System.out.println(name + " = " + JSON.toJSONString(result));
            }
            return;
        }
        System.out.println("error: no method " + name);
    }

    /**
     * The same JSON as the UTS side sees it: objects as UTSJSONObject, arrays as UTSArray.
     */
    private static Object toUTS(Object value) {
        if (value instanceof JSONObject) {
            UTSJSONObject object = new UTSJSONObject();
            for (Map.Entry<String, Object> entry : ((JSONObject) value).entrySet()) {
                object.set(entry.getKey(), toUTS(entry.getValue()));
            }
            return object;
        }
        if (value instanceof JSONArray) {
            UTSArray<Object> array = new UTSArray<>();
            for (Object item : (JSONArray) value) {
                array.push(toUTS(item));
            }
            return array;
        }
        return value;
    }
}
