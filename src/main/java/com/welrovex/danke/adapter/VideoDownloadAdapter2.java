/*
 * Binds each lesson row of a download list to its title, size and a download control whose look
 * follows that lesson's download state, in one of two modes. In mode 0 the state comes from
 * VideoDownloadManager queries made on each bind. In mode 1 it comes from the FileDownloader
 * status of a task id derived from the audio URL and its target file, plus whether that file or
 * its temporary file exists on disk. For audio rows, getView also stores the row's ViewHolder on
 * the matching download task, so a later status passed to onTaskStatus can find that row through
 * findHolder and redraw just it. Rows of lessons that are neither bought nor free show no download
 * control.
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
import com.welrovex.danke.global.VideoDownloadDialog;
import com.welrovex.danke.manager.MusicDownloadManager;
import com.welrovex.danke.manager.VideoDownloadManager;
import com.welrovex.danke.net.data.GetVideoDetailData;
import com.welrovex.danke.util.AnalyticsTracker;
import com.welrovex.danke.util.CommonUtils;
import com.welrovex.danke.util.FileStorage;
import com.welrovex.danke.widget.RingProgressView;
import com.welrovex.jdxkcompoents.utils.EmptyUtils;
import com.sensorsdata.analytics.android.sdk.SensorsDataAutoTrackHelper;
import com.sensorsdata.analytics.android.sdk.SensorsDataInstrumented;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class VideoDownloadAdapter2 extends ItemListAdapter<GetVideoDetailData.VideoDetail.ListBean> {
    // 0 shows the video downloads, 1 the audio downloads
    private int mode = 0;
    /**
     * Supplies hasBought for the lock check and the course title and data used to build every
     * VideoDownloadInfo.
     */
    private VideoDownloadDialog.VideoInfo downloadOptions;
    /**
     * Handed to MusicDownloadManager with each audio start; it stays null until setMusicList is
     * called.
     */
    private List<MusicInfo> musicList;
    /**
     * Optional dialog told to refresh after a download is started; notifyCallback skips it while
     * it is unset.
     */
    private VideoDownloadDialog callback;

    public VideoDownloadAdapter2(VideoDownloadDialog.VideoInfo options) {
        super();
        downloadOptions = options;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        ViewHolder holder = null;
        if (convertView == null) {
            // The holder is kept as the view's tag so a recycled row reuses its looked-up views
            // instead of searching the layout again.
            convertView = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_video_download_list, null);
            holder = new ViewHolder(convertView);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder)convertView.getTag();
        }
        // Final copy so the anonymous click listeners below can capture the holder.
        final ViewHolder viewHolder = holder;

        final GetVideoDetailData.VideoDetail.ListBean videoDetail = getItem(position);
        // The holder's shared listeners read video at click time, so reassigning it on every bind
        // keeps a recycled row acting on the lesson it now shows.
        viewHolder.video = videoDetail;
        viewHolder.titleView.setText(videoDetail.title);

        // The first row's divider spans the full width; every other row is inset by 20dp on both
        // sides, converted to pixels.
        if (position == 0) {
            ((FrameLayout.LayoutParams)viewHolder.divider.getLayoutParams()).leftMargin = 0;
            ((FrameLayout.LayoutParams)viewHolder.divider.getLayoutParams()).rightMargin = 0;
        } else {
            ((FrameLayout.LayoutParams)viewHolder.divider.getLayoutParams()).leftMargin = CommonUtils.dpToPx(20.0f);
            ((FrameLayout.LayoutParams)viewHolder.divider.getLayoutParams()).rightMargin = CommonUtils.dpToPx(20.0f);
        }

        // Only modes 0 and 1 are handled; any other value leaves just the title and divider set.
        if (mode == 0) {
            // A zero or negative size clears the text so a recycled row does not keep the previous
            // lesson's size.
            if (videoDetail.videoSize > 0) {
                viewHolder.sizeView.setText(FileStorage.formatSizeShort(videoDetail.videoSize));
            } else {
                viewHolder.sizeView.setText("");
            }

            // A lesson that is not bought and not free is locked: every download control is
            // hidden.
            if (!downloadOptions.hasBought && !videoDetail.isFreeIndex) {
                viewHolder.downloadIcon.setVisibility(View.GONE);
                viewHolder.downloadedIcon.setVisibility(View.GONE);
                viewHolder.progressLayout.setVisibility(View.GONE);
                viewHolder.pauseLayout.setVisibility(View.GONE);
            } else {
                // Checks run in this order, so a finished file shows as downloaded even if the
                // manager also reports the id as active or paused; the dimmed icon loses its
                // listener so tapping it does nothing.
                if (!TextUtils.isEmpty(VideoDownloadManager.getInstance().getDownloadedFilePath(videoDetail.videoId))) {
                    viewHolder.downloadIcon.setOnClickListener(null);
                    viewHolder.downloadIcon.setVisibility(View.VISIBLE);
                    viewHolder.downloadIcon.setAlpha(0.3f);
                    viewHolder.downloadedIcon.setVisibility(View.VISIBLE);
                    viewHolder.progressLayout.setVisibility(View.GONE);
                    viewHolder.pauseLayout.setVisibility(View.GONE);
                } else if (VideoDownloadManager.getInstance().isVideoDownloading(videoDetail.videoId)) {
                    viewHolder.progressLayout.setOnClickListener(viewHolder.deleteClickListener);
                    viewHolder.downloadIcon.setVisibility(View.GONE);
                    viewHolder.downloadedIcon.setVisibility(View.GONE);
                    viewHolder.progressLayout.setVisibility(View.VISIBLE);
                    viewHolder.pauseLayout.setVisibility(View.GONE);
                    viewHolder.progressRing.setPercent(VideoDownloadManager.getInstance().getDownloadProgress(videoDetail.videoId));
                    viewHolder.progressLayout.setOnClickListener(viewHolder.deleteClickListener);
                } else if (VideoDownloadManager.getInstance().isVideoPaused(videoDetail.videoId)) {
                    viewHolder.progressLayout.setOnClickListener(viewHolder.deleteClickListener);
                    viewHolder.downloadIcon.setVisibility(View.GONE);
                    viewHolder.downloadedIcon.setVisibility(View.GONE);
                    viewHolder.progressLayout.setVisibility(View.GONE);
                    viewHolder.pauseLayout.setVisibility(View.VISIBLE);
                    viewHolder.pauseRing.setPercent(VideoDownloadManager.getInstance().getDownloadProgress(videoDetail.videoId));
                    viewHolder.pauseLayout.setOnClickListener(viewHolder.downloadClickListener);
                } else {
                    viewHolder.downloadIcon.setOnClickListener(viewHolder.downloadClickListener);
                    viewHolder.downloadIcon.setVisibility(View.VISIBLE);
                    viewHolder.downloadIcon.setAlpha(1.0f);
                    viewHolder.downloadIcon.setEnabled(true);
                    viewHolder.downloadedIcon.setVisibility(View.GONE);
                    viewHolder.progressLayout.setVisibility(View.GONE);
                    viewHolder.pauseLayout.setVisibility(View.GONE);
                    viewHolder.downloadIcon.setOnClickListener(viewHolder.downloadClickListener);
                }
            }
        } else if (mode == 1) {
            // The id is generated by FileDownloader from the audio URL and its target file path;
            // bindHolder then uses it as the key into MusicDownloadManager.downloadTasks.
            viewHolder.bindTask(com.liulishuo.filedownloader.util.FileDownloadUtils.generateId(videoDetail.audio.url, FileStorage.getUserAudioFile(videoDetail.audio.url, videoDetail.audio.courseId).getAbsolutePath()), position);
            bindHolder(viewHolder.taskId, viewHolder);

            if (videoDetail.audio.size > 0) {
                viewHolder.sizeView.setText(FileStorage.formatSizeShort(videoDetail.audio.size));
            } else {
                viewHolder.sizeView.setText("");
            }

            if (!downloadOptions.hasBought && !videoDetail.isFreeIndex) {
                viewHolder.downloadIcon.setVisibility(View.GONE);
                viewHolder.downloadedIcon.setVisibility(View.GONE);
                viewHolder.progressLayout.setVisibility(View.GONE);
                viewHolder.pauseLayout.setVisibility(View.GONE);
            } else {
                // These listeners are rebuilt on every bind so each captures this row's audio;
                // each is a DebouncedClickListener constructed with 1500.
                viewHolder.downloadIcon.setOnClickListener(new DebouncedClickListener(1500L) {
                    @Override
                    public void onDebouncedClick(View v) {
                        MusicDownloadManager.getInstance().startDownload(videoDetail.audio, musicList);
                        notifyCallback();
                    }
                });

                viewHolder.progressLayout.setOnClickListener(new DebouncedClickListener(1500L) {
                    @Override
                    public void onDebouncedClick(View v) {
                        // taskId is read from the holder at click time, so it is the id of
                        // whatever audio the row shows then.
                        com.liulishuo.filedownloader.FileDownloader.getImpl().pause(viewHolder.taskId);
                    }
                });

                viewHolder.pauseLayout.setOnClickListener(new DebouncedClickListener(1500L) {
                    @Override
                    public void onDebouncedClick(View v) {
                        MusicDownloadManager.getInstance().startDownload(videoDetail.audio, musicList);
                        notifyCallback();
                    }
                });

                // The status is looked up by task id and the same target path used to generate
                // that id.
                int status = com.liulishuo.filedownloader.FileDownloader.getImpl().getStatus(viewHolder.taskId, FileStorage.getUserAudioFile(videoDetail.audio.url, videoDetail.audio.courseId).getAbsolutePath());
                // 1, 6, 2, 3: pending, started, connected, in progress
                if (status == 1 || status == 6 || status == 2 || status == 3) {
                    viewHolder.showProgress(status, com.liulishuo.filedownloader.FileDownloader.getImpl().getSoFar(viewHolder.taskId), com.liulishuo.filedownloader.FileDownloader.getImpl().getTotal(viewHolder.taskId));
                } else {
                    // No active transfer: a finished file or a leftover temp file decides the
                    // look, e.g. only a temp file with status -2 shows the paused ring at
                    // soFar/total, and only a temp file with another status shows the idle
                    // download icon.
                    if (FileStorage.getUserAudioFile(videoDetail.audio.url, videoDetail.audio.courseId).exists() || new File(com.liulishuo.filedownloader.util.FileDownloadUtils.getTempPath(FileStorage.getUserAudioFile(videoDetail.audio.url, videoDetail.audio.courseId).getAbsolutePath())).exists()) {
                        // -3: completed, -2: paused
                        if (FileStorage.getUserAudioFile(videoDetail.audio.url, videoDetail.audio.courseId).exists() || status == -3) {
                            viewHolder.showDownloaded();
                        } else {
                            if (status == -2) {
                                viewHolder.showPaused(status, com.liulishuo.filedownloader.FileDownloader.getImpl().getSoFar(viewHolder.taskId), com.liulishuo.filedownloader.FileDownloader.getImpl().getTotal(viewHolder.taskId));
                            } else {
                                viewHolder.showPending(status, com.liulishuo.filedownloader.FileDownloader.getImpl().getSoFar(viewHolder.taskId), com.liulishuo.filedownloader.FileDownloader.getImpl().getTotal(viewHolder.taskId));
                            }
                        }
                    } else {
                        // With neither the file nor its temp file on disk, the row shows the idle
                        // download icon.
                        viewHolder.showPending(status, 0, 0);
                    }
                }
            }
        }

        return convertView;
    }

    public int getMode() {
        return mode;
    }

    public void setMode(int mode) {
        // Every visible row is rebound so it switches to the new mode's sizes and state.
        this.mode = mode;
        notifyDataSetChanged();
    }

    public void setMusicList(List<MusicInfo> musicList) {
        this.musicList = musicList;
    }

    public void setCallback(VideoDownloadDialog callback) {
        this.callback = callback;
    }

    /**
     * Asks the dialog for a delayed refresh with the argument false; does nothing while no
     * callback is set.
     */
    private void notifyCallback() {
        if (EmptyUtils.isNotEmpty(callback)) {
            callback.refreshDelayed(false);
        }
    }

    // Stores the holder under tag key 1 of the running download task
    public void bindHolder(int position, ViewHolder holder) {
        // getView passes the task id here, so the lookup key is the id despite the parameter name.
        com.liulishuo.filedownloader.BaseDownloadTask task = MusicDownloadManager.getInstance().downloadTasks.get(position);
        // With no task under this key nothing is stored, and findHolder will not locate this row
        // for later status changes.
        if (task == null) {
            return;
        }

        task.setTag(1, holder);
    }

    /**
     * Returns null when the task has no tag under key 1, when that tag is not a ViewHolder, or
     * when the holder is now bound to a different task id.
     */
    public ViewHolder findHolder(com.liulishuo.filedownloader.BaseDownloadTask task) {
        Object holderObject = task.getTag(1);
        if (holderObject == null) return null;
        if (!(holderObject instanceof ViewHolder)) return null;
        ViewHolder holder = (ViewHolder)holderObject;
        // the view may have been recycled for another task
        if (holder.taskId != task.getId()) return null;
        return holder;
    }

    /**
     * Maps a task's status to a row look: active states redraw the ring, -1 or -4 go back to the
     * idle icon, -2 shows the paused ring and -3 the downloaded look; any other status, or a task
     * whose row is not found, changes nothing.
     */
    public void onTaskStatus(com.liulishuo.filedownloader.BaseDownloadTask task) {
        int status = task.getStatus();
        if (status == 1 || status == 6 || status == 2 || 3 == status) {
            ViewHolder holder = findHolder(task);
            if (EmptyUtils.isNotEmpty(holder)) {
                // Uses the large-file byte counts, which are longs, for the ring.
                holder.showProgress(status, task.getLargeFileSoFarBytes(), task.getLargeFileTotalBytes());
            }
        } else if (-1 == status || -4 == status) {
            ViewHolder holder = findHolder(task);
            if (EmptyUtils.isNotEmpty(holder)) {
                holder.showPending(status, task.getLargeFileSoFarBytes(), task.getLargeFileTotalBytes());
            }
        } else if (-2 == status) {
            ViewHolder holder = findHolder(task);
            if (EmptyUtils.isNotEmpty(holder)) {
                holder.showPaused(status, task.getLargeFileSoFarBytes(), task.getLargeFileTotalBytes());
            }
        } else if (-3 == status) {
            ViewHolder holder = findHolder(task);
            if (EmptyUtils.isNotEmpty(holder)) {
                holder.showDownloaded();
            }
        }
    }

    /**
     * Holds one row's views plus the lesson and audio task it is bound to; the show methods each
     * set the same visibility of all four controls so switching states leaves no earlier control
     * showing.
     */
    private class ViewHolder {
        public ImageView downloadIcon;
        public ImageView downloadedIcon;
        public TextView titleView;
        public FrameLayout progressLayout;
        public RingProgressView progressRing;
        public View divider;
        public TextView sizeView;
        public FrameLayout pauseLayout;
        public RingProgressView pauseRing;

        /**
         * Set only by bindTask in mode 1; in mode 0 it keeps its default 0 or the id from an
         * earlier audio bind.
         */
        public int taskId;
        public int position;

        public GetVideoDetailData.VideoDetail.ListBean video;

        public ViewHolder(View view) {
            titleView = (TextView)view.findViewById(R.id.ivdl_tv_title);
            downloadIcon = (ImageView)view.findViewById(R.id.ivdl_iv_download);
            downloadedIcon = (ImageView)view.findViewById(R.id.ivdl_iv_have_download);
            progressLayout = (FrameLayout)view.findViewById(R.id.ivdl_fl_progresss);
            progressRing = (RingProgressView)view.findViewById(R.id.ivdl_fc_progress);
            divider = view.findViewById(R.id.ivdl_divider);
            sizeView = (TextView)view.findViewById(R.id.ivdl_tv_size);
            pauseLayout = (FrameLayout)view.findViewById(R.id.ivdl_fl_pause);
            pauseRing = (RingProgressView)view.findViewById(R.id.ivdl_fc_pause);
        }

        public void bindTask(int taskId, int position) {
            this.taskId = taskId;
            this.position = position;
        }

        public void showDownloaded() {
            downloadedIcon.setVisibility(View.VISIBLE);
            // INVISIBLE rather than GONE keeps the ring's space in the layout.
            progressLayout.setVisibility(View.INVISIBLE);
            downloadIcon.setVisibility(View.VISIBLE);
            downloadIcon.setAlpha(0.3f);
            // Disabling the dimmed icon stops taps from starting a download that already finished.
            downloadIcon.setEnabled(false);
            pauseLayout.setVisibility(View.GONE);
        }

        /**
         * The status and byte counts are accepted but not used; the row simply returns to the idle
         * download icon.
         */
        public void showPending(int status, long current, long total) {
            downloadedIcon.setVisibility(View.GONE);
            downloadIcon.setAlpha(1.0f);
            downloadIcon.setEnabled(true);
            downloadIcon.setVisibility(View.VISIBLE);
            progressLayout.setVisibility(View.INVISIBLE);
            pauseLayout.setVisibility(View.GONE);
        }

        public void showProgress(int status, long current, long total) {
            downloadedIcon.setVisibility(View.GONE);
            downloadIcon.setAlpha(1.0f);
            downloadIcon.setEnabled(true);
            downloadIcon.setVisibility(View.INVISIBLE);
            progressLayout.setVisibility(View.VISIBLE);
            pauseLayout.setVisibility(View.GONE);

            // A zero total gives 0 instead of dividing by zero; e.g. 250 of 1000 bytes gives 0.25,
            // drawn as 25 percent.
            float percent = total == 0 ? 0f : current / (float) total;
            progressRing.setPercent(percent * 100f);
        }

        public void showPaused(int status, long current, long total) {
            downloadedIcon.setVisibility(View.GONE);
            downloadIcon.setAlpha(1.0f);
            downloadIcon.setEnabled(true);
            downloadIcon.setVisibility(View.INVISIBLE);
            progressLayout.setVisibility(View.GONE);
            pauseLayout.setVisibility(View.VISIBLE);

            // Same guard and scaling as showProgress, drawn on the pause ring instead.
            float percent = total == 0 ? 0f : current / (float) total;
            pauseRing.setPercent(percent * 100f);
        }

        /**
         * Despite its name this listener pauses the current lesson's video download through the
         * manager.
         */
        public View.OnClickListener deleteClickListener = new View.OnClickListener() {

            @SensorsDataInstrumented
            @Override
            public void onClick(View v) {
                VideoDownloadManager.getInstance().pauseDownload(video.videoId);
                SensorsDataAutoTrackHelper.trackViewOnClick(v);
            }
        };

        public View.OnClickListener downloadClickListener = new View.OnClickListener() {
            @SensorsDataInstrumented
            @Override
            public void onClick(View v) {
                // Records the click with the course title, the lesson title and a fixed label
                // before the download starts.
                AnalyticsTracker.trackClickLessonDownload(downloadOptions.getTitle(), video.title, "高清");
                // The download info is built with the quality value "LD" for the clicked lesson.
                VideoDownloadInfo info = VideoDownloadInfo.createDownloadInfo(video, downloadOptions, "LD");
                ArrayList<VideoDownloadInfo> others = new ArrayList<VideoDownloadInfo>();
                // The list holds an entry for every lesson in the adapter, the clicked one
                // included, and goes to the manager along with the clicked entry.
                for (int i = 0; i < getCount(); i++) {
                    others.add(VideoDownloadInfo.createDownloadInfo(getItem(i), downloadOptions, "LD"));
                }

                VideoDownloadManager.getInstance().startDownload(info, others);

                // Rebinding all rows makes the clicked one query the manager again and switch to
                // its new state.
                notifyDataSetChanged();
                notifyCallback();
                SensorsDataAutoTrackHelper.trackViewOnClick(v);
            }
        };
    }
}
