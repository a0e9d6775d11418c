/*
 * Abstract base for the pages of a downloaded-content screen, holding a list, an empty view and a
 * DataUpdateListener supplied through setListener. Subclasses provide deletion, edit mode and
 * select-all, and messages sent to handler come back to handleMessage.
 */
package com.welrovex.danke.fragment;

import android.os.Message;
import android.view.View;
import android.widget.ListView;

import com.welrovex.danke.activity.DownLoadedActivity;
import com.welrovex.danke.base.BaseFragment;
import com.welrovex.danke.callback.DataUpdateListener;
import com.welrovex.danke.callback.MessageHandlerCallback;
import com.welrovex.danke.global.HandlerHolder;
import com.welrovex.danke.widget.EmptyView;
import com.common.async.task.BackgroundTask;

public abstract class BaseDownloadedFragment extends BaseFragment implements MessageHandlerCallback {

    public ListView listView;
    public EmptyView emptyView;
    public View emptyContentView;
    public DataUpdateListener listener;
    public DownLoadedActivity downLoadedActivity;
    public BackgroundTask<Void> requestTask;
    /**
     * Created at construction, so messages can be posted to it before any view exists.
     */
    public HandlerHolder.WeakHandler handler = new HandlerHolder.WeakHandler(this);

    @Override
    public void handleMessage(Message msg) {
        // Message code 1010 runs onListLoaded; every other code is ignored.
        switch (msg.what){
            case 1010 : onListLoaded();
                break;
        }
    }

    public abstract void deleteItem(Object object);

    public abstract void remove();

    public abstract boolean haveRemove();

    public abstract boolean isEmpty();

    public abstract void updateEditMode();

    public abstract void selectAll();

    public abstract void disSelectAll();

    public abstract void onListLoaded();

    public void setListener(DataUpdateListener listener) {
        this.listener = listener;
    }
}
