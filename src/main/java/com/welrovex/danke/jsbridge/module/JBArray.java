/*
 * A read-only array passed across the JavaScript bridge, with typed access by index that also
 * covers nested arrays, maps and callbacks.
 */
package com.welrovex.danke.jsbridge.module;

public interface JBArray extends JsObject {

  int size();

  boolean isEmpty();

  boolean isNull(int index);

  boolean getBoolean(int index);

  double getDouble(int index);

  int getInt(int index);

  long getLong(int index);

  String getString(int index);

  Object get(int index);

  JBArray getArray(int index);

  JBMap getMap(int index);

  JBCallback getCallback(int index);

  int getType(int index);
}
