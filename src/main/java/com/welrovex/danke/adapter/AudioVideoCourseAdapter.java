/*
 * Binds each course of an audio/video album to a row whose icons, colours and click actions depend
 * on the hosting StudyAudioVideoActivity's playMode. In mode 1 the row drives the shared audio
 * service through AudioServiceClient. In mode 0 it drives the activity's top video player. Row
 * state is read from activity fields such as isTry, selectCourseId and musicInfoArrayList, and
 * from the detail response passed to setDetailResponse, which must be set before any bind because
 * its markedCourseId is read every time. Clicks go back into activity methods such as
 * adapterStartFloatWindow, itemShareLogic, videoModePlayLogic and getPlayPos, so the item context
 * must be that activity or the cast in onBindItemViewHolder fails.
 */
package com.welrovex.danke.adapter;

import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.support.v4.view.ViewCompat;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.welrovex.danke.R;
import com.welrovex.danke.activity.LoginFirstActivity;
import com.welrovex.danke.activity.StudyAudioVideoActivity;
import com.welrovex.danke.base.BaseRecyclerAdapter;
import com.welrovex.danke.bean.AudioDataPositionBean;
import com.welrovex.danke.bean.AudioSerBean;
import com.welrovex.danke.net.data.GetVideoAudioDetailData.AudioVideoCourse;
import com.welrovex.danke.net.data.GetVideoAudioDetailData.GetVideoAudioDetailResponse;
import com.welrovex.danke.global.UserSessionManager;
import com.welrovex.danke.manager.VideoDownloadManager;
import com.welrovex.danke.util.AnalyticsTracker;
import com.welrovex.danke.util.CommonUtils;
import com.welrovex.danke.util.DateUtils;
import com.welrovex.danke.util.FileStorage;
import com.welrovex.danke.widget.AliLaoYuVideoPlayer;
import com.welrovex.danke.widget.audio.AudioServiceClient;
import com.welrovex.jdxkcompoents.utils.EmptyUtils;
import com.welrovex.jdxkcompoents.utils.T;
import com.sensorsdata.analytics.android.sdk.SensorsDataAutoTrackHelper;
import com.sensorsdata.analytics.android.sdk.SensorsDataInstrumented;

public class AudioVideoCourseAdapter extends BaseRecyclerAdapter<AudioVideoCourse> {
    /**
     * Source of markedCourseId for the "last studied" label; it is dereferenced on every bind, so
     * it must be non-null before the list is populated.
     */
    private GetVideoAudioDetailResponse detailResponse;

    /**
     * The mode is only forwarded to BaseRecyclerAdapter; this class never reads it.
     */
    public AudioVideoCourseAdapter(int mode){
        super(mode);
    }

    @Override
    protected RecyclerView.ViewHolder onCreateItemViewHolder(ViewGroup parent, int viewType) {
        // Inflated without a parent, so any layout params in the root of the item layout are not
        // applied here.
        View vItem = View.inflate(parent.getContext(), R.layout.study_video_audio_mode_item, null);
        CourseHolder holder = new CourseHolder(vItem);
        // The trial badge gets a white rounded background with a 1dp orange stroke; it is the same
        // for every row, so it is set once per holder rather than on each bind.
        GradientDrawable differDrawable = CommonUtils.createCornerDrawable("#FFFFFF", 2);
        differDrawable.setStroke(CommonUtils.dpToPx(1), Color.parseColor("#FF6600"));
        ViewCompat.setBackground(holder.tryIcon, differDrawable);
        return holder;
    }

