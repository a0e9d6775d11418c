/*
 * Public setup surface for the JS bridge: chainable setters for debug mode, the load-ready method,
 * default modules and the protocol, with getSetting handing out the JsBridgeConfigImpl instance.
 */
package com.welrovex.danke.jsbridge;

import com.welrovex.danke.jsbridge.module.JsModule;

public abstract class JsBridgeConfig {
    public abstract JsBridgeConfig debugMode(boolean debug);
    public abstract JsBridgeConfig setLoadReadyMethod(String loadReadyMethod);
    public abstract JsBridgeConfig registerDefaultModule(Class<? extends JsModule>... defaultModules);
    public abstract JsBridgeConfig setProtocol(String protocol);
    public abstract String getProtocol();

    public static JsBridgeConfig getSetting() {
        return JsBridgeConfigImpl.getInstance();
    }
}
