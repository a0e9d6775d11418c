/*
 * Fixed player settings that are only read here: layoutFlag 0 makes render views fill their
 * parent, and renderType 1 selects AliSurfaceView.
 */
package com.welrovex.danke.widget.alivideo;

public class PlayerConfig {
    /**
     * 原始界面布局 默认 : 0
     */
    private static int layoutFlag = 0;

    /**
     * 默认使用AliSurfaceView实现
     */
    private static int renderType = 1;

    public static int getLayoutFlag() {
        return layoutFlag;
    }

    public static int getRenderType() {
        return renderType;
    }
}
