/*
 * Shows a feedback dialog built from a JSON array of page components. A right or wrong banner can
 * come first, and the user's blank answers can come last. onCreate reads the extras, sets up the
 * banner and buttons, parses the array, and then calls parsePageJson. parsePageJson turns each
 * element into a view by its type field through CompoentViewUtils and appends it to layout between
 * two spacer views. Audio started here is tagged MEDIA.HELP, and onDestroy uses that tag when it
 * stops playback.
 */
package com.welrovex.jdxkcompoents.activity;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Resources;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ImageView.ScaleType;
import android.widget.LinearLayout;
import android.widget.LinearLayout.LayoutParams;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.welrovex.jdxkcompoents.CompoentMediaManager;
import com.welrovex.jdxkcompoents.CompoentMediaManager.MEDIA;
import com.welrovex.jdxkcompoents.CompoentsConfig;
import com.welrovex.jdxkcompoents.R;
import com.welrovex.jdxkcompoents.bean.Text;
import com.welrovex.jdxkcompoents.compoentview.BlankQuestionAnswersView;
import com.welrovex.jdxkcompoents.compoentview.ChatComponentView;
import com.welrovex.jdxkcompoents.compoentview.ImageCompoentView;
import com.welrovex.jdxkcompoents.compoentview.MediaCompoentView;
import com.welrovex.jdxkcompoents.compoentview.TextCompoentView;
import com.welrovex.jdxkcompoents.compoentview.TitleCompoentView;
import com.welrovex.jdxkcompoents.utils.CompoentViewUtils;
import com.welrovex.jdxkcompoents.utils.Util;
import com.welrovex.jdxkcompoents.widget.RatingBar;
import com.google.devtools.build.android.desugar.runtime.ThrowableExtension;
import com.bluejamesbond.text.style.TextAlignment;
import com.sensorsdata.analytics.android.sdk.SensorsDataAutoTrackHelper;
import com.sensorsdata.analytics.android.sdk.SensorsDataInstrumented;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class FeedDialogActivity extends Activity {
    /**
     * Set in onCreate just before parsePageJson; it stays null if the array extra throws
     * JSONException, and parsePageJson is then skipped.
     */
    private JSONArray jsonArray = null;
    private LinearLayout layout;
    private RelativeLayout contentLayout;
    private Button top;
    /**
     * Holds -1 when absent; passed on to the image, voice and chat views.
     */
    private long courseId;
    /**
     * Blank answers from the intent; when non-empty they are shown after all components.
     */
    private String[] answers;
    private boolean isMainPage = true;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_dialog_feed);
        CompoentMediaManager.getInstance().setTag(MEDIA.HELP);
        contentLayout = (RelativeLayout) findViewById(R.id.layout_content);
        // The side padding totals 14.7% of the screen width, split evenly: a 1080 px screen gives
        // (int)(1080 × 0.147 / 2) = 79 px per side.
        int p = (int) (Util.getScreenWidthAndSizeInPx()[0] * 0.14700001f / 2);
        contentLayout.setPadding(p, contentLayout.getPaddingTop(), p, contentLayout.getPaddingBottom());
        Intent intent = getIntent();
        String array = intent.getStringExtra("array");
        courseId = intent.getLongExtra("courseId", -1);
        answers = intent.getStringArrayExtra("answers");
        isMainPage = intent.getBooleanExtra("isMainPage", true);

        layout = (LinearLayout) findViewById(R.id.layout);
        top = (Button) findViewById(R.id.top);
        // The mode extra must be present, since equals is called on it. Only "right" and "wrong"
        // add a banner and title; any other value adds neither.
        String mode = intent.getStringExtra("mode");
        if (mode.equals("right")) {
            LayoutParams params = new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
            top.setText(getResources().getString(R.string.right_feed));
            ImageView imageView = new ImageView(this);
            imageView.setImageDrawable(ContextCompat.getDrawable(CompoentsConfig.getContext(), R.drawable.choice_right_feed));
            imageView.setScaleType(ScaleType.FIT_CENTER);
            imageView.setLayoutParams(params);
            layout.addView(imageView, params);
        } else if (mode.equals("wrong")) {
            LayoutParams params = new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
            top.setText(getResources().getString(R.string.wrong_feed));
            ImageView imageView = new ImageView(this);
            imageView.setImageDrawable(ContextCompat.getDrawable(CompoentsConfig.getContext(), R.drawable.choice_wrong_feed));
            layout.addView(imageView, params);
        }

        // Note mode hides the next button and swaps the bottom bar background, leaving ok as the
        // only button.
        boolean isNote = intent.getBooleanExtra("isNote", false);
        if (isNote) {
            findViewById(R.id.next).setVisibility(View.GONE);
            findViewById(R.id.bottom).setBackgroundDrawable(
                    ContextCompat.getDrawable(CompoentsConfig.getContext(), R.drawable.help_bottom_bg));
        }

        findViewById(R.id.ok).setOnClickListener(new View.OnClickListener() {

            @Override
            @SensorsDataInstrumented
            public void onClick(View v) {
                finish();
                overridePendingTransition(R.anim.anim_no_anim, R.anim.anim_no_anim);
                SensorsDataAutoTrackHelper.trackViewOnClick(v);
            }
        });
        findViewById(R.id.next).setOnClickListener(new View.OnClickListener() {

            @Override
            @SensorsDataInstrumented
            public void onClick(View v) {
                // Result 900 with nextpage=true and the received isMainPage flag; ok closes
                // without setting any result.
                Intent intent = new Intent();
                intent.putExtra("nextpage", true);
                intent.putExtra("isMainPage", isMainPage);

                FeedDialogActivity.this.setResult(900, intent);
                finish();
                overridePendingTransition(R.anim.anim_no_anim, R.anim.anim_no_anim);
                SensorsDataAutoTrackHelper.trackViewOnClick(v);
            }
        });
        // Parsing runs after the banner image was added, so the components appear below it.
        try {
            jsonArray = new JSONArray(array);
            parsePageJson();
        } catch (JSONException e) {
            ThrowableExtension.printStackTrace(e);
        }

    }

    @Override
    protected void onDestroy() {
        // Playback is stopped only if the shared media manager is still tagged HELP; if another
        // screen has retagged it since, its playback keeps running.
        if (CompoentMediaManager.getInstance().getTag() == MEDIA.HELP) {
            CompoentMediaManager.getInstance().stop();
        }
        super.onDestroy();
    }

    /**
     * Appends, in order, a top spacer, one view per array element, the answers view and a bottom
     * spacer.
     */
    private void parsePageJson() {
        View v1 = new View(this);

        LayoutParams v1p = new LayoutParams(LayoutParams.WRAP_CONTENT, (int) getResources().getDimension(R.dimen.scrollview_vertical_margin));
        layout.addView(v1, v1p);

        try {
            // Each element has its own try, so a resource or JSON error is logged and only that
            // element is skipped. Any other exception ends the loop in the outer catch, which also
            // skips the answers view.
            for (int i = 0; i < jsonArray.length(); i++) {
                try {
                    LayoutParams params = new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
                    int len = layout.getChildCount();
                    // The top spacer is already a child, so len is at least 1 here and each
                    // component gets the layout_topmargin gap.
                    if (len == 0) {
                        params.topMargin = 0;
                    } else {
                        params.topMargin = (int) getResources().getDimension(R.dimen.layout_topmargin);
                    }
                    JSONObject cJson = jsonArray.getJSONObject(i);
                    String type = cJson.getString("type");
                    if (type.equals("title")) {

                        TitleCompoentView titleView = CompoentViewUtils.getTitleView(FeedDialogActivity.this, cJson);

                        if (titleView != null) {
                            titleView.setLayoutParams(params);
                            layout.addView(titleView);
                        }
                    } else if (type.equals("star")) {
                        RatingBar starView = CompoentViewUtils.getStarView(FeedDialogActivity.this, cJson);
                        if (starView != null) {
                            params.width = LayoutParams.WRAP_CONTENT;
                            layout.addView(starView, params);
                        }
                    } else if (type.equals("image")) {
                        ImageCompoentView imageView = CompoentViewUtils.getImageView(FeedDialogActivity.this, cJson, 1, courseId, -1);
                        if (imageView != null) {
                            imageView.setLayoutParams(params);
                            layout.addView(imageView);
                        }
                    } else if (type.equals("voice")) {
                        MediaCompoentView view = CompoentViewUtils.getVoiceView(FeedDialogActivity.this, cJson, courseId);
                        // A voice element that yields no view is skipped. The voice view added
                        // last is the one stored on layout under R.id.voice_tag.
                        if (view == null)
                            continue;
                        view.setLayoutParams(params);
                        layout.addView(view);
                        layout.setTag(R.id.voice_tag, view);
                    } else if (type.equals("text")) {
                        try {
                            // This local jsonArray hides the field inside this branch; it holds
                            // the text fragments of one element.
                            JSONArray jsonArray = cJson.getJSONArray("data");
                            for (int k = 0; k < jsonArray.length(); k++) {
                                JSONObject o = jsonArray.getJSONObject(k);
                                TextCompoentView textView = CompoentViewUtils.getTextView(FeedDialogActivity.this, o);
                                if (textView != null) {
                                    // Each fragment becomes its own full-width text view, and only
                                    // the first one takes the top margin.
                                    LinearLayout.LayoutParams textP = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT,
                                            LayoutParams.WRAP_CONTENT);
                                    if (k == 0) {
                                        textP.topMargin = len == 0 ? 0 : (int) getResources().getDimension(R.dimen.layout_topmargin);
                                    }
                                    textView.setLayoutParams(textP);
                                    layout.addView(textView);
                                    // A spacer goes between consecutive fragments but not after
                                    // the last one.
                                    if (k != jsonArray.length() - 1) {
                                        View v = new View(this);
                                        // The gap averages this fragment's multiplier with the
                                        // next fragment's font size, or uses the multiplier alone
                                        // when the next has no size, and then keeps 80%. For
                                        // example, a next size of 30 and a multiplier of 20 give
                                        // (30 + 20) / 2 × 0.8 = 20 px.
                                        float size = CompoentViewUtils.getTextFragmentFontsize(jsonArray.getJSONObject(k + 1));
                                        if (size > 0) {
                                            size = (size + textView.getMultiplier()) / 2;
                                        } else {
                                            size = textView.getMultiplier();
                                        }
                                        FrameLayout.LayoutParams vp1 = new FrameLayout.LayoutParams(LayoutParams.MATCH_PARENT, (int) (size * 0.8f));
                                        v.setLayoutParams(vp1);
                                        layout.addView(v, vp1);
                                    }
                                }
                            }
                        } catch (Exception e) {
                            // If data is missing or a fragment fails, the fragments already added
                            // stay, and an empty centered text view with chat_loading_width side
                            // margins is appended after them.
                            ThrowableExtension.printStackTrace(e);
                            ArrayList<Text> mList = new ArrayList<Text>();
                            TextCompoentView textView = new TextCompoentView(this, mList, TextAlignment.CENTER);
                            LinearLayout.LayoutParams textP = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
                            textP.topMargin = len == 0 ? 0 : (int) getResources().getDimension(R.dimen.layout_topmargin);
                            textP.leftMargin = (int) getResources().getDimension(R.dimen.chat_loading_width);
                            textP.rightMargin = (int) getResources().getDimension(R.dimen.chat_loading_width);
                            layout.addView(textView, textP);
                        }

                    } else if (type.equals("rectangle")) {
                        // text_align falls back to center when the field is absent or empty.
                        String text_align = "";
                        try {
                            text_align = cJson.getString("text_align");
                        } catch (JSONException e) {
                        }
                        try {
                            if (text_align == null || text_align.length() <= 0)
                                text_align = "center";
                            // A missing text field is logged and the element adds no view.
                            TextView text = CompoentViewUtils.getRectangleTextView(FeedDialogActivity.this, cJson.getString("text"), text_align);
                            params.width = LayoutParams.MATCH_PARENT;
                            text.setLayoutParams(params);
                            layout.addView(text);
                        } catch (JSONException e) {
                            ThrowableExtension.printStackTrace(e);
                        }
                    } else if (type.equals("circle")) {
                        try {
                            // A circle element with no text field is logged and skipped in the
                            // same way.
                            View circleText = CompoentViewUtils.getCircleTextView(FeedDialogActivity.this, cJson.getString("text"));
                            circleText.setLayoutParams(params);
                            layout.addView(circleText);
                        } catch (JSONException e) {
                            ThrowableExtension.printStackTrace(e);
                        }
                    } else if (type.equals("dialog")) {
                        // Chat views are stretched to full width, unlike most components, which
                        // wrap their content.
                        ChatComponentView chatView = CompoentViewUtils.getChatView(FeedDialogActivity.this, cJson, courseId, -1);
                        if (chatView != null) {
                            params.width = LayoutParams.MATCH_PARENT;
                            params.height = LayoutParams.WRAP_CONTENT;
                            chatView.setLayoutParams(params);
                            layout.addView(chatView);
                        }

                    } else if (type.equals("question")) {

                    } else if (type.equals("blank_question")) {

                    }
                } catch (Resources.NotFoundException e) {
                    ThrowableExtension.printStackTrace(e);
                } catch (JSONException e) {
                    ThrowableExtension.printStackTrace(e);
                }
            }

            // A null or empty answers array adds nothing. The answers view gets no top margin only
            // when the component array is empty.
            if (answers != null) {
                if (answers.length > 0) {
                    BlankQuestionAnswersView view =
                            CompoentViewUtils.getBlankQuestionAnswersView(FeedDialogActivity.this, answers);
                    LayoutParams params = new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
                    params.topMargin = jsonArray.length() == 0 ? 0 : (int) getResources().getDimension(R.dimen.layout_topmargin);
                    params.width = LayoutParams.MATCH_PARENT;
                    params.height = LayoutParams.WRAP_CONTENT;
                    view.setLayoutParams(params);
                    layout.addView(view);
                }
            }

        } catch (Exception e) {
            ThrowableExtension.printStackTrace(e);
        }
        // The bottom spacer matches the top one and is added even when parsing stopped partway.
        View v = new View(this);
        LayoutParams vp = new LayoutParams(LayoutParams.WRAP_CONTENT, (int) getResources().getDimension(R.dimen.scrollview_vertical_margin));
        layout.addView(v, vp);

    }
}
