/*
 * Lists the user's collected items, each with a date label, one or two title lines and an action
 * button. Tapping the button plays the item's audio if it has any, opens the recommendation screen
 * for type REC, and otherwise opens the browse screen for the item's course and album. The rounded
 * button background is built once per inflated row and kept across binds.
 */
package com.welrovex.danke.adapter;

import android.graphics.drawable.GradientDrawable;
import android.support.v4.view.ViewCompat;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.welrovex.danke.R;
import com.welrovex.danke.activity.BrowseActivity;
import com.welrovex.danke.activity.RecommendActivity;
import com.welrovex.danke.base.ItemListAdapter;
import com.welrovex.danke.bean.MusicInfo;
import com.welrovex.danke.net.data.GetCollectListData;
import com.welrovex.danke.util.CommonUtils;
import com.welrovex.danke.util.DateUtils;
import com.welrovex.danke.widget.audio.AudioServiceClient;
import com.welrovex.jdxkcompoents.utils.EmptyUtils;
import com.sensorsdata.analytics.android.sdk.SensorsDataAutoTrackHelper;
import com.sensorsdata.analytics.android.sdk.SensorsDataInstrumented;

import java.util.ArrayList;

public class CollectListAdapter extends ItemListAdapter<GetCollectListData.CollectListData.CollectDataBean> {
    @Override
    public View getView(int position, View convertView, final ViewGroup parent) {
        CollectHolder holder;
        if (convertView != null) {
            holder = (CollectHolder) convertView.getTag();
        } else {
            convertView = View.inflate(parent.getContext(), R.layout.collect_list_item, null);
            holder = new CollectHolder(convertView);
            // The drawable is created only when a row is inflated, so recycled rows keep it
            // without being rebuilt.
            GradientDrawable drawable = CommonUtils.createCornerDrawable("#f5f5f5", 30.0F);
            ViewCompat.setBackground(holder.lookRoot, drawable);
            convertView.setTag(holder);
        }
        final GetCollectListData.CollectListData.CollectDataBean collect = getItem(position);
        GetCollectListData.CollectListData.ContentBean model = collect.item;

        // With no subtitle, the album line is hidden and the course title gets a 15dp top margin;
        // with a subtitle, the margin is 4dp.
        if (TextUtils.isEmpty(model.subtitle)) {
            holder.albumTitleText.setVisibility(View.GONE);
            LinearLayout.LayoutParams courseTitleParams = (LinearLayout.LayoutParams) holder.courseTitleText.getLayoutParams();
            courseTitleParams.topMargin = CommonUtils.dpToPx(15.0F);

        } else {
            holder.albumTitleText.setText(model.subtitle);
            holder.albumTitleText.setVisibility(View.VISIBLE);
            LinearLayout.LayoutParams courseTitleParams = (LinearLayout.LayoutParams) holder.courseTitleText.getLayoutParams();
            courseTitleParams.topMargin = CommonUtils.dpToPx(4.0F);
        }
        holder.courseTitleText.setText(model.title);
        // createTime is in milliseconds. If adding one day (86,400,000 ms) lands on today, the
        // item was collected yesterday; for example, noon yesterday plus 24 hours is noon today.
        if (DateUtils.isToday(collect.createTime)) {
            holder.timeText.setText("今天");
        } else if (DateUtils.isToday(collect.createTime + 1000 * 60 * 60 * 24)) {
            holder.timeText.setText("昨天");
        } else {
            holder.timeText.setText(DateUtils.formatDate(collect.createTime, "yyyy年MM月dd日"));
        }

        // Items with audio show the play layout; all others show the look text.
        if (EmptyUtils.isNotEmpty(collect.item.audio)) {
            holder.audioPlayLayout.setVisibility(View.VISIBLE);
            holder.lookText.setVisibility(View.GONE);
        } else {
            holder.audioPlayLayout.setVisibility(View.GONE);
            holder.lookText.setVisibility(View.VISIBLE);
        }
        holder.lookRoot.setOnClickListener(new View.OnClickListener() {
            @Override
            @SensorsDataInstrumented
            public void onClick(View view) {
                // The audio is checked again at tap time. A one-element list started at index 0
                // plays only this item.
                if (collect.item != null && EmptyUtils.isNotEmpty(collect.item.audio)) {
                    ArrayList<MusicInfo> playList = new ArrayList<MusicInfo>(1);
                    playList.add(collect.item.audio);
                    AudioServiceClient.playList(playList, 0);
                } else if ("REC".equalsIgnoreCase(collect.type)) {
                    // REC items are opened by their recId rather than by course and album.
                    RecommendActivity.actionToRecommendActivity(parent.getContext(), collect.item.recId);
                } else {
                    // Items that have no audio and are not REC open the browse screen with the
                    // course, album and titles plus fixed label arguments.
                    BrowseActivity.startBrowseActivityByType(parent.getContext(), collect.item.courseId, collect.item.albumId, collect.item.title, collect.item.subtitle,
                            "课程", "fromCollect", "普通课", "AUDIO");
                }
                SensorsDataAutoTrackHelper.trackViewOnClick(view);
            }
        });

        return convertView;
    }

    public static class CollectHolder {
        public LinearLayout audioPlayLayout;
        public FrameLayout lookRoot;
        public TextView lookText;
        public TextView timeText;
        public TextView albumTitleText;
        public TextView courseTitleText;

        /**
         * Resolves the row's child views once so they are reused on every bind.
         */
        public CollectHolder(View itemView) {
            audioPlayLayout = (LinearLayout) itemView.findViewById(R.id.cli_audio_play);
            lookRoot = (FrameLayout) itemView.findViewById(R.id.cli_look_root);
            lookText = (TextView) itemView.findViewById(R.id.cli_text_look);
            timeText = (TextView) itemView.findViewById(R.id.cli_time);
            albumTitleText = (TextView) itemView.findViewById(R.id.cli_album_title);
            courseTitleText = (TextView) itemView.findViewById(R.id.cli_course_title);
        }
    }
}
