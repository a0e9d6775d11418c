/*
 * Shows upload entries from one flat list, in which entries with a title type of 0 or more are
 * section headers and the rest are files. updateData swaps in the list and the two header counts
 * together and redraws everything. Binding then picks the header or file layout by title type.
 * Taps only call UploadManager; the rows change when updateData is next called.
 */
package com.welrovex.danke.activity;

import android.support.annotation.NonNull;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.welrovex.danke.R;
import com.welrovex.danke.bean.UploadInfo;
import com.welrovex.danke.manager.UploadManager;
import com.welrovex.danke.util.FileStorage;

import java.util.ArrayList;
import java.util.List;

/**
 * The cloud drive's upload list: a title row before each section (uploading, being checked,
 * done), then its files. A tap on an uploading file pauses it, on a paused or failed one starts it
 * again; "删除" drops it. The uploading section's title starts or pauses them all.
 */
public class UploadListAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    private static final int TYPE_TITLE = 0;
    private static final int TYPE_FILE = 1;

    private final List<UploadInfo> items = new ArrayList<>();
    /**
     * The count shown in the type 0 header; it comes from the caller, not from counting items.
     */
    private int pendingSize;
    /**
     * The count shown in the type 1 header, likewise supplied by the caller.
     */
    private int waitSize;

    public void updateData(List<UploadInfo> list, int pendingSize, int waitSize) {
        items.clear();
        // The list is copied, so later changes to the caller's list do not show until the next
        // updateData.
        items.addAll(list);
        this.pendingSize = pendingSize;
        this.waitSize = waitSize;
        notifyDataSetChanged();
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    @Override
    public int getItemViewType(int position) {
        // Must agree with onBindViewHolder, which casts by holder class.
        return items.get(position).getTitleType() >= 0 ? TYPE_TITLE : TYPE_FILE;
    }

    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        LayoutInflater inflater = LayoutInflater.from(parent.getContext());
        if (viewType == TYPE_TITLE) {
            return new TitleHolder(inflater.inflate(R.layout.item_upload_list_title, parent, false));
        }
        return new FileHolder(inflater.inflate(R.layout.item_upload_list_file, parent, false));
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
        UploadInfo info = items.get(position);
        if (holder instanceof TitleHolder) {
            bindTitle((TitleHolder) holder, info.getTitleType());
        } else {
            bindFile((FileHolder) holder, info);
        }
    }

    private void bindTitle(TitleHolder holder, int titleType) {
        // Holders are reused across header types, so the action is hidden first and shown again
        // only for type 0.
        holder.action.setVisibility(View.GONE);
        if (titleType == 0) {
            holder.title.setText("上传中(" + pendingSize + ")");
            // running is read at bind time; the tap acts on that value, which stays fixed until
            // the row is bound again.
            final boolean running = hasRunning();
            holder.action.setVisibility(View.VISIBLE);
            holder.action.setText(running ? "全部暂停" : "全部开始");
            holder.action.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (running) {
                        UploadManager.getInstance().pauseAll();
                    } else {
                        UploadManager.getInstance().startAllPending();
                    }
                }
            });
        } else if (titleType == 1) {
            holder.title.setText("验证中(" + waitSize + ")");
        } else {
            // Any title type other than 0 or 1 gets the done header.
            holder.title.setText("已完成");
        }
    }

    private boolean hasRunning() {
        for (UploadInfo info : items) {
            // Only file rows count, and only with status 0 or 1; one such file is enough for the
            // header to offer pause all.
            if (info.getTitleType() < 0 && (info.getUploadStatus() == 0 || info.getUploadStatus() == 1)) {
                return true;
            }
        }
        return false;
    }

    private void bindFile(FileHolder holder, final UploadInfo info) {
        holder.name.setText(info.getFileName());
        int status = info.getUploadStatus();
        long size = info.getSize();
        // The check guards against a size of 0. For example, 512 of 2048 bytes gives 25. The
        // product is a long, so large files do not overflow before the division.
        int percent = size > 0 ? (int) (info.getCurrentSize() * 100 / size) : 0;
        // Statuses 3 and 4 show a full bar, whatever the byte counts say.
        holder.progress.setProgress(status == 3 || status == 4 ? 100 : percent);
        // Statuses 4 and -2 hide the bar.
        holder.progress.setVisibility(status == 4 || status == -2 ? View.GONE : View.VISIBLE);
        // Status 4 shows only the total size; every other status shows sent/total.
        holder.size.setText(status == 4 ? FileStorage.formatSizeShort(size)
                : FileStorage.formatSizeShort(info.getCurrentSize()) + "/" + FileStorage.formatSizeShort(size));
        holder.status.setText(statusText(info));
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Reads the status at tap time, not bind time, so a status changed on this same
                // object after binding is honoured.
                int current = info.getUploadStatus();
                if (current == 0 || current == 1) {
                    UploadManager.getInstance().pauseUpload(info);
                } else if (current == 2 || current == -1) {
                    // Statuses 2 and -1 are queued again; 3, 4 and -2 ignore taps.
                    UploadManager.getInstance().enqueue(info);
                }
            }
        });
        holder.delete.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                UploadManager.getInstance().deleteUpload(info);
            }
        });
    }

    private static String statusText(UploadInfo info) {
        switch (info.getUploadStatus()) {
            // Status 0 shows the upload speed per second.
            case 0:
                return FileStorage.formatSizeShort(info.getUploadSpeed()) + "/s";
            case 1:
                return "排队中";
            case 2:
                return "已暂停";
            case 3:
                return "验证中";
            case 4:
                return "上传成功";
            case -2:
                return "验证失败";
            // -1 and any status not listed fall here.
            default:
                return "上传失败";
        }
    }

    static class TitleHolder extends RecyclerView.ViewHolder {
        final TextView title;
        final TextView action;

        TitleHolder(View itemView) {
            super(itemView);
            title = (TextView) itemView.findViewById(R.id.iult_title);
            action = (TextView) itemView.findViewById(R.id.iult_action);
        }
    }

    static class FileHolder extends RecyclerView.ViewHolder {
        final TextView name;
        final ProgressBar progress;
        final TextView size;
        final TextView status;
        final TextView delete;

        FileHolder(View itemView) {
            super(itemView);
            name = (TextView) itemView.findViewById(R.id.iulf_name);
            progress = (ProgressBar) itemView.findViewById(R.id.iulf_progress);
            size = (TextView) itemView.findViewById(R.id.iulf_size);
            status = (TextView) itemView.findViewById(R.id.iulf_status);
            delete = (TextView) itemView.findViewById(R.id.iulf_delete);
        }
    }
}
