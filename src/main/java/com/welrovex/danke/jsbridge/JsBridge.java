/*
 * Each bridge keeps two maps: module name to module, and module name to its @JSBridgeMethod
 * methods, found by reflection. injectJs writes a script built from these maps, so modules must be
 * added before it. A page call reaches callJsPrompt, which looks up the method, converts each JSON
 * argument to the Java parameter type and invokes it. A Callback keeps only a key into the page's
 * cbs table and calls window.<protocol>._invoke with it through JBUtils.
 */
package com.welrovex.danke.jsbridge;

import com.tencent.smtt.export.external.interfaces.JsPromptResult;
import com.tencent.smtt.sdk.WebView;
import com.welrovex.danke.jsbridge.module.JBArrayImpl;
import com.welrovex.danke.jsbridge.module.JBCallback;
import com.welrovex.danke.jsbridge.module.JBMapImpl;
import com.welrovex.danke.jsbridge.module.JSBridgeMethod;
import com.welrovex.danke.jsbridge.module.JsModule;
import com.welrovex.danke.jsbridge.module.JsStaticModule;

import org.json.JSONArray;
import org.json.JSONObject;

import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Joins a page to the app's JsModules. injectJs puts the object window.&lt;protocol&gt; into the
 * page, with one object per module and one function per @JSBridgeMethod (a JsStaticModule's
 * functions sit on window.&lt;protocol&gt; itself). A call goes to the app as a prompt,
 * "&lt;protocol&gt;:" + {"module","method","args"}; callJsPrompt runs the method and answers the
 * prompt with its return value as JSON. A function among the arguments becomes a JBCallback,
 * which calls it back in the page.
 */
public class JsBridge {
    /**
     * Marker key: the page's enc() replaces a function with {"__cb": key}, and fromJson turns
     * exactly that one-key object back into a Callback.
     */
    private static final String CALLBACK_KEY = "__cb";

    private final JsBridgeConfigImpl config = JsBridgeConfigImpl.getInstance();
    /**
     * Keeps modules in the order they were added; a second module with the same name replaces the
     * first.
     */
    private final Map<String, JsModule> modules = new LinkedHashMap<>();
    /**
     * A HashMap, so script() writes the modules in no fixed order.
     */
    private final Map<String, Map<String, Method>> methods = new HashMap<>();
    /**
     * Null before injectJs and after clean or release; Callback reads it when applied, not when
     * created.
     */
    private WebView webView;

    /** A bridge with the configured default modules and the given ones. */
    public static JsBridge loadModule(JsModule... extraModules) {
        JsBridge bridge = new JsBridge();
        for (Class<? extends JsModule> type : bridge.config.getDefaultModules()) {
            try {
                // newInstance needs a public no-argument constructor; a class without one is
                // logged and skipped, and the bridge is still returned.
                bridge.add(type.newInstance());
            } catch (Exception e) {
                JBLog.e("loadModule " + type.getName(), e);
            }
        }
        // Added after the defaults, so an extra module with a default's name replaces it.
        for (JsModule module : extraModules) {
            bridge.add(module);
        }
        return bridge;
    }

    private void add(JsModule module) {
        Map<String, Method> moduleMethods = new LinkedHashMap<>();
        // getMethods returns only public methods, inherited ones included; an annotated non-public
        // method is not exposed.
        for (Method method : module.getClass().getMethods()) {
            JSBridgeMethod annotation = method.getAnnotation(JSBridgeMethod.class);
            if (annotation != null) {
                // An empty methodName means the Java name is used; if two methods share an exposed
                // name, such as overloads, only the last one put stays, and getMethods has no
                // fixed order.
                String name = annotation.methodName().isEmpty() ? method.getName() : annotation.methodName();
                moduleMethods.put(name, method);
            }
        }
        modules.put(module.getModuleName(), module);
        methods.put(module.getModuleName(), moduleMethods);
    }

    public void injectJs(WebView webView) {
        this.webView = webView;
        for (JsModule module : modules.values()) {
            // Modules get the web view's Context only here, so mContext is null in a module before
            // injectJs.
            module.mContext = webView.getContext();
        }
        webView.loadUrl("javascript:" + script());
    }

