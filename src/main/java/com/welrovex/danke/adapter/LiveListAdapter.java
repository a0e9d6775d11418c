/*
 * Binds an array of live sessions to list rows and picks one of three states per row by comparing
 * the corrected current time with the item's start and end times. The states are upcoming (wait
 * tag plus a countdown refreshed every 5 s), ended (end tag, plus a replay button if replay is
 * enabled) and in progress (living tag plus a watch button). Countdown timers live in a
 * SparseArray keyed by the hash code of the row's countdown TextView, so a recycled row cancels
 * its old timer before rebinding. A finished timer calls notifyDataSetChanged, which redraws the
 * row in its next state. Clicks branch on the externally set bought and VIP flags, and a launch
 * only happens when liveType is 2, so the setters must run before users click.
 */
package com.welrovex.danke.adapter;

import android.content.Context;
import android.graphics.Color;
import android.os.CountDownTimer;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.welrovex.danke.R;
import com.welrovex.danke.activity.AliLiveActivity;
import com.welrovex.danke.activity.LiveDetailActivity;
import com.welrovex.danke.net.data.GetLiveDetailData;
import com.welrovex.danke.util.CommonUtils;
import com.welrovex.danke.util.DateUtils;
import com.welrovex.danke.widget.CenteredImageSpan;
import com.welrovex.jdxkcompoents.utils.T;
import com.welrovex.jdxkcompoents.widget.RoundCornerDrawable;
import com.sensorsdata.analytics.android.sdk.SensorsDataAutoTrackHelper;
import com.sensorsdata.analytics.android.sdk.SensorsDataInstrumented;

import java.text.SimpleDateFormat;
import java.util.Date;

public class LiveListAdapter extends BaseAdapter {

    /**
     * Passed unchanged to AliLiveActivity on launch; stays null until setLiveKey is called.
     */
    private String liveKey;

    @Override
    public Object getItem(int position) {
        // Delegates to getLiveItem, so an out-of-range position throws
        // ArrayIndexOutOfBoundsException.
        return getLiveItem(position);
    }

    private Context context;
    /**
     * Must be non-null, because getCount reads its length; setItems ignores null and keeps the
     * previous array.
     */
    private GetLiveDetailData.LiveItem[] items;
    /**
     * One timer per row view, keyed by the countdown TextView's hashCode, so the key follows the
     * recycled view rather than the item position.
     */
    private SparseArray<CountDownTimer> countDownTimers;
    private boolean isBought = false;
    private boolean isVip = false;
    /**
     * Defaults to 1; only the value 2 lets startAliLive and startAliLiveWithTitle open
     * AliLiveActivity.
     */
    private int liveType = 1;
    private long liveId;
    /**
     * Used only by formatTimeRange, which supplies the date part; timeFormat supplies the
     * hour:minute parts.
     */
    private SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd");
    private SimpleDateFormat timeFormat = new SimpleDateFormat("HH:mm");

    public LiveListAdapter(Context context,GetLiveDetailData.LiveItem[] items){
        this.context = context;
        this.items = items;
        countDownTimers = new SparseArray<>();
    }

    @Override
    public int getCount() {
        return items.length;
    }

