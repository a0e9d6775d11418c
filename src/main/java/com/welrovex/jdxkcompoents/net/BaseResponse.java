package com.welrovex.jdxkcompoents.net;

/**
 * code, msg and data of a reply: the same as the app's.
 */
public class BaseResponse<T> extends com.welrovex.danke.net.BaseResponse<T> {
}
