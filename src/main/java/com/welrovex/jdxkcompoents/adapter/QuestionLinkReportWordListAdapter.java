/*
 * Feeds a ListView with one plain TextView per Word, built in code; rows are reused through
 * convertView and only their text is reset.
 */
package com.welrovex.jdxkcompoents.adapter;

import android.content.Context;
import android.graphics.Color;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.welrovex.jdxkcompoents.bean.Word;
import com.welrovex.jdxkcompoents.utils.Util;

import java.util.ArrayList;

/**
 * The link question report's review list: each pair as "key — value".
 */
public class QuestionLinkReportWordListAdapter extends BaseAdapter {
    private final Context mContext;
    private final ArrayList<Word> words;

    public QuestionLinkReportWordListAdapter(Context context, ArrayList<Word> words) {
        this.mContext = context;
        this.words = words;
    }

    @Override
    public int getCount() {
        // A null list counts as empty, so the list shows no rows and never asks for an item.
        return words == null ? 0 : words.size();
    }

    @Override
    public Object getItem(int position) {
        return words.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The position doubles as the id, so ids stay stable only while the list is not changed.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        TextView text = (TextView) convertView;
        // Colour, size and padding are set only on a new view; a reused one keeps them, so only
        // the text changes below.
        if (text == null) {
            text = new TextView(mContext);
            text.setTextColor(Color.parseColor("#333333"));
            text.setTextSize(TypedValue.COMPLEX_UNIT_SP, 15);
            text.setPadding(Util.dip2px(20), Util.dip2px(12), Util.dip2px(20), Util.dip2px(12));
        }
        Word word = words.get(position);
        // A word with key "run" and value "跑" shows as "run — 跑".
        text.setText(word.getKey() + " — " + word.getValue());
        return text;
    }
}
