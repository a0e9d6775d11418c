package com.welrovex.jdxkcompoents.net;

/**
 * The request data of the course components: the same as the app's.
 */
public abstract class BaseRequestData extends com.welrovex.danke.net.BaseRequestData {
}
