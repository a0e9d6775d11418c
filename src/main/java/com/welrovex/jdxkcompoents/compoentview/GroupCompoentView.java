/*
 * Grey-backed vertical block built once in the constructor: the name in dark 16sp text above the
 * category in lighter 13sp text.
 */
package com.welrovex.jdxkcompoents.compoentview;

import android.content.Context;
import android.graphics.Color;
import android.util.TypedValue;
import android.view.Gravity;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.welrovex.jdxkcompoents.utils.Util;

/**
 * 分组组件：显示页面所链接的群组（名称和分类）
 */
public class GroupCompoentView extends LinearLayout {
    public GroupCompoentView(Context context, long groupId, String name, String category) {
        super(context);
        setOrientation(VERTICAL);
        // Centres the two lines vertically when the block is taller than they are.
        setGravity(Gravity.CENTER_VERTICAL);
        // Padding is 15dp at the sides and 10dp at top and bottom, converted with Util.dip2px.
        setPadding(Util.dip2px(15), Util.dip2px(10), Util.dip2px(15), Util.dip2px(10));
        setBackgroundColor(Color.parseColor("#F5F5F5"));
        TextView nameText = new TextView(context);
        nameText.setText(name);
        nameText.setTextColor(Color.parseColor("#333333"));
        nameText.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
        addView(nameText);
        // Added second, so the category always sits below the name.
        TextView categoryText = new TextView(context);
        categoryText.setText(category);
        categoryText.setTextColor(Color.parseColor("#999999"));
        categoryText.setTextSize(TypedValue.COMPLEX_UNIT_SP, 13);
        addView(categoryText);
    }
}
