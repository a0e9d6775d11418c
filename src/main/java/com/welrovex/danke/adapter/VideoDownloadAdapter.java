/*
 * Lists a course's lessons in a download panel, showing for each row whether the lesson can be
 * downloaded, is in progress, is paused or is already on disk. In video mode the row state comes
 * from VideoDownloadManager, keyed by video id. In audio mode it comes from FileDownloader, keyed
 * by an id derived from the audio URL and its target file. Audio rows are linked to their download
 * tasks by tagging each task with its row holder, so onTaskStatusChanged can repaint just that row
 * later. Starting a download goes through the video or music download manager and then refreshes
 * the optional panel.
 */
package com.welrovex.danke.adapter;

import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.welrovex.danke.R;
import com.welrovex.danke.base.ItemListAdapter;
import com.welrovex.danke.bean.MusicInfo;
import com.welrovex.danke.bean.VideoDownloadInfo;
import com.welrovex.danke.callback.DebouncedClickListener;
import com.welrovex.danke.global.StudyDownloadDialog;
import com.welrovex.danke.global.StudyDownloadDialog.CourseShareInfo;
import com.welrovex.danke.manager.MusicDownloadManager;
import com.welrovex.danke.manager.VideoDownloadManager;
import com.welrovex.danke.net.data.GetVideoAudioDetailData;
import com.welrovex.danke.util.AnalyticsTracker;
import com.welrovex.danke.util.CommonUtils;
import com.welrovex.danke.util.FileStorage;
import com.welrovex.danke.widget.RingProgressView;
import com.welrovex.jdxkcompoents.utils.EmptyUtils;
import com.liulishuo.filedownloader.BaseDownloadTask;
import com.liulishuo.filedownloader.FileDownloader;
import com.liulishuo.filedownloader.util.FileDownloadUtils;
import com.sensorsdata.analytics.android.sdk.SensorsDataAutoTrackHelper;
import com.sensorsdata.analytics.android.sdk.SensorsDataInstrumented;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class VideoDownloadAdapter extends ItemListAdapter<GetVideoAudioDetailData.AudioVideoCourse> {

    /**
     * Row state sources; setMode switches between them and re-binds every row.
     */
    private static final int MODE_VIDEO = 0;
    private static final int MODE_AUDIO = 1;

    private int mode = MODE_VIDEO;

    /**
     * Course-level info passed into every created VideoDownloadInfo and used as the analytics
     * title.
     */
    private CourseShareInfo host;
    /**
     * Stays null until setMusicList is called; it is handed unchanged to
     * MusicDownloadManager.startDownload along with the tapped lesson's audio.
     */
    private List<MusicInfo> musicList;//支持列表，传到音频下载
    /**
     * Optional; closePanel does nothing until setPanel supplies one.
     */
    private StudyDownloadDialog panel;

    public VideoDownloadAdapter(CourseShareInfo host) {
        this.host = host;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        VideoItemHolder holder;
        if (convertView == null) {
            convertView = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_video_download_list, null);
            holder = new VideoItemHolder(convertView);
            convertView.setTag(holder);
        } else {
            holder = (VideoItemHolder) convertView.getTag();
        }
        final VideoItemHolder itemHolder = holder;
        final GetVideoAudioDetailData.AudioVideoCourse course = getItem(position);
        // The holder's shared listeners read this field at click time, so it must be updated on
        // every bind or a recycled row would act on the lesson it showed before.
        itemHolder.course = course;
        itemHolder.titleView.setText(course.title);
        // The first row's divider spans the full width and later rows get 20dp insets on both
        // sides. Both branches write both margins, so a recycled row never keeps the other layout.
        if (position == 0) {
            ((FrameLayout.LayoutParams) itemHolder.divider.getLayoutParams()).leftMargin = 0;
            ((FrameLayout.LayoutParams) itemHolder.divider.getLayoutParams()).rightMargin = 0;
        } else {
            ((FrameLayout.LayoutParams) itemHolder.divider.getLayoutParams()).leftMargin = CommonUtils.dpToPx(20.0f);
            ((FrameLayout.LayoutParams) itemHolder.divider.getLayoutParams()).rightMargin = CommonUtils.dpToPx(20.0f);
        }
        // Video rows pick one of four states in priority order: a downloaded file path wins over
        // an active download, which wins over a paused one, and anything else shows the live
        // download button.
        if (mode == MODE_VIDEO) {
            // A size of zero or below leaves the text empty instead of showing a zero size.
            if (course.videoSize > 0) {
                itemHolder.sizeView.setText(FileStorage.formatSizeShort(course.videoSize));
            } else {
                itemHolder.sizeView.setText("");
            }
            // Downloaded: the button is dimmed and its listener removed, so tapping it does
            // nothing.
            if (!TextUtils.isEmpty(VideoDownloadManager.getInstance().getDownloadedFilePath(course.videoId))) {
                itemHolder.downloadButton.setOnClickListener(null);
                itemHolder.downloadButton.setVisibility(View.VISIBLE);
                itemHolder.downloadButton.setAlpha(0.3f);
                itemHolder.downloadedIcon.setVisibility(View.VISIBLE);
                itemHolder.progressLayout.setVisibility(View.GONE);
                itemHolder.pauseLayout.setVisibility(View.GONE);
            } else if (VideoDownloadManager.getInstance().isVideoDownloading(course.videoId)) {
                itemHolder.progressLayout.setOnClickListener(itemHolder.deleteListener);
                itemHolder.downloadButton.setVisibility(View.GONE);
                itemHolder.downloadedIcon.setVisibility(View.GONE);
                itemHolder.progressLayout.setVisibility(View.VISIBLE);
                itemHolder.pauseLayout.setVisibility(View.GONE);
                itemHolder.progressRing.setPercent(VideoDownloadManager.getInstance().getDownloadProgress(course.videoId));
                itemHolder.progressLayout.setOnClickListener(itemHolder.deleteListener);
            } else if (VideoDownloadManager.getInstance().isVideoPaused(course.videoId)) {//暂停下载
                itemHolder.progressLayout.setOnClickListener(itemHolder.deleteListener);
                itemHolder.downloadButton.setVisibility(View.GONE);
                itemHolder.downloadedIcon.setVisibility(View.GONE);
                itemHolder.progressLayout.setVisibility(View.GONE);
                itemHolder.pauseLayout.setVisibility(View.VISIBLE);
                itemHolder.pauseRing.setPercent(VideoDownloadManager.getInstance().getDownloadProgress(course.videoId));
                itemHolder.pauseLayout.setOnClickListener(itemHolder.downloadListener);
            } else {
                itemHolder.downloadButton.setOnClickListener(itemHolder.downloadListener);
                itemHolder.downloadButton.setVisibility(View.VISIBLE);
                itemHolder.downloadButton.setAlpha(1.0f);
                itemHolder.downloadButton.setEnabled(true);
                itemHolder.downloadedIcon.setVisibility(View.GONE);
                itemHolder.progressLayout.setVisibility(View.GONE);
                itemHolder.pauseLayout.setVisibility(View.GONE);
                itemHolder.downloadButton.setOnClickListener(itemHolder.downloadListener);
            }
        } else if (mode == MODE_AUDIO) {
            // The id depends on both the URL and the absolute target path, so the same audio saved
            // to the same user file maps to the same FileDownloader task, which lets bindHolder
            // find it in the manager's task table.
            itemHolder.bindTask(
                    FileDownloadUtils.generateId(course.audio.url, FileStorage.getUserAudioFile(course.audio.url, course.audio.courseId).getAbsolutePath()),
                    position);
            // Tagging must follow bindTask, since findHolder later compares the holder's taskId
            // with the task id to reject rows recycled for another lesson.
            bindHolder(itemHolder.taskId, itemHolder);

            if (course.audio.size > 0) {
                itemHolder.sizeView.setText(FileStorage.formatSizeShort(course.audio.size));
            } else {
                itemHolder.sizeView.setText("");
            }
            //开始下载
            itemHolder.downloadButton.setOnClickListener(new DebouncedClickListener(1500L) {
                @Override
                public void onDebouncedClick(View v) {
                    // The tapped audio and the whole musicList are handed over together, then the
                    // panel is refreshed.
                    MusicDownloadManager.getInstance().startDownload(course.audio, musicList);
                    closePanel();
                }
            });
            //暂停下载
            itemHolder.progressLayout.setOnClickListener(new DebouncedClickListener(1500L) {
                @Override
                public void onDebouncedClick(View v) {
                    // Pauses through FileDownloader by the task id bound above, not through
                    // MusicDownloadManager.
                    FileDownloader.getImpl().pause(itemHolder.taskId);
                }
            });
            //开始下载
            itemHolder.pauseLayout.setOnClickListener(new DebouncedClickListener(1500L) {
                @Override
                public void onDebouncedClick(View v) {
                    MusicDownloadManager.getInstance().startDownload(course.audio, musicList);
                    closePanel();
                }

            });
            // The status, together with whether the target file or its temp file exists, picks one
            // of five row looks in the order below. The order matters: a finished file is checked
            // before a paused status, so a file on disk shows as downloaded even when the status
            // is -2.
            int status = FileDownloader.getImpl().getStatus(itemHolder.taskId, FileStorage.getUserAudioFile(course.audio.url, course.audio.courseId).getAbsolutePath());

            // Statuses 1, 6, 2 and 3 all draw the progress ring from the downloader's current byte
            // counts.
            if (status == 1
                    || status == 6
                    || status == 2
                    || status == 3) {
                itemHolder.showProgress(
                        status
                        , FileDownloader.getImpl().getSoFar(itemHolder.taskId)
                        , FileDownloader.getImpl().getTotal(itemHolder.taskId));
            } else if (!FileStorage.getUserAudioFile(course.audio.url, course.audio.courseId).exists()
                    && !new File(FileDownloadUtils.getTempPath(FileStorage.getUserAudioFile(course.audio.url, course.audio.courseId).getAbsolutePath())).exists()) {
                // not start
                itemHolder.showPending(status, 0, 0);
            } else if (FileStorage.getUserAudioFile(course.audio.url, course.audio.courseId).exists() || status == -3) {
                itemHolder.showQueued();
            } else if (status == -2) {
                //暂停
                itemHolder.showPausedProgress(
                        status
                        , FileDownloader.getImpl().getSoFar(itemHolder.taskId)
                        , FileDownloader.getImpl().getTotal(itemHolder.taskId));
            } else {
                // Any other status with partial data on disk falls back to the startable button.
                itemHolder.showPending(
                        status
                        , FileDownloader.getImpl().getSoFar(itemHolder.taskId)
                        , FileDownloader.getImpl().getTotal(itemHolder.taskId));
            }
        }
        return convertView;
    }

    public int getMode() {
        return mode;
    }

    /**
     * Rows are rebuilt right away so they switch to the other state source.
     */
    public void setMode(int mode) {
        this.mode = mode;
        notifyDataSetChanged();
    }

    public void setMusicList(List<MusicInfo> musicList) {
        this.musicList = musicList;
    }

    public void setPanel(StudyDownloadDialog panel) {
        this.panel = panel;
    }

    /**
     * Asks the panel to refresh with false, and only when one has been set.
     */
    private void closePanel() {
        if (EmptyUtils.isNotEmpty(panel)) {
            panel.refresh(false);
        }
    }

    /**
     * Non-static so its listeners can reach the adapter's host, getCount, getItem and
     * notifyDataSetChanged.
     */
    private class VideoItemHolder {
        /**
         * Set by bindTask in audio mode only; findHolder matches task ids against it.
         */
        public int taskId;
        public int position;
        public GetVideoAudioDetailData.AudioVideoCourse course;
        public TextView titleView;
        public ImageView downloadButton;
        public ImageView downloadedIcon;
        public FrameLayout progressLayout;
        public RingProgressView progressRing;
        public FrameLayout pauseLayout;
        public RingProgressView pauseRing;
        public View divider;
        public TextView sizeView;

        /**
         * Pauses rather than deletes: it calls pauseDownload for the course bound last, then
         * reports the click to the analytics helper.
         */
        public View.OnClickListener deleteListener = new View.OnClickListener() {
            @SensorsDataInstrumented
            @Override
            public void onClick(View v) {
                VideoDownloadManager.getInstance().pauseDownload(course.videoId);
                SensorsDataAutoTrackHelper.trackViewOnClick(v);
            }
        };

        /**
         * Builds a download entry for the tapped lesson plus one entry for every lesson in the
         * adapter, in list order, and passes both to VideoDownloadManager. For example, with 5
         * rows the list holds 5 entries, including the tapped one. Re-binding all rows then shows
         * the new state, and the panel is refreshed.
         */
        public View.OnClickListener downloadListener = new View.OnClickListener() {
            @SensorsDataInstrumented
            @Override
            public void onClick(View v) {
                AnalyticsTracker.trackClickLessonDownload(host.getTitle(), course.title,"高清");
                VideoDownloadInfo info = VideoDownloadInfo.createDownloadInfo(course, host, "LD");
                ArrayList<VideoDownloadInfo> list = new ArrayList<>();
                for (int i = 0; i < getCount(); i++) {
                    VideoDownloadInfo tmp = VideoDownloadInfo.createDownloadInfo(getItem(i), host, "LD");
                    list.add(tmp);
                }
                VideoDownloadManager.getInstance().startDownload(info, list);
                notifyDataSetChanged();
                closePanel();
                SensorsDataAutoTrackHelper.trackViewOnClick(v);
            }
        };

        public VideoItemHolder(View view) {
            titleView = (TextView) view.findViewById(R.id.ivdl_tv_title);
            downloadButton = (ImageView) view.findViewById(R.id.ivdl_iv_download);
            downloadedIcon = (ImageView) view.findViewById(R.id.ivdl_iv_have_download);
            progressLayout = (FrameLayout) view.findViewById(R.id.ivdl_fl_progresss);
            progressRing = (RingProgressView) view.findViewById(R.id.ivdl_fc_progress);
            divider = view.findViewById(R.id.ivdl_divider);
            sizeView = (TextView) view.findViewById(R.id.ivdl_tv_size);
            pauseLayout = (FrameLayout) view.findViewById(R.id.ivdl_fl_pause);
            pauseRing = (RingProgressView) view.findViewById(R.id.ivdl_fc_pause);
        }

        /**
         * Call before bindHolder so the stored id is the one findHolder compares against.
         */
        public void bindTask(int taskId, int position) {
            this.taskId = taskId;
            this.position = position;
        }

        /**
         * Shows the downloaded icon and keeps the button visible but dimmed to 0.3 and disabled;
         * both rings are hidden.
         */
        public void showQueued() {
            downloadedIcon.setVisibility(View.VISIBLE);
            progressLayout.setVisibility(View.INVISIBLE);
            downloadButton.setVisibility(View.VISIBLE);
            downloadButton.setAlpha(0.3f);
            downloadButton.setEnabled(false);
            pauseLayout.setVisibility(View.GONE);
        }

        /**
         * Ignores its arguments; it resets the button to enabled and fully opaque and hides both
         * rings and the downloaded icon.
         */
        public void showPending(int status, long so, long total) {
            downloadedIcon.setVisibility(View.GONE);
            downloadButton.setAlpha(1.0f);
            downloadButton.setEnabled(true);
            downloadButton.setVisibility(View.VISIBLE);
            progressLayout.setVisibility(View.INVISIBLE);
            pauseLayout.setVisibility(View.GONE);
        }

        /**
         * Ratio of bytes so far to total, scaled to 0–100. For example, 512 of 2048 bytes gives
         * 0.25 and a ring value of 25. A total of 0 gives 0 instead of dividing by zero.
         */
        public void showProgress(int status, long so, long total) {
            downloadedIcon.setVisibility(View.GONE);
            downloadButton.setAlpha(1.0f);
            downloadButton.setEnabled(true);
            downloadButton.setVisibility(View.INVISIBLE);
            progressLayout.setVisibility(View.VISIBLE);
            pauseLayout.setVisibility(View.GONE);
            float percent = total == 0 ? 0 : (float) so / (float) total;
            progressRing.setPercent(percent * 100);
        }

        /**
         * Same ratio as showProgress, drawn on the pause ring while the progress ring is removed
         * from the layout.
         */
        public void showPausedProgress(int status, long so, long total) {
            downloadedIcon.setVisibility(View.GONE);
            downloadButton.setAlpha(1.0f);
            downloadButton.setEnabled(true);
            downloadButton.setVisibility(View.INVISIBLE);
            progressLayout.setVisibility(View.GONE);
            pauseLayout.setVisibility(View.VISIBLE);
            float percent = total == 0 ? 0 : (float) so / (float) total;
            pauseRing.setPercent(percent * 100);
        }
    }

    // tag key 1 on a task holds the view holder showing it
    public void bindHolder(int id, VideoItemHolder holder) {
        // downloadTasks is looked up by the FileDownloader id. With no task registered yet,
        // nothing is tagged, and status changes for that task find no row until it is bound again.
        BaseDownloadTask task = MusicDownloadManager.getInstance().downloadTasks.get(id);
        if (null == task) {
            return;
        }
        task.setTag(1, holder);
    }

    /**
     * @return the holder tagged on the task, or null if it now shows another task
     */
    public VideoItemHolder findHolder(BaseDownloadTask task) {
        // A missing tag, or one that is not a holder, gives null.
        final Object tag = task.getTag(1);
        if (tag == null || !(tag instanceof VideoItemHolder)) {
            return null;
        }

        VideoItemHolder holder = (VideoItemHolder) tag;
        // The holder may have been recycled for another lesson since it was tagged; a different
        // taskId means it no longer shows this task, so the row is left untouched.
        if (holder.taskId != task.getId()) {
            return null;
        }

        return holder;
    }

    /**
     * Maps a task's status to the matching holder method for its row, if that row still shows the
     * task; statuses outside the listed ones change nothing.
     */
    public void onTaskStatusChanged(BaseDownloadTask task) {
        byte status = task.getStatus();
        if (status == 1
                || status == 6
                || status == 2
                || status == 3) {
            VideoItemHolder holder = findHolder(task);
            if (EmptyUtils.isNotEmpty(holder)) {
                // The so-far and total byte counts are passed.
                holder.showProgress(status, task.getLargeFileSoFarBytes(), task.getLargeFileTotalBytes());
            }
        } else if (-1 == status || -4 == status) {
            VideoItemHolder holder = findHolder(task);
            if (EmptyUtils.isNotEmpty(holder)) {
                holder.showPending(status, task.getLargeFileSoFarBytes(), task.getLargeFileTotalBytes());
            }
        } else if (-2 == status) {
            VideoItemHolder holder = findHolder(task);
            if (EmptyUtils.isNotEmpty(holder)) {
                holder.showPausedProgress(status, task.getLargeFileSoFarBytes(), task.getLargeFileTotalBytes());
            }
        } else if (-3 == status) {
            VideoItemHolder holder = findHolder(task);
            if (EmptyUtils.isNotEmpty(holder)) {
                holder.showQueued();
            }
        }
    }
}
