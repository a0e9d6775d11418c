/*
 * Lists course groups in a ListView-style adapter, where each row is an expandable section holding
 * a nested, non-scrolling RecyclerView of that group's courses. Each time a row is bound, it gets
 * a new AudioVideoCourseAdapter fed with the current detail response. A course click either shows
 * a "locked until" toast, or starts or toggles playback in audio or video mode according to the
 * host activity's playMode. The row's header flips item.isExpand and animates the
 * ExpandableLayout. The expandIdle flag, shared by all rows, makes each expand or collapse
 * animation update the indicator and divider only once. The parent's context must be a
 * StudyAudioVideoActivity, because its playMode, isTry, playlists and player are read directly.
 */
package com.welrovex.danke.adapter;

import android.support.v7.widget.GridLayoutManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.welrovex.danke.R;
import com.welrovex.danke.activity.StudyAudioVideoActivity;
import com.welrovex.danke.base.BaseRecyclerAdapter;
import com.welrovex.danke.base.ItemListAdapter;
import com.welrovex.danke.net.data.GetVideoAudioDetailData;
import com.welrovex.danke.util.AnalyticsTracker;
import com.welrovex.danke.util.CommonUtils;
import com.welrovex.danke.util.DateUtils;
import com.welrovex.danke.widget.AliLaoYuVideoPlayer;
import com.welrovex.danke.widget.FixRecyclerView;
import com.welrovex.danke.widget.audio.AudioServiceClient;
import com.welrovex.danke.widget.expandablelayout.ExpandableLayout;
import com.welrovex.jdxkcompoents.utils.T;
import com.sensorsdata.analytics.android.sdk.SensorsDataAutoTrackHelper;
import com.sensorsdata.analytics.android.sdk.SensorsDataInstrumented;

public class CourseGroupAdapter extends ItemListAdapter<GetVideoAudioDetailData.CourseGroup> {

    /**
     * Passed to each nested course adapter when a row is bound, so setResponse should run before
     * the list is drawn.
     */
    private GetVideoAudioDetailData.GetVideoAudioDetailResponse response;
    /**
     * Shared by every row. It is true between animations, set false by the first expanding or
     * collapsing update, and set true again once the layout reaches the collapsed or expanded
     * state.
     */
    private boolean expandIdle = true;
    /**
     * When false, every group is forced open and its header is hidden, so it cannot be collapsed.
     */
    private boolean expandable = true;

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        CourseGroupViewHolder mViewHolder = null;
        // A recycled row keeps its holder in the view tag; a new row is inflated and tagged once.
        if (convertView != null) {
            mViewHolder = (CourseGroupViewHolder) convertView.getTag();
        } else {
            convertView = View.inflate(parent.getContext(), R.layout.audio_video_common_item, null);
            mViewHolder = new CourseGroupViewHolder(convertView);
            convertView.setTag(mViewHolder);
        }

        final CourseGroupViewHolder holder = mViewHolder;
        // The first row hides its top divider, so the list does not start with a line.
        if (position==0){
            holder.divide.setVisibility(View.GONE);
        }else{
            holder.divide.setVisibility(View.VISIBLE);
        }

        // The cast throws ClassCastException if the list is hosted by any other context.
        final StudyAudioVideoActivity activity = (StudyAudioVideoActivity) parent.getContext();
        final GetVideoAudioDetailData.CourseGroup item = getItem(position);
        // A new layout manager is made on every bind with vertical scrolling turned off, so the
        // nested list never scrolls on its own inside the outer list.
        final GridLayoutManager manager = new GridLayoutManager(activity, 1, GridLayoutManager.VERTICAL, false) {
            @Override
            public boolean canScrollVertically() {
                return false;
            }
        };

        holder.courseList.setNestedScrollingEnabled(false);
        holder.courseList.setLayoutManager(manager);
        // A fresh adapter on each bind means a recycled row never keeps the courses or click
        // handler of the group it showed before.
        final AudioVideoCourseAdapter adapter = new AudioVideoCourseAdapter(0);
        adapter.setDetailResponse(response);
        holder.courseList.setAdapter(adapter);

        adapter.setItems(item.courses);
        adapter.setOnItemClickListener(new BaseRecyclerAdapter.OnItemClickListener() {
            @Override
            public void onItemClick(int pos, long id) {
                // Ignores positions outside the nested adapter's data, for example -1 from a
                // holder that is no longer bound.
                if (pos < 0 || pos > adapter.getDataCount() - 1) {
                    return;
                }
                GetVideoAudioDetailData.AudioVideoCourse course = (GetVideoAudioDetailData.AudioVideoCourse) adapter.getItem(pos);
                // A locked course only shows a toast with its start date formatted as "MM月dd日";
                // nothing is played.
                if (course.isLocked) {
                    T.showShort(activity, "课程将于" + DateUtils.formatDate(course.startDate, "MM月dd日") + "开课");
                    return;
                }
                // play mode 1 is audio, 0 is video
                if (activity.playMode == 1) {
                    // If this course's audio is already the current track, playback is toggled,
                    // but only when the service queue is not empty. Otherwise, the learn or try
                    // event is tracked and the activity's whole playlist is played from this
                    // course's index.
                    if (CommonUtils.isCurrentAudioPlaying(course.audio.url, course.audio.courseId)) {
                        if (AudioServiceClient.getQueueSize() != 0) {
                            AudioServiceClient.togglePlayback();
                        }
                    } else {
                        AnalyticsTracker.trackCourseLearnOrTry(
                                course.audio.albumId,
                                activity.seriesId,
                                activity.packageId,
                                course.id,
                                course.audio.albumTitle,
                                activity.isTry);
                        AudioServiceClient.playList(activity.musicInfoArrayList,
                                activity.getPlayPos(activity.musicInfoArrayList, course.id));
                    }
                } else if (activity.playMode == 0) {
                    // In video mode, the same video toggles play; a different course is handed to
                    // the activity's videoModePlayLogic.
                    AliLaoYuVideoPlayer player = (AliLaoYuVideoPlayer) activity.top_laoyu_video_mode.getCurrentPlayer();
                    if (CommonUtils.isSameVideo(player, course.videoId, course.id)) {
                        player.togglePlay(false);
                    } else {
                        activity.videoModePlayLogic(course, false);
                    }
                }
            }
        });