    private String script() {
        String protocol = config.getProtocol();
        // The opening guard returns if window.<protocol>._bridge exists, so a second injection
        // into the same page keeps its cbs. enc walks arrays and plain objects, stores each
        // function in cbs as 'cb'+n, and turns undefined into null. call() blocks on prompt and
        // JSON-parses the answer, or returns the raw string. For example, with the default
        // protocol window.JsBridge.m.f(1, fn) sends
        // 'JsBridge:{"module":"m","method":"f","args":[1,{"__cb":"cb1"}]}'.
        StringBuilder js = new StringBuilder("(function(){if(window.").append(protocol).append("&&window.").append(protocol).append("._bridge)return;")
                .append("var cbs={},seq=0;")
                .append("function enc(v){if(typeof v==='function'){var k='cb'+(++seq);cbs[k]=v;return {'").append(CALLBACK_KEY).append("':k};}")
                .append("if(v instanceof Array){var a=[];for(var i=0;i<v.length;i++)a.push(enc(v[i]));return a;}")
                .append("if(v!==null&&typeof v==='object'){var o={};for(var n in v)o[n]=enc(v[n]);return o;}return v===undefined?null:v;}")
                .append("function call(m,f,args){var a=[];for(var i=0;i<args.length;i++)a.push(enc(args[i]));")
                .append("var r=prompt('").append(protocol).append(":'+JSON.stringify({module:m,method:f,args:a}));")
                .append("try{return JSON.parse(r);}catch(e){return r;}}")
                .append("var b={_bridge:true,_invoke:function(k,a){var f=cbs[k];if(f)f.apply(null,a);}};");
        for (Map.Entry<String, Map<String, Method>> entry : methods.entrySet()) {
            // Quoted so that module and method names become valid JS string literals in the
            // script.
            String module = JSONObject.quote(entry.getKey());
            boolean isStatic = modules.get(entry.getKey()) instanceof JsStaticModule;
            // A static module's functions go straight onto b, so two static modules sharing a
            // function name overwrite each other.
            String target = isStatic ? "b" : "b[" + module + "]";
            if (!isStatic) {
                js.append(target).append("={};");
            }
            for (String name : entry.getValue().keySet()) {
                String method = JSONObject.quote(name);
                js.append(target).append('[').append(method).append("]=function(){return call(")
                        .append(module).append(',').append(method).append(",arguments);};");
            }
        }
        // Set only after every function is attached, so the ready function called below sees the
        // full object.
        js.append("window.").append(protocol).append("=b;");
        String ready = config.getLoadReadyMethod();
        if (ready != null && !ready.isEmpty()) {
            // The ready name is written unquoted as an identifier.
            js.append("if(typeof window.").append(ready).append("==='function')window.").append(ready).append("();");
        }
        return js.append("})();").toString();
    }

    /** Answers a prompt that the bridge sent; returns false for any other prompt. */
    public boolean callJsPrompt(String message, JsPromptResult result) {
        String prefix = config.getProtocol() + ":";
        // Returning false leaves ordinary page prompts to the WebView client.
        if (message == null || !message.startsWith(prefix)) {
            return false;
        }
        Object value = null;
        try {
            // Everything after the prefix must be one JSON object; a parse error is logged and the
            // prompt is answered with null.
            JSONObject call = new JSONObject(message.substring(prefix.length()));
            String moduleName = call.getString("module");
            String methodName = call.getString("method");
            JsModule module = modules.get(moduleName);
            // add() fills both maps with the same key, so methods.get(moduleName) is only reached
            // for a known module and is never null.
            Method method = module == null ? null : methods.get(moduleName).get(methodName);
            if (method == null) {
                JBLog.d("no method " + moduleName + "." + methodName);
            } else {
                JSONArray args = call.optJSONArray("args");
                Class<?>[] types = method.getParameterTypes();
                Object[] values = new Object[types.length];
                // Arguments match parameters by position: any the page left out become null, 0 or
                // false, and extra ones are ignored.
                for (int i = 0; i < types.length; i++) {
                    values[i] = convert(args == null ? null : args.opt(i), types[i]);
                }
                // Runs on the thread that delivered the prompt while the page waits; an exception
                // from the method is caught below and answered with null.
                value = method.invoke(module, values);
            }
        } catch (Exception e) {
            JBLog.e("callJsPrompt " + message, e);
        }
        // Always confirms, so the page's prompt() returns; a void method or a failure sends
        // "null", which call() parses to null.
        result.confirm(JBUtils.toJsValue(value));
        return true;
    }

