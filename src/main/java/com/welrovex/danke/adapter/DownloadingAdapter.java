/*
 * Renders in-progress downloads, where each DownloadingManagerBean is an audio item (downloadType
 * 0 with musicInfo) or a video item (downloadType 1 with videoDownloadInfo). Audio rows derive
 * their id, progress, status and sizes from the FileDownloader singleton and look up the live task
 * in MusicDownloadManager, while video rows read these from VideoDownloadInfo and take speed from
 * VideoDownloadManager. Shared code then applies the public selectMode flag to the checkbox and
 * background. Each row shows a snapshot taken when getView runs, so progress and speed only change
 * on screen when the list is redrawn.
 */
package com.welrovex.danke.adapter;

import android.graphics.Color;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.FrameLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.welrovex.danke.R;
import com.welrovex.danke.base.ItemListAdapter;
import com.welrovex.danke.bean.DownloadingManagerBean;
import com.welrovex.danke.bean.MusicInfo;
import com.welrovex.danke.bean.VideoDownloadInfo;
import com.welrovex.danke.manager.MusicDownloadManager;
import com.welrovex.danke.manager.VideoDownloadManager;
import com.welrovex.danke.util.CommonUtils;
import com.welrovex.danke.util.FileStorage;
import com.welrovex.jdxkcompoents.utils.EmptyUtils;
import com.liulishuo.filedownloader.BaseDownloadTask;
import com.liulishuo.filedownloader.FileDownloader;
import com.liulishuo.filedownloader.model.FileDownloadStatus;
import com.liulishuo.filedownloader.util.FileDownloadUtils;

public class DownloadingAdapter extends ItemListAdapter<DownloadingManagerBean> {

    /**
     * Shows or hides the checkbox container and decides whether isChecked changes the background;
     * read only in getView, so callers must refresh the list after toggling it.
     */
    public boolean selectMode = false;

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        DownloadingHolder holder;
        if(convertView != null){
            holder = (DownloadingHolder) convertView.getTag();
        }else {
            convertView = View.inflate(parent.getContext(), R.layout.downloading_manager_item, null);
            holder = new DownloadingHolder(convertView);
            convertView.setTag(holder);
        }
        DownloadingManagerBean downloadingManagerBean = getItem(position);
        // A bean matching neither branch gets no title, state, size or progress update; only the
        // selection code below runs for it.
        if(downloadingManagerBean.downloadType == 0 && downloadingManagerBean.musicInfo != null){
            //如果是音频专辑
            MusicInfo musicInfo = downloadingManagerBean.musicInfo;
            holder.titleView.setText(musicInfo.courseTitle);
            holder.albumTitleView.setText("音频 | " + musicInfo.albumTitle);
            //这里是获取与音频相关的download对象id, 拿到id再去下载管理单例里面获取download对象, 进而获取其他必须的信息
            int downloadId = FileDownloadUtils.generateId(musicInfo.url,
                    FileStorage.getUserAudioFile(musicInfo.url,musicInfo.courseId).getAbsolutePath());
            // The id comes from the URL plus the per-user audio file path, so both must match the
            // download as it was started or no progress is found. Percent is soFar * 100 / total
            // in long arithmetic; a total of 0 yields 0 instead of dividing by zero. Example:
            // 3,000,000 of 12,000,000 bytes gives 25.
            long progressLong = (FileDownloader.getImpl()
                    .getTotal(downloadId) == 0) ? 0
                    : FileDownloader
                    .getImpl().getSoFar(downloadId) * 100L /
                    FileDownloader
                            .getImpl().getTotal(downloadId);
            holder.progressBar.setProgress((int) progressLong);
            // Status is queried with the same id and file path used for progress.
            byte status = FileDownloader.getImpl()
                    .getStatus(downloadId,
                            FileStorage.getUserAudioFile(musicInfo.url,musicInfo.courseId).getAbsolutePath());
            // These four statuses count as active; they show either a speed or a paused label
            // depending on whether a task object is still held.
            if (status == FileDownloadStatus.progress
                    || status == FileDownloadStatus.started
                    || status == FileDownloadStatus.pending
                    || status == FileDownloadStatus.connected) {
                // MusicDownloadManager's task map is keyed by the same generated id; when the
                // library reports an active status but no task is held there, the row shows the
                // paused label instead of a speed.
                BaseDownloadTask task = MusicDownloadManager.getInstance().downloadTasks.get(downloadId);
                if(EmptyUtils.isEmpty(task)){
                    holder.stateView.setTextColor(Color.parseColor("#666666"));
                    holder.stateView.setText("已暂停");
                } else {
                    // Multiplying by 1024 turns the speed into bytes for formatSizeShort; a speed
                    // of 150 becomes 153,600 bytes per second.
                    holder.stateView.setTextColor(Color.parseColor("#666666"));
                    //下载中显示下载速度, getSpeed的单位是KB/s
                    holder.stateView.setText(FileStorage.formatSizeShort(task.getSpeed() * 1024) + "/s");
                }
            } else if (status == FileDownloadStatus.paused) {
                holder.stateView.setTextColor(Color.parseColor("#666666"));
                holder.stateView.setText("已暂停");
            } else if (FileDownloadStatus.error == status
                    || FileDownloadStatus.warn == status
                    || FileDownloadStatus.completed == status) {
                // Error, warn and completed statuses all show the red failure label; a status not
                // listed in any branch leaves stateView with whatever the recycled row last
                // showed.
                holder.stateView.setTextColor(Color.parseColor("#ff0000"));
                holder.stateView.setText("下载失败");
            }
            // Shows downloaded and total bytes as "soFar/total", both passed through
            // formatSizeShort.
            holder.sizeView.setText(FileStorage.formatSizeShort(FileDownloader.getImpl().getSoFar(downloadId)) + "/" + FileStorage.formatSizeShort(FileDownloader.getImpl()
                    .getTotal(downloadId)));
        } else if(downloadingManagerBean.downloadType == 1 && downloadingManagerBean.videoDownloadInfo != null){
            VideoDownloadInfo videoDownloadInfo = downloadingManagerBean.videoDownloadInfo;
            //如果是视频专辑
            holder.titleView.setText(videoDownloadInfo.getTitle());
            holder.albumTitleView.setText("视频 | " + videoDownloadInfo.getAlbumTitle());
            // getDownloadProgress is used directly as the bar value, the same percent that the
            // size line below divides by 100.
            holder.progressBar.setProgress(videoDownloadInfo.getDownloadProgress());
            // Waiting is checked before the DownloadState, so a waiting item shows the waiting
            // label whatever its state says.
            if (videoDownloadInfo.isDownloadWaiting()) {
                //视频下载的状态: 等待, 暂停, 下载中, 失败
                holder.stateView.setTextColor(Color.parseColor("#666666"));
                holder.stateView.setText("等待下载");
            } else if (videoDownloadInfo.getDownloadState() == VideoDownloadInfo.DownloadState.PAUSED){
                holder.stateView.setTextColor(Color.parseColor("#666666"));
                holder.stateView.setText("已暂停");
            } else if (videoDownloadInfo.getDownloadState() == VideoDownloadInfo.DownloadState.DOWNLOADING){
                holder.stateView.setTextColor(Color.parseColor("#666666"));
                // Speed comes from VideoDownloadManager by video id and is scaled by 1024 to bytes
                // before formatting, as in the audio branch.
                holder.stateView.setText(FileStorage.formatSizeShort(VideoDownloadManager.getInstance().getDownloadSpeed(videoDownloadInfo.getVideoId()) * 1024) + "/s");
            } else if (videoDownloadInfo.getDownloadState() == VideoDownloadInfo.DownloadState.FAILED){
                holder.stateView.setTextColor(Color.parseColor("#ff0000"));
                holder.stateView.setText("下载失败");
            }
            // The downloaded size is estimated from the percent: fileSize * progress / 100,
            // multiplied first so integer division truncates only once. Example: 50,000,000 bytes
            // at 40 gives 20,000,000.
            holder.sizeView.setText(FileStorage.formatSizeShort(videoDownloadInfo.getFileSize() * (videoDownloadInfo.getDownloadProgress()) / 100) + "/" + FileStorage.formatSizeShort(videoDownloadInfo.getFileSize()));
        }

