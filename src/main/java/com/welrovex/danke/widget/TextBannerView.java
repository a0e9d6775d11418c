/*
 * A one-line text ticker that cycles through home-page scroll items inside a ViewFlipper. setDatas
 * builds one row per item, strips marker tokens from the text and picks a matching icon.
 * FlipRunnable then advances the flipper on a repeating timer, which runs only while there is more
 * than one item and the view is attached. The running and detached flags keep exactly one timer
 * pending at a time. Tapping the flipper navigates to the target of the row currently shown.
 */
package com.welrovex.danke.widget;

import android.content.Context;
import android.support.annotation.AnimRes;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.ViewFlipper;

import com.welrovex.danke.R;
import com.welrovex.danke.net.data.GetHomePageData;
import com.welrovex.danke.util.CommonUtils;
import com.welrovex.jdxkcompoents.utils.EmptyUtils;
import com.sensorsdata.analytics.android.sdk.SensorsDataAutoTrackHelper;
import com.sensorsdata.analytics.android.sdk.SensorsDataInstrumented;

import java.util.HashMap;
import java.util.List;

public class TextBannerView extends RelativeLayout {
    private ViewFlipper flipper;
    private List<GetHomePageData.HomePageData.ScrollsBean> datas;
    /**
     * Delay before the first flip. Each later flip waits this plus animDuration, 3300 ms by
     * default.
     */
    private int intervalMillis = 3000;
    @AnimRes
    private int inAnim = R.anim.bottom_in;
    @AnimRes
    private int outAnim = R.anim.top_out;
    private int animDuration = 300;
    /**
     * True while flipRunnable is scheduled. startFlipping and stopFlipping check it so the
     * runnable is never posted twice.
     */
    private boolean running;
    /**
     * Set while the view is off the window, so that no flips are scheduled then.
     */
    private boolean detached;
    /**
     * A single instance is kept so removeCallbacks can cancel the pending post.
     */
    private FlipRunnable flipRunnable = new FlipRunnable();
    private OnItemClickListener itemClickListener;

    public TextBannerView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context, attrs, 0);
    }

    public TextBannerView(Context context) {
        this(context, null);
    }

    private void init(final Context context, AttributeSet attrs, int defStyleAttr) {
        flipper = new ViewFlipper(getContext());
        RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
        flipper.setLayoutParams(layoutParams);
        addView(flipper);
        // datas is still null at this point, so this returns without scheduling. Flipping actually
        // starts from setDatas or onAttachedToWindow.
        startFlipping();

        flipper.setOnClickListener(new OnClickListener() {
            @Override
            @SensorsDataInstrumented
            public void onClick(View v) {
                // The displayed child index is also used to index datas, which relies on setDatas
                // adding rows in list order.
                int displayedChild = flipper.getDisplayedChild();
                HashMap<String, Object> map = new HashMap<>();
                map.put("targetName", datas.get(displayedChild).target.targetName);
                String text = datas.get(displayedChild).text;
                // The title is the text after the first "}", so "{HOT}Free class" gives "Free
                // class". Text with no "}" is used whole.
                int index = text.indexOf("}");
                if (index >= 0) {
                    map.put("title", text.substring(index + 1, text.length()));
                } else {
                    map.put("title", datas.get(displayedChild).text);
                }

                CommonUtils.navigateByType(context, datas.get(displayedChild).target.targetId, datas.get(displayedChild).target.targetType,
                        map);
                SensorsDataAutoTrackHelper.trackViewOnClick(v);
            }
        });
    }


    public void stopFlipping() {
        if (running) {
            removeCallbacks(flipRunnable);
            running = false;
        }
    }

    public void startFlipping() {
        // Flipping needs at least two items, no timer already pending, and an attached view.
        if (datas != null && datas.size() > 1 && !running && !detached) {
            running = true;
            postDelayed(flipRunnable, intervalMillis);
        }
    }

    private void setAnimations(@AnimRes int inAnimRes, @AnimRes int outAnimRes) {
        // Fresh animations are loaded for every flip, and both are forced to animDuration.
        Animation animation = AnimationUtils.loadAnimation(getContext(), inAnimRes);
        animation.setDuration(animDuration);
        flipper.setInAnimation(animation);
        Animation outAnimation = AnimationUtils.loadAnimation(getContext(), outAnimRes);
        outAnimation.setDuration(animDuration);
        flipper.setOutAnimation(outAnimation);
    }

    public void setDatas(List<GetHomePageData.HomePageData.ScrollsBean> datas) {
        // A null or empty list is ignored, and the previous rows keep showing.
        if (EmptyUtils.isNotEmpty(datas)) {
            this.datas = datas;
            // The pending flip is cancelled before the rows are cleared, so no flip runs against
            // an emptied flipper.
            stopFlipping();
            flipper.removeAllViews();
            for (int i = 0; i < this.datas.size(); i++) {
                View itemView = LayoutInflater.from(getContext()).inflate(R.layout.item_text_banner, null);

                ImageView icon = (ImageView) itemView.findViewById(R.id.itb_iv_icon);
                TextView text = (TextView) itemView.findViewById(R.id.itb_tv_title);
                TextView action = (TextView) itemView.findViewById(R.id.itb_tv_action);

                String dataStr = this.datas.get(i).text;
                // {HOT} is checked before {NEW}, so text with both keeps the {NEW} token. Any
                // other text loses all braces, for example "{VIP}x" becomes "VIPx", and gets no
                // icon.
                if (dataStr.contains("{HOT}")) {
                    text.setText(dataStr.replace("{HOT}", ""));
                    icon.setImageResource(R.drawable.icon_scrolls_hot);
                    icon.setVisibility(View.VISIBLE);
                } else if (dataStr.contains("{NEW}")) {
                    text.setText(dataStr.replace("{NEW}", ""));
                    icon.setImageResource(R.drawable.icon_scrolls_new);
                    icon.setVisibility(View.VISIBLE);
                } else {
                    text.setText(dataStr.replace("{", "").replace("}", ""));
                    icon.setVisibility(View.GONE);
                }
                // An item with empty targetText hides the action label.
                if (EmptyUtils.isEmpty(this.datas.get(i).targetText)) {
                    action.setText("");
                    action.setVisibility(GONE);
                } else {
                    action.setVisibility(VISIBLE);
                    action.setText(this.datas.get(i).targetText);
                }

                flipper.addView(itemView, i);
            }
            // Restarts the timer only if the new list has more than one item and the view is
            // attached.
            startFlipping();
        }
    }

    public void setItemOnClickListener(OnItemClickListener listener) {
        this.itemClickListener = listener;
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        // detached is set before stopping, so a startFlipping call while off the window does
        // nothing.
        detached = true;
        stopFlipping();
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        // Resumes flipping when the view is attached again, provided the data allows it.
        detached = false;
        startFlipping();
    }

    private class FlipRunnable implements Runnable {
        @Override
        public void run() {
            if (running) {
                setAnimations(inAnim, outAnim);
                // showNext wraps from the last row back to the first. The next post is queued
                // while the animation runs, so the next flip comes intervalMillis after it ends.
                flipper.showNext();
                postDelayed(this, intervalMillis + animDuration);
            } else {
                stopFlipping();
            }
        }
    }

    public interface OnItemClickListener {

    }
}
