/*
 * A bridge value that converts itself to a string form for JavaScript.
 */
package com.welrovex.danke.jsbridge.module;

public interface JsObject {

  String convertJS();

}
