/*
 * A bridge map that is filled by putting typed values under keys. Create gives a concrete instance
 * built on JBMapImpl.
 */
package com.welrovex.danke.jsbridge.module;

public interface WritableJBMap extends JBMap {

  void putNull(String key);

  void putBoolean(String key, boolean value);

  void putDouble(String key, double value);

  void putInt(String key, int value);

  void putLong(String key, long value);

  void putString(String key, String value);

  void putArray(String key, WritableJBArray array);

  void putMap(String key, WritableJBMap map);

  void putCallback(String key, JBCallback callback);

  class Create extends JBMapImpl {

  }
}
