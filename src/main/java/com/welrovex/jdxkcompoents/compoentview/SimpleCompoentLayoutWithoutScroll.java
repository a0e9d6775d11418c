/*
 * Turns course page items into a vertical list of component views, following the same type-by-type
 * build as the scrolling layout. Here the builders get fixed arguments, mode 0 and id -1, and the
 * inflated scroll view is exposed to callers. updateViews stores the items, clears the list, hides
 * the update panel and runs parsePageJson. That method appends one view per item between two 20 dp
 * spacers and stops at the first unknown type by calling setNeedUpdate. The scroll view's
 * auto-scroll callback is forwarded to whatever listener setScrollListener last stored.
 * parseSimplePageJson can lay a collapsed preview of the first text fragment over the content; an
 * expand click removes it and lets the scroll view grow to its content.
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

public class SimpleCompoentLayoutWithoutScroll extends FrameLayout{

    private Context mContext;
    /**
     * Set to true by hideExpand(); it starts false.
     */
    private boolean hideExpand = false;
    private LinearLayout layout_2, updateView;
    private CustomScorollView scrollView;

    private FrameLayout contentLayout;
    /**
     * External listener; only the onAutoScroll callback is forwarded to it.
     */
    private CustomScorollView.OnScrollListener onScrollListener;
    /**
     * Items from the last updateViews call.
     */
    private Course.PageItem[] pageItems;

    public SimpleCompoentLayoutWithoutScroll(Context context, AttributeSet attrs) {
        super(context, attrs);
        mContext = context;
        View view = LayoutInflater.from(context).inflate(R.layout.layout_compoent_simple_without_scroll,this,true);
        scrollView = (CustomScorollView) view.findViewById(R.id.scrollview);
        // The inner listener stays installed for the view's lifetime and reads onScrollListener on
        // every callback. A listener set before or after construction therefore takes effect, and
        // a null field just drops events. onTop, onBottom and onScroll are ignored.
        scrollView.setOnScrollListener(new CustomScorollView.OnScrollListener() {
            @Override
            public void onAutoScroll(int l, int t, int oldl, int oldt) {
                if(onScrollListener != null) onScrollListener.onAutoScroll(l, t, oldl, oldt);
            }

            @Override
            public void onTop() { }

            @Override
            public void onBottom() { }

            @Override
            public void onScroll() { }
        });
        contentLayout = (FrameLayout) view.findViewById(R.id.content_layout);
        layout_2 = (LinearLayout) view.findViewById(R.id.layout);
        updateView = (LinearLayout) view.findViewById(R.id.update);
        // Clickable, so touches that reach this layout are consumed here rather than passed to
        // views behind it.
        setClickable(true);
    }

    public SimpleCompoentLayoutWithoutScroll(Context context) {
        this(context , null);
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        // Defers entirely to FrameLayout, with no extra work on bounds changes.
        super.onLayout(changed, left, top, right, bottom);
    }

    public void hideExpand(){
        hideExpand = true;
    }

    /**
     * 更新视图
     */
    public void updateViews(final Course.PageItem[] pageItems) {
        // Unlike the scrolling layout, scroll view visibility is not reset here, because
        // setNeedUpdate in this class never hides it.
        this.pageItems = pageItems;
        layout_2.removeAllViews();
        updateView.setVisibility(View.GONE);
        parsePageJson(pageItems);
    }

    /**
     * 解析出重要组件
     * @param items PageItem
     */
    private void parseSimplePageJson(Course.PageItem[] items) {
        // Each item is handled inside its own try, so a failure on one item is logged and the
        // search goes on.
        for(int u = 0 ; u < items.length ; u++){
            try{
                final String type = items[u].type;
                String json = items[u].content;
                JSONObject jsonObject = new JSONObject(json);
                // The explicit item type wins; only when it is null is "type" read from the JSON.
                String isTag = type == null ? jsonObject.getString("type") : type;
                if(isTag.equals("text")){
                    final JSONArray dataArray = jsonObject.getJSONArray("data");
                    // Only a text item with a non-empty data array qualifies. The break after
                    // adding the preview means only the first such item is used, and text items
                    // with empty data are passed over.
                    if(dataArray.length() > 0){
                        // The preview is built from the first fragment alone, aligned left.
                        final CollapseTextCompoentView collapseView = CompoentViewUtils.getCollapseTextView(getContext(),dataArray.optJSONObject(0), com.bluejamesbond.text.style.TextAlignment.LEFT);
                        collapseView.setOnExplandClickListener(new CollapseTextCompoentView.OnExplandClickListener() {
                            @Override
                            public void onExpandClick(View view) {
                                // On expand, the scroll view's existing layout params get a
                                // WRAP_CONTENT height and the preview is removed from
                                // contentLayout. collapseView is final so this listener can reach
                                // it.
                                SimpleCompoentLayoutWithoutScroll.this.findViewById(R.id.scrollview).getLayoutParams().height = LayoutParams.WRAP_CONTENT;
                                contentLayout.removeView(collapseView);
                            }
                        });
                        collapseView.setLayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
                        // Added to contentLayout, not to the item list, so it is unaffected by
                        // layout_2.removeAllViews().
                        contentLayout.addView(collapseView);
                        break;
                    }

                }else if(isTag.equals("composing")){
                }
            }catch(Exception e){
                // Any exception for one item is logged and the loop moves to the next item.
                ErrorLogger.log(e);
            }
        }
    }

    /**
     * 自动解析json生成view
     * @param items PageItem
     */
    private void parsePageJson(Course.PageItem[] items) {

        //在第一条数据前面添加留白
        View topView = new View(mContext);
        FrameLayout.LayoutParams topLayoutParms = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, Util.dip2px(20));
        // This spacer is child 0 of the list, so the first real item sees an index of 1.
        layout_2.addView(topView, topLayoutParms);

        try{
            for (int i = 0; i < items.length; i++) {
                try{
                    LinearLayout.LayoutParams layoutParms = new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
                    int index = layout_2.getChildCount();
                    // Example: index 1 (only the top spacer) gives no margin, and index 2 or more
                    // gives 20 dp.
                    layoutParms.topMargin = index <= 1 ? 0 : Util.dip2px(20);
                    String type = items[i].type;
                    // Malformed JSON or a missing "type" key throws JSONException, which skips
                    // just this item.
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
                        // Builders here get fixed arguments, mode 0 and id -1, as do the voice,
                        // dialog and composing branches below.
                        ImageCompoentView imageCompoentView = CompoentViewUtils.getImageView(mContext,jsonObject,0,-1,-1,null);
                        if(imageCompoentView != null){
                            layoutParms.width = LayoutParams.MATCH_PARENT;
                            imageCompoentView.setLayoutParams(layoutParms);
                            layout_2.addView(imageCompoentView);
                        }
                    }else if(type.equals("video")){
                        JdxkVideoView videoView = new JdxkVideoView(mContext);
                        if(videoView != null) {
                            // Example: a screen 720 px wide at density 2 gives 720 - 80 = 640 px
                            // wide and 640 * 9 / 16 = 360 px high.
                            layoutParms.width = Util.getScreenWidthAndSizeInPx()[0] - Util.dip2px(40);
                            layoutParms.height = layoutParms.width * 9 / 16;
                            videoView.setLayoutParams(layoutParms);
                            layout_2.addView(videoView);
                            // Uses the three-argument assembleVideo without a course id. A missing
                            // url or previewUrl throws after the view was added, leaving it
                            // without video.
                            videoView.assembleVideo(jsonObject.getString("url"),0,jsonObject.getString("previewUrl"));
                        }
                    }else if(type.equals("voice")){
                        MediaCompoentView voiceView = CompoentViewUtils.getVoiceView(mContext,jsonObject,-1);
                        if(voiceView != null){
                            voiceView.setLayoutParams(layoutParms);
                            layout_2.addView(voiceView);
                            // A later voice item overwrites this tag, so it holds the last voice
                            // view added.
                            layout_2.setTag(R.id.voice_tag,voiceView);
                        }
                    }else if(type.equals("text")){
                        try{
                            JSONArray array_text = jsonObject.getJSONArray("data");
                            for(int un = 0 ; un < array_text.length() ; un ++){
                                JSONObject j = array_text.getJSONObject(un);
                                TextCompoentView textCompoentView = CompoentViewUtils.getTextView(mContext,j);
                                if(textCompoentView != null){
                                    LayoutParams l = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
                                    // The spacer goes only before the first fragment of this item,
                                    // and only when the list already has children.
                                    if(un == 0 &&  index > 0){
                                        View v = new View(getContext());
                                        FrameLayout.LayoutParams topParms = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT,(int) getResources().getDimension(R.dimen.layout_topmargin));
                                        v.setLayoutParams(topParms);
                                        layout_2.addView(v, topParms);
                                    }
                                    textCompoentView.setLayoutParams(l);
                                    layout_2.addView(textCompoentView);
                                    if(un != array_text.length() -1){
                                        // Example: a multiplier of 20 with a next size of 0 falls
                                        // back to 20, giving a gap of (int)(20 * 0.8) = 16 px. A
                                        // next size of 30 gives (20 + 30) / 2 = 25 and a gap of 20
                                        // px.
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
                            // On any failure in the text block, an empty centred text view takes
                            // the item's slot. Fragments already added remain.
                            ErrorLogger.log(e);
                            ArrayList<Text> ts = new ArrayList<Text>();
                            TextCompoentView textCompoentView = new TextCompoentView(mContext,ts,  com.bluejamesbond.text.style.TextAlignment.CENTER);
                            LayoutParams l = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
                            l.topMargin = index == 0 ? 0 : (int) getResources().getDimension(R.dimen.layout_topmargin);
                            layout_2.addView(textCompoentView,l);

                        }
                    }else if(type.equals("rectangle")){
                        // A missing text_align leaves the empty string, which becomes "center". A
                        // missing text key is logged and the item is skipped.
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
                        ChatComponentView chatView = CompoentViewUtils.getChatView(mContext,jsonObject,-1,-1);
                        if(chatView != null){
                            layoutParms.width = LayoutParams.MATCH_PARENT;
                            layoutParms.height = LayoutParams.WRAP_CONTENT;
                            chatView.setLayoutParams(layoutParms);
                            layout_2.addView(chatView);
                        }
                    }else if(type.equals("composing")){
                        ComposeCompoentView composeView = CompoentViewUtils.getComposeView(mContext,jsonObject,0,-1,null,null);
                        if(composeView != null){
                            layoutParms.width = LayoutParams.MATCH_PARENT;
                            composeView.setLayoutParams(layoutParms);
                            layout_2.addView(composeView);
                        }
                    }else{
                        // Shows the update panel and stops parsing, so no later items are built.
                        // The bottom spacer below is still added.
                        setNeedUpdate();
                        break;
                    }
                }catch(JSONException e){
                    // JSONException is caught per item, so only the offending item is skipped.
                    ErrorLogger.log(e);
                }
            }
        }catch(Exception e){
            // Other exceptions end the whole loop here, keeping whatever was already added.
            ErrorLogger.log(e);
        }
        // Added after the loop in every outcome.
        View bottomView = new View(mContext);
        FrameLayout.LayoutParams bottomtParms = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, Util.dip2px(20));
        layout_2.addView(bottomView, bottomtParms);
    }

    /**
     * 设置需要更新版本
     */
    public void setNeedUpdate() {
        // Unlike the scrolling layout, this only shows the update panel; the scroll view keeps its
        // visibility. A new click listener replaces the previous one on each call.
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

    public void setScrollListener(CustomScorollView.OnScrollListener listener){
        // Stored for the forwarding listener set up in the constructor; passing null stops
        // forwarding.
        this.onScrollListener = listener;
    }

    public void setBackColor(int backColor) {
        // Colours the inner content layout, not this outer frame.
        contentLayout.setBackgroundColor(backColor);
    }

    public CustomScorollView getScrollView(){
        // Returns the scroll view instance this layout holds and forwards auto-scroll events from.
        return this.scrollView;
    }

}
