/*
 * Shows the finished audio downloads of one album in a list, loading them from AudioDownloadDao on
 * a BackgroundTask and then filling the adapter and empty view in onListLoaded. A tap plays the
 * list from the tapped row or toggles playback. In edit mode a tap instead flips the row's check
 * mark and reports select-all or deselect-all to the host DownLoadedActivity. Deletion, from a
 * long-press dialog or from remove() over the checked rows, goes through DeleteAudioTask, which
 * drops the database record and the file and then updates the adapter, empty view, edit mode and
 * activity.
 */
package com.welrovex.danke.fragment;

import android.app.Activity;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;

import com.common.async.task.BackgroundTask;
import com.welrovex.danke.R;
import com.welrovex.danke.activity.DownLoadedActivity;
import com.welrovex.danke.adapter.AudioDownloadedAdapter2;
import com.welrovex.danke.bean.MusicInfo;
import com.welrovex.danke.database.AudioDownloadDao;
import com.welrovex.danke.global.DeleteConfirmDialog;
import com.welrovex.danke.util.CommonUtils;
import com.welrovex.danke.util.FileStorage;
import com.welrovex.danke.widget.EmptyView;
import com.welrovex.danke.widget.audio.AudioServiceClient;
import com.welrovex.jdxkcompoents.utils.EmptyUtils;
import com.support.errors.runtime.handling.internal.util.ErrorLogger;
import com.sensorsdata.analytics.android.sdk.SensorsDataAPI;
import com.sensorsdata.analytics.android.sdk.SensorsDataAutoTrackHelper;
import com.sensorsdata.analytics.android.sdk.SensorsDataInstrumented;

import java.io.File;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Iterator;

import org.json.JSONObject;

public class DownloadedAudioFragment extends BaseDownloadedFragment {

    /**
     * The selection state shared by the click handler, selectAll, remove and haveRemove lives
     * here, in editMode and in each item's MusicInfo.isChecked.
     */
    private AudioDownloadedAdapter2 adapter;
    /**
     * Read from the fragment arguments in onCreateView and used as the key for the background
     * query.
     */
    private long albumId;
    /**
     * Written by the background load and read by onListLoaded.
     */
    private ArrayList<MusicInfo> musicList;

    /**
     * The id is stored under the "albumId" argument key, which onCreateView reads back; Android
     * keeps fragment arguments when it recreates the fragment, unlike constructor parameters.
     */
    public static DownloadedAudioFragment newInstance(long album_id) {
        DownloadedAudioFragment fragment = new DownloadedAudioFragment();
        Bundle bundle = new Bundle();
        bundle.putLong("albumId", album_id);
        fragment.setArguments(bundle);
        return fragment;
    }

    @Override
    public void onListLoaded() {
        // An empty result only sets the empty view to state 5 and leaves the adapter's rows as
        // they were.
        if(EmptyUtils.isEmpty(this.musicList)) {
            this.emptyView.setState(5);
        }
        else {
            this.adapter.replaceAllItems(this.musicList);
            // The listener is told the current edit mode along with the new rows.
            if(this.listener != null) {
                this.listener.onUpdateEdit(this.adapter.editMode);
            }

            this.emptyView.setState(2);
        }

        // Runs for both outcomes, as does the storage refresh below.
        if(this.listener != null) {
            this.listener.onDataUpdate();
        }

        this.downLoadedActivity.updateStorageInfo();
    }

