/*
 * Flow layout that fills itself from a TagAdapter and reports taps by index. setAdapter clears the
 * children and adds one view per index. The click listener is attached while each view is added,
 * so it must be set before setAdapter to take effect.
 */
package com.welrovex.danke.widget.tagview;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

import com.welrovex.jdxkcompoents.widget.answertext.FlowLayout;
import com.sensorsdata.analytics.android.sdk.SensorsDataAutoTrackHelper;
import com.sensorsdata.analytics.android.sdk.SensorsDataInstrumented;

public class TagView extends FlowLayout {

    private TagAdapter adapter;
    private TagClickListener tagClickListener;

    public TagView(Context context) {
        super(context);
    }

    public TagView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public TagView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    /**
     * Each adapter view gets wrap-content params with zero left and top margins. The index is
     * captured so the listener receives the tag's position.
     */
    private void addTagView(final int index){
        View itemView = adapter.getView(index);
        FlowLayout.LayoutParams params = new FlowLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        params.leftMargin = 0;
        params.topMargin = 0;
        // Checked per view when it is added; a listener set afterwards does not reach views
        // already added.
        if(tagClickListener!=null){
            itemView.setOnClickListener(new OnClickListener() {
                @Override
                @SensorsDataInstrumented
                public void onClick(View v) {
                    tagClickListener.onTagClick(index);
                    SensorsDataAutoTrackHelper.trackViewOnClick(v);
                }
            });
        }
        itemView.setLayoutParams(params);
        addView(itemView,params);
    }


    public void setAdapter(TagAdapter adapter){
        this.adapter = adapter;
        // Old tags are cleared first, so a null adapter leaves the layout empty.
        removeAllViews();
        if(this.adapter!=null){
            int count = this.adapter.getCount();
            for(int i = 0;i<count;i++){
                addTagView(i);
            }
        }
    }
    public void setOnTagClickListener(TagClickListener tagClickListener){
        this.tagClickListener = tagClickListener;
    }
    public interface TagClickListener{
        public void onTagClick(int index);
    }
}
