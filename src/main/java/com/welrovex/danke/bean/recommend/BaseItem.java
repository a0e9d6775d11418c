/*
 * Serializable base for recommendation entries; it carries only a type string.
 */
package com.welrovex.danke.bean.recommend;

import java.io.Serializable;

public class BaseItem implements Serializable {
    public String type;
}