    public GetLiveDetailData.LiveItem getLiveItem(int position){
        return items[position];
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        ViewHolder viewHolder = null;
        if (convertView == null) {
            convertView = LayoutInflater.from(context).inflate(R.layout.item_live_list, null);
            viewHolder = new ViewHolder();
            viewHolder.rootView = (RelativeLayout) convertView.findViewById(R.id.root);
            viewHolder.titleView = (TextView) convertView.findViewById(R.id.tv_live_title);
            viewHolder.teacherView = (TextView) convertView.findViewById(R.id.tv_teacher);
            viewHolder.timeView = (TextView) convertView.findViewById(R.id.tv_live_time);
            viewHolder.countDownView = (TextView) convertView.findViewById(R.id.tv_count_down);
            viewHolder.countDownLayout = (LinearLayout) convertView.findViewById(R.id.linear_count_down);
            viewHolder.stateView = (TextView) convertView.findViewById(R.id.tv_live_state);
            // The holder is cached as the view tag so recycled rows skip the findViewById lookups.
            convertView.setTag(viewHolder);
        } else {
            viewHolder = (ViewHolder) convertView.getTag();
        }
        final GetLiveDetailData.LiveItem item = items[position];
        // Marked items get a lighter grey title (#999999) instead of the default dark #333333.
        if (item.hasMarked) {
            viewHolder.titleView.setTextColor(Color.parseColor("#999999"));
        } else {
            viewHolder.titleView.setTextColor(Color.parseColor("#333333"));
        }
        viewHolder.teacherView.setText(item.desc);
        viewHolder.timeView.setText(formatTimeRange(item.startTime, item.endTime));
        // The state is chosen once here at bind time; after that, only the countdown timer's
        // onFinish can trigger a rebind.
        long currentTime = DateUtils.getCorrectedTime();
        // A recycled row may still have a running timer for the item it showed before; cancelling
        // it stops that timer from writing the old item's countdown into this view.
        final CountDownTimer countDownTimer = countDownTimers.get(viewHolder.countDownView.hashCode());
        if (countDownTimer != null) {
            countDownTimer.cancel();
        }
        // Clears the previous item's listener, since the ended-without-replay branch wants no
        // click action at all.
        viewHolder.rootView.setOnClickListener(null);
        SpannableStringBuilder stringBuilder = new SpannableStringBuilder();
        // The placeholder text is only there to be covered by an image span of the same length:
        // lenth is 9, then a space is added, so the title starts at index 10.
        stringBuilder.append("livestate");

        int lenth = stringBuilder.length();
        stringBuilder.append(" ");
        stringBuilder.append(item.title);

        // Upcoming state. For example, if startTime is 90 minutes ahead, timeLeft is 5,400,000 ms
        // and the countdown shows that span.
        if (currentTime < item.startTime) {
            stringBuilder.setSpan(new CenteredImageSpan(parent.getContext(), R.drawable.live_tag_wait), 0, lenth, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            long timeLeft = item.startTime - currentTime;
            viewHolder.stateView.setVisibility(View.GONE);
            viewHolder.countDownLayout.setVisibility(View.VISIBLE);
            viewHolder.countDownView.setText(DateUtils.formatDaysHoursMinutes(timeLeft));
            final ViewHolder finalViewHolder = viewHolder;
            // Ticks every 5000 ms. onTick recomputes the remaining time from the corrected clock
            // instead of using millisUntilFinished, so it matches the comparison made in getView.
            CountDownTimer countDownTimer1 = new CountDownTimer(timeLeft, 5000) {
                @Override
                public void onTick(long millisUntilFinished) {
                    finalViewHolder.countDownView.setText(DateUtils.formatDaysHoursMinutes(item.startTime - DateUtils.getCorrectedTime()));
                }

                @Override
                public void onFinish() {
                    // When the countdown ends, the list is rebound, so this row re-evaluates the
                    // time and moves to the in-progress state.
                    LiveListAdapter.this.notifyDataSetChanged();
                }
            };
            countDownTimer1.start();

            // put replaces any entry under the same view key, so each row view holds at most one
            // tracked timer.
            countDownTimers.put(viewHolder.countDownView.hashCode(), countDownTimer1);

            viewHolder.rootView.setOnClickListener(new View.OnClickListener() {
                @Override
                @SensorsDataInstrumented
                public void onClick(View v) {
                    // Launching is allowed from 10 minutes before the start: 10*60*1000 = 600,000
                    // ms. For a start at 20:00, a click at 19:51 passes and a click at 19:49 goes
                    // to unionOrder(false).
                    if (DateUtils.getCorrectedTime() >= item.startTime - 10 * 60 * 1000) {
                        // Bought takes precedence over VIP. A VIP without a purchase goes through
                        // unionOrderAndStartLive, but only when the context is a
                        // LiveDetailActivity.
                        if (isBought || isVip) {
                            if (isBought) {
                                startAliLive(item, position);
                            } else {
                                if (context instanceof LiveDetailActivity) {
                                    ((LiveDetailActivity) context).unionOrderAndStartLive(item, position);
                                }
                            }
                        } else {
                            // Neither bought nor VIP: shows a short toast prompting the user to
                            // buy the course.
                            T.showShort(context, "请先购买直播课");
                        }
                    } else {
                        //尚未到开播前10分钟
                        ((LiveDetailActivity) context).unionOrder(false);
                    }
                    // Reports the click to the SensorsData auto-track helper after every branch
                    // has been handled.
                    SensorsDataAutoTrackHelper.trackViewOnClick(v);
                }
            });

        } else if (currentTime > item.endTime) {
            // Ended state applies only when the current time is strictly past endTime. A current
            // time equal to endTime falls through to the in-progress branch.
            stringBuilder.setSpan(new CenteredImageSpan(parent.getContext(), R.drawable.live_tag_end), 0, lenth, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            viewHolder.stateView.setVisibility(View.VISIBLE);
            viewHolder.stateView.setTextColor(parent.getContext().getResources().getColor(R.color.selected));
            // The ended state uses a white fill with a 1 dp stroke; the stroke and text share
            // R.color.selected, as set just above.
            RoundCornerDrawable roundCornerDrawable = new RoundCornerDrawable(Color.WHITE);
            roundCornerDrawable.setStrokeColor(parent.getContext().getResources().getColor(R.color.selected));
            roundCornerDrawable.setStrokeWidth(CommonUtils.dpToPx(1.0F));
            viewHolder.stateView.setBackgroundDrawable(roundCornerDrawable);
            viewHolder.countDownLayout.setVisibility(View.GONE);
            // Replay is offered only when enableReplay is set, and it launches through
            // startAliLiveWithTitle rather than startAliLive.
            if (item.enableReplay) {
                viewHolder.stateView.setVisibility(View.VISIBLE);
                viewHolder.stateView.setText("观看回放");
                viewHolder.rootView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    @SensorsDataInstrumented
                    public void onClick(View v) {
                        if (isBought || isVip) {
                            if (isBought) {
                                startAliLiveWithTitle(item.title, position);
                            } else {
                                if (context instanceof LiveDetailActivity) {
                                    ((LiveDetailActivity) context).unionOrderAndStartLive(item, position);
                                }
                            }
                        } else {
                            T.showShort(context, "请先购买直播课");
                        }
                        SensorsDataAutoTrackHelper.trackViewOnClick(v);
                    }
                });
            } else {
                // INVISIBLE keeps the state view's space in the layout, so the row keeps its
                // width, unlike GONE.
                viewHolder.stateView.setVisibility(View.INVISIBLE);
                viewHolder.rootView.setOnClickListener(null);
            }
        } else {
            // In-progress state: a filled R.color.selected background with white text, which is
            // the inverse of the ended style.
            RoundCornerDrawable roundCornerDrawable = new RoundCornerDrawable(parent.getContext().getResources().getColor(R.color.selected));
            viewHolder.stateView.setBackgroundDrawable(roundCornerDrawable);
            stringBuilder.setSpan(new CenteredImageSpan(parent.getContext(), R.drawable.live_tag_living), 0, lenth, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            viewHolder.stateView.setVisibility(View.VISIBLE);
            viewHolder.stateView.setTextColor(Color.WHITE);
            viewHolder.countDownLayout.setVisibility(View.GONE);
            viewHolder.stateView.setText("观看直播");
            viewHolder.rootView.setOnClickListener(new View.OnClickListener() {
                @Override
                @SensorsDataInstrumented
                public void onClick(View v) {
                    if (isBought || isVip) {
                        if (isBought) {
                            startAliLive(item, position);
                        } else {
                            if (context instanceof LiveDetailActivity) {
                                ((LiveDetailActivity) context).unionOrderAndStartLive(item, position);
                            }
                        }
                    } else {
                        T.showShort(context, "请先购买直播课");
                    }
                    SensorsDataAutoTrackHelper.trackViewOnClick(v);
                }
            });
        }
        // The title is set last, because each branch first attaches its own tag image span to the
        // placeholder.
        viewHolder.titleView.setText(stringBuilder);
        return convertView;
    }

    /**
     * Cancels every timer still held in the map; the entries themselves stay in place.
     */
    public void cancelAllCountDowns() {
        if (countDownTimers == null) {
            return;
        }
        int size = countDownTimers.size();
        for (int i = 0; i < size; i++) {
            int keyAt = countDownTimers.keyAt(i);
            CountDownTimer countDownTimer = countDownTimers.get(keyAt);
            if (countDownTimer != null) {
                countDownTimer.cancel();
            }
        }
    }

    private String formatTimeRange(long startTime, long endTime) {
        // Produces "yyyy-MM-dd HH:mm-HH:mm" in the default time zone. The date is taken from
        // startTime only, so the end is shown as a time alone.
        return dateFormat.format(new Date(startTime)) + " " + timeFormat.format(new Date(startTime)) + "-" + timeFormat.format(new Date(endTime));
    }

    public void setItems(GetLiveDetailData.LiveItem[] items) {
        if (items != null) {
            this.items = items;
            notifyDataSetChanged();
        }
    }


    public void setBought(boolean bought) {
        isBought = bought;
    }

    public void setVip(boolean vip) {
        isVip = vip;
    }

    /**
     * Launches only when liveType is 2; for any other type, a bought user's click does nothing
     * here.
     */
    private void startAliLive(GetLiveDetailData.LiveItem item, int position) {
        if (liveType == 2) {
            AliLiveActivity.actionToAliLiveActivity(context, liveId, position, liveKey, item.title);
        }
    }

    public void setLiveType(int liveType) {
        this.liveType = liveType;
    }

    /**
     * Same as startAliLive, but takes the title directly; the replay click uses it.
     */
    private void startAliLiveWithTitle(String title, int position) {
        if (liveType == 2) {
            AliLiveActivity.actionToAliLiveActivity(context, liveId, position, liveKey, title);
        }
    }

    public void setLiveId(long liveId) {
        this.liveId = liveId;
    }

    public void setLiveKey(String liveKey) {
        this.liveKey = liveKey;
    }

    /**
     * Holds the row's views; each row view gets one holder, created on inflation.
     */
    private class ViewHolder {
        private RelativeLayout rootView;
        private TextView titleView;
        private TextView teacherView;
        private TextView timeView;
        private TextView countDownView;
        private LinearLayout countDownLayout;
        private TextView stateView;
    }

}
