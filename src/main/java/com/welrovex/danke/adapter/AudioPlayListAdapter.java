/*
 * Binds a course's play-list rows, each combining playback controls with a download control backed
 * by FileDownloader. getView derives a download id from the item's url and local file path and
 * stores it in the ViewHolder. It also tags any matching task in
 * MusicDownloadManager.downloadTasks with that holder, and dispatchTaskStatus later uses that tag
 * to repaint only a row that still shows the task. On every bind the download state is rebuilt
 * from FileDownloader's status and from whether the final or temporary file exists. courseId picks
 * the rows that carry the last-study label.
 */
package com.welrovex.danke.adapter;

import android.graphics.Color;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.welrovex.danke.R;
import com.welrovex.danke.base.ItemListAdapter;
import com.welrovex.danke.bean.MusicInfo;
import com.welrovex.danke.callback.DebouncedClickListener;
import com.welrovex.danke.manager.MusicDownloadManager;
import com.welrovex.danke.util.CommonUtils;
import com.welrovex.danke.util.DateUtils;
import com.welrovex.danke.util.FileStorage;
import com.welrovex.danke.widget.RingProgressView;
import com.welrovex.danke.widget.audio.AudioServiceClient;
import com.welrovex.jdxkcompoents.utils.EmptyUtils;
import com.welrovex.jdxkcompoents.utils.T;
import com.liulishuo.filedownloader.BaseDownloadTask;
import com.liulishuo.filedownloader.util.FileDownloadUtils;
import com.liulishuo.filedownloader.FileDownloader;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class AudioPlayListAdapter extends ItemListAdapter<MusicInfo> {

    /**
     * Compared with each item's courseId to decide where the last-study label shows; a negative
     * value shows it on no row.
     */
    private long courseId;

    public AudioPlayListAdapter(long courseId){
        this.courseId = courseId;
    }

    @Override
    public View getView(final int position, View convertView, final ViewGroup parent) {

        ViewHolder holder = null;
        if (convertView != null) {
            holder = (ViewHolder) convertView.getTag();
        } else {
            convertView = View.inflate(parent.getContext(), R.layout.audio_play_list_item, null);
            holder = new ViewHolder(convertView);
            convertView.setTag(holder);
        }

        final MusicInfo music = getItem(position);
        final ViewHolder current = holder;
        // The id comes from the url and the target path, matching FileDownloader's id for a task
        // that downloads that url to that path, so the status, progress and pause calls below
        // address this item's task.
        final int taskId = FileDownloadUtils.generateId(music.url, FileStorage.getUserAudioFile(music.url, music.courseId).getAbsolutePath());
        // Overwriting taskId on a recycled holder is what lets findHolder reject later updates
        // from the task this view showed before.
        holder.setTaskInfo(taskId, position);

        attachHolder(holder.taskId, holder);

        holder.nameText.setText(music.name);
        // Duration is multiplied by 1000 before formatting, so a value of 95 is passed on as
        // 95000.
        holder.durationText.setText("时长 "+DateUtils.formatDurationShort(music.duration*1000));
        holder.goStudyIcon.setVisibility(View.GONE);

        // The current item is highlighted and shows the toggle icon, whose pause or start image
        // reflects AudioServiceClient.isPlaying() at bind time.
        if (CommonUtils.isCurrentAudioPlaying(music.url, music.courseId)) {

            holder.nameText.setTextColor(Color.parseColor("#FFAF0A"));

            if (AudioServiceClient.isPlaying()){
                holder.toggleIcon.setImageResource(R.drawable.audio_pause_icon);
            }else {
                holder.toggleIcon.setImageResource(R.drawable.audio_start_icon);
            }

            holder.toggleIcon.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Does nothing while getQueueSize() returns 0.
                    if (AudioServiceClient.getQueueSize() != 0) {
                        AudioServiceClient.togglePlayback();
                    }
                }
            });

            holder.toggleIcon.setVisibility(View.VISIBLE);
            holder.defaultIcon.setVisibility(View.GONE);

        } else {
            holder.nameText.setTextColor(Color.parseColor("#333333"));

            holder.toggleIcon.setVisibility(View.GONE);
            holder.defaultIcon.setVisibility(View.VISIBLE);

            holder.defaultIcon.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // An order-locked item shows a toast about sequential study instead of
                    // playing; any other item plays the list from this row's position.
                    if (music.isOrderLocked) {
                        T.showShort(parent.getContext(),"本课程为逐节学习模式，您需要依次学习完每一节课程。");
                    } else {
                        AudioServiceClient.playList(getItemList(), position);
                    }
                }
            });
        }

        // Both download listeners are debounced with 1500L; a tap here hands this item and the
        // full list to MusicDownloadManager.
        holder.downloadIcon.setOnClickListener(new DebouncedClickListener(1500L) {
            @Override
            public void onDebouncedClick(View v) {
                MusicDownloadManager.getInstance().startDownload(music, getItems());
            }
        });

        holder.progressLayout.setOnClickListener(new DebouncedClickListener(1500L) {
            @Override
            public void onDebouncedClick(View v) {
                // Tapping the progress ring pauses the task whose id the holder currently carries.
                FileDownloader.getImpl().pause(current.taskId);
            }
        });

        // style
        holder.downloadLayout.setVisibility(View.GONE);
        // Locked items skip the status and file checks: the download icon is shown enabled and the
        // lock layout replaces the last-study label.
        if(music.isOrderLocked){
            holder.showPending(0, 0, 0);
            holder.lastStudyText.setVisibility(View.GONE);
            holder.lockLayout.setVisibility(View.VISIBLE);
        }else {
            holder.lockLayout.setVisibility(View.GONE);

            // Example: with courseId 42, only items whose courseId is 42 show the label, and with
            // -1 no item does.
            if(courseId >= 0 && courseId == music.courseId){
                holder.lastStudyText.setVisibility(View.VISIBLE);
            }else {
                holder.lastStudyText.setVisibility(View.GONE);
            }

            // The whole download state is recomputed here because a recycled holder still shows
            // the state of the item it displayed before.
            byte status = FileDownloader.getImpl().getStatus(holder.taskId, FileStorage.getUserAudioFile(music.url, music.courseId).getAbsolutePath());
            // 下载进行中的状态
            if(status == 1 || status == 6 || status == 2 || status == 3){
                holder.showProgress(status, FileDownloader.getImpl().getSoFar(holder.taskId), FileDownloader.getImpl().getTotal(holder.taskId));
            }else {
                // 存在已下载文件或临时文件
                if(FileStorage.getUserAudioFile(music.url, music.courseId).exists() || new File(FileDownloadUtils.getTempPath(FileStorage.getUserAudioFile(music.url, music.courseId).getAbsolutePath())).exists()){

                    if(FileStorage.getUserAudioFile(music.url, music.courseId).exists() || status == -3){
                        holder.showIdle();
                    }else if(status == -2){
                        holder.showPaused(status, FileDownloader.getImpl().getSoFar(holder.taskId), FileDownloader.getImpl().getTotal(holder.taskId));
                    }else {
                        holder.showPending(status, FileDownloader.getImpl().getSoFar(holder.taskId), FileDownloader.getImpl().getTotal(holder.taskId));
                    }
                }else {
                    holder.showPending(status, 0, 0);
                }

            }
        }

        return convertView;
    }


    /**
     * Only a task already in downloadTasks at bind time is tagged, under key 1. A task added later
     * gets no holder from this adapter until the row is bound again, and dispatchTaskStatus skips
     * it meanwhile.
     */
    public void attachHolder(int taskId, ViewHolder holder) {
        BaseDownloadTask task = MusicDownloadManager.getInstance().downloadTasks.get(taskId);
        if (task == null) {
            return;
        }
        task.setTag(1, holder);
    }

    /**
     * Returns null for a holder whose taskId no longer equals task.getId(), so a recycled row is never
     * repainted for a task it stopped showing.
     */
    public ViewHolder findHolder(BaseDownloadTask task) {
        Object tag = task.getTag(1);
        if (tag != null && tag instanceof ViewHolder) {
            ViewHolder holder = (ViewHolder) tag;
            if (holder.taskId != task.getId()) {
                return null;
            }
            return (ViewHolder) tag;
        } else {
            return null;
        }
    }

    /**
     * Routes a task's status to a row layout: the four in-progress codes draw progress, -1 and -4
     * the download icon, -2 the paused ring, and -3 the downloaded look. Other codes, and tasks
     * with no current holder, change nothing.
     */
    public void dispatchTaskStatus(BaseDownloadTask task) {
        byte status = task.getStatus();
        if (status == 1 || status == 6 || status == 2 || 3 == status) {
            ViewHolder holder = findHolder(task);
            if (EmptyUtils.isNotEmpty(holder)) {
                holder.showProgress(status, task.getLargeFileSoFarBytes(), task.getLargeFileTotalBytes());
            }
        } else if (-1 == status || -4 == status) {
            ViewHolder holder = findHolder(task);
            if(EmptyUtils.isNotEmpty(holder)) {
                holder.showPending(status, task.getLargeFileSoFarBytes(), task.getLargeFileTotalBytes());
            }
        } else if (-2 == status) {
            ViewHolder holder = findHolder(task);
            if(EmptyUtils.isNotEmpty(holder)) {
                holder.showPaused(status, task.getLargeFileSoFarBytes(), task.getLargeFileTotalBytes());
            }
        } else if (-3 == status) {
            ViewHolder holder = findHolder(task);
            if(EmptyUtils.isNotEmpty(holder)) {
                holder.showIdle();
            }
        }
    }

    /**
     * Returns null for an empty list; otherwise it returns the stored list object itself, cast to
     * ArrayList.
     */
    public ArrayList<MusicInfo> getItemList() {
        List<MusicInfo> list = getItems();
        if (EmptyUtils.isEmpty(list)) {
            return null;
        } else {
            return (ArrayList<MusicInfo>) list;
        }
    }

    /**
     * Rebinds every row so the last-study label follows the new course id.
     */
    public void setCourseId(long courseId){
        this.courseId = courseId;
        notifyDataSetChanged();
    }

    /**
     * Besides the row's views, keeps the taskId and position of the item last bound, and taskId is
     * what findHolder compares against a task's id.
     */
    private static class ViewHolder {


        public int taskId;
        public int position;
        public ImageView toggleIcon;
        public ImageView goStudyIcon;
        public ImageView defaultIcon;
        public TextView nameText;
        public ImageView haveDownloadedIcon;
        public TextView durationText;
        public ImageView downloadIcon;
        public FrameLayout progressLayout;
        public RingProgressView progressRing;

        public FrameLayout downloadLayout;

        public LinearLayout lockLayout;
        public TextView lastStudyText;

        public ViewHolder(View view) {
            toggleIcon = (ImageView) view.findViewById(R.id.aaci_iv_toggle);
            goStudyIcon = (ImageView) view.findViewById(R.id.aaci_iv_gostudy);
            defaultIcon = (ImageView) view.findViewById(R.id.aaci_iv_default);
            nameText = (TextView) view.findViewById(R.id.aaci_tv_name);
            haveDownloadedIcon = (ImageView) view.findViewById(R.id.aaci_iv_have_downloaded);
            durationText = (TextView) view.findViewById(R.id.aaci_tv_duration);
            downloadIcon = (ImageView)view.findViewById(R.id.aaci_iv_start_download);
            progressLayout = (FrameLayout) view.findViewById(R.id.aaci_fl_download_progresss);
            progressRing = (RingProgressView) view.findViewById(R.id.aaci_fc_progress);

            lastStudyText = (TextView) view.findViewById(R.id.aaci_tv_last_study);
            lockLayout = (LinearLayout) view.findViewById(R.id.aaci_ll_lock);
            downloadLayout = (FrameLayout) view.findViewById(R.id.aaci_fl_download);
        }

        public void setTaskInfo(int taskId, int position) {
            this.taskId = taskId;
            this.position = position;
        }

        /**
         * In the downloaded look the have-downloaded mark is visible, and the download icon stays
         * visible but faded to 0.3 and disabled so it cannot start the download again.
         */
        public void showIdle() {
            haveDownloadedIcon.setVisibility(View.VISIBLE);
            progressLayout.setVisibility(View.INVISIBLE);
            downloadIcon.setVisibility(View.VISIBLE);
            downloadIcon.setAlpha(0.3f);
            downloadIcon.setEnabled(false);
        }

        /**
         * Shows the download icon opaque and enabled and hides the progress ring while keeping its
         * space, since it is INVISIBLE rather than GONE.
         */
        public void showPending(int status, long soFarBytes, long totalBytes) {
            haveDownloadedIcon.setVisibility(View.GONE);
            downloadIcon.setAlpha(1.0f);
            downloadIcon.setEnabled(true);
            downloadIcon.setVisibility(View.VISIBLE);
            progressLayout.setVisibility(View.INVISIBLE);
        }

        public void showProgress(int status, long soFarBytes, long totalBytes) {
            haveDownloadedIcon.setVisibility(View.GONE);
            downloadIcon.setAlpha(1.0f);
            downloadIcon.setEnabled(true);
            downloadIcon.setVisibility(View.INVISIBLE);
            progressLayout.setVisibility(View.VISIBLE);

            // The cast applies to soFarBytes before the division, so the ratio is a float: 512 of
            // 2048 bytes gives 0.25, drawn as 25.
            progressRing.setPercent((float) soFarBytes / totalBytes * 100);
        }

        /**
         * Draws the same layout and percentage as showProgress.
         */
        public void showPaused(int status, long soFarBytes, long totalBytes) {
            haveDownloadedIcon.setVisibility(View.GONE);
            downloadIcon.setAlpha(1.0f);
            downloadIcon.setEnabled(true);
            downloadIcon.setVisibility(View.INVISIBLE);
            progressLayout.setVisibility(View.VISIBLE);

            progressRing.setPercent((float) soFarBytes / totalBytes * 100);
        }
    }
}