    @Override
    @Nullable
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // The host must be a DownLoadedActivity, or this cast throws ClassCastException.
        this.downLoadedActivity = ((DownLoadedActivity)this.activity);
        this.albumId = this.getArguments().getLong("albumId");
        this.emptyContentView = inflater.inflate(R.layout.fragment_downloaded, null);
        this.listView = (ListView) this.emptyContentView.findViewById(R.id.listview);
        return this.emptyContentView;
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        this.adapter = new AudioDownloadedAdapter2();
        this.listView.setAdapter(this.adapter);
        this.listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            @SensorsDataInstrumented
            public void onItemClick(AdapterView<?> parent, View itemView, int position, long id) {
                // List positions include header views, so the header count is subtracted; with one
                // header, position 3 maps to adapter index 2, and a tap on the header gives a
                // negative index and is ignored.
                int index = position - DownloadedAudioFragment.this.listView.getHeaderViewsCount();
                if(index >= 0) {
                    if(index <= DownloadedAudioFragment.this.adapter.getCount() - 1) {
                        // In edit mode a tap only changes the selection and never starts playback.
                        if(DownloadedAudioFragment.this.adapter.editMode) {
                            MusicInfo musicInfo = (MusicInfo)DownloadedAudioFragment.this.adapter.getItem(index);
                            musicInfo.isChecked = !musicInfo.isChecked;
                            DownloadedAudioFragment.this.adapter.notifyDataSetChanged();
                            // Unchecking any row tells the activity that not everything is
                            // selected.
                            if(!musicInfo.isChecked) {
                                ((DownLoadedActivity)DownloadedAudioFragment.this.getActivity()).onDisSelectAll();
                            }
                            else {
                                // A newly checked row triggers onSelectAll only when the scan
                                // finds every row checked; with rows A and B, checking A alone
                                // leaves allChecked false, and checking B afterwards makes it
                                // true.
                                boolean allChecked = true;
                                Iterator iterator = DownloadedAudioFragment.this.adapter.getItems().iterator();
                                while(iterator.hasNext()) {
                                    Object item = iterator.next();
                                    if(!(((MusicInfo)item).isChecked)) {
                                        allChecked = false;
                                        break;
                                    }
                                }

                                if(allChecked) {
                                    ((DownLoadedActivity)DownloadedAudioFragment.this.getActivity()).onSelectAll();
                                }
                            }
                        }
                        else {
                            MusicInfo clickedInfo = (MusicInfo)DownloadedAudioFragment.this.adapter.getItem(index);
                            // A row that is not the current audio records a learnCourse analytics
                            // event and starts the whole adapter list at this index; a tap on the
                            // current audio toggles playback instead, but only when the queue is
                            // not empty.
                            if(!CommonUtils.isCurrentAudioPlaying(clickedInfo.url, clickedInfo.courseId)) {
                                try {
                                    JSONObject jsonObject = new JSONObject();
                                    jsonObject.put("albumId", clickedInfo.albumId);
                                    jsonObject.put("courseId", clickedInfo.courseId);
                                    jsonObject.put("albumName", clickedInfo.albumTitle);
                                    SensorsDataAPI.sharedInstance().track("learnCourse", jsonObject);
                                }catch (Exception e) {
                                    ErrorLogger.log(e);
                                }
                                AudioServiceClient.playList(DownloadedAudioFragment.this.adapter.getItems(), index);
                            }
                            else if(AudioServiceClient.getQueueSize() != 0) {
                                AudioServiceClient.togglePlayback();
                            }
                        }
                    }
                }
                // Tracking runs for every tap, including ignored header taps.
                SensorsDataAutoTrackHelper.trackListView(parent, itemView, position);
            }
        });
        this.listView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> parent, View itemView, int position, long id) {
                int index = position - DownloadedAudioFragment.this.listView.getHeaderViewsCount();
                if(index >= 0) {
                    if(index <= DownloadedAudioFragment.this.adapter.getCount() - 1) {
                        // Outside edit mode a long press opens the delete confirmation for that
                        // row and consumes the event; in edit mode, and for header or out-of-range
                        // positions, false leaves the press unconsumed.
                        if(!DownloadedAudioFragment.this.adapter.editMode) {
                            new DeleteConfirmDialog(((Activity)DownloadedAudioFragment.this.getActivity()), (Object) DownloadedAudioFragment.this.adapter.getItem(index)).show();
                            return true;
                        }

                        return false;
                    }
                }

                return false;
            }
        });
        // The load runs in the background while the empty view below is wrapped around
        // R.id.ad_fl_empty with empty type 6.
        this.loadMusicList();
        this.emptyView = new EmptyView(this.getActivity());
        this.emptyView.emptyType = 6;
        this.emptyView.wrapView(view.findViewById(R.id.ad_fl_empty));
    }

    @Override
    public void onMusicMetaChanged() {
        // Rows are redrawn for the new track information; the EmptyUtils check guards the adapter,
        // which is only created in onViewCreated.
        super.onMusicMetaChanged();
        if(EmptyUtils.isNotEmpty(this.adapter)) {
            this.adapter.notifyDataSetChanged();
        }
    }

    private void loadMusicList() {
        this.requestTask = new BackgroundTask() {
            @Override
            protected Object doInBackground() {
                return this.loadList();
            }

            protected Void loadList() {
                // The query result is only stored here; views are not touched, and message 1010 is
                // posted to the handler instead.
                DownloadedAudioFragment.this.musicList = AudioDownloadDao.getInstance().getCompletedByAlbum(DownloadedAudioFragment.this.albumId);
                DownloadedAudioFragment.this.handler.sendEmptyMessage(1010);
                return null;
            }
        };
        this.requestTask.execute();
    }

    @Override
    public void updateEditMode() {
        int i;
        // Leaving edit mode clears every check mark first, so the next edit session starts with
        // nothing selected.
        if(this.adapter.editMode) {
            for(i = 0; i < this.adapter.getCount(); ++i) {
                ((MusicInfo)this.adapter.getItem(i)).isChecked = false;
            }
        }

        // The flag flips either way, and the listener learns the new mode after the rows are
        // redrawn.
        this.adapter.editMode = !this.adapter.editMode;
        this.adapter.notifyDataSetChanged();
        if(this.listener != null) {
            this.listener.onUpdateEdit(this.adapter.editMode);
        }
    }

    /**
     * This method only ever exits edit mode; outside edit mode it does nothing, so each finished
     * deletion can call it without switching edit mode on.
     */
    public void cancelEditMode() {
        if(!this.adapter.editMode) {
            return;
        }

        this.updateEditMode();
    }

    @Override
    public void selectAll() {
        // Marks every row checked and redraws; unlike a row tap, it sends nothing to the activity.
        for(int i = 0; i < this.adapter.getCount(); ++i) {
            ((MusicInfo)this.adapter.getItem(i)).isChecked = true;
        }

        this.adapter.notifyDataSetChanged();
    }

    @Override
    public void disSelectAll() {
        for(int i = 0; i < this.adapter.getCount(); ++i) {
            ((MusicInfo)this.adapter.getItem(i)).isChecked = false;
        }

        this.adapter.notifyDataSetChanged();
    }

    @Override
    public void remove() {
        // Starts one DeleteAudioTask per checked row. The first task to finish calls
        // cancelEditMode, which clears the remaining check marks, while the later tasks still hold
        // their own MusicInfo.
        for(int i = 0; i < this.adapter.getCount(); ++i) {
            MusicInfo musicInfo = this.adapter.getItem(i);
            if(musicInfo.isChecked) {
                new DeleteAudioTask(musicInfo, this, this.adapter, this.downLoadedActivity).execute();
            }
        }
    }

    @Override
    public boolean haveRemove() {
        // Stops at the first checked row; an empty list gives false.
        boolean hasChecked = false;
        for(int i = 0; i < this.adapter.getCount(); ++i) {
            if(this.adapter.getItem(i).isChecked) {
                hasChecked = true;
                break;
            }
        }
        return hasChecked;
    }

    @Override
    public void deleteItem(Object data) {
        // Any object that is not a MusicInfo is ignored.
        if(data instanceof MusicInfo) {
            new DeleteAudioTask(((MusicInfo)data), this, this.adapter, this.downLoadedActivity).execute();
        }
    }

    @Override
    public boolean isEmpty() {
        // Judged from the adapter's rows rather than musicList, so finished deletions count.
        return EmptyUtils.isEmpty(this.adapter.getItems());
    }

    /**
     * Deletes one downloaded course: the database and file work runs in doInBackground, and the
     * list and activity updates run in onPostExecute. The activity is held through a
     * WeakReference, so a task that runs longer does not keep it alive.
     */
    private static class DeleteAudioTask extends BackgroundTask {

        private AudioDownloadedAdapter2 adapter;
        private DownloadedAudioFragment fragment;
        private MusicInfo musicInfo;
        private WeakReference<DownLoadedActivity> activityRef;

        @Override
        protected Object doInBackground() {
            return this.deleteInBackground();
        }

        @Override
        protected void onPostExecute(Object result) {
            this.onDeleteFinished(((Void)result));
        }

        public DeleteAudioTask(MusicInfo musicInfo, DownloadedAudioFragment fragment, AudioDownloadedAdapter2
                musicAdapter, DownLoadedActivity activity) {
            this.musicInfo = musicInfo;
            this.fragment = fragment;
            this.adapter = musicAdapter;
            this.activityRef = new WeakReference<>(activity);
        }

        protected Void deleteInBackground() {
            // Locking on the class lets only one deletion at a time touch the database, the file
            // system and the audio queue, even when remove() starts several tasks.
            synchronized(DeleteAudioTask.class) {
                AudioDownloadDao.getInstance().deleteByCourse(this.musicInfo.courseId);
                File audioFile = FileStorage.getUserAudioFile(this.musicInfo.url, this.musicInfo.courseId);
                // A missing file is skipped.
                if(audioFile.exists()) {
                    audioFile.delete();
                }

                // the deleted course is playing: restart the playlist
                if((AudioServiceClient.isPlayingDownloadedFile()) && (AudioServiceClient.getCurrentId() == this.musicInfo.courseId)) {
                    ArrayList<MusicInfo> musicInfoList = AudioServiceClient.getMusicInfoList();
                    int playIndex = AudioServiceClient.getQueuePosition();
                    // setPreparingLocked receives true when the player is not playing, before the
                    // same queue and position are handed back to playList.
                    AudioServiceClient.setPreparingLocked(!AudioServiceClient.isPlaying());
                    AudioServiceClient.playList(musicInfoList, playIndex);
                    return null;
                }

                return null;
            }
        }

        protected void onDeleteFinished(Void result) {
            // The base onPostExecute is called here, because the override above routes its result
            // to this method.
            super.onPostExecute(result);
            this.adapter.removeItem(this.musicInfo);
            // The listener is told, and the empty view set to state 5, only when the last row is
            // gone.
            if(EmptyUtils.isEmpty(this.adapter.getItems())) {
                if(this.fragment.listener != null) {
                    this.fragment.listener.onDataUpdate();
                }

                this.fragment.emptyView.setState(5);
            }

            // Every finished deletion leaves edit mode.
            this.fragment.cancelEditMode();
            // The activity may be gone by now; if it still exists, its storage info is refreshed
            // and isNeedRefreshList is set.
            if(EmptyUtils.isNotEmpty(this.activityRef.get())) {
                DownLoadedActivity activity = this.activityRef.get();
                activity.updateStorageInfo();
                activity.isNeedRefreshList = true;
            }

            // The task holds no reference to the dialog, so it is closed through
            // DeleteConfirmDialog's static method.
            DeleteConfirmDialog.dismissDialog();
        }
    }

}
