/*
 * Binds download rows for MusicInfo items, each showing the course title, file size and a download
 * control whose state follows FileDownloader. getView computes the task id from url and local path
 * and stores it in the ViewHolder. It also tags the matching task in
 * MusicDownloadManager.downloadTasks with the holder, so dispatchTaskStatus can repaint that row
 * as status changes arrive. Starting or resuming a download from a row also calls the optional
 * MusicDownloadDialog listener. A paused download gets its own pause ring, which restarts the
 * download when tapped.
 */
package com.welrovex.danke.adapter;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.welrovex.danke.R;
import com.welrovex.danke.base.ItemListAdapter;
import com.welrovex.danke.bean.MusicInfo;
import com.welrovex.danke.callback.DebouncedClickListener;
import com.welrovex.danke.global.MusicDownloadDialog;
import com.welrovex.danke.manager.MusicDownloadManager;
import com.welrovex.danke.util.CommonUtils;
import com.welrovex.danke.util.FileStorage;
import com.welrovex.danke.widget.RingProgressView;
import com.welrovex.jdxkcompoents.utils.EmptyUtils;
import com.liulishuo.filedownloader.BaseDownloadTask;
import com.liulishuo.filedownloader.util.FileDownloadUtils;
import com.liulishuo.filedownloader.FileDownloader;

import java.io.File;

public class VideoDownloadAdapter3 extends ItemListAdapter<MusicInfo> {

    /**
     * Optional. It is set through setListener and told refreshStatus(false) after a row starts or
     * resumes a download.
     */
    private MusicDownloadDialog listener;

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        final ViewHolder holder;

        if (convertView == null) {
            convertView = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_video_download_list, null);
            holder = new ViewHolder(convertView);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        final MusicInfo music = getItem(position);

        // Same url-plus-path id as FileDownloader's task for this item; setTaskInfo overwrites
        // whatever a recycled holder held, which findHolder depends on.
        final int taskId = FileDownloadUtils.generateId(music.url, FileStorage.getUserAudioFile(music.url, music.courseId).getAbsolutePath());
        holder.setTaskInfo(taskId, position);

        attachHolder(holder.taskId, holder);

        holder.titleText.setText(music.courseTitle);

        // The first row's divider spans the full width and later rows inset it by 20dp on each
        // side. Both cases are set on every bind because recycled views keep their previous
        // margins.
        if (position == 0) {
            ((FrameLayout.LayoutParams) holder.divider.getLayoutParams()).leftMargin = 0;
            ((FrameLayout.LayoutParams) holder.divider.getLayoutParams()).rightMargin = 0;
        } else {
            ((FrameLayout.LayoutParams) holder.divider.getLayoutParams()).leftMargin = CommonUtils.dpToPx(20.0f);
            ((FrameLayout.LayoutParams) holder.divider.getLayoutParams()).rightMargin = CommonUtils.dpToPx(20.0f);
        }

        // A size of 0 or less clears the text, so a recycled row does not keep the previous item's
        // size.
        if (music.size > 0) {
            holder.sizeText.setText(FileStorage.formatSizeShort(music.size));
        } else {
            holder.sizeText.setText("");
        }

        // 下载
        holder.downloadButton.setOnClickListener(new DebouncedClickListener(1500L) {
            @Override
            public void onDebouncedClick(View v) {
                MusicDownloadManager.getInstance().startDownload(music, getItems());
                exitEditMode();
            }
        });

        holder.progressLayout.setOnClickListener(new DebouncedClickListener(1500L) {
            @Override
            public void onDebouncedClick(View v) {
                // Reads the holder's taskId when tapped, and the listener is replaced on each
                // bind, so it pauses the task of the item the row shows.
                FileDownloader.getImpl().pause(holder.taskId);
            }
        });

        holder.pauseLayout.setOnClickListener(new DebouncedClickListener() {
            @Override
            public void onDebouncedClick(View v) {
                MusicDownloadManager.getInstance().startDownload(music, getItems());
                exitEditMode();
            }
        });

