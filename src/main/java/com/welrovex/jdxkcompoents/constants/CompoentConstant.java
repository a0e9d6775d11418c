/*
 * Tells whether a component type string is one this code can show, by lookup in a fixed set.
 */
package com.welrovex.jdxkcompoents.constants;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

/**
 * 组件常量
 */
public class CompoentConstant {

    /** 这个版本能显示的页面组件类型 */
    private static final Set<String> SUPPORT_VIEWS = new HashSet<>(Arrays.asList(
            "title", "star", "image", "img_link", "video", "voice", "text", "rectangle", "circle",
            "dialog", "composing"));

    /**
     * Null, or any type outside the set, gives false.
     */
    public static boolean isSupportView(String type) {
        return type != null && SUPPORT_VIEWS.contains(type);
    }
}
