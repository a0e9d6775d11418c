/*
 * Unchecked exception for bridge argument errors whose string form is only the message, without
 * the class name.
 */
package com.welrovex.danke.jsbridge.common;

/**
 * 统一的JSBridge参数异常
 */
public class JBArgumentErrorException extends RuntimeException {

    public JBArgumentErrorException(String msg) {
        super(msg);
    }

    @Override
    public String toString() {
        return this.getMessage();
    }
}
