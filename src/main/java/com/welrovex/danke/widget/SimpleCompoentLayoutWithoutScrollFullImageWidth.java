/*
 * Renders an array of course page items as a vertical stack of component views inside a custom
 * scroll view, with images shown at full width. renderPages clears the container and hides the
 * update panel, then addItemViews turns each item's JSON content into one view according to its
 * type. An unknown type reveals the update panel and stops rendering the remaining items. A JSON
 * error in one item is logged and only that item is skipped, while any other exception ends the
 * loop. Video URLs found along the way are collected in videoUrls, and only auto-scroll events are
 * passed on to an outside listener.
 */
package com.welrovex.danke.widget;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.welrovex.danke.R;
import com.welrovex.danke.util.CommonUtils;
import com.welrovex.jdxkcompoents.bean.Course;
import com.welrovex.jdxkcompoents.bean.Text;
import com.welrovex.jdxkcompoents.compoentview.ChatComponentView;
import com.welrovex.jdxkcompoents.compoentview.ComposeCompoentView;
import com.welrovex.jdxkcompoents.compoentview.ImageCompoentView;
import com.welrovex.jdxkcompoents.compoentview.MediaCompoentView;
import com.welrovex.jdxkcompoents.compoentview.TextCompoentView;
import com.welrovex.jdxkcompoents.compoentview.TitleCompoentView;
import com.welrovex.jdxkcompoents.utils.CompoentViewUtils;
import com.welrovex.jdxkcompoents.widget.CustomScorollView;
import com.welrovex.jdxkcompoents.widget.RatingBar;
import com.welrovex.jdxkcompoents.widget.video.JdxkVideoView;
import com.bluejamesbond.text.style.TextAlignment;
import com.support.errors.runtime.handling.internal.util.ErrorLogger;
import com.sensorsdata.analytics.android.sdk.SensorsDataAutoTrackHelper;
import com.sensorsdata.analytics.android.sdk.SensorsDataInstrumented;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SimpleCompoentLayoutWithoutScrollFullImageWidth extends FrameLayout {
    private CustomScorollView.OnScrollListener scrollListener;
    private Context context;
    private FrameLayout contentLayout;
    private LinearLayout layoutContainer;
    private CustomScorollView scrollView;
    private LinearLayout updateLayout;

    public SimpleCompoentLayoutWithoutScrollFullImageWidth(Context context) {
        this(context, null);
    }

    public SimpleCompoentLayoutWithoutScrollFullImageWidth(final Context context, AttributeSet attrs) {
        super(context, attrs);
        this.context = context;
        View view = LayoutInflater.from(context).inflate(R.layout.layout_compoent_simple_without_scroll, this, true);
        scrollView = (CustomScorollView) view.findViewById(R.id.scrollview);
        // Of the scroll callbacks, only onAutoScroll is forwarded. The rest are ignored, and
        // nothing is forwarded while no listener has been set.
        scrollView.setOnScrollListener(new CustomScorollView.OnScrollListener() {
            public void onScroll() {
            }

            @Override
            public void onTop() {

            }

            @Override
            public void onBottom() {

            }

            @Override
            public void onAutoScroll(int l, int t, int oldl, int oldt) {
                if (scrollListener != null)
                    scrollListener.onAutoScroll(l, t, oldl, oldt);
            }
        });
        contentLayout = (FrameLayout) view.findViewById(R.id.content_layout);
        layoutContainer = (LinearLayout) view.findViewById(R.id.layout);
        updateLayout = (LinearLayout) view.findViewById(R.id.update);
        // Being clickable makes this view consume touches, so taps do not fall through to views
        // underneath it.
        setClickable(true);
    }

    private boolean dirty = false;
    /**
     * Holds the last array passed to renderPages.
     */
    private Course.PageItem[] pageItems;

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
    }

    /**
     * Cleared at the start of every render, then filled in page order with the url of each video
     * item.
     */
    public ArrayList<String> videoUrls = new ArrayList<>();

    /**
     * Removing the old views and hiding the update panel first lets the method be called again
     * without duplicating content or leaving a stale update prompt.
     */
    public void renderPages(Course.PageItem[] items) {
        this.pageItems = items;
        layoutContainer.removeAllViews();
        updateLayout.setVisibility(View.GONE);
        addItemViews(pageItems);
    }

    // 用之前，先清理一遍
    private void addItemViews(Course.PageItem[] items) {
        // Catches what the per-item handler does not, such as a null items array or a runtime
        // exception from a view helper. In that case the error is logged and the remaining items
        // are not rendered.
        try {
            videoUrls.clear();
            for (int j = 0; j < items.length; j++) {
                try {
                    // Each item gets fresh params, defaulting to wrap content with 20dp side
                    // margins, and the branches below override these.
                    LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
                    // Counted before this item adds anything, so in the text fallback it tells
                    // whether this is the first child.
                    int childCount = layoutContainer.getChildCount();
                    int marginLeft = CommonUtils.dpToPx(20.0F);
                    int marginRight = CommonUtils.dpToPx(20.0F);
                    params.leftMargin = marginLeft;
                    params.rightMargin = marginRight;
                    // The item's own type takes precedence, and the JSON "type" key is used only
                    // when it is null. getString throws if that key is missing, so such an item is
                    // logged and skipped.
                    String type = items[j].type;
                    final JSONObject itemJson = new JSONObject(items[j].content);
                    if (type == null) {
                        type = itemJson.getString("type");
                    }
                    if (type.equals("title")) {
                        TitleCompoentView titleCompoentView = CompoentViewUtils.getTitleView(context, itemJson);
                        if (titleCompoentView != null) {
                            titleCompoentView.setLayoutParams(params);
                            layoutContainer.addView(titleCompoentView, params);
                        }
                    } else if (type.equals("star")) {
                        // The rating bar keeps its natural width with the default side margins.
                        RatingBar ratingBar = CompoentViewUtils.getStarView(context, itemJson);
                        if (ratingBar != null) {
                            params.width = LayoutParams.WRAP_CONTENT;
                            layoutContainer.addView(ratingBar, params);
                        }
                    } else if (type.equals("image")) {
                        ImageCompoentView icv = CompoentViewUtils.getImageView(context, itemJson, 6,
                                -1, -1, null);
                        if (icv != null) {
                            // Image items span the full width with no side margins, unlike most
                            // other types.
                            params.width = LayoutParams.MATCH_PARENT;
                            params.leftMargin = 0;
                            params.rightMargin = 0;
                            icv.setLayoutParams(params);
                            layoutContainer.addView(icv);
                        }
                    } else if (type.equals("img_link")) {
                        ImageCompoentView imageLinkView = CompoentViewUtils.getImageLinkView(context, itemJson, 6,
                                -1, -1, null);
                        // On tap, navigation uses targetId and targetType from the item JSON, and
                        // the map carries targetType as "title" along with targetName. optString
                        // and optLong give "" and 0 for missing keys.
                        if (imageLinkView != null) imageLinkView.setOnClickListener(new OnClickListener() {
                            @Override
                            @SensorsDataInstrumented
                            public void onClick(View v) {
                                HashMap<String, Object> map = new HashMap<>();
                                map.put("title", itemJson.optString("targetType"));
                                map.put("targetName", itemJson.optString("targetName"));
                                CommonUtils.navigateByType(context, itemJson.optLong("targetId"), itemJson.optString("targetType"), map);
                                SensorsDataAutoTrackHelper.trackViewOnClick(v);
                            }
                        });

                        if (imageLinkView != null) {
                            params.width = LayoutParams.MATCH_PARENT;
                            params.leftMargin = 0;
                            params.rightMargin = 0;
                            imageLinkView.setLayoutParams(params);
                            layoutContainer.addView(imageLinkView);
                        }
                    } else if (type.equals("video")) {
                        JdxkVideoView jdxkVideo = new JdxkVideoView(context);
                        if (jdxkVideo != null) {
                            // Video size is screen width minus 40dp, with a 16:9 height under
                            // integer division. For example, a 1080px screen at density 3 gives
                            // 1080 - 120 = 960px wide and 960 * 9 / 16 = 540px high.
                            params.width = CommonUtils.getScreenSize()[0] - CommonUtils.dpToPx(20.0F * 2);
                            params.height = params.width * 9 / 16;
                            params.topMargin = CommonUtils.dpToPx(10.0F);
                            params.bottomMargin = CommonUtils.dpToPx(10.0F);
                            jdxkVideo.setLayoutParams(params);
                            layoutContainer.addView(jdxkVideo);
                            // The url is added to videoUrls before previewUrl is read. getString
                            // throws JSONException for either missing key, and the per-item catch
                            // below logs it.
                            String videoUrl = itemJson.getString("url");
                            videoUrls.add(videoUrl);

                            jdxkVideo.assembleVideo(videoUrl, 0, itemJson.getString("previewUrl"));
                        }
                    } else if (type.equals("voice")) {
                        MediaCompoentView voiceView = CompoentViewUtils.getVoiceView(context, itemJson, -1);
                        if (voiceView != null) {
                            params.topMargin = CommonUtils.dpToPx(10.0F);
                            params.bottomMargin = CommonUtils.dpToPx(10.0F);
                            voiceView.setLayoutParams(params);
                            layoutContainer.addView(voiceView);
                            // The container's voice tag points at this voice view, so with several
                            // voice items the last one added is kept.
                            layoutContainer.setTag(R.id.voice_tag, voiceView);
                        }
                    } else if (type.equals("text")) {
                        try {
                            // Each entry of "data" becomes a full-width text view with 20dp
                            // horizontal padding instead of margins.
                            JSONArray datas = itemJson.getJSONArray("data");
                            for (int i = 0; i < datas.length(); i++) {
                                JSONObject item = datas.getJSONObject(i);
                                TextCompoentView textCompoent = CompoentViewUtils.getTextView(context, item);
                                if (textCompoent != null) {
                                    FrameLayout.LayoutParams textParams = new FrameLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
                                    textCompoent.setLayoutParams(textParams);
                                    int padding = CommonUtils.dpToPx(20.0F);
                                    textCompoent.setPadding(padding, 0, padding, 0);
                                    layoutContainer.addView(textCompoent, textParams);
                                    // 如果不是最后一項，就做一個bottom_magin
                                    if (i != datas.length() - 1) {
                                        // The spacer height is 0.8 times the average of the next
                                        // fragment's font size and this view's multiplier, or 0.8
                                        // times this multiplier alone when the next size is not
                                        // positive. For example, sizes 40 and 30 give (40 + 30) /
                                        // 2 * 0.8 = 28px after the int cast.
                                        float fontMultipliter = CompoentViewUtils.getTextFragmentFontsize(datas.getJSONObject(i + 1));
                                        if (fontMultipliter > 0) {
                                            fontMultipliter = (fontMultipliter + textCompoent.getMultiplier()) / 2;
                                        } else {
                                            fontMultipliter = textCompoent.getMultiplier();
                                        }
                                        // No spacer follows the last entry, so the block ends
                                        // flush with the next item.
                                        View divider = new View(context);
                                        FrameLayout.LayoutParams textTitleParam = new FrameLayout.LayoutParams(
                                                LayoutParams.MATCH_PARENT, (int) ((fontMultipliter) * 0.8f));
                                        divider.setLayoutParams(textTitleParam);
                                        layoutContainer.addView(divider, textTitleParam);
                                    }
                                }
                            }
                        } catch (Exception e) {
                            // On any failure in the text block, entries already added stay, and an
                            // empty centred text view is appended in their place.
                            ErrorLogger.log(e);
                            ArrayList<Text> texts = new ArrayList<>();
                            TextCompoentView textCompoentView = new TextCompoentView(context, texts, com.bluejamesbond.text.style.TextAlignment.CENTER);

                            FrameLayout.LayoutParams textParams = new FrameLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
                            // The first child gets no top margin, and later ones use the
                            // layout_topmargin dimension.
                            textParams.topMargin = childCount == 0 ? 0 : (int) getResources().getDimension(R.dimen.layout_topmargin);
                            textParams.leftMargin = CommonUtils.dpToPx(20.0F);
                            textParams.rightMargin = CommonUtils.dpToPx(20.0F);
                            layoutContainer.addView(textCompoentView, textParams);
                        }

                    } else if (type.equals("rectangle")) {
                        try {
                            String textAlgin = "";
                            // text_align is optional, so its JSONException is swallowed. A missing
                            // or empty value falls back to "center".
                            try {
                                textAlgin = itemJson.getString("text_align");
                            } catch (JSONException e) {

                            }

                            if (null == textAlgin || textAlgin.length() <= 0) {
                                textAlgin = "center";
                            }
                            TextView textCompoentView = CompoentViewUtils.getRectangleTextView(context, itemJson.getString("text"), textAlgin);
                            params.width = LayoutParams.MATCH_PARENT;
                            textCompoentView.setLayoutParams(params);
                            layoutContainer.addView(textCompoentView);
                        } catch (JSONException e) {
                            ErrorLogger.log(e);
                        }
                    } else if (type.equals("circle")) {
                        // "text" is required here, and a missing key goes to the per-item catch.
                        View textCompoentView = CompoentViewUtils.getCircleTextView(context, itemJson.getString("text"));
                        textCompoentView.setLayoutParams(params);
                        layoutContainer.addView(textCompoentView);
                    } else if (type.equals("dialog")) {
                        ChatComponentView chatComponentView = CompoentViewUtils.getChatView(context, itemJson, -1, -1);
                        if (chatComponentView != null) {
                            params.width = LayoutParams.MATCH_PARENT;
                            params.height = LayoutParams.WRAP_CONTENT;
                            chatComponentView.setLayoutParams(params);
                            layoutContainer.addView(chatComponentView);
                        }
                    } else if (type.equals("composing")) {
                        ComposeCompoentView composeView = CompoentViewUtils.getComposeView(context, itemJson, 0, -1, null, null);
                        if (composeView != null) {
                            params.width = LayoutParams.MATCH_PARENT;
                            composeView.setLayoutParams(params);
                            layoutContainer.addView(composeView);
                        }
                    } else {
                        // Items before the unknown type stay rendered, and everything after it is
                        // dropped.
                        showUpdate();
                        return;
                    } // end of else

                } catch (JSONException e) {
                    ErrorLogger.log(e);
                }// end of json

            }
        } catch (Exception e) {
            ErrorLogger.log(e);
        }// end of try
    }// end of method

    /**
     * The footer is a child of the same container, so the next renderPages removes it along with
     * the content.
     */
    public void addTrySpaceFooter() {
        View footer = View.inflate(context, R.layout.study_audio_fragment_space_footer, null);
        layoutContainer.addView(footer);
    }

    /**
     * Makes the update panel visible and sets its button to open a fixed address through an
     * ACTION_VIEW intent. Each call replaces the button's previous listener.
     */
    public void showUpdate() {
        updateLayout.setVisibility(View.VISIBLE);
        findViewById(R.id.button_update).setOnClickListener(new OnClickListener() {
            @Override
            @SensorsDataInstrumented
            public void onClick(View v) {
                Uri uri = Uri.parse("http://touch.example/download/origin");
                Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                getContext().startActivity(intent);
                SensorsDataAutoTrackHelper.trackViewOnClick(v);
            }
        });
    }

    /**
     * The listener receives only onAutoScroll calls.
     */
    public void setScrollListener(CustomScorollView.OnScrollListener scrollListener) {
        this.scrollListener = scrollListener;
    }

    /**
     * Colours the inner content layout, not this view's own background.
     */
    public void setBackColor(int color) {
        contentLayout.setBackgroundColor(color);
    }

    public CustomScorollView getScrollView() {
        return scrollView;
    }
}
