/*
 * Renders study-history entries in a list grouped by calendar day. A row shows a date header only
 * when its creation day differs from the previous item's, and a tap opens the screen or player
 * that matches the item's targetType. refreshDividers computes each item's showDiv flag from the
 * whole list, and getView reads that flag to show or hide the row's dividers, so it should run
 * after the items change. Rows reuse convertView with a StudyRecordHolder kept in its tag.
 */
package com.welrovex.danke.adapter;

import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.support.v4.view.ViewCompat;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.welrovex.danke.R;
import com.welrovex.danke.activity.AliLiveActivity;
import com.welrovex.danke.activity.BrowseActivity;
import com.welrovex.danke.activity.RecommendActivity;
import com.welrovex.danke.activity.StudyAudioVideoActivity;
import com.welrovex.danke.activity.VideoDetailV2Activity;
import com.welrovex.danke.base.ItemListAdapter;
import com.welrovex.danke.bean.MusicInfo;
import com.welrovex.danke.net.data.GetStudyRecordListData;
import com.welrovex.danke.util.CommonUtils;
import com.welrovex.danke.util.DateUtils;
import com.welrovex.danke.widget.audio.AudioServiceClient;
import com.welrovex.jdxkcompoents.utils.EmptyUtils;
import com.welrovex.jdxkcompoents.widget.RoundCornerDrawable;
import com.sensorsdata.analytics.android.sdk.SensorsDataAutoTrackHelper;
import com.sensorsdata.analytics.android.sdk.SensorsDataInstrumented;

import java.util.ArrayList;
import java.util.List;

/**
 * des:学习记录适配器
 */
public class StudyRecordAdapter extends ItemListAdapter<GetStudyRecordListData.StudyRecordListData.StudyRecordDataBean>{