    private Object convert(Object json, Class<?> type) {
        boolean missing = json == null || json == JSONObject.NULL;
        if (type == boolean.class || type == Boolean.class) {
            // For example the string "true" becomes true, and a missing value becomes false for
            // boolean but null for Boolean.
            return missing ? (type == Boolean.class ? null : false) : (json instanceof Boolean ? json : Boolean.parseBoolean(json.toString()));
        }
        if (type.isPrimitive() || Number.class.isAssignableFrom(type)) {
            // For example 2.9 for an int parameter gives 2, because the cast truncates; a
            // non-numeric string throws NumberFormatException, which callJsPrompt catches.
            double number = missing ? 0 : (json instanceof Number ? ((Number) json).doubleValue() : Double.parseDouble(json.toString()));
            if (missing && !type.isPrimitive()) return null;
            if (type == int.class || type == Integer.class) return (int) number;
            if (type == long.class || type == Long.class) return (long) number;
            if (type == float.class || type == Float.class) return (float) number;
            return number;
        }
        if (missing) {
            return null;
        }
        // A String parameter takes any JSON value as text, so an object arrives as its JSON.
        if (type == String.class) {
            return json.toString();
        }
        // Any other parameter type gets the fromJson result as it is; invoke throws if the type
        // does not fit.
        return fromJson(json);
    }

    /** A value from the page as the app sees it: objects as JBMap, arrays as JBArray, functions as JBCallback. */
    private Object fromJson(Object json) {
        if (json == null || json == JSONObject.NULL) {
            return null;
        }
        if (json instanceof JSONObject) {
            JSONObject object = (JSONObject) json;
            // Only an object whose single key is __cb is a callback; {"__cb":"x","a":1} stays a
            // map.
            if (object.length() == 1 && object.has(CALLBACK_KEY)) {
                return new Callback(object.optString(CALLBACK_KEY));
            }
            JBMapImpl map = new JBMapImpl();
            for (Iterator<String> keys = object.keys(); keys.hasNext(); ) {
                String key = keys.next();
                map.put(key, fromJson(object.opt(key)));
            }
            return map;
        }
        if (json instanceof JSONArray) {
            JSONArray array = (JSONArray) json;
            JBArrayImpl list = new JBArrayImpl();
            for (int i = 0; i < array.length(); i++) {
                list.add(fromJson(array.opt(i)));
            }
            return list;
        }
        // Strings, numbers and booleans pass through unchanged.
        return json;
    }

    /** A page function; apply calls it with the given values. */
    private class Callback implements JBCallback {
        private final String key;

        Callback(String key) {
            this.key = key;
        }

        @Override
        public void apply(Object... objects) {
            // Read once into a local, so a clean() on another thread cannot set it to null between
            // the check and the call.
            WebView view = webView;
            if (view == null) {
                return;
            }
            JBArrayImpl args = new JBArrayImpl();
            for (Object object : objects) {
                args.add(object);
            }
            // Calls window.<protocol>._invoke(key, args), which applies the stored function with
            // that list as its arguments; a key the page does not know does nothing.
            JBUtils.callJsMethod(config.getProtocol() + "._invoke", view, key, args);
        }
    }

    /** Forgets the page: callbacks that answer later are dropped. */
    public void clean() {
        // After a later injectJs, old callbacks reach the new page, whose fresh cbs lacks their
        // keys, so they do nothing.
        webView = null;
    }

    /** Lets go of the modules and their Context. */
    public void release() {
        webView = null;
        for (JsModule module : modules.values()) {
            module.mContext = null;
        }
        // With both maps empty, every later prompt is answered with null and injectJs would
        // publish an empty object.
        modules.clear();
        methods.clear();
    }
}
