/*
 * Shows a group-buy panel in one of three forms chosen by setGroupon. If the user has not joined,
 * it shows an offer with price, tips and rules; once the joined group is full, a success panel;
 * otherwise, a progress panel with the members still needed and a countdown. The countdown is a
 * reusable Runnable posted on this view every second, and each tick rechecks that the countdown
 * text is still showing. It stops when the text is hidden or time runs out, and in the second case
 * it notifies the time-end listener. Taps open the rules dialog, the detail dialog, or a web page
 * for the current groupon id.
 */
package com.welrovex.danke.widget;

import android.content.Context;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.TextUtils;
import android.text.style.RelativeSizeSpan;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.welrovex.danke.R;
import com.welrovex.danke.activity.CommonBrowseActivity;
import com.welrovex.danke.util.DateUtils;
import com.welrovex.danke.util.CommonUtils;
import com.welrovex.danke.global.GroupOnDetailDialog;
import com.welrovex.danke.global.GroupOnRuleDialog;
import com.welrovex.danke.global.UserSessionManager;
import com.welrovex.danke.net.data.GetOrderSalesFeatureData;
import com.sensorsdata.analytics.android.sdk.SensorsDataAutoTrackHelper;
import com.sensorsdata.analytics.android.sdk.SensorsDataInstrumented;

public class GroupOnView extends FrameLayout {

    /**
     * Holds the offer and progress forms, while succeedLayout holds the success form; each show
     * method makes one of the two visible and hides the other.
     */
    private FrameLayout detailLayout;
    private FrameLayout succeedLayout;

    private TextView titleText;
    private TextView buttonText;

    private TextView descText;
    private TextView rulesText;
    private TextView lastTimeText;
    private TextView detailText;

    private ImageView triangleIcon;

    private OnGroupOnClickListener clickListener;
    private OnGroupOnTimeEndListener timeEndListener;

    /**
     * Set by setGroupon and read by the click handlers and by each countdown tick, so setGroupon
     * must be called before any tap on the button or the detail text.
     */
    private GetOrderSalesFeatureData.Groupon groupon;

    /**
     * Created once and reused, so removeCallbacks can cancel a tick posted earlier.
     */
    private CountdownTask countdownTask;

    public GroupOnView(Context context) {
        this(context, null);
    }