    /**
     * Binds one record: date header and spacing from comparison with the previous item, dividers
     * from showDiv, and the play or look control from whether audio content exists.
     */
    @Override
    public View getView(int position, View convertView, final ViewGroup parent) {
        StudyRecordHolder holder = null;
        // A recycled view already has its holder in the tag and its backgrounds set, so only
        // per-item state is rebound below.
        if (convertView != null){
            holder = (StudyRecordHolder) convertView.getTag();
        } else {
            convertView = View.inflate(parent.getContext(), R.layout.study_record_item, null);
            holder = new StudyRecordHolder(convertView);

            //设置背景颜色
            RoundCornerDrawable mDrawable =new RoundCornerDrawable(Color.TRANSPARENT);
            // The shadow view gets a 4dp corner and a 20dp shadow width. The content card gets a
            // white 4dp rounded background and the look area a light grey 30dp pill; these are the
            // same for every row.
            mDrawable.setCorner(CommonUtils.dpToPx(4));
            mDrawable.setType(0);
            mDrawable.setShaderWidth(CommonUtils.dpToPx(20));
            holder.shaderView.setBackground(mDrawable);
            GradientDrawable bagDrawable = CommonUtils.createCornerDrawable("#ffffff", 4);
            ViewCompat.setBackground(holder.contentRoot, bagDrawable);
            GradientDrawable bag2Drawable = CommonUtils.createCornerDrawable("#f5f5f5", 30);
            ViewCompat.setBackground(holder.lookRoot, bag2Drawable);

            convertView.setTag(holder);
        }

        // Only the first row shows the top divider.
        if (position == 0){
            holder.topDivider.setVisibility(View.VISIBLE);
        } else {
            holder.topDivider.setVisibility(View.GONE);
        }

        final GetStudyRecordListData.StudyRecordListData.StudyRecordDataBean item = getItem(position);
        // At position 0 this asks for index -1; the isNotEmpty check below decides whether there
        // is a previous item.
        GetStudyRecordListData.StudyRecordListData.StudyRecordDataBean lastItem = getItem(position - 1);

        FrameLayout.LayoutParams contentParam = (FrameLayout.LayoutParams) holder.contentRoot.getLayoutParams();
        // Days are compared as formatted date strings, so two records made at different times of
        // the same day match and the second hides its header.
        if (EmptyUtils.isNotEmpty(lastItem) && (DateUtils.formatDate(lastItem.createTime, "yyyy年MM月dd日").equalsIgnoreCase(DateUtils.formatDate(item.createTime, "yyyy年MM月dd日")))){
            holder.timeDescRoot.setVisibility(View.GONE);
            // A row continuing a day sits directly under the previous card. A row starting a new
            // day gets a 20dp top margin and, unless it is the first row, a spacer above its
            // header.
            contentParam.topMargin = 0;
            holder.topDividerSpace.setVisibility(View.GONE);
        } else {
            holder.timeDescRoot.setVisibility(View.VISIBLE);
            contentParam.topMargin = CommonUtils.dpToPx(20);
            if (position == 0){
                holder.topDividerSpace.setVisibility(View.GONE);
            } else {
                holder.topDividerSpace.setVisibility(View.VISIBLE);
            }
        }

        // showDiv is set only by refreshDividers; before that call it keeps whatever value the
        // bean already had. INVISIBLE on the header divider keeps its space.
        if (!item.showDiv){
            holder.bottomDivider.setVisibility(View.GONE);
            holder.timeDescBottomDivider.setVisibility(View.INVISIBLE);
        } else {
            holder.bottomDivider.setVisibility(View.VISIBLE);
            holder.timeDescBottomDivider.setVisibility(View.VISIBLE);
        }

        // Records with audio content show the play control; all others show the text "look" label.
        if (EmptyUtils.isNotEmpty(item.content.audio)){
            holder.audioPlay.setVisibility(View.VISIBLE);
            holder.textLook.setVisibility(View.GONE);
        } else {
            holder.audioPlay.setVisibility(View.GONE);
            holder.textLook.setVisibility(View.VISIBLE);
        }

        // The params object was changed in place above, and setting it back requests a new layout
        // with the new margin.
        holder.contentRoot.setLayoutParams(contentParam);

        holder.contentRoot.setOnClickListener(new View.OnClickListener() {
            @Override
            @SensorsDataInstrumented
            public void onClick(View v) {
                // targetType is matched case-insensitively. AUDIO also needs audio content and
                // then plays that single track as a one-item list. Unmatched types do nothing
                // except tracking.
                if ("AUDIO".equalsIgnoreCase(item.targetType) && EmptyUtils.isNotEmpty(item.content.audio)){
                    ArrayList<MusicInfo> mList = new ArrayList<>(1);
                    mList.add(item.content.audio);
                    AudioServiceClient.playList(mList,0);
                } else if ("LIVE".equalsIgnoreCase(item.targetType)){
                    AliLiveActivity.actionToAliLiveActivity(parent.getContext(),item.content.liveId, item.content.index, item.content.title, item.content.smallTitle);
                } else if ("REC".equalsIgnoreCase(item.targetType)){
                    RecommendActivity.actionToRecommendActivity(parent.getContext(),item.content.recId);
                } else if ("TEXT".equalsIgnoreCase(item.targetType)){
                    // The book flag only changes the descriptive arguments and the final type
                    // passed to BrowseActivity; the ids and titles are the same.
                    if (item.content.book){
                        BrowseActivity.startBrowseActivityByType(parent.getContext(), item.content.courseId, item.content.albumId, item.content.title, item.content.smallTitle, "听好书", "freeBook", "普通课", "BOOK");
                    } else {
                        BrowseActivity.startBrowseActivityByType(parent.getContext(), item.content.courseId, item.content.albumId, item.content.title, item.content.smallTitle, "课程", "openClass", "普通课", "AUDIO");
                    }
                } else if ("VIDEO".equalsIgnoreCase(item.targetType)){
                    VideoDetailV2Activity.startVideoDetailV2Activity(parent.getContext(),item.content.videoId);
                } else if ("MIXED".equalsIgnoreCase(item.targetType)){
                    StudyAudioVideoActivity.startStudyAudioVideoActivity(parent.getContext(),item.content.albumId);
                }
                SensorsDataAutoTrackHelper.trackViewOnClick(v);
            }
        });

        // Today's records get a distinct ring and a "today" prefix before the full date.
        if (DateUtils.isToday(item.createTime)){
            holder.ringView.setBackgroundResource(R.drawable.today_ring);
            holder.timeDesc.setText("今天 | "+ DateUtils.formatDate(item.createTime, "yyyy年MM月dd日"));
        } else {
            holder.ringView.setBackgroundResource(R.drawable.open_class_ring);
            holder.timeDesc.setText(DateUtils.formatDate(item.createTime, "yyyy年MM月dd日"));
        }

        // An empty album title hides its view, so a recycled row never shows a stale title.
        if (EmptyUtils.isEmpty(item.content.title)){
            holder.albumTitle.setVisibility(View.GONE);
        } else {
            holder.albumTitle.setVisibility(View.VISIBLE);
            holder.albumTitle.setText(item.content.title);
        }

        holder.courseTitle.setText(item.content.subTitle);
        // Time of day in 12-hour form with an AM/PM marker, shown on every row, including rows
        // whose date header is hidden.
        holder.timeAmPm.setText(DateUtils.formatDate(item.createTime, "hh:mm aa"));

        return convertView;
    }


