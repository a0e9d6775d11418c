/*
 * Reply envelope of code, msg and typed data; code starts at -1.
 */
package com.welrovex.danke.net;

public class BaseResponse<T>{

	public static final int RESPONSE_CODE_OK = 0;//标记返回成功
	public int code = -1;
	public T data;  
	public String msg;
}
