/*
 * A bridge array that is filled by appending typed values. Create gives a concrete instance built
 * on JBArrayImpl.
 */
package com.welrovex.danke.jsbridge.module;

public interface WritableJBArray extends JBArray {

  void pushNull();

  void pushBoolean(boolean value);

  void pushDouble(double value);

  void pushInt(int value);

  void pushLong(long value);

  void pushString(String value);

  void pushArray(WritableJBArray array);

  void pushMap(WritableJBMap map);

  void pushCallback(JBCallback callback);

  class Create extends JBArrayImpl {

  }
}