    /**
     * Marks which items draw dividers: every item before the first record of the last day group
     * gets showDiv true, and that last group gets false. For days A, A, B, B, B, end becomes 2, so
     * items 0 and 1 show dividers and 2 to 4 do not.
     */
    public void refreshDividers() {
        List<GetStudyRecordListData.StudyRecordListData.StudyRecordDataBean> mList = getItems();
        // An empty or null list leaves the flags alone and skips the refresh.
        if (EmptyUtils.isEmpty(mList)) {
            return;
        }
        // end finishes as the index of the last item whose day differs from its predecessor, i.e.
        // where the last day group starts. It stays 0 when all items share one day, so every item
        // gets false.
        int end = 0;
        for (int i = 0; i < mList.size(); i++){
            GetStudyRecordListData.StudyRecordListData.StudyRecordDataBean currentItem = mList.get(i);
            GetStudyRecordListData.StudyRecordListData.StudyRecordDataBean lastItem = null;
            if (i > 0){
                lastItem = mList.get(i - 1);
            }
            // The first item always counts as a group start because it has no previous item.
            if (EmptyUtils.isEmpty(lastItem) || !(DateUtils.formatDate(lastItem.createTime, "yyyy年MM月dd日").equalsIgnoreCase(DateUtils.formatDate(currentItem.createTime, "yyyy年MM月dd日")))){
                end = i;
            }
        }

        for (int j = 0; j < end; j++){
            GetStudyRecordListData.StudyRecordListData.StudyRecordDataBean currentInfo = mList.get(j);
            currentInfo.showDiv = true;
        }

        for (int k = end; k < mList.size(); k++){
            GetStudyRecordListData.StudyRecordListData.StudyRecordDataBean currentInfo = mList.get(k);
            currentInfo.showDiv = false;
        }

        // The whole list is refreshed because any item's flag may have changed.
        notifyDataSetChanged();
    }

    /**
     * Cached views of one row, stored as the convertView tag so that recycled rows skip the
     * lookups.
     */
    public static class StudyRecordHolder{
        public View topDivider;
        public View topDividerSpace;
        public View shaderView;
        public LinearLayout contentRoot;
        public TextView albumTitle;
        public TextView timeAmPm;
        public TextView courseTitle;
        public LinearLayout timeDescRoot;
        public TextView timeDesc;
        public View bottomDivider;
        public View timeDescBottomDivider;
        public FrameLayout lookRoot;
        public View ringView;
        public LinearLayout audioPlay;
        public TextView textLook;

        public StudyRecordHolder(View mView){
            topDivider = mView.findViewById(R.id.sri_top_div);
            topDividerSpace = mView.findViewById(R.id.sri_top_div_space);
            shaderView = mView.findViewById(R.id.sri_shader_drawable);
            contentRoot = (LinearLayout) mView.findViewById(R.id.sri_content_root);
            albumTitle = (TextView) mView.findViewById(R.id.sri_album_title);
            timeAmPm = (TextView) mView.findViewById(R.id.sri_time_ampm);
            courseTitle = (TextView) mView.findViewById(R.id.sri_course_title);
            timeDescRoot = (LinearLayout) mView.findViewById(R.id.sri_time_desc_root);
            timeDesc = (TextView) mView.findViewById(R.id.sri_time_desc);
            bottomDivider = mView.findViewById(R.id.sri_bottom_div);
            timeDescBottomDivider = mView.findViewById(R.id.sri_time_desc_bottom_div);
            lookRoot = (FrameLayout) mView.findViewById(R.id.sri_look_root);
            ringView = mView.findViewById(R.id.sri_ring_drawable);
            audioPlay = (LinearLayout) mView.findViewById(R.id.sri_audio_play);
            textLook = (TextView) mView.findViewById(R.id.sri_text_look);
        }
    }
}