        // Selection display runs for every bean, after the type-specific fields are set.
        if(selectMode){
            //选择模式显示选择框
            holder.checkoutRoot.setVisibility(View.VISIBLE);
            holder.checkBox.setChecked(downloadingManagerBean.isChecked);
            // A checked row gets a flat grey color; an unchecked one gets a pressed-state drawable
            // for touch feedback.
            if(downloadingManagerBean.isChecked){
                //如果处于选中状态
                holder.itemView.setBackgroundColor(Color.parseColor("#F8F8F9"));
            } else {
                android.graphics.drawable.StateListDrawable drawable = CommonUtils.createPressedStateDrawable(CommonUtils.createCornerDrawable("#F8F8F9", 0), CommonUtils.createCornerDrawable("#FFFFFF", 0));
                holder.itemView.setBackgroundDrawable(drawable);
            }
        } else {
            //非选择模式隐藏选择框
            holder.checkoutRoot.setVisibility(View.GONE);
            // The pressed-state background is set again here so a recycled row that was checked
            // does not keep its flat grey.
            android.graphics.drawable.StateListDrawable drawable = CommonUtils.createPressedStateDrawable(CommonUtils.createCornerDrawable("#F8F8F9", 0), CommonUtils.createCornerDrawable("#FFFFFF", 0));
            holder.itemView.setBackgroundDrawable(drawable);
        }
        return convertView;
    }

    /**
     * Caches child views once at inflation; itemView is the row itself, whose background reflects
     * the selection.
     */
    private static class DownloadingHolder {
        public View itemView;//item的整体view
        public CheckBox checkBox;//控制是否选择的checkBox
        public FrameLayout checkoutRoot;//包裹checkBox
        public TextView titleView;//标题
        public TextView albumTitleView;//所属专辑title
        public TextView stateView;//下载的状态和速度
        public TextView sizeView;//下载的进度
        public ProgressBar progressBar;//进度条

        public DownloadingHolder(View convertView) {
            itemView = convertView;
            checkBox = itemView.findViewById(R.id.dmi_cb_check);
            checkoutRoot = itemView.findViewById(R.id.dmi_checkout_root);
            titleView = itemView.findViewById(R.id.dmi_tv_title);
            albumTitleView = itemView.findViewById(R.id.dmi_tv_album_title);
            stateView = itemView.findViewById(R.id.dmi_tv_download_state);
            sizeView = itemView.findViewById(R.id.dmi_tv_download_size);
            progressBar = itemView.findViewById(R.id.dmi_progress_bar);
        }
    }
}
