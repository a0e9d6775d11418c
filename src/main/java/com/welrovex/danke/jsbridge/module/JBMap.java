/*
 * A read-only keyed object passed across the JavaScript bridge, with key inspection and typed
 * getters that also cover nested arrays, maps and callbacks.
 */
package com.welrovex.danke.jsbridge.module;

import java.util.Set;

public interface JBMap extends JsObject {

  Set<String> keySet();

  boolean hasKey(String key);

  boolean isEmpty();

  boolean isNull(String key);

  boolean getBoolean(String key);

  double getDouble(String key);

  int getInt(String key);

  long getLong(String key);

  String getString(String key);

  Object get(String key);

  JBArray getJBArray(String key);

  JBMap getJBMap(String key);

  JBCallback getCallback(String key);
}
