/*
 * Three states a blank can be in, including one while animating.
 */
package com.welrovex.jdxkcompoents.constant;

/**
 * 选词填空题空的状态
 */
public enum BlankState {
    unselect, selected, animating
}
