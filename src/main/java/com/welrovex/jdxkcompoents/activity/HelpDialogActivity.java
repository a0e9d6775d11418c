/*
 * Shows a help page, passed in as a JSON array of component descriptions in the "array" extra,
 * inside a dialog-styled screen. onCreate sets the side padding, wires the close button and parses
 * the array; parsePageJson then turns each element into a view through CompoentViewUtils and
 * appends it to the vertical pageLayout, with spacers above and below. The activity tags the
 * shared CompoentMediaManager as HELP on creation and stops playback on destroy only if that tag
 * is still set, so audio started here ends with the dialog.
 */
package com.welrovex.jdxkcompoents.activity;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Resources;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.welrovex.jdxkcompoents.CompoentMediaManager;
import com.welrovex.jdxkcompoents.R;
import com.welrovex.jdxkcompoents.bean.Text;
import com.welrovex.jdxkcompoents.compoentview.BlankQuestionCompoentView;
import com.welrovex.jdxkcompoents.compoentview.ChatComponentView;
import com.welrovex.jdxkcompoents.compoentview.ImageCompoentView;
import com.welrovex.jdxkcompoents.compoentview.MediaCompoentView;
import com.welrovex.jdxkcompoents.compoentview.TextCompoentView;
import com.welrovex.jdxkcompoents.compoentview.TitleCompoentView;
import com.welrovex.jdxkcompoents.utils.CompoentViewUtils;
import com.welrovex.jdxkcompoents.utils.Util;
import com.welrovex.jdxkcompoents.widget.RatingBar;
import com.support.errors.runtime.handling.internal.util.ErrorLogger;
import com.bluejamesbond.text.style.TextAlignment;
import com.sensorsdata.analytics.android.sdk.SensorsDataAutoTrackHelper;
import com.sensorsdata.analytics.android.sdk.SensorsDataInstrumented;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 帮助弹窗
 *
 */
