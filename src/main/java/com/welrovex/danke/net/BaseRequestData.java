/*
 * Supplies form parameters, GET query text and the reply data class.
 */
package com.welrovex.danke.net;

import java.util.Map;

public abstract class BaseRequestData {

	public abstract Map<String, String> getParams();
	
	public abstract Class<?> getResponseDataClass();
	
	public abstract String getStringParams();
}
