/*
 * Renders a course list in which each item is one of three kinds: a text course with audio (type
 * 0), a text-only course (type 1) or an audio course (type 2). getView inflates one layout per
 * type and reuses recycled rows through a per-type tag. It then sets lock, play, download and
 * last-studied state from the item and from the shared AudioServiceClient. Play taps build a queue
 * with getMusicList and pass it to AudioServiceClient.playList with the tapped row's index in that
 * queue. The list must be hosted in a StudyAudioActivity, since share and tracking calls read from
 * it.
 */
package com.welrovex.danke.adapter;

import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.support.v4.view.ViewCompat;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.welrovex.danke.R;
import com.welrovex.danke.activity.StudyAudioActivity;
import com.welrovex.danke.base.ItemListAdapter;
import com.welrovex.danke.bean.AudioDataPositionBean;
import com.welrovex.danke.bean.AudioSerBean;
import com.welrovex.danke.bean.MusicInfo;
import com.welrovex.danke.bean.TextAudioBean;
import com.welrovex.danke.net.data.GetAudioAlbumContentData;
import com.welrovex.danke.util.AnalyticsTracker;
import com.welrovex.danke.util.CommonUtils;
import com.welrovex.danke.util.DateUtils;
import com.welrovex.danke.util.FileStorage;
import com.welrovex.danke.widget.audio.AudioServiceClient;
import com.welrovex.jdxkcompoents.utils.EmptyUtils;
import com.welrovex.jdxkcompoents.utils.T;
import com.sensorsdata.analytics.android.sdk.SensorsDataAutoTrackHelper;
import com.sensorsdata.analytics.android.sdk.SensorsDataInstrumented;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class AudioCourseAdapter extends ItemListAdapter<TextAudioBean> {

    /**
     * Id of the row that gets the last-study label; it starts at -1, so no row is marked until an
     * id equal to some row's course id is set.
     */
    private long selectedCourseId = -1;
    /**
     * Read on every bind to show or hide iconView; setEditMode does not redraw, so the change
     * appears only on rows bound after it.
     */
    private boolean editMode;

    /**
     * When true, getMusicList writes "FREE" into albumType of each audio it queues.
     */
    private boolean freeAlbum;

    public void setEditMode(boolean editMode) {
        this.editMode = editMode;
    }

    public void setFreeAlbum(boolean albumType) {
        this.freeAlbum = albumType;
    }

    public void setSelectedCourseId(long selectedCourseId) {
        this.selectedCourseId = selectedCourseId;
        // Redraws all rows so the last-study label moves to the new id at once.
        notifyDataSetChanged();
    }

    /**
     * Binds one row. Every branch resets visibility, colours, alpha and listeners it uses, because
     * a recycled row may still carry the state of a different course.
     */
    @Override
    public View getView(final int position, View view, final ViewGroup parent) {
        int type = getItemViewType(position);
        AudioItemHolder holder = null;
        // 每种类型的holder用各自的tag key缓存
        if (view != null && view.getTag(2131427328 + type) != null) {
            holder = (AudioItemHolder) view.getTag(2131427328 + type);
        } else {
            // Reached for a null view, or for a recycled view with no holder under this type's
            // key; in both cases a fresh layout is inflated, so a row never reuses a holder built
            // for another layout.
            if (type == 0) {
                view = View.inflate(parent.getContext(), R.layout.text_audio_item_one, null);
                holder = new AudioItemHolder(view);
                // Only the type 0 layout has the play-state pill; it gets its grey rounded
                // background once, at inflate time.
                GradientDrawable drawable = CommonUtils.createCornerDrawable("#FFF5F5F5",30);
                holder.playStateLayout.setBackgroundDrawable(drawable);
            } else if (type == 1) {
                view = View.inflate(parent.getContext(), R.layout.text_audio_item_two, null);
                holder = new AudioItemHolder(view);
            } else if (type == 2) {
                view = View.inflate(parent.getContext(), R.layout.text_audio_item_three, null);
                holder = new AudioItemHolder(view);
            }
            // Every type gets the same white rounded badge with a 1dp orange border on iconView,
            // done here so it runs once per inflated view rather than on every bind.
            GradientDrawable drawable = CommonUtils.createCornerDrawable("#FFFFFF", 2);
            drawable.setStroke(CommonUtils.dpToPx(1), Color.parseColor("#FF6600"));
            ViewCompat.setBackground(holder.iconView, drawable);
            // Stored under the type-specific key, so the lookup above finds it when this view
            // comes back for the same type.
            view.setTag(2131427328 + type, holder);
        }

        // Throws ClassCastException unless the list lives in a StudyAudioActivity; the share and
        // tracking handlers below use its methods and album fields.
        final StudyAudioActivity context = (StudyAudioActivity) parent.getContext();
        final TextAudioBean audioBean = getItem(position);

        if (editMode) {
            holder.iconView.setVisibility(View.VISIBLE);
        } else {
            holder.iconView.setVisibility(View.GONE);
        }
        if (type == 0) {//带音频的文字课程
            holder.nameView.setText(audioBean.textCoursesBean.title);
            // Locked rows hide every play, share, download and last-study control and show only a
            // dated update line in place of the duration.
            if (audioBean.textCoursesBean.isLocked) {
                //待解锁文字课程
                holder.nameView.setTextColor(Color.parseColor("#333333"));
                holder.lockIcon.setVisibility(View.VISIBLE);
                holder.playStateLayout.setVisibility(View.GONE);
                holder.shareView.setVisibility(View.GONE);
                holder.downloadedView.setVisibility(View.GONE);
                holder.lastStudyView.setVisibility(View.GONE);
                holder.durationView.setText(DateUtils.formatDate(audioBean.textCoursesBean.startDate, "yyyy-MM-dd 更新"));
            } else if (audioBean.textCoursesBean.isOrderLocked) {
                // Order-locked rows keep the play pill but make it an inert lock marker: a larger
                // 20dp icon at 0.6 alpha, a locked label, and a tap that only shows a toast.
                holder.nameView.setTextColor(Color.parseColor("#333333"));
                holder.lockIcon.setVisibility(View.GONE);
                holder.playStateLayout.setVisibility(View.VISIBLE);
                holder.shareView.setVisibility(View.GONE);
                holder.downloadedView.setVisibility(View.GONE);
                holder.lastStudyView.setVisibility(View.GONE);
                String left = DateUtils.formatDate(audioBean.textCoursesBean.startDate, "MM月dd日");
                // The audio duration is scaled by 1000 before formatting; a duration of 300 is
                // passed as 300000.
                String right = " | 时长 " + DateUtils.formatDurationShort(audioBean.audioCoursesBean.audio.duration * 1000);
                holder.durationView.setText(left + right);
                holder.playStateIcon.getLayoutParams().width = CommonUtils.dpToPx(20);
                holder.playStateIcon.getLayoutParams().height = CommonUtils.dpToPx(20);
                holder.playStateIcon.setImageResource(R.drawable.audio_lock_icon);
                holder.playStateText.setText("待解锁");
                holder.playStateIcon.setAlpha(0.6f);
                holder.playStateText.setTextColor(Color.parseColor("#FF666666"));
                holder.playStateRoot.setOnClickListener(new View.OnClickListener() {
                    @Override
                    @SensorsDataInstrumented
                    public void onClick(View v) {
                        T.showShort(parent.getContext(), "本课程为逐节学习模式，您需要依次学习完每一节课程。");
                        SensorsDataAutoTrackHelper.trackViewOnClick(v);
                    }
                });
            } else {
                // 可以学习
                holder.lockIcon.setVisibility(View.GONE);
                holder.playStateLayout.setVisibility(View.VISIBLE);
                // Icon size is set back to 12dp because an order-locked bind may have enlarged
                // this recycled row's icon to 20dp.
                holder.playStateIcon.getLayoutParams().width = CommonUtils.dpToPx(12);
                holder.playStateIcon.getLayoutParams().height = CommonUtils.dpToPx(12);
                holder.shareView.setVisibility(View.VISIBLE);
                holder.shareView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    @SensorsDataInstrumented
                    public void onClick(View v) {
                        context.itemShareLogic(audioBean.textCoursesBean);
                        SensorsDataAutoTrackHelper.trackViewOnClick(v);
                    }
                });
                final StringBuilder durationBuilder = new StringBuilder();
                final StringBuilder stateBuilder = new StringBuilder();
                String left = DateUtils.formatDate(audioBean.textCoursesBean.startDate, "MM月dd日");
                String right = " | 时长 " + DateUtils.formatDurationShort(audioBean.audioCoursesBean.audio.duration * 1000);
                durationBuilder.append(left).append(right);
                // The pill label comes from the cached play position for this url and course id.
                // Complete gives the finished label, and a nonzero percent such as 42 gives 已播42%.
                // A percent of 0, or no cached entry, gives the plain play label.
                AudioSerBean audioSerBean = AudioServiceClient.getAudioSerBean();
                if (EmptyUtils.isNotEmpty(audioSerBean) && EmptyUtils.isNotEmpty(audioSerBean.getCachePos(audioBean.audioCoursesBean.audio.url,audioBean.audioCoursesBean.audio.courseId))) {
                    AudioDataPositionBean dataPositionBean = audioSerBean.getCachePos(audioBean.audioCoursesBean.audio.url,audioBean.audioCoursesBean.audio.courseId);
                    if (dataPositionBean.isComplet) {
                        stateBuilder.append("已听完");
                    } else {
                        int percent = dataPositionBean.getPercent();
                        if (percent != 0) {
                            stateBuilder.append("已播" + percent + "%");
                        } else {
                            stateBuilder.append("播放");
                        }
                    }
                } else {
                    stateBuilder.append("播放");
                }
                holder.durationView.setText(durationBuilder.toString());
                // The row whose url and course id match the current track is drawn orange at full
                // alpha. Its pill shows pause while the service plays; otherwise it shows the play
                // icon with the progress label.
                if (CommonUtils.isCurrentAudioPlaying(audioBean.audioCoursesBean.audio.url,audioBean.audioCoursesBean.audio.courseId)) {
                    holder.playStateIcon.setAlpha(1.0f);
                    holder.nameView.setTextColor(Color.parseColor("#FFAF0A"));
                    holder.playStateText.setTextColor(Color.parseColor("#FFAF0A"));
                    if (AudioServiceClient.isPlaying()) {
                        holder.playStateIcon.setImageResource(R.drawable.text_audio_blue_pause);
                        holder.playStateText.setText("暂停");
                    } else {
                        holder.playStateIcon.setImageResource(R.drawable.text_audio_blue_play);
                        holder.playStateText.setText(stateBuilder.toString());
                    }
                    holder.playStateRoot.setOnClickListener(new View.OnClickListener() {
                        @Override
                        @SensorsDataInstrumented
                        public void onClick(View v) {
                            // Toggles only when the service holds a queue; with an empty queue the
                            // tap is just tracked.
                            if (AudioServiceClient.getQueueSize()!=0) {
                                AudioServiceClient.togglePlayback();
                            }
                            SensorsDataAutoTrackHelper.trackViewOnClick(v);
                        }
                    });
                } else {
                    // Rows that are not the current track get a dimmed black icon, and rows with
                    // hasMarked set have their title greyed to #666666.
                    holder.playStateIcon.setAlpha(0.6f);
                    holder.playStateIcon.setImageResource(R.drawable.text_audio_black);
                    holder.playStateText.setText(stateBuilder.toString());
                    holder.playStateText.setTextColor(Color.parseColor("#FF666666"));
                    if (audioBean.textCoursesBean.hasMarked) {
                        holder.nameView.setTextColor(Color.parseColor("#666666"));
                    } else {
                        holder.nameView.setTextColor(Color.parseColor("#333333"));
                    }
                    holder.playStateRoot.setOnClickListener(new View.OnClickListener() {
                        @Override
                        @SensorsDataInstrumented
                        public void onClick(View v) {
                            AnalyticsTracker.trackLearnCourse(context.albumId, context.seriesId, context.packageId, audioBean.textCoursesBean.id, context.data.title);
                            // The queue holds only unlocked audio courses, so queue indexes can
                            // differ from adapter positions. The loop finds this row by matching
                            // the text course id to each MusicInfo's courseId. For example, rows
                            // [locked A, B, C] give the queue [B, C], and tapping C plays index 1.
                            // If nothing matches, playback starts at index 0.
                            ArrayList<MusicInfo> musicInfos = getMusicList();
                            int index = 0;
                            for (int i = 0; i < musicInfos.size(); i++) {
                                MusicInfo musicInfo = musicInfos.get(i);
                                if (audioBean.textCoursesBean.id==musicInfo.courseId) {
                                    index = i;
                                    break;
                                }
                            }
                            AudioServiceClient.playList(musicInfos,index);
                            SensorsDataAutoTrackHelper.trackViewOnClick(v);
                        }
                    });
                }
                //判断该音频是否已经被缓存
                File file = FileStorage.getUserAudioFile(audioBean.audioCoursesBean.audio.url, audioBean.audioCoursesBean.audio.courseId);
                // The download marker shows whether the per-user audio file for this url and
                // course id exists on disk; it is checked again on every bind.
                if (file.exists()) {
                    holder.downloadedView.setVisibility(View.VISIBLE);
                } else {
                    holder.downloadedView.setVisibility(View.GONE);
                }
                //最近一次学习的文字课程且未被锁住才显示最近一次学习
                if (selectedCourseId == audioBean.textCoursesBean.id && !audioBean.textCoursesBean.isOrderLocked) {
                    holder.lastStudyView.setVisibility(View.VISIBLE);
                } else {
                    holder.lastStudyView.setVisibility(View.GONE);
                }
            }
        } else if (type == 1) {
            // Text-only rows have no play controls: locked ones show the dated update line, and
            // unlocked ones show the short date and a share button.
            holder.nameView.setText(audioBean.textCoursesBean.title);
            if (audioBean.textCoursesBean.isLocked) {
                //待解锁文字课件
                holder.nameView.setTextColor(Color.parseColor("#333333"));
                holder.lockIcon.setVisibility(View.VISIBLE);
                holder.shareView.setVisibility(View.GONE);
                holder.lastStudyView.setVisibility(View.GONE);
                holder.durationView.setText(DateUtils.formatDate(audioBean.textCoursesBean.startDate, "yyyy-MM-dd 更新"));
            } else {
                holder.lockIcon.setVisibility(View.GONE);
                holder.shareView.setVisibility(View.VISIBLE);
                holder.shareView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    @SensorsDataInstrumented
                    public void onClick(View v) {
                        context.itemShareLogic(audioBean.textCoursesBean);
                        SensorsDataAutoTrackHelper.trackViewOnClick(v);
                    }
                });
                // Only the date is shown, with no duration, because this row type carries no audio
                // to time.
                holder.durationView.setText(DateUtils.formatDate(audioBean.textCoursesBean.startDate, "MM月dd日"));
                if (audioBean.textCoursesBean.hasMarked) {
                    holder.nameView.setTextColor(Color.parseColor("#666666"));
                } else {
                    holder.nameView.setTextColor(Color.parseColor("#333333"));

                }
                // The last-study label depends only on the id match here, with no order-lock
                // condition.
                if (selectedCourseId == audioBean.textCoursesBean.id) {
                    holder.lastStudyView.setVisibility(View.VISIBLE);
                } else {
                    holder.lastStudyView.setVisibility(View.GONE);
                }
            }
        } else if (type == 2) {
            // Audio rows take their title from the audio name, not from a text course.
            holder.nameView.setText(audioBean.audioCoursesBean.audio.name);
            if (audioBean.audioCoursesBean.isLocked) {
                //待解锁的语音课程
                holder.nameView.setTextColor(Color.parseColor("#333333"));
                holder.lockIcon.setVisibility(View.VISIBLE);
                holder.toggleIcon.setVisibility(View.GONE);
                holder.shareView.setVisibility(View.GONE);
                holder.defaultIcon.setVisibility(View.GONE);
                holder.downloadedView.setVisibility(View.GONE);
                holder.lastStudyView.setVisibility(View.GONE);
                holder.durationView.setText(DateUtils.formatDate(audioBean.audioCoursesBean.startDate, "yyyy-MM-dd 更新"));
            } else {
                // Sharing an audio row goes through the activity's music share handler, not the
                // text one.
                holder.shareView.setVisibility(View.VISIBLE);
                holder.shareView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    @SensorsDataInstrumented
                    public void onClick(View v) {
                        context.itemShareMusicLogic(audioBean.audioCoursesBean);
                        SensorsDataAutoTrackHelper.trackViewOnClick(v);
                    }
                });
                // Progress is appended to the date and duration line instead of a separate label.
                // Complete adds " | 已听完" and a percent of 42 adds " | 已播42%". Zero, or no cached
                // entry, adds nothing.
                StringBuilder builder = new StringBuilder();
                String left = DateUtils.formatDate(audioBean.audioCoursesBean.startDate, "MM月dd日");
                builder.append(left);
                String right = " | 时长 " + DateUtils.formatDurationShort(audioBean.audioCoursesBean.audio.duration * 1000);
                builder.append(right);
                AudioSerBean audioSerBean = AudioServiceClient.getAudioSerBean();
                if (EmptyUtils.isNotEmpty(audioSerBean) && EmptyUtils.isNotEmpty(audioSerBean.getCachePos(audioBean.audioCoursesBean.audio.url,audioBean.audioCoursesBean.audio.courseId))) {
                    AudioDataPositionBean dataPositionBean = audioSerBean.getCachePos(audioBean.audioCoursesBean.audio.url,audioBean.audioCoursesBean.audio.courseId);
                    if (dataPositionBean.isComplet) {
                        builder.append(" | 已听完");
                    } else {
                        int percent = dataPositionBean.getPercent();
                        if (percent != 0) {
                            builder.append(" | 已播" + percent + "%");
                        }
                    }
                }
                holder.durationView.setText(builder.toString());
                // The current track shows toggleIcon with pause or start art and hides
                // defaultIcon; other rows show defaultIcon, whose tap starts playback from this
                // row.
                if (CommonUtils.isCurrentAudioPlaying(audioBean.audioCoursesBean.audio.url,audioBean.audioCoursesBean.audio.courseId)) {
                    holder.nameView.setTextColor(Color.parseColor("#FFAF0A"));
                    holder.toggleIcon.setVisibility(View.VISIBLE);
                    holder.defaultIcon.setVisibility(View.GONE);
                    holder.lockIcon.setVisibility(View.GONE);
                    if (AudioServiceClient.isPlaying()) {
                        holder.toggleIcon.setImageResource(R.drawable.audio_pause_icon);
                    } else {
                        holder.toggleIcon.setImageResource(R.drawable.audio_start_icon);
                    }
                    holder.toggleIcon.setOnClickListener(new View.OnClickListener() {
                        @Override
                        @SensorsDataInstrumented
                        public void onClick(View v) {
                            if (AudioServiceClient.getQueueSize()!=0) {
                                AudioServiceClient.togglePlayback();
                            }
                            SensorsDataAutoTrackHelper.trackViewOnClick(v);
                        }
                    });
                } else {
                    holder.lockIcon.setVisibility(View.GONE);
                    holder.toggleIcon.setVisibility(View.GONE);
                    holder.defaultIcon.setVisibility(View.VISIBLE);
                    if (audioBean.audioCoursesBean.hasMarked) {
                        holder.nameView.setTextColor(Color.parseColor("#666666"));
                    } else {
                        holder.nameView.setTextColor(Color.parseColor("#333333"));
                    }
                    holder.defaultIcon.setOnClickListener(new View.OnClickListener() {
                        @Override
                        @SensorsDataInstrumented
                        public void onClick(View v) {

                            AnalyticsTracker.trackLearnCourse(context.albumId, context.seriesId, context.packageId, audioBean.audioCoursesBean.id, context.data.title);
                            // The queue is rebuilt from the current items, and playback starts at
                            // the position of this row's own audio object, which getMusicList adds
                            // directly for each unlocked audio course.
                            AudioServiceClient.playList(getMusicList(),getMusicList().indexOf(audioBean.audioCoursesBean.audio));
                            SensorsDataAutoTrackHelper.trackViewOnClick(v);
                        }
                    });
                }
                //判断该音频是否已经被缓存
                File file = FileStorage.getUserAudioFile(audioBean.audioCoursesBean.audio.url, audioBean.audioCoursesBean.audio.courseId);
                if (file.exists()) {
                    holder.downloadedView.setVisibility(View.VISIBLE);
                } else {
                    holder.downloadedView.setVisibility(View.GONE);
                }
                //最近一次学习的语音课程显示最近一次学习
                if (selectedCourseId == audioBean.audioCoursesBean.id) {
                    holder.lastStudyView.setVisibility(View.VISIBLE);
                } else {
                    holder.lastStudyView.setVisibility(View.GONE);
                }
            }
        }

        return view;
    }

    /**
     * Builds the playback queue from the items in list order. It keeps only rows with an audio
     * course that is not locked, and it returns null when there are no items at all. While
     * building, it writes isOrderLocked (and, for free albums, albumType) into the shared audio
     * beans, so those fields change every time a queue is built.
     */
    public ArrayList<MusicInfo> getMusicList() {
        List<TextAudioBean> audioBeans = getItems();
        if (EmptyUtils.isEmpty(audioBeans)) return null;
        ArrayList<MusicInfo> musicInfos = new ArrayList<>();
        for (int i = 0; i < audioBeans.size(); i++) {
            GetAudioAlbumContentData.AudioAlbumContentData.AudioCoursesBean audioCoursesBean = audioBeans.get(i).audioCoursesBean;
            if (EmptyUtils.isNotEmpty(audioCoursesBean)) {
                if (!audioCoursesBean.isLocked) {
                    if (freeAlbum) {
                        audioCoursesBean.audio.albumType = "FREE";
                    }
                    audioCoursesBean.audio.isOrderLocked = audioCoursesBean.isOrderLocked;
                    musicInfos.add(audioCoursesBean.audio);
                }
            }
        }

        return musicInfos;
    }

    /**
     * Three layouts, matching item types 0 to 2 in getView; ListView keeps a separate recycle pool
     * per type, based on this count.
     */
    @Override
    public int getViewTypeCount() {
        return 3;
    }

    /**
     * The type comes straight from the bean's itemType and has to lie in 0..2 to match
     * getViewTypeCount and the branches in getView.
     */
    @Override
    public int getItemViewType(int position) {
        TextAudioBean audioBean = getItem(position);
        return audioBean.itemType;
    }

    /**
     * One holder shape for all three layouts; each getView branch touches only the views its own
     * type uses.
     */
    private static class AudioItemHolder {
        public TextView nameView;
        public TextView iconView;
        public FrameLayout downloadedView;
        public TextView durationView;
        public LinearLayout playStateLayout;
        public ImageView playStateIcon;
        public TextView playStateText;
        public TextView lastStudyView;
        public ImageView shareView;
        public ImageView toggleIcon;
        public ImageView defaultIcon;
        public ImageView lockIcon;
        public FrameLayout playStateRoot;

        public AudioItemHolder(View view) {
            nameView = (TextView) view.findViewById(R.id.tai_tv_name);
            iconView = (TextView) view.findViewById(R.id.try_tv_icon);
            downloadedView = (FrameLayout) view.findViewById(R.id.tai_have_downloaded);
            durationView = (TextView) view.findViewById(R.id.tai_tv_duration);
            playStateLayout = (LinearLayout) view.findViewById(R.id.tai_play_state);
            playStateIcon = (ImageView) view.findViewById(R.id.tai_iv_play_state);
            playStateText = (TextView) view.findViewById(R.id.tai_tv_play_state);
            lastStudyView = (TextView) view.findViewById(R.id.tai_tv_last_study);
            shareView = (ImageView)view.findViewById(R.id.tai_share);
            toggleIcon = (ImageView) view.findViewById(R.id.tai_iv_toggle);
            defaultIcon = (ImageView) view.findViewById(R.id.tai_iv_default);
            lockIcon = (ImageView) view.findViewById(R.id.tai_iv_lock);
            playStateRoot = (FrameLayout) view.findViewById(R.id.tai_play_state_root);

        }
    }
}