        holder.title.setText(item.title);
        // A positive startDate is shown as "yyyy-MM-dd 更新"; zero or a negative value hides the
        // label.
        if (item.startDate > 0) {
            holder.startDate.setText(DateUtils.formatDate(item.startDate, "yyyy-MM-dd") + " 更新");
            holder.startDate.setVisibility(View.VISIBLE);
        } else {
            holder.startDate.setVisibility(View.GONE);
        }
        // There are three cases. When not expandable, the group is forced open with no header. In
        // trial mode, the header shows without an indicator, the group is forced open and the
        // bottom divider is shown. Otherwise, the indicator is at 0° when open or 180° when
        // closed, and the bottom divider is shown only when open. The first two cases write
        // isExpand back into the item.
        if (!expandable) {
            item.isExpand = true;
            holder.header.setVisibility(View.GONE);
        } else if (activity.isTry) {
            holder.header.setVisibility(View.VISIBLE);
            holder.indicator.setVisibility(View.INVISIBLE);
            item.isExpand = true;
            holder.divideBottom.setVisibility(View.VISIBLE);
        } else {
            holder.header.setVisibility(View.VISIBLE);
            holder.indicator.setVisibility(View.VISIBLE);
            if (item.isExpand) {
                holder.divideBottom.setVisibility(View.VISIBLE);
                holder.indicator.setRotation(0);
            } else {
                holder.divideBottom.setVisibility(View.GONE);
                holder.indicator.setRotation(180);
            }
        }
        // Applied without animation so that a recycled row snaps straight to this item's state.
        setExpanded(item.isExpand, holder.expansion, false);
        // Listeners are attached only in normal mode; trial and non-expandable rows have no
        // working toggle.
        if (!activity.isTry && expandable) {
            holder.expansion.setOnExpansionUpdateListener(new ExpandableLayout.OnExpansionUpdateListener() {
                @Override
                public void onExpansionUpdate(float expansionFraction, int state) {
                    // states: 0 collapsed, 1 collapsing, 2 expanding, 3 expanded
                    if (2 == state) {
                        if (expandIdle) {
                            holder.indicator.setRotation(0);
                            holder.divideBottom.setVisibility(View.VISIBLE);
                            notifyDataSetChanged();
                            expandIdle = false;
                        }
                    } else if (1 == state) {
                        if (expandIdle) {
                            holder.indicator.setRotation(180);
                            holder.divideBottom.setVisibility(View.GONE);
                            expandIdle = false;
                        }
                    } else if (0 == state) {
                        expandIdle = true;
                    } else if (3 == state) {
                        expandIdle = true;
                    }
                }
            });
            holder.header.setOnClickListener(new View.OnClickListener() {
                @Override
                @SensorsDataInstrumented
                public void onClick(View v) {
                    // Flips the item's state, tells the activity the row position and new state
                    // through updateSelectOffset, then animates. The click is reported to the
                    // Sensors Data tracker last.
                    item.isExpand = !item.isExpand;
                    activity.updateSelectOffset(position, item.isExpand);
                    setExpanded(item.isExpand, holder.expansion, true);
                    SensorsDataAutoTrackHelper.trackViewOnClick(v);
                }
            });
        }

        return convertView;
    }

    /**
     * Calls expand or collapse only when the layout differs from the wanted state, so binding the
     * same state again does not restart an animation.
     */
    private void setExpanded(boolean isExpand, ExpandableLayout expansion, boolean anim) {
        if (isExpand && !expansion.isExpanded()) {
            expansion.expand(anim);
        } else if (!isExpand && expansion.isExpanded()) {
            expansion.collapse(anim);
        }
    }

    public void setResponse(GetVideoAudioDetailData.GetVideoAudioDetailResponse response) {
        this.response = response;
    }

    /**
     * Does not refresh the list; the new value takes effect on rows bound after this call.
     */
    public void setExpandable(boolean expandable) {
        this.expandable = expandable;
    }

    /**
     * Caches the row's views so a recycled row skips the findViewById lookups.
     */
    private static class CourseGroupViewHolder {
        public TextView title;
        public ExpandableLayout expansion;
        public LinearLayout header;
        public View divide;
        public View divideBottom;
        public TextView startDate;
        public ImageView indicator;
        public FixRecyclerView courseList;

        public CourseGroupViewHolder(View convertView) {
            title = (TextView) convertView.findViewById(R.id.tv_group_title);
            expansion = (ExpandableLayout) convertView.findViewById(R.id.expansionLayout);
            header = (LinearLayout) convertView.findViewById(R.id.expansionHeader);
            divide = convertView.findViewById(R.id.avci_divide);
            divideBottom = convertView.findViewById(R.id.avci_divide_bottom);
            startDate = (TextView) convertView.findViewById(R.id.tv_course_startdate);
            indicator = (ImageView) convertView.findViewById(R.id.headerIndicator);
            courseList = (FixRecyclerView) convertView.findViewById(R.id.lii_container);
        }
    }

}
