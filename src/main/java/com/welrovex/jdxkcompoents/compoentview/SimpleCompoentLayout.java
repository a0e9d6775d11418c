/*
 * Turns a course page, given as an array of page items that each hold a JSON string, into a
 * vertical list of component views inside a scroll view. updateViews clears the list and resets
 * which panel is visible, then parsePageJson walks the items in order. For each item it picks a
 * builder by the item's type and appends the result to layout_2, with a fixed spacer before the
 * first item and after the last. An item type the loop does not recognise stops parsing and calls
 * setNeedUpdate, which swaps the scroll view for an update panel whose button opens a download
 * page. The mode and courseId fields are handed on to the builders that take them.
 */
package com.welrovex.jdxkcompoents.compoentview;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.welrovex.jdxkcompoents.R;
import com.welrovex.jdxkcompoents.bean.Course;
import com.welrovex.jdxkcompoents.bean.Text;
import com.welrovex.jdxkcompoents.utils.CompoentViewUtils;
import com.welrovex.jdxkcompoents.utils.Util;
import com.welrovex.jdxkcompoents.widget.CustomScorollView;
import com.welrovex.jdxkcompoents.widget.RatingBar;
import com.welrovex.jdxkcompoents.widget.video.JdxkVideoView;
import com.support.errors.runtime.handling.internal.util.ErrorLogger;
import com.bluejamesbond.text.style.TextAlignment;
import com.sensorsdata.analytics.android.sdk.SensorsDataAutoTrackHelper;
import com.sensorsdata.analytics.android.sdk.SensorsDataInstrumented;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SimpleCompoentLayout extends FrameLayout{

    private Context mContext;
    /**
     * Mode value handed to the image and composing builders.
     */
    private int mode;
    /**
     * layout_2 receives every generated view in page order; updateView is the panel shown in place
     * of the content when an unknown item type is met.
     */
    private LinearLayout layout_2, updateView;
    private CustomScorollView mCustomScrollView;

    /**
     * Course id passed to the image, video, voice, dialog and composing builders; it starts at -1.
     */
    private long courseId = -1;

    /**
     * Inner layout that setBackColor colours.
     */
    private FrameLayout contentLayout;

    public SimpleCompoentLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        mContext = context;
        // The layout is inflated attached to this view, so the lookups below search the inflated
        // hierarchy under this layout.
        View view = LayoutInflater.from(context).inflate(R.layout.layout_compoent_simple,this,true);
        mCustomScrollView = (CustomScorollView) view.findViewById(R.id.scrollview);
        // Removes horizontal padding, keeps the top padding and adds 2 px to the existing bottom
        // padding.
        mCustomScrollView.setPadding(0,mCustomScrollView.getPaddingTop(),0,mCustomScrollView.getPaddingBottom() + 2);
        contentLayout = (FrameLayout) view.findViewById(R.id.content_layout);
        layout_2 = (LinearLayout) view.findViewById(R.id.layout);
        updateView = (LinearLayout) view.findViewById(R.id.update);
        // Being clickable makes this layout consume touches that reach it instead of passing them
        // to views behind it.
        setClickable(true);
    }

    public SimpleCompoentLayout(Context context) {
        this(context , null);
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        // Only runs when the bounds changed. For each direct child it requests a new layout,
        // redraws now and once more after a post, and reapplies the child's own layout params
        // through updateViewLayout.
        if (changed) {
            int childCount = getChildCount();
            for (int i = 0; i < childCount; i++) {
                getChildAt(i).requestLayout();
                getChildAt(i).invalidate();
                getChildAt(i).postInvalidate();
                updateViewLayout(getChildAt(i),getChildAt(i).getLayoutParams());
            }
        }
    }

    /**
     * 更新视图
     */
    public void updateViews(Course.PageItem[] pageItems) {
        // Clearing first makes repeated calls replace the page rather than append to it. Resetting
        // visibility undoes an earlier setNeedUpdate, so the scroll view shows again.
        layout_2.removeAllViews();
        mCustomScrollView.setVisibility(View.VISIBLE);
        updateView.setVisibility(View.GONE);
        parsePageJson(pageItems);
    }

    /**
     * 自动解析json生成view
     * @param items PageItem
     */
    private void parsePageJson(Course.PageItem[] items) {

        //在第一条数据前面添加留白
        View topView = new View(mContext);
        FrameLayout.LayoutParams topLayoutParms = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, Util.dip2px(20));
        // This spacer is always child 0 of the list, which is why the margin check below treats
        // index 1 as the first real item.
        layout_2.addView(topView, topLayoutParms);

        try{
            for (int i = 0; i < items.length; i++) {
                try{
                    LinearLayout.LayoutParams layoutParms = new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
                    // index counts the children already in the list, spacers included, before this
                    // item adds anything.
                    int index = layout_2.getChildCount();
                    // Example: the first item sees index 1, only the top spacer, and gets no
                    // margin; a later item sees 2 or more and gets 20 dp.
                    layoutParms.topMargin = index <= 1 ? 0 : Util.dip2px(20);
                    // An explicit item type wins. Only when it is null is "type" read from the
                    // JSON, and a missing key throws JSONException, which skips just this item.
                    String type = items[i].type;
                    JSONObject jsonObject = new JSONObject(items[i].content);
                    if (type == null) {
                        type = jsonObject.getString("type");
                    }
                    if(type.equals("title")){
                        TitleCompoentView titleCompoentView = CompoentViewUtils.getTitleView(mContext,jsonObject);
                        if(titleCompoentView != null){
                            titleCompoentView.setLayoutParams(layoutParms);
                            layout_2.addView(titleCompoentView,layoutParms);
                        }
                    }else if(type.equals("star")){
                        RatingBar ratingBar = CompoentViewUtils.getStarView(mContext,jsonObject);
                        if(ratingBar != null){
                            layoutParms.width = LayoutParams.WRAP_CONTENT;
                            layout_2.addView(ratingBar,layoutParms);
                        }
                    }else if(type.equals("image")){
                        ImageCompoentView imageCompoentView = CompoentViewUtils.getImageView(mContext,jsonObject,this.mode,courseId,-1,null);
                        if(imageCompoentView != null){
                            layoutParms.width = LayoutParams.MATCH_PARENT;
                            imageCompoentView.setLayoutParams(layoutParms);
                            layout_2.addView(imageCompoentView);
                        }
                    }else if(type.equals("video")){
                        JdxkVideoView videoView = new JdxkVideoView(mContext);
                        if(videoView != null) {
                            // Example: a screen 1080 px wide at density 3 gives a width of 1080 -
                            // 120 = 960 px and a height of 960 * 9 / 16 = 540 px. That is a 16:9
                            // frame with a 20 dp gutter on each side.
                            layoutParms.width = Util.getScreenWidthAndSizeInPx()[0] - Util.dip2px(40);
                            layoutParms.height = layoutParms.width * 9 / 16;
                            videoView.setLayoutParams(layoutParms);
                            layout_2.addView(videoView);
                            // The view is added before assembleVideo. If url or previewUrl is
                            // missing, getString throws after the add, so the view stays in the
                            // list without video and the loop moves on.
                            videoView.assembleVideo(jsonObject.getString("url"),0,jsonObject.getString("previewUrl"),courseId);
                        }
                    }else if(type.equals("voice")){
                        MediaCompoentView voiceView = CompoentViewUtils.getVoiceView(mContext,jsonObject,courseId);
                        if(voiceView != null){
                            voiceView.setLayoutParams(layoutParms);
                            layout_2.addView(voiceView);
                            // Each later voice item overwrites this tag, so it points at the last
                            // voice view added.
                            layout_2.setTag(R.id.voice_tag,voiceView);
                        }
                    }else if(type.equals("text")){
                        try{
                            // Each element of data becomes its own text view. A spacer goes before
                            // the first fragment when the list already has children, and a gap
                            // view goes between consecutive fragments.
                            JSONArray array_text = jsonObject.getJSONArray("data");
                            for(int un = 0 ; un < array_text.length() ; un ++){
                                JSONObject j = array_text.getJSONObject(un);
                                TextCompoentView textCompoentView = CompoentViewUtils.getTextView(mContext,j);
                                if(textCompoentView != null){
                                    LayoutParams l = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
                                    if(un == 0 &&  index > 0){
                                        View v = new View(getContext());
                                        FrameLayout.LayoutParams topParms = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT,(int) getResources().getDimension(R.dimen.layout_topmargin));
                                        v.setLayoutParams(topParms);
                                        layout_2.addView(v, topParms);
                                    }
                                    textCompoentView.setLayoutParams(l);
                                    layout_2.addView(textCompoentView);
                                    if(un != array_text.length() -1){
                                        // The gap height averages this fragment's multiplier with
                                        // the next fragment's font size when that size is
                                        // positive. Example: a multiplier of 30 and a next size of
                                        // 40 give 35, so the gap is (int)(35 * 0.8) = 28 px. A
                                        // next size of 0 gives (int)(30 * 0.8) = 24 px.
                                        float mult = CompoentViewUtils.getTextFragmentFontsize(array_text.getJSONObject(un + 1));
                                        if(mult > 0){
                                            mult = (mult + textCompoentView.getMultiplier()) / 2;
                                        }else{
                                            mult = textCompoentView.getMultiplier();
                                        }
                                        View view = new View(mContext);
                                        LayoutParams puddingLayoutParams = new LayoutParams(LayoutParams.MATCH_PARENT, (int)(mult * 0.8f));
                                        view.setLayoutParams(puddingLayoutParams);
                                        layout_2.addView(view,puddingLayoutParams);
                                    }
                                }
                            }
                        }catch(Exception e){
                            // Any exception in the text block is logged and an empty centred text
                            // view is added, so the item still takes a slot. Fragments added
                            // before the failure stay in the list.
                            ErrorLogger.log(e);
                            ArrayList<Text> ts = new ArrayList<Text>();
                            TextCompoentView textCompoentView = new TextCompoentView(mContext,ts,  com.bluejamesbond.text.style.TextAlignment.CENTER);
                            LayoutParams l = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
                            l.topMargin = index == 0 ? 0 : (int) getResources().getDimension(R.dimen.layout_topmargin);
                            layout_2.addView(textCompoentView,l);

                        }
                    }else if(type.equals("rectangle")){
                        // A missing text_align makes getString throw, and that exception is
                        // swallowed, leaving the empty string. Empty then falls back to "center".
                        // A missing text key is logged and the item is skipped.
                        String text_align = "";
                        try{
                            text_align = jsonObject.getString("text_align");
                        }catch(JSONException e){

                        }
                        try{
                            if(text_align == null || text_align.length() <= 0){
                                text_align = "center";
                            }
                            TextView tv = CompoentViewUtils.getRectangleTextView(mContext,jsonObject.getString("text"),text_align);
                            layoutParms.width = LayoutParams.MATCH_PARENT;
                            tv.setLayoutParams(layoutParms);
                            layout_2.addView(tv);
                        }catch(JSONException e){
                            ErrorLogger.log(e);
                        }

                    }else if(type.equals("circle")){
                        View view = CompoentViewUtils.getCircleTextView(mContext,jsonObject.getString("text"));
                        view.setLayoutParams(layoutParms);
                        layout_2.addView(view);
                    }else if(type.equals("dialog")){
                        ChatComponentView chatView = CompoentViewUtils.getChatView(mContext,jsonObject,courseId,-1);
                        if(chatView != null){
                            layoutParms.width = LayoutParams.MATCH_PARENT;
                            layoutParms.height = LayoutParams.WRAP_CONTENT;
                            chatView.setLayoutParams(layoutParms);
                            layout_2.addView(chatView);
                        }
                    }else if(type.equals("composing")){
                        ComposeCompoentView composeView = CompoentViewUtils.getComposeView(mContext,jsonObject,mode,courseId,null,null);
                        if(composeView != null){
                            layoutParms.width = LayoutParams.MATCH_PARENT;
                            composeView.setLayoutParams(layoutParms);
                            layout_2.addView(composeView);
                        }
                    }else{
                        // The update panel is shown and the loop ends, so later items are not
                        // parsed even if their types are known. The bottom spacer is still added.
                        setNeedUpdate();
                        break;
                    }
                }catch(JSONException e){
                    // Catching JSONException per item means one malformed item only skips itself.
                    ErrorLogger.log(e);
                }
            }
        }catch(Exception e){
            // Exceptions other than JSONException escape the per-item catch and end the loop here.
            // Views already added stay in place.
            ErrorLogger.log(e);
        }
        // Added after the loop in every outcome, including a normal finish, an unknown type or an
        // aborted loop.
        View bottomView = new View(mContext);
        FrameLayout.LayoutParams bottomtParms = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, Util.dip2px(20));
        layout_2.addView(bottomView, bottomtParms);
    }

    /**
     * 设置需要更新版本
     */
    public void setNeedUpdate() {
        // Hides the content, shows the update panel and attaches a new click listener to the
        // button on each call.
        mCustomScrollView.setVisibility(View.GONE);
        updateView.setVisibility(View.VISIBLE);
        this.findViewById(R.id.button_update).setOnClickListener(new View.OnClickListener() {
            @Override
            @SensorsDataInstrumented
            public void onClick(View v) {

                // Opens the fixed download address with ACTION_VIEW through this view's context,
                // then reports the click to the analytics helper.
                Uri uri = Uri.parse("http://touch.example/download/origin");
                Intent pIntent = new Intent(Intent.ACTION_VIEW,	uri);
                getContext().startActivity(pIntent);
                SensorsDataAutoTrackHelper.trackViewOnClick(v);
            }
        });
    }

    public void setBackColor(int backColor) {
        // Colours the inner content layout, not this outer frame.
        contentLayout.setBackgroundColor(backColor);
    }

}
