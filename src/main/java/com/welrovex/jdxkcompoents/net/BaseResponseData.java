package com.welrovex.jdxkcompoents.net;

/**
 * The "data" of a reply: the same as the app's.
 */
public class BaseResponseData extends com.welrovex.danke.net.BaseResponseData {
}
