/*
 * A process-wide settings object, created eagerly as INSTANCE; the setters return it so calls can
 * be chained, as in setProtocol("X").debugMode(true). JsBridge reads the protocol and the ready
 * method each time it builds a script or matches a prompt. A change therefore affects later
 * injections and prompts, but not objects already in a page.
 */
package com.welrovex.danke.jsbridge;

import com.welrovex.danke.jsbridge.module.JsModule;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * The bridge's one setting: the name of the page's bridge object (the protocol, "JsBridge" unless
 * set), the page function called once the object is there, debug logging, and the modules that
 * each JsBridge.loadModule() builds.
 */
public class JsBridgeConfigImpl extends JsBridgeConfig {
    private static final JsBridgeConfigImpl INSTANCE = new JsBridgeConfigImpl();

    private boolean debug;
    /**
     * Written unquoted into window.<protocol> and the page script, so it must be a valid JS
     * identifier.
     */
    private String protocol = "JsBridge";
    private String loadReadyMethod = "onJsBridgeReady";
    /**
     * Only ever added to; getDefaultModules returns this same list object, not a copy.
     */
    private final List<Class<? extends JsModule>> defaultModules = new ArrayList<>();

    public static JsBridgeConfigImpl getInstance() {
        return INSTANCE;
    }

    @Override
    public JsBridgeConfig debugMode(boolean debug) {
        this.debug = debug;
        return this;
    }

    public boolean isDebug() {
        return debug;
    }

    @Override
    public JsBridgeConfig setLoadReadyMethod(String loadReadyMethod) {
        this.loadReadyMethod = loadReadyMethod;
        return this;
    }

    public String getLoadReadyMethod() {
        return loadReadyMethod;
    }

    @Override
    @SafeVarargs
    public final JsBridgeConfig registerDefaultModule(Class<? extends JsModule>... modules) {
        // Duplicates are kept; loadModule would build such a class twice, and the second instance
        // replaces the first by module name.
        defaultModules.addAll(Arrays.asList(modules));
        return this;
    }

    public List<Class<? extends JsModule>> getDefaultModules() {
        return defaultModules;
    }

    @Override
    public JsBridgeConfig setProtocol(String protocol) {
        this.protocol = protocol;
        return this;
    }

    @Override
    public String getProtocol() {
        return protocol;
    }
}