    @Override
    protected void onBindItemViewHolder(RecyclerView.ViewHolder holder, int position) {
        final CourseHolder courseHolder = (CourseHolder) holder;
        // Casting the item's context ties this adapter to StudyAudioVideoActivity; the activity
        // supplies playMode, isTry, ids and the callbacks used below.
        final StudyAudioVideoActivity activity = (StudyAudioVideoActivity) courseHolder.itemView.getContext();
        final AudioVideoCourse course = getItem(position);
        // Only the last data row hides its divider; INVISIBLE keeps the divider's space so row
        // heights stay equal.
        if (position == getDataCount() - 1) {
            courseHolder.bottomDivider.setVisibility(View.INVISIBLE);
        } else {
            courseHolder.bottomDivider.setVisibility(View.VISIBLE);
        }
        courseHolder.nameText.setText(course.title);
        // Shows the "last studied" label only on the course whose id matches the detail response's
        // markedCourseId.
        if (detailResponse.markedCourseId == course.id) {
            courseHolder.lastStudyText.setVisibility(View.VISIBLE);
        } else {
            courseHolder.lastStudyText.setVisibility(View.GONE);
        }
        // The trial badge follows the activity-wide isTry flag, so either every row shows it or
        // none does.
        if (activity.isTry) {
            courseHolder.tryIcon.setVisibility(View.VISIBLE);
        } else {
            courseHolder.tryIcon.setVisibility(View.GONE);
        }
        // Audio-only courses hide the go-study icon, so its listener below cannot be reached for
        // them.
        if (course.audio.isOnlyAudio) {
            courseHolder.goStudyIcon.setVisibility(View.GONE);
        } else {
            courseHolder.goStudyIcon.setVisibility(View.VISIBLE);
        }
        courseHolder.goStudyIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            @SensorsDataInstrumented
            public void onClick(View v) {
                // A locked course only shows a toast with its start date in month/day form. An
                // unlocked one is tracked and opened in the floating window for logged-in users,
                // and sends other users to LoginFirstActivity.
                if (course.isLocked) {
                    T.showShort(activity, "课程将于" + DateUtils.formatDate(course.startDate,"MM月dd日") + "开课");
                } else  {
                    if (UserSessionManager.getInstance().isLoggedIn()) {
                        AnalyticsTracker.trackCourseLearnOrTry(course.audio.albumId, activity.seriesId,
                                activity.packageId, course.id, course.audio.albumTitle, activity.isTry);
                        activity.adapterStartFloatWindow(course);
                    } else {
                        Intent mIntent = new Intent(activity, LoginFirstActivity.class);
                        activity.startActivity(mIntent);
                    }
                }
                // Every click handler in this adapter ends with this auto-track call, whichever
                // branch ran.
                SensorsDataAutoTrackHelper.trackViewOnClick(v);
            }
        });
        // Audio mode: progress comes from the audio service's cached positions and playback goes
        // through AudioServiceClient.
        if (1 == activity.playMode) {
            // Locked rows show only the lock icon and replace the duration line with the full
            // start date; no share, toggle or play listener is set for them.
            if (course.isLocked) {
                courseHolder.nameText.setTextColor(Color.parseColor("#333333"));
                courseHolder.lockIcon.setVisibility(View.VISIBLE);
                courseHolder.toggleIcon.setVisibility(View.GONE);
                courseHolder.defaultIcon.setVisibility(View.GONE);
                courseHolder.shareIcon.setVisibility(View.GONE);
                courseHolder.durationText.setText(DateUtils.formatDate(course.startDate, "yyyy-MM-dd 更新"));
            } else {
                courseHolder.shareIcon.setVisibility(View.VISIBLE);
                courseHolder.shareIcon.setOnClickListener(new View.OnClickListener() {
                    @Override
                    @SensorsDataInstrumented
                    public void onClick(View v) {
                        activity.itemShareLogic(course);
                        SensorsDataAutoTrackHelper.trackViewOnClick(v);
                    }
                });
                // The line is built as start date, then " | " and the duration, then optionally "
                // | " and progress. The duration is scaled by 1000 before formatting, e.g. 90 is
                // passed as 90000.
                StringBuilder durationBuild = new StringBuilder();
                durationBuild.append(DateUtils.formatDate(course.startDate, "MM月dd日"));
                durationBuild.append(" | " + "时长 " + DateUtils.formatDurationShort(course.audio.duration*1000));
                AudioSerBean cbean = AudioServiceClient.getAudioSerBean();
                // Progress is appended only when the service bean exists and holds a cached
                // position for this course's url and courseId.
                if (EmptyUtils.isNotEmpty(cbean) && EmptyUtils.isNotEmpty(cbean.getCachePos(course.audio.url, course.audio.courseId))) {
                    AudioDataPositionBean ppos = cbean.getCachePos(course.audio.url, course.audio.courseId);
                    if (ppos.isComplet) {
                        durationBuild.append(" | " + "已听完");
                    } else {
                        // A 0 percent position adds nothing, so a course that has been started but
                        // not advanced shows only date and duration.
                        int per = ppos.getPercent();
                        if (0 != per) {
                            durationBuild.append(" | " + "已播" + per +"%");
                        }
                    }
                }
                courseHolder.durationText.setText(durationBuild.toString());
                // The course currently loaded in the audio player is highlighted, and its toggle
                // icon shows pause while playing and start otherwise.
                if (CommonUtils.isCurrentAudioPlaying(course.audio.url,course.audio.courseId)) {
                    courseHolder.nameText.setTextColor(Color.parseColor("#FFAF0A"));
                    if (AudioServiceClient.isPlaying()) {
                        courseHolder.toggleIcon.setImageResource(R.drawable.audio_pause_icon);
                    } else {
                        courseHolder.toggleIcon.setImageResource(R.drawable.audio_start_icon);
                    }
                    courseHolder.toggleIcon.setOnClickListener(new View.OnClickListener() {
                        @Override
                        @SensorsDataInstrumented
                        public void onClick(View v) {
                            // Toggling is skipped when the play queue is empty.
                            if (0 != AudioServiceClient.getQueueSize()) {
                                AudioServiceClient.togglePlayback();
                            }
                            SensorsDataAutoTrackHelper.trackViewOnClick(v);
                        }
                    });
                    courseHolder.lockIcon.setVisibility(View.GONE);
                    courseHolder.toggleIcon.setVisibility(View.VISIBLE);
                    courseHolder.defaultIcon.setVisibility(View.GONE);
                } else {
                    // Title colour priority: the activity's selected course first, then courses
                    // already marked, then the default dark grey.
                    if (activity.selectCourseId == course.id) {
                        courseHolder.nameText.setTextColor(Color.parseColor("#FFAF0A"));
                    } else if (course.hasMarked) {
                        courseHolder.nameText.setTextColor(Color.parseColor("#666666"));
                    } else {
                        courseHolder.nameText.setTextColor(Color.parseColor("#333333"));
                    }
                    courseHolder.defaultIcon.setOnClickListener(new View.OnClickListener() {
                        @Override
                        @SensorsDataInstrumented
                        public void onClick(View v) {
                            AnalyticsTracker.trackCourseLearnOrTry(course.audio.albumId, activity.seriesId,
                                    activity.packageId, course.id, course.audio.albumTitle, activity.isTry);
                            // Starts the activity's whole music list from the index that
                            // getPlayPos finds for this course id, so the rest of the album
                            // follows in queue order.
                            AudioServiceClient.playList(activity.musicInfoArrayList, activity.getPlayPos(activity.musicInfoArrayList,course.id));
                            SensorsDataAutoTrackHelper.trackViewOnClick(v);
                        }
                    });
                    courseHolder.lockIcon.setVisibility(View.GONE);
                    courseHolder.toggleIcon.setVisibility(View.GONE);
                    courseHolder.defaultIcon.setVisibility(View.VISIBLE);
                }
            }
            // The downloaded badge needs an unlocked course and an existing local audio file for
            // its url and courseId.
            if (!course.isLocked && FileStorage.getUserAudioFile(course.audio.url, course.audio.courseId).exists()) {
                courseHolder.downloadedRoot.setVisibility(View.VISIBLE);
            } else {
                courseHolder.downloadedRoot.setVisibility(View.GONE);
            }
        } else if (0 == activity.playMode){
            if (course.isLocked) {
                courseHolder.nameText.setTextColor(Color.parseColor("#333333"));
                courseHolder.lockIcon.setVisibility(View.VISIBLE);
                courseHolder.toggleIcon.setVisibility(View.GONE);
                courseHolder.defaultIcon.setVisibility(View.GONE);
                courseHolder.shareIcon.setVisibility(View.GONE);
                courseHolder.durationText.setText(DateUtils.formatDate(course.startDate, "yyyy-MM-dd 更新"));
            } else {
                courseHolder.shareIcon.setVisibility(View.VISIBLE);
                courseHolder.shareIcon.setOnClickListener(new View.OnClickListener() {
                    @Override
                    @SensorsDataInstrumented
                    public void onClick(View v) {
                        activity.itemShareLogic(course);
                        SensorsDataAutoTrackHelper.trackViewOnClick(v);
                    }
                });
                StringBuilder durationBuild = new StringBuilder();
                durationBuild.append(DateUtils.formatDate(course.startDate, "MM月dd日"));
                durationBuild.append(" | " + "时长 " + DateUtils.formatDurationShort(course.audio.duration*1000));
                AudioSerBean cbean = AudioServiceClient.getAudioSerBean();
                if (EmptyUtils.isNotEmpty(cbean) && EmptyUtils.isNotEmpty(cbean.getCachePos(course.audio.url, course.audio.courseId))) {
                    AudioDataPositionBean ppos = cbean.getCachePos(course.audio.url, course.audio.courseId);
                    if (ppos.isComplet) {
                        // The completion label here differs in wording from the audio-mode label
                        // above.
                        durationBuild.append(" | " + "已播完");
                    } else {
                        int per = ppos.getPercent();
                        if (0 != per) {
                            durationBuild.append(" | " + "已播" + per +"%");
                        }
                    }
                }
                courseHolder.durationText.setText(durationBuild.toString());
                // The top player is fetched on each bind; the same instance is captured by the
                // toggle listener below.
                final AliLaoYuVideoPlayer currentPlayer = (AliLaoYuVideoPlayer) activity.top_laoyu_video_mode.getCurrentPlayer();
                // The current video is matched against both videoId and course id.
                if (CommonUtils.isSameVideo(currentPlayer, course.videoId, course.id)) {
                    courseHolder.nameText.setTextColor(Color.parseColor("#FFAF0A"));
                    int currentState = currentPlayer.getCurrentState();
                    // States 6, 7 and 0 show the default icon, states 1, 2 and 3 show pause, and
                    // state 5 shows start. Any other state leaves both icons as they were last
                    // bound.
                    if (6 == currentState
                            || 7 == currentState
                            || 0 == currentState) {
                        courseHolder.toggleIcon.setVisibility(View.GONE);
                        courseHolder.defaultIcon.setVisibility(View.VISIBLE);
                    } else if (1 == currentState
                            || 2 == currentState
                            || 3 == currentState) {
                        courseHolder.toggleIcon.setVisibility(View.VISIBLE);
                        courseHolder.defaultIcon.setVisibility(View.GONE);
                        courseHolder.toggleIcon.setImageResource(R.drawable.audio_pause_icon);
                    } else if (5 == currentState) {
                        courseHolder.toggleIcon.setVisibility(View.VISIBLE);
                        courseHolder.defaultIcon.setVisibility(View.GONE);
                        courseHolder.toggleIcon.setImageResource(R.drawable.audio_start_icon);
                    }
                    // One listener serves both icons, so tapping either on the current video calls
                    // togglePlay(false) on the captured player.
                    View.OnClickListener startListener = new View.OnClickListener() {
                        @Override
                        @SensorsDataInstrumented
                        public void onClick(View v) {
                            currentPlayer.togglePlay(false);
                            SensorsDataAutoTrackHelper.trackViewOnClick(v);
                        }
                    };
                    courseHolder.toggleIcon.setOnClickListener(startListener);
                    courseHolder.defaultIcon.setOnClickListener(startListener);
                    courseHolder.lockIcon.setVisibility(View.GONE);
                } else {
                    // Same title colour priority as in audio mode.
                    if (activity.selectCourseId == course.id) {
                        courseHolder.nameText.setTextColor(Color.parseColor("#FFAF0A"));
                    } else if (course.hasMarked) {
                        courseHolder.nameText.setTextColor(Color.parseColor("#666666"));
                    } else {
                        courseHolder.nameText.setTextColor(Color.parseColor("#333333"));
                    }
                    courseHolder.defaultIcon.setOnClickListener(new View.OnClickListener() {
                        @Override
                        @SensorsDataInstrumented
                        public void onClick(View v) {
                            AnalyticsTracker.trackCourseLearnOrTry(course.audio.albumId, activity.seriesId,
                                    activity.packageId, course.id, course.audio.albumTitle, activity.isTry);
                            // Non-current courses are tracked and then handed to the activity's
                            // video play logic with false as its second argument.
                            activity.videoModePlayLogic(course,false);
                            SensorsDataAutoTrackHelper.trackViewOnClick(v);
                        }
                    });
                    courseHolder.lockIcon.setVisibility(View.GONE);
                    courseHolder.toggleIcon.setVisibility(View.GONE);
                    courseHolder.defaultIcon.setVisibility(View.VISIBLE);
                }
            }
            // The downloaded badge depends only on the download manager returning a non-empty file
            // path for the videoId, so it is also checked for locked courses.
            if (!TextUtils.isEmpty(VideoDownloadManager.getInstance().getDownloadedFilePath(course.videoId))) {
                courseHolder.downloadedRoot.setVisibility(View.VISIBLE);
            } else {
                courseHolder.downloadedRoot.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Must be called before the first bind; replacing it only affects rows bound afterwards.
     */
    public void setDetailResponse(GetVideoAudioDetailResponse detailResponse) {
        this.detailResponse = detailResponse;
    }

    /**
     * Caches the views of one row so that binding avoids repeated findViewById lookups.
     */
    private static class CourseHolder extends RecyclerView.ViewHolder {
        public ImageView toggleIcon;
        public ImageView goStudyIcon;
        public ImageView defaultIcon;
        public TextView nameText;
        public TextView durationText;
        public ImageView lockIcon;
        public View bottomDivider;
        public LinearLayout firstSpace;
        public TextView lastStudyText;
        public FrameLayout downloadedRoot;
        public ImageView shareIcon;
        public TextView tryIcon;

        public CourseHolder(View mView) {
            super(mView);
            toggleIcon = (ImageView) mView.findViewById(R.id.aaci_iv_toggle);
            goStudyIcon = (ImageView) mView.findViewById(R.id.aaci_iv_gostudy);
            defaultIcon = (ImageView) mView.findViewById(R.id.aaci_iv_default);
            nameText = (TextView) mView.findViewById(R.id.aaci_tv_name);
            durationText = (TextView) mView.findViewById(R.id.aaci_tv_duration);
            lockIcon = (ImageView) mView.findViewById(R.id.aaci_iv_lock);
            bottomDivider = mView.findViewById(R.id.aaci_bottom_div);
            firstSpace = (LinearLayout) mView.findViewById(R.id.aaci_first_space);
            lastStudyText = (TextView) mView.findViewById(R.id.aaci_tv_last_study);
            downloadedRoot = (FrameLayout) mView.findViewById(R.id.aaci_have_downloaded);
            shareIcon = (ImageView) mView.findViewById(R.id.aaci_share);
            tryIcon = (TextView) mView.findViewById(R.id.try_tv_icon);
        }
    }

}