    public GroupOnView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public GroupOnView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initViews();
    }

    private void initViews() {
        LayoutInflater inflater = LayoutInflater.from(getContext());
        // Inflating with attachToRoot true returns this view, so the lookups below search the
        // inflated children.
        View view = inflater.inflate(R.layout.groupon_view, this, true);
        detailLayout = (FrameLayout) view.findViewById(R.id.groupon_fl_detail);
        succeedLayout = (FrameLayout) view.findViewById(R.id.groupon_fl_succeed);
        titleText = (TextView) view.findViewById(R.id.groupon_tv_title);
        buttonText = (TextView) view.findViewById(R.id.groupon_tv_btn);
        descText = (TextView) view.findViewById(R.id.groupon_tv_desc);
        rulesText = (TextView) view.findViewById(R.id.groupon_tv_rules);
        lastTimeText = (TextView) view.findViewById(R.id.groupon_tv_lasttime);
        detailText = (TextView) view.findViewById(R.id.groupon_tv_detail);
        triangleIcon = (ImageView) view.findViewById(R.id.groupon_iv_triangle);

        rulesText.setOnClickListener(new OnClickListener() {
            @Override
            @SensorsDataInstrumented
            public void onClick(View view) {
                new GroupOnRuleDialog(getContext(), getResources().getString(R.string.collage_rules)).show();
                SensorsDataAutoTrackHelper.trackViewOnClick(view);
            }
        });

        buttonText.setOnClickListener(new OnClickListener() {
            @Override
            @SensorsDataInstrumented
            public void onClick(View view) {
                // A joined user goes to a web page built from UserSessionManager.avatarUrl plus
                // the groupon id. Otherwise the detail dialog opens with clickListener, which this
                // class only passes along.
                if (groupon.hasJoined) {
                    CommonBrowseActivity.startCommonBrowseActivity(getContext(), UserSessionManager.avatarUrl + "groupon" + "?grouponId=" + groupon.grouponId, "");
                } else {
                    new GroupOnDetailDialog(getContext(), groupon, clickListener, false, 0).show();
                }
                SensorsDataAutoTrackHelper.trackViewOnClick(view);
            }
        });

        detailText.setOnClickListener(new OnClickListener() {
            @Override
            @SensorsDataInstrumented
            public void onClick(View view) {
                CommonBrowseActivity.startCommonBrowseActivity(getContext(), UserSessionManager.avatarUrl + "groupon" + "?grouponId=" + groupon.grouponId, "");
                SensorsDataAutoTrackHelper.trackViewOnClick(view);
            }
        });
    }


    /**
     * Picks the form from hasJoined and the member counts. For example, joined with currentCount 5
     * and totalCount 5 shows success, joined with 3 of 5 shows progress, and not joined shows the
     * offer whatever the counts.
     */
    public void setGroupon(GetOrderSalesFeatureData.Groupon groupon) {
        this.groupon = groupon;
        if (groupon.hasJoined) {
            if (groupon.currentCount >= groupon.totalCount) {
                showSucceed();
            } else {
                showGroupProgress();
            }
        } else {
            showDetail();
        }
    }

    /**
     * Hiding detailLayout also ends any running countdown, because the next tick sees that it is
     * not visible and stops reposting.
     */
    private void showSucceed() {
        detailLayout.setVisibility(GONE);
        succeedLayout.setVisibility(VISIBLE);
    }

    private void showDetail() {
        detailLayout.setVisibility(VISIBLE);
        succeedLayout.setVisibility(GONE);

        SpannableStringBuilder builder = new SpannableStringBuilder();
        // Example: with totalCount 3 the title holds the count, the fixed label and the formatted
        // price. The yuan character is then appended and shrunk to 60% by a span that covers only
        // that one character, from start to end.
        builder.append(groupon.totalCount + "人拼团价: " + CommonUtils.formatCentsToYuan((double) groupon.price));
        int start = builder.length();
        builder.append("元");
        int end = builder.length();
        RelativeSizeSpan sizeSpan = new RelativeSizeSpan(0.6f);
        // EXCLUSIVE_EXCLUSIVE keeps text inserted at either edge of the range from taking the
        // smaller size.
        builder.setSpan(sizeSpan, start, end, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        titleText.setText(builder);

        // Empty or null tips hide the description instead of leaving a blank line.
        if (TextUtils.isEmpty(groupon.tips)) {
            descText.setVisibility(GONE);
        } else {
            descText.setVisibility(VISIBLE);
            descText.setText(groupon.tips);
        }

        rulesText.setVisibility(VISIBLE);
        triangleIcon.setVisibility(VISIBLE);
        // Hiding the countdown text here makes any tick still pending from the progress form stop
        // on its next run.
        lastTimeText.setVisibility(GONE);
        buttonText.setText("发起拼团");
    }

    /**
     * Runs once per tick and reposts itself only while this view, detailLayout and the countdown
     * text are all VISIBLE and time remains. Hiding any of them ends the loop without an explicit
     * cancel.
     */
    private void updateCountdown() {
        if (getVisibility() == VISIBLE && detailLayout.getVisibility() == VISIBLE && lastTimeText.getVisibility() == VISIBLE) {
            long now = DateUtils.getCorrectedTime();
            // At zero or below, the text is pinned to all zeros and the listener is called. No
            // repost follows, so the listener fires once per countdown chain.
            if (groupon.limitedTime - now <= 0) {
                lastTimeText.setText("距结束：0 天 0 时 0 分 0 秒");
                if (timeEndListener != null) {
                    timeEndListener.onTimeEnd();
                }
            } else {
                // Reads the remaining time from the corrected clock again rather than reusing now,
                // then queues the next tick 1000 ms later.
                lastTimeText.setText("距结束：" + DateUtils.formatElapsed(groupon.limitedTime - DateUtils.getCorrectedTime()));
                postDelayed(countdownTask, 1000);
            }
        }
    }

    private void showGroupProgress() {
        detailLayout.setVisibility(VISIBLE);
        succeedLayout.setVisibility(GONE);

        // Example: totalCount 5 and currentCount 3 give 2 members still needed.
        titleText.setText("还差" + (groupon.totalCount - groupon.currentCount) + "人成团");

        descText.setVisibility(GONE);
        rulesText.setVisibility(GONE);
        triangleIcon.setVisibility(GONE);

        lastTimeText.setVisibility(VISIBLE);
        // Fills the countdown text at once, so it is not empty or stale during the first second.
        lastTimeText.setText("距结束：" + DateUtils.formatElapsed(groupon.limitedTime - DateUtils.getCorrectedTime()));

        buttonText.setText("拼团详情");

        if (countdownTask == null) {
            countdownTask = new CountdownTask();
        }
        // Cancels any queued tick before posting a new one, so repeated setGroupon calls keep a
        // single countdown chain rather than several.
        removeCallbacks(countdownTask);
        postDelayed(countdownTask, 1000);
    }

    /**
     * Handed to GroupOnDetailDialog; no method of it is called in this class.
     */
    public interface OnGroupOnClickListener {
        void onGroupOnClick();

        void onBuyClick();
    }

    /**
     * Called from updateCountdown when the remaining time reaches zero. It runs on the main
     * thread, since ticks are posted through this view.
     */
    public interface OnGroupOnTimeEndListener {
        void onTimeEnd();
    }

    /**
     * A non-static inner class, so each tick can call updateCountdown on this view.
     */
    private class CountdownTask implements Runnable {

        @Override
        public void run() {
            updateCountdown();
        }
    }

    public void setOnGroupOnClickListener(OnGroupOnClickListener clickListener) {
        this.clickListener = clickListener;
    }

    public void setOnGroupOnTimeEndListener(OnGroupOnTimeEndListener timeEndListener) {
        this.timeEndListener = timeEndListener;
    }
}
