/*
 * Makes a deep copy of a Serializable object by writing it to an in-memory byte array with Java
 * serialization and reading it straight back. deepClone chains serializable2Bytes into
 * bytes2Object. Each helper logs its own exception and returns null, and a null then passes
 * through the next step, so any failure ends as a null result rather than a thrown exception.
 */
package com.welrovex.jdxkcompoents.utils;

import com.support.errors.runtime.handling.internal.util.ErrorLogger;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;

/**
 * des:深拷贝（通过序列化与反序列化实现）
 */
public final class CloneUtils {

    /**
     * 深拷贝
     * @param tObject 要拷贝的对象
     * @param <T> 要拷贝的对象必须要是可序列化的
     * @return 拷贝后的对象，失败时为null
     */
    public static <T> T deepClone(Serializable tObject) {
        if (tObject == null) {
            return null;
        }
        // The cast is unchecked because T is inferred from the caller's assignment, so a wrong
        // target type shows up as a ClassCastException where the result is used, not here.
        return (T) bytes2Object(serializable2Bytes(tObject));
    }

    private static byte[] serializable2Bytes(Serializable tObject) {
        if (tObject == null) {
            return null;
        }
        ObjectOutputStream oo = null;
        try {
            ByteArrayOutputStream bo = new ByteArrayOutputStream();
            oo = new ObjectOutputStream(bo);
            oo.writeObject(tObject);
            return bo.toByteArray();
        } catch (Exception e) {
            ErrorLogger.log(e);
        } finally {
            if (oo != null) {
                try {
                    oo.close();
                } catch (IOException e) {
                    ErrorLogger.log(e);
                }
            }
        }
        return null;
    }

    private static Object bytes2Object(byte[] bytes) {
        if (bytes == null) {
            return null;
        }
        ObjectInputStream oi = null;
        try {
            oi = new ObjectInputStream(new ByteArrayInputStream(bytes));
            // readObject allocates fresh instances for the whole object graph, which is what makes
            // the copy deep. A class that cannot be found or a member that is not serializable is
            // logged, and the method returns null.
            return oi.readObject();
        } catch (Exception e) {
            ErrorLogger.log(e);
        } finally {
            if (oi != null) {
                try {
                    oi.close();
                } catch (IOException e) {
                    ErrorLogger.log(e);
                }
            }
        }
        return null;
    }
}