        // In-progress codes draw the progress ring, and a finished file or -3 draws the downloaded
        // look. -2 with a file on disk draws the pause ring, and everything else draws the
        // download button.
        byte status = FileDownloader.getImpl().getStatus(holder.taskId, FileStorage.getUserAudioFile(music.url, music.courseId).getAbsolutePath());
        // 下载进行中的状态
        if (status == 1 || status == 6 || status == 2 || status == 3) {
            holder.showProgress(status, FileDownloader.getImpl().getSoFar(holder.taskId), FileDownloader.getImpl().getTotal(holder.taskId));
        } else {
            // 存在已下载文件或临时文件
            if (FileStorage.getUserAudioFile(music.url, music.courseId).exists() || new File(FileDownloadUtils.getTempPath(FileStorage.getUserAudioFile(music.url, music.courseId).getAbsolutePath())).exists()) {

                if (FileStorage.getUserAudioFile(music.url, music.courseId).exists() || status == -3) {
                    holder.showIdle();
                } else if (status == -2) {
                    holder.showPaused(status, FileDownloader.getImpl().getSoFar(holder.taskId), FileDownloader.getImpl().getTotal(holder.taskId));
                } else {
                    holder.showPending(status, FileDownloader.getImpl().getSoFar(holder.taskId), FileDownloader.getImpl().getTotal(holder.taskId));
                }
            } else {
                holder.showPending(status, 0, 0);
            }
        }

