/*
 * Serializable base for typed data objects parsed from replies.
 */
package com.welrovex.danke.net;

import java.io.Serializable;

public class BaseResponseData implements Serializable {

	public BaseResponseData(){

	}
}