public class HelpDialogActivity extends Activity {
    /**
     * Vertical container that receives every parsed component, in array order, between a top and a
     * bottom spacer.
     */
    private LinearLayout pageLayout;
    private RelativeLayout contentLayout;
    private Button top, sure;
    private JSONArray jsonArray = null;
    /**
     * Course id from the "courseId" extra (-1 when absent), passed on to the image, voice, chat
     * and blank-question builders.
     */
    private long courseId;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_dialog_help);
        // Marks the media manager as owned by this help screen; onDestroy checks this tag before
        // stopping playback.
        CompoentMediaManager.getInstance().setTag(CompoentMediaManager.MEDIA.HELP);
        contentLayout = (RelativeLayout) findViewById(R.id.layout_content);
        // Horizontal padding per side is 14.7% of the screen width split in two: on a 1080 px wide
        // screen, 1080 * 0.147 / 2 = 79.38, truncated to 79 px on each side.
        int padding = (int) (Util.getScreenWidthAndSizeInPx()[0] * 0.14700001f / 2.0f);
        contentLayout.setPadding(padding, contentLayout.getPaddingTop(), padding, contentLayout.getPaddingBottom());
        Intent intent = getIntent();
        String str = intent.getStringExtra("array");
        courseId = intent.getLongExtra("courseId", -1);
        pageLayout = (LinearLayout) findViewById(R.id.layout);
        top = (Button) findViewById(R.id.top);
        top.setText(getResources().getString(R.string.exercise_help));
        sure = (Button) findViewById(R.id.bottom);
        sure.setOnClickListener(new View.OnClickListener() {
            @Override
            @SensorsDataInstrumented
            public void onClick(View view) {
                finish();
                overridePendingTransition(R.anim.anim_no_anim, R.anim.anim_no_anim);
                SensorsDataAutoTrackHelper.trackViewOnClick(view);
            }
        });
        // A null or malformed "array" extra throws here, the exception is only logged, and
        // parsePageJson never runs, so the page stays empty without spacers.
        try {
            jsonArray = new JSONArray(str);
            parsePageJson();
        } catch (Exception e) {
            ErrorLogger.log(e);
        }
    }

    @Override
    protected void onDestroy() {
        // Stops playback only if no other screen has retagged the shared manager since onCreate,
        // so media that another screen started is left running.
        if (CompoentMediaManager.getInstance().getTag() == CompoentMediaManager.MEDIA.HELP) {
            CompoentMediaManager.getInstance().stop();
        }
        super.onDestroy();
    }

    /**
     * 解析pageJson
     */
    private void parsePageJson() {
        // Fixed-height top spacer; because it is added before the loop, childCount is at least 1
        // for every element below.
        View view = new View(this);
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, (int) getResources().getDimension(R.dimen.scrollview_vertical_margin));
        pageLayout.addView(view, params);//顶部边距
        JSONObject jsonObject;
        try {
            // Per-element failures from missing resources or bad JSON are logged inside the loop
            // and parsing moves on; any other exception ends the loop at the outer catch, but the
            // bottom spacer is still added.
            for (int i = 0; i < jsonArray.length(); i++) {
                // 单个组件解析失败时记录错误并继续下一个
                try {
                    params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                    int childCount = pageLayout.getChildCount();
                    // With the top spacer already present, childCount is never 0 here, so every
                    // component gets the layout_topmargin gap above it.
                    params.topMargin = childCount == 0 ? 0 : (int) getResources().getDimension(R.dimen.layout_topmargin);
                    jsonObject = jsonArray.getJSONObject(i);
                    String type = jsonObject.getString("type");
                    if (type.equals("title")) {//标题
                        TitleCompoentView titleView = CompoentViewUtils.getTitleView(this, jsonObject);
                        if (titleView != null) {
                            titleView.setLayoutParams(params);
                            pageLayout.addView(titleView);
                        }
                    } else if (type.equals("star")) {//星星
                        RatingBar starView = CompoentViewUtils.getStarView(this, jsonObject);
                        if (starView != null) {
                            params.width = LinearLayout.LayoutParams.WRAP_CONTENT;
                            pageLayout.addView(starView, params);
                        }
                    } else if (type.equals("image")) {//图片
                        ImageCompoentView imageView = CompoentViewUtils.getImageView(this, jsonObject, 1, courseId, -1);
                        if (imageView != null) {
                            params.width = LinearLayout.LayoutParams.MATCH_PARENT;
                            imageView.setLayoutParams(params);
                            pageLayout.addView(imageView);
                        }
                    } else if (type.equals("voice")) {//音频
                        MediaCompoentView voiceView = CompoentViewUtils.getVoiceView(this, jsonObject, courseId);
                        if (voiceView != null) {
                            voiceView.setLayoutParams(params);
                            pageLayout.addView(voiceView);
                            // Keeps a reference to the voice view on the container under
                            // voice_tag; with several voice elements, the last one added replaces
                            // earlier ones.
                            pageLayout.setTag(R.id.voice_tag, voiceView);
                        }
                    } else if (type.equals("text")) {//文字
                        // A "text" element holds a "data" array of fragments; each becomes its own
                        // full-width view, and a spacer goes between neighbouring fragments.
                        try {
                            JSONArray tempArray = jsonObject.getJSONArray("data");
                            for (int j = 0; j < tempArray.length(); j++) {
                                JSONObject tempObject = tempArray.getJSONObject(j);
                                TextCompoentView textView = CompoentViewUtils.getTextView(this, tempObject);
                                if (textView != null) {
                                    params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                                    if (j == 0) {
                                        // childCount is at least 1 here, so the first fragment
                                        // gets a top margin of 0; later fragments also keep the
                                        // default 0.
                                        params.topMargin = childCount == 0 ? (int) getResources().getDimension(R.dimen.layout_topmargin) : 0;
                                    }
                                    textView.setLayoutParams(params);
                                    pageLayout.addView(textView);
                                }
                                // Gap height after each fragment but the last: the next fragment's
                                // font size is averaged with this view's multiplier, or this
                                // multiplier is used alone when that size is not positive. With
                                // size 20 and multiplier 16, (20 + 16) / 2 = 18, and the spacer is
                                // (int)(18 * 0.8) = 14 px tall.
                                if (j != tempArray.length() - 1) {
                                    float size = CompoentViewUtils.getTextFragmentFontsize(tempArray.getJSONObject(j + 1));
                                    float multiplier = size > 0 ? (size + textView.getMultiplier()) / 2 : textView.getMultiplier();
                                    View tempView = new View(this);
                                    FrameLayout.LayoutParams parama = new FrameLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, (int) (multiplier * 0.8f));
                                    tempView.setLayoutParams(parama);
                                    pageLayout.addView(tempView, parama);
                                }
                            }
                        } catch (Exception e) {
                            ErrorLogger.log(e);
                            ArrayList<Text> contents = new ArrayList<>();
                            TextCompoentView view3 = new TextCompoentView(this, contents, TextAlignment.CENTER);
                            params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                            params.topMargin = childCount == 0 ? 0 : (int) getResources().getDimension(R.dimen.layout_topmargin);
                            params.leftMargin = (int) getResources().getDimension(R.dimen.chat_loading_width);
                            params.rightMargin = (int) getResources().getDimension(R.dimen.chat_loading_width);
                            pageLayout.addView(view3, params);
                        }
                    } else if (type.equals("rectangle")) {//矩形
                        try {
                            // A missing "text_align" key throws JSONException, which is ignored so
                            // align stays empty and falls back to "center"; a missing "text" key
                            // drops the whole rectangle.
                            String align = "";
                            try {
                                align = jsonObject.getString("text_align");
                            } catch (JSONException e) {
                            }
                            if (align == null || align.length() <= 0) {
                                align = "center";
                            }
                            TextView textView = CompoentViewUtils.getRectangleTextView(HelpDialogActivity.this, jsonObject.getString("text"), align);
                            params.width = LinearLayout.LayoutParams.MATCH_PARENT;
                            textView.setLayoutParams(params);
                            pageLayout.addView(textView);
                        } catch (JSONException e) {
                            ErrorLogger.log(e);
                        }
                    } else if (type.equals("circle")) {//园
                        try {
                            View view2 = CompoentViewUtils.getCircleTextView(HelpDialogActivity.this, jsonObject.getString("text"));
                            view2.setLayoutParams(params);
                            pageLayout.addView(view2);
                        } catch (JSONException e) {
                            ErrorLogger.log(e);
                        }
                    } else if (type.equals("dialog")) {
                        ChatComponentView chatView = CompoentViewUtils.getChatView(HelpDialogActivity.this, jsonObject, courseId, -1);
                        if (chatView != null) {
                            params.width = LinearLayout.LayoutParams.MATCH_PARENT;
                            params.height = LinearLayout.LayoutParams.WRAP_CONTENT;
                            chatView.setLayoutParams(params);
                            pageLayout.addView(chatView);
                        }
                    } else if (type.equals("question")) {

                    } else if (type.equals("blank_question")) {
                        BlankQuestionCompoentView blankCompoentView = CompoentViewUtils.getBlankCompoentView(HelpDialogActivity.this, jsonObject, 0, courseId, null);
                        if (blankCompoentView != null) {
                            params.width = LinearLayout.LayoutParams.MATCH_PARENT;
                            params.height = LinearLayout.LayoutParams.WRAP_CONTENT;
                            blankCompoentView.setLayoutParams(params);
                            pageLayout.addView(blankCompoentView);
                        }
                    }
                } catch (Resources.NotFoundException e) {
                    ErrorLogger.log(e);
                } catch (JSONException e) {
                    ErrorLogger.log(e);
                }
            }
        } catch (Exception e) {
            ErrorLogger.log(e);
        }
        // Bottom spacer with the same height as the top one, added whether or not parsing
        // finished.
        view = new View(this);
        params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, (int) getResources().getDimension(R.dimen.scrollview_vertical_margin));
        pageLayout.addView(view, params);//底部边距
    }

}