        return convertView;
    }

    /**
     * Tags only a task already in downloadTasks at bind time, under key 1. A task added later gets
     * no holder from this adapter until the row is bound again.
     */
    public void attachHolder(int taskId, ViewHolder holder) {
        BaseDownloadTask task = MusicDownloadManager.getInstance().downloadTasks.get(taskId);
        if (task == null) {
            return;
        }
        task.setTag(1, holder);
    }

    /**
     * A recycled holder can stay tagged on a task it no longer shows. Requiring its taskId to
     * equal task.getId() rejects it, so updates never paint another item's row.
     */
    public VideoDownloadAdapter3.ViewHolder findHolder(BaseDownloadTask task) {
        Object tag = task.getTag(1);
        if (tag != null && tag instanceof VideoDownloadAdapter3.ViewHolder) {
            VideoDownloadAdapter3.ViewHolder holder = (VideoDownloadAdapter3.ViewHolder) tag;
            if (holder.taskId != task.getId()) {
                return null;
            }
            return (VideoDownloadAdapter3.ViewHolder) tag;
        }
        return null;
    }

    /**
     * The four in-progress codes draw progress, -1 and -4 the download button, -2 the pause ring
     * and -3 the downloaded look. Other codes, or a task whose holder findHolder rejects, leave
     * the rows untouched.
     */
    public void dispatchTaskStatus(BaseDownloadTask task) {
        byte status = task.getStatus();
        if (status == 1 || status == 6 || status == 2 || 3 == status) {
            VideoDownloadAdapter3.ViewHolder holder = findHolder(task);
            if (EmptyUtils.isNotEmpty(holder)) {
                holder.showProgress(status, task.getLargeFileSoFarBytes(), task.getLargeFileTotalBytes());
            }
        } else if (-1 == status || -4 == status) {
            VideoDownloadAdapter3.ViewHolder holder = findHolder(task);
            if (EmptyUtils.isNotEmpty(holder)) {
                holder.showPending(status, task.getLargeFileSoFarBytes(), task.getLargeFileTotalBytes());
            }
        } else if (-2 == status) {
            VideoDownloadAdapter3.ViewHolder holder = findHolder(task);
            if (EmptyUtils.isNotEmpty(holder)) {
                holder.showPaused(status, task.getLargeFileSoFarBytes(), task.getLargeFileTotalBytes());
            }
        } else if (-3 == status) {
            VideoDownloadAdapter3.ViewHolder holder = findHolder(task);
            if (EmptyUtils.isNotEmpty(holder)) {
                holder.showIdle();
            }
        }
    }

    public void setListener(MusicDownloadDialog listener) {
        this.listener = listener;
    }

    /**
     * Returns without effect when no listener has been set.
     */
    private void exitEditMode() {
        if (!EmptyUtils.isNotEmpty(listener)) {
            return;
        }
        listener.refreshStatus(false);
    }

    /**
     * Keeps separate progress and pause rings. In the progress state only the progress layout
     * shows, in the paused state only the pause layout, and in idle or pending neither does.
     */
    private class ViewHolder {

        public int taskId;
        public int position;

        public TextView titleText;
        public TextView sizeText;
        public ImageView downloadButton;
        public ImageView haveDownloadIcon;
        public FrameLayout progressLayout;
        public RingProgressView progressRing;
        public View divider;

        public FrameLayout pauseLayout;
        public RingProgressView pauseRing;

        public ViewHolder(View view) {
            titleText = (TextView) view.findViewById(R.id.ivdl_tv_title);
            downloadButton = (ImageView) view.findViewById(R.id.ivdl_iv_download);
            haveDownloadIcon = (ImageView) view.findViewById(R.id.ivdl_iv_have_download);
            progressLayout = (FrameLayout) view.findViewById(R.id.ivdl_fl_progresss);
            progressRing = (RingProgressView) view.findViewById(R.id.ivdl_fc_progress);
            divider = view.findViewById(R.id.ivdl_divider);
            sizeText = (TextView) view.findViewById(R.id.ivdl_tv_size);

            pauseLayout = (FrameLayout) view.findViewById(R.id.ivdl_fl_pause);
            pauseRing = (RingProgressView) view.findViewById(R.id.ivdl_fc_pause);
        }

        public void setTaskInfo(int taskId, int position) {
            this.taskId = taskId;
            this.position = position;
        }

        /**
         * The download button stays visible but faded to 0.3 and disabled. The progress layout is
         * INVISIBLE, so it still reserves its space, while the pause layout is GONE.
         */
        public void showIdle() {
            haveDownloadIcon.setVisibility(View.VISIBLE);
            progressLayout.setVisibility(View.INVISIBLE);
            downloadButton.setVisibility(View.VISIBLE);
            downloadButton.setAlpha(0.3f);
            downloadButton.setEnabled(false);

            pauseLayout.setVisibility(View.GONE);
        }

        public void showPending(int status, long soFarBytes, long totalBytes) {
            haveDownloadIcon.setVisibility(View.GONE);
            downloadButton.setAlpha(1.0f);
            downloadButton.setEnabled(true);
            downloadButton.setVisibility(View.VISIBLE);
            progressLayout.setVisibility(View.INVISIBLE);

            pauseLayout.setVisibility(View.GONE);
        }

        public void showProgress(int status, long soFarBytes, long totalBytes) {
            haveDownloadIcon.setVisibility(View.GONE);
            downloadButton.setAlpha(1.0f);
            downloadButton.setEnabled(true);
            downloadButton.setVisibility(View.INVISIBLE);
            progressLayout.setVisibility(View.VISIBLE);

            pauseLayout.setVisibility(View.GONE);

            // A zero total yields 0 instead of dividing: 300 of 1200 bytes gives 0.25, drawn as
            // 25, and 0 of 0 gives 0.
            float percent = totalBytes == 0 ? 0.0f : ((float) soFarBytes) / totalBytes;
            progressRing.setPercent(percent * 100);
        }

        public void showPaused(int status, long soFarBytes, long totalBytes) {
            haveDownloadIcon.setVisibility(View.GONE);
            downloadButton.setAlpha(1.0f);
            downloadButton.setEnabled(true);
            downloadButton.setVisibility(View.INVISIBLE);
            // GONE rather than INVISIBLE, so the pause layout takes over the space the progress
            // layout used, and the pause ring uses the same zero-total rule.
            progressLayout.setVisibility(View.GONE);

            pauseLayout.setVisibility(View.VISIBLE);

            float percent = totalBytes == 0 ? 0.0f : ((float) soFarBytes) / totalBytes;
            pauseRing.setPercent(percent * 100);
        }
    }
}
