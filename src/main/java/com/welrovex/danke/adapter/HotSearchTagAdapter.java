/*
 * Supplies views for a hot-search tag list, inflating one item_tag_hotsearch view per string and
 * setting its text.
 */
package com.welrovex.danke.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import com.welrovex.danke.R;

public class HotSearchTagAdapter extends com.welrovex.danke.widget.tagview.TagAdapter{
    private Context context;
    private String[] items;
    public HotSearchTagAdapter(Context context){
        this.context=context;
        this.items=new String[]{};
    }
    @Override
    public int getCount() {
        return items.length;
    }

    @Override
    public View getView(int position) {
        View view= LayoutInflater.from(context).inflate(R.layout.item_tag_hotsearch,null);
        TextView tag=(TextView)view.findViewById(R.id.tag);
        tag.setText(items[position]);
        return view;
    }

    /**
     * Stores a copy of the array, so later edits by the caller don't change the tags. Null is
     * ignored and the old tags are kept. No refresh is triggered here.
     */
    public void setItems(String[] mitems) {
        if (mitems != null) {
            this.items = mitems.clone();
        }
    }
}
