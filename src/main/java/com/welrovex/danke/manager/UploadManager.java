/*
 * Uploads files to Alibaba OSS with at most three transfers active at once, keeping each item's
 * state in memory and persisting it through UploadDao. Items move between uploadList (queued,
 * running, paused or failed), waitList (audio or video sent but not yet confirmed by the server)
 * and completedList (confirmed items, plus items marked -2 and those the database returns as
 * failed). A new local file gets a temporary "custom-" key; registerUpload then asks the server
 * for the real object key, and performUpload sends the file with an OSS callback while blocking
 * its thread until the task ends. Completions are posted to the handler, where onUploadEnded frees
 * a slot and starts the first item at status 1. Listeners hear of changes through posted
 * callbacks.
 */
package com.welrovex.danke.manager;

import android.os.Handler;
import android.text.SpannableStringBuilder;
import android.text.TextUtils;
import android.util.Log;

import com.alibaba.sdk.android.oss.ClientException;
import com.alibaba.sdk.android.oss.ServiceException;
import com.alibaba.sdk.android.oss.callback.OSSCompletedCallback;
import com.alibaba.sdk.android.oss.callback.OSSProgressCallback;
import com.alibaba.sdk.android.oss.internal.OSSAsyncTask;
import com.alibaba.sdk.android.oss.model.PutObjectRequest;
import com.alibaba.sdk.android.oss.model.PutObjectResult;
import com.welrovex.danke.bean.UploadInfo;
import com.welrovex.danke.database.UploadDao;
import com.welrovex.danke.global.UserSessionManager;
import com.welrovex.danke.net.BaseRequest;
import com.welrovex.danke.net.BaseRequestData;
import com.welrovex.danke.net.BaseResponse;
import com.welrovex.danke.net.data.GetPanFileStatusData;
import com.welrovex.danke.net.data.PostUploadNameData;
import com.welrovex.danke.util.DatabaseMapper;
import com.welrovex.danke.util.FileStorage;
import com.welrovex.danke.util.FileTypeUtils;
import com.welrovex.danke.widget.alivideo.helper.AliVideoHelper;
import com.common.async.task.BackgroundTask;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.UUID;

/**
 * 上传管理
 */
public class UploadManager implements AliVideoHelper.AliVideoHelperListener
{
    /**
     * Limit on activeUploads size, checked before starting an item and after each slot is freed to
     * start the next item at status 1.
     */
    private static final int MAX_UPLOAD_NUM = 3;
    
    public boolean running = false;
    private static UploadManager instance;
    /**
     * Bound to the looper of the thread that first calls getInstance; list updates from OSS
     * callbacks and all listener notifications are posted to it.
     */
    private Handler handler = new Handler();
    
    /**
     * Holds the items that have not finished sending, in the order they are scanned when a free
     * slot promotes the next status-1 item.
     */
    private ArrayList<UploadInfo> uploadList = new ArrayList<UploadInfo>();
    private ArrayList<UploadInfo> waitList = new ArrayList<UploadInfo>();// 等待验证成功列表(音视频)
    private ArrayList<UploadInfo> completedList = new ArrayList<UploadInfo>();// 已上传列表
    /**
     * OSS tasks keyed by file key, used by the pause, cancel and delete paths to cancel a
     * transfer; an entry is added only from the handler post at the end of performUpload.
     */
    private HashMap<String, OSSAsyncTask> uploadTasks = new HashMap<String, OSSAsyncTask>();
    /**
     * Slots counted against MAX_UPLOAD_NUM, keyed by file key; when registerUpload swaps in the
     * server key, the entry is removed and put again under the new key.
     */
    private HashMap<String, UploadInfo> activeUploads = new HashMap<String, UploadInfo>();
    
    private ArrayList<UploadListener> listeners = new ArrayList<>();
    
    public AliVideoHelper networkMonitor = new AliVideoHelper();
    
    /**
     * Lazily creates the instance on first call; construction also starts the restore of saved
     * uploads.
     */
    public static UploadManager getInstance()
    {
        if (instance == null)
        {
            instance = new UploadManager();
        }
        return instance;
    }
    
    private UploadManager()
    {
        // Registered before init so that no callback emitted during init is missed.
        networkMonitor.addListener(this);
        networkMonitor.init();
        
        OssUploadManager.getInstance();// 初始化好
        restoreUploads();
    }
    
    /**
     * Runs only for a logged-in user. Rows are loaded on a background thread and added to the
     * lists on the handler thread.
     */
    private void restoreUploads()
    {
        if (UserSessionManager.isLoggedIn())
        {
            new BackgroundTask()
            {
                @Override
                protected Object doInBackground()
                {
                    UploadDao uploadDao = new UploadDao();
                    // Unfinished rows are reloaded at status 2 so nothing starts on its own after
                    // a restart; the change is made only in memory, not written back here.
                    final ArrayList<UploadInfo> pausedUploads = uploadDao.getUnfinishedUploads();
                    for (int i = 0; i < pausedUploads.size(); i++)
                    {
                        pausedUploads.get(i).setUploadStatus(2);// 附近数据库的视频状态都设置为暂停上传状态
                    }
                    
                    // Rows from getCompletedUploads go into waitList and are polled on the server
                    // by queryWaitingStatus after the post below.
                    final ArrayList<UploadInfo> waitCheckUploads = uploadDao.getCompletedUploads();
                    
                    final ArrayList<UploadInfo> failedUploads = uploadDao.getFailedUploads();
                    // The lists are filled on the handler thread, where the other list mutations
                    // also run, instead of on the background thread.
                    handler.post(new Runnable()
                    {
                        @Override
                        public void run()
                        {
                            uploadList.addAll(pausedUploads);
                            waitList.addAll(waitCheckUploads);
                            completedList.addAll(failedUploads);
                            queryWaitingStatus();
                        }
                    });
                    return null;
                }
            }.execute();
        }
    }
    
    /**
     * Sends the comma-joined keys to the server and moves each entry reported as UPLOADED_SUCCESS
     * from waitList to completedList at status 4. Example: with waitList keys a,b and a response
     * of a success and b pending, only a moves and b stays for the next poll. Other statuses and
     * errors leave waitList unchanged. Each moved item is saved after listeners are notified.
     */
    private void checkUploadStatus(String keys)
    {
        GetPanFileStatusData getPanFileStatusData = new GetPanFileStatusData();
        getPanFileStatusData.key = keys;
        RequestApi.getInstance().getPanFileStatus(getPanFileStatusData, new BaseRequest.BaseResponseListener<GetPanFileStatusData.GetPanFileStatusResponse>()
        {
            @Override
            public void onResponse(BaseRequestData request, int errorCode, String errorMsg, BaseResponse<GetPanFileStatusData.GetPanFileStatusResponse> response)
            {
                if (errorCode == 0)
                {
                    if (null != response.data && null != response.data.list && response.data.list.size() > 0)
                    {
                        ArrayList<UploadInfo> uploadSuccessList = new ArrayList<UploadInfo>();
                        for (int i = 0; i < response.data.list.size(); i++)
                        {
                            GetPanFileStatusData.FileStatusBean fileStatusBean = response.data.list.get(i);
                            if ("UPLOADED_SUCCESS".equalsIgnoreCase(fileStatusBean.status))
                            {
                                for (int j = 0; j < waitList.size(); j++)
                                {
                                    if (waitList.get(j).getFileKey().equalsIgnoreCase(fileStatusBean.key))
                                    {
                                        waitList.get(j).setUploadStatus(4);
                                        completedList.add(waitList.get(j));
                                        uploadSuccessList.add(waitList.get(j));
                                        // Breaking right after remove(j) keeps the shifted indexes
                                        // from being used; each reported key matches at most one
                                        // item, compared without regard to case.
                                        waitList.remove(j);
                                        break;
                                    }
                                }
                            }
                        }
                        if (uploadSuccessList.size() > 0)
                        {
                            notifyStateChanged();
                            for (UploadInfo uploadInfo : uploadSuccessList)
                            {
                                UploadDao.getInstance().saveOrUpdate(DatabaseMapper.toContentValues(uploadInfo), uploadInfo.getFileKey());
                            }
                        }
                    }
                }
            }
        });
    }
    
    /**
     * 从文件系统上传
     */
    public void addFile(File file, long folderId)
    {
        UploadInfo uploadInfo = new UploadInfo();
        uploadInfo.setFileName(file.getName());
        uploadInfo.setFilePath(file.getPath());
        uploadInfo.setSize(FileStorage.getFileSize(file));
        // The "custom-" prefix marks an item that has no server object key yet; enqueue checks it
        // to send such items back through registerUpload.
        uploadInfo.setFileKey("custom-" + System.currentTimeMillis() + "-" + UUID.randomUUID());
        uploadInfo.setFileType(FileTypeUtils.getFileType(file.getPath()));
        uploadInfo.setUpdateTime(System.currentTimeMillis());
        uploadInfo.setDirId(folderId);
        // Added before registerUpload, because the server response is ignored unless the item is
        // still in uploadList.
        uploadList.add(uploadInfo);
        registerUpload(uploadInfo);
    }
    
    /**
     * An item with a server key either waits at status 1 when three slots are taken or takes a
     * slot and uploads; an empty or "custom-" key goes through registerUpload first. Example: with
     * activeUploads at 3 the item becomes 1, listeners are told and the row is saved; with 2 it
     * becomes 0 and starts.
     */
    public void enqueue(UploadInfo uploadInfo)
    {
        if (!TextUtils.isEmpty(uploadInfo.getFileKey()) && !uploadInfo.getFileKey().startsWith("custom-"))
        {
            if (activeUploads.size() >= MAX_UPLOAD_NUM)
            {
                uploadInfo.setUploadStatus(1);// 设置为排队状态,等待其他上传完之后可以顺延上传
                notifyStateChanged();
                saveUpload(uploadInfo);
                
            }
            else
            {
                uploadInfo.setUploadStatus(0);
                activeUploads.put(uploadInfo.getFileKey(), uploadInfo);
                
                // A separate thread is needed because performUpload waits for the OSS task to
                // finish.
                new Thread(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        performUpload(uploadInfo);
                    }
                }).start();
                notifyStateChanged();
            }
        }
        else
        {
            registerUpload(uploadInfo);
        }
    }
    
    /**
     * 全部暂停
     * 
     * @param uploadList
     */
    public void pauseWaiting(ArrayList<UploadInfo> uploadList)
    {
        for (int i = 0; i < uploadList.size(); i++)
        {
            if (uploadList.get(i).getUploadStatus() == 0)
            {
                uploadList.get(i).setUploadStatus(2);
                activeUploads.remove(uploadList.get(i).getFileKey());
            }
        }
        notifyStateChanged();
    }
    
    /**
     * Restarts only items still at 0, each on a new thread as in enqueue, because performUpload
     * blocks until that upload finishes.
     */
    public void resumeWaiting(ArrayList<UploadInfo> uploadList)
    {
        for (int i = 0; i < uploadList.size(); i++)
        {
            // Items paused by pauseWaiting are at status 2, so this loop does not restart them.
            if (uploadList.get(i).getUploadStatus() == 0)
            {
                final UploadInfo uploadInfo = uploadList.get(i);
                new Thread(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        performUpload(uploadInfo);
                    }
                }).start();
            }
        }
    }
    
    /**
     * 全部暂停
     */
    public void pauseAll()
    {
        final ArrayList<UploadInfo> pausedInfos = new ArrayList<UploadInfo>();
        
        // The map is not changed while it is iterated; it is cleared in one step afterwards.
        Iterator<UploadInfo> iterator = activeUploads.values().iterator();
        
        for (int k = 0; k < uploadList.size(); k++)
        {
            if (uploadList.get(k).getUploadStatus() == 1)
            {
                uploadList.get(k).setUploadStatus(2);
            }
        }
        
        while (iterator.hasNext())
        {
            UploadInfo uploadInfo = iterator.next();
            if (uploadInfo.getUploadStatus() == 1 || uploadInfo.getUploadStatus() == 0)
            {
                uploadInfo.setUploadStatus(2);
                if (uploadTasks.get(uploadInfo.getFileKey()) != null)
                {
                    uploadTasks.get(uploadInfo.getFileKey()).cancel();
                    uploadTasks.remove(uploadInfo.getFileKey());
                }
                pausedInfos.add(uploadInfo);
            }
        }
        activeUploads.clear();
        notifyStateChanged();
        new Thread(new Runnable()
        {
            
            @Override
            public void run()
            {
                for (UploadInfo uploadInfo : pausedInfos)
                {
                    UploadDao.getInstance().saveOrUpdate(DatabaseMapper.toContentValues(uploadInfo), uploadInfo.getFileKey());
                }
            }
        }).start();
    }
    
    /**
     * 全部开始（包括未开始或者是暂停的）
     */
    public void startAllPending()
    {
        // The snapshot is taken on the calling thread; items removed or started before each posted
        // runnable runs are skipped by its re-check.
        final ArrayList<UploadInfo> pendingList = getPendingList();
        new Thread(new Runnable()
        {
            @Override
            public void run()
            {
                for (int i = 0; i < pendingList.size(); i++)
                {
                    final UploadInfo pendingInfo = pendingList.get(i);
                    // Each enqueue is posted to the handler thread. The item is checked again
                    // only when the runnable runs.
                    handler.post(new Runnable()
                    {
                        @Override
                        public void run()
                        {
                            if (uploadList.indexOf(pendingInfo) >= 0 && pendingInfo.getUploadStatus() != 0)
                            {
                                enqueue(pendingInfo);
                            }
                        }
                    });
                }
            }
        }).start();
    }
    
    /**
     * Despite pausing first, every item in uploadList is then dropped from memory and its row
     * deleted by key on a background thread; waitList and completedList are left as they are.
     */
    public void cancelAll()
    {
        ArrayList<UploadInfo> deletedInfos = new ArrayList<UploadInfo>();
        for (int i = 0; i < uploadList.size(); i++)
        {
            if (uploadList.get(i).getUploadStatus() == 1 || uploadList.get(i).getUploadStatus() == 0)
            {
                // Status 2 is set before cancelling, so the OSS failure callback hits its status
                // check and does not mark the item failed.
                uploadList.get(i).setUploadStatus(2);
                if (uploadTasks.get(uploadList.get(i).getFileKey()) != null)
                {
                    uploadTasks.get(uploadList.get(i).getFileKey()).cancel();
                    uploadTasks.remove(uploadList.get(i).getFileKey());
                }
            }
            
        }
        // Copied before clearing, because the delete thread runs after uploadList is emptied.
        deletedInfos.addAll(uploadList);
        uploadList.clear();
        activeUploads.clear();
        notifyStateChanged();
        new Thread(new Runnable()
        {
            @Override
            public void run()
            {
                for (UploadInfo uploadInfo : deletedInfos)
                {
                    UploadDao.getInstance().deleteByFileKey(uploadInfo.getFileKey());
                }
            }
        }).start();
    }
    
    /**
     * 暂停
     * 
     * @param uploadInfo
     */
    public void pauseUpload(UploadInfo uploadInfo)
    {
        if (uploadInfo.getUploadStatus() == 2)
        {
            return;
        }
        uploadInfo.setUploadStatus(2);
        // 暂停后自动排队下一个
        if (uploadList.indexOf(uploadInfo) >= 0)
        {
            if (uploadTasks.get(uploadInfo.getFileKey()) != null)
            {
                uploadTasks.get(uploadInfo.getFileKey()).cancel();
                uploadTasks.remove(uploadInfo.getFileKey());
            }
            activeUploads.remove(uploadInfo.getFileKey());
            if (activeUploads.size() < MAX_UPLOAD_NUM)
            {
                for (int i = 0; i < uploadList.size(); i++)
                {
                    if (uploadList.get(i).getUploadStatus() == 1)
                    {
                        enqueue(uploadList.get(i));
                        break;
                    }
                }
            }
        }
        notifyStateChanged();
        saveUpload(uploadInfo);
    }
    
    /**
     * 删除上传中或者等待上传列表中的文件
     * 
     * @param uploadInfo
     */
    public void deleteUpload(final UploadInfo uploadInfo)
    {

        // Checks uploadList, then waitList, then completedList and removes the item only from the
        // first list that holds it; a slot is freed, and the next queued item started, only when
        // the item was active.
        if (uploadList.indexOf(uploadInfo) >= 0)
        {
            if (uploadTasks.get(uploadInfo.getFileKey()) != null)
            {
                uploadTasks.get(uploadInfo.getFileKey()).cancel();
                uploadTasks.remove(uploadInfo.getFileKey());
            }
            if (activeUploads.get(uploadInfo.getFileKey()) != null)
            {
                activeUploads.remove(uploadInfo.getFileKey());
                if (activeUploads.size() < MAX_UPLOAD_NUM)
                {
                    for (int i = 0; i < uploadList.size(); i++)
                    {
                        if (uploadList.get(i).getUploadStatus() == 1)
                        {
                            enqueue(uploadList.get(i));
                            break;
                        }
                    }
                }
            }
            
            uploadList.remove(uploadInfo);
        }
        else if (waitList.indexOf(uploadInfo) >= 0)
        {
            waitList.remove(uploadInfo);
        }
        else if (completedList.indexOf(uploadInfo) >= 0)
        {
            completedList.remove(uploadInfo);
        }
        notifyStateChanged();
        new Thread(new Runnable()
        {
            @Override
            public void run()
            {
                UploadDao uploadDao = new UploadDao();
                // The row is deleted by the item's current key, so an item whose key was never
                // swapped is deleted under its "custom-" key.
                uploadDao.deleteByFileKey(uploadInfo.getFileKey());
            }
        }).start();
    }
    
    /**
     * Returns a new list holding the same UploadInfo objects; changing the list does not affect
     * the manager, but changing the items does.
     */
    public ArrayList<UploadInfo> getPendingList()
    {
        ArrayList<UploadInfo> pendingList = new ArrayList<UploadInfo>();
        pendingList.addAll(uploadList);
        return pendingList;
    }
    
    /**
     * 等待验证上传成功消息列表
     */
    public ArrayList<UploadInfo> getWaitList()
    {
        ArrayList<UploadInfo> waitList = new ArrayList<UploadInfo>();
        waitList.addAll(this.waitList);
        return waitList;
    }
    
    public ArrayList<UploadInfo> getCompletedList()
    {
        ArrayList<UploadInfo> list = new ArrayList<UploadInfo>();
        list.addAll(completedList);
        return list;
    }
    
    /**
     * No duplicate check, so a listener added twice gets each callback twice.
     */
    public void addListener(UploadListener listener)
    {
        listeners.add(listener);
    }
    
    public void removeListener(UploadListener listener)
    {
        if (listeners.indexOf(listener) >= 0)
        {
            listeners.remove(listener);
        }
    }
    
    /**
     * Cancels and pauses active work, empties every list and slot, resets OssUploadManager, then
     * reloads from the database, which happens only when a user is logged in.
     */
    public void reset()
    {
        pauseAll();
        uploadList.clear();
        waitList.clear();
        completedList.clear();
        activeUploads.clear();
        OssUploadManager.getInstance().reset();
        restoreUploads();
    }
    
    /**
     * A server-confirmed item is added at the end of completedList, unlike onUploadEnded, which
     * inserts at the front.
     */
    public void markFinished(String fileKey)
    {
        for (int i = 0; i < waitList.size(); i++)
        {
            if (waitList.get(i).getFileKey().equalsIgnoreCase(fileKey))
            {
                UploadInfo uploadInfo = waitList.get(i);
                waitList.remove(i);
                uploadInfo.setUploadStatus(4);
                completedList.add(uploadInfo);
                notifyStateChanged();
                saveUpload(uploadInfo);
                break;
            }
        }
    }
    
    /**
     * Marks a waiting item -2 and moves it to completedList; only the first item whose key matches
     * without regard to case is moved.
     */
    public void markFailed(String filekey)
    {
        for (int i = 0; i < waitList.size(); i++)
        {
            if (waitList.get(i).getFileKey().equalsIgnoreCase(filekey))
            {
                waitList.get(i).setUploadStatus(-2);
                completedList.add(waitList.get(i));
                waitList.remove(i);
                notifyStateChanged();
                break;
            }
        }
    }
    
    /**
     * 轮询waitList中的文件状态
     */
    public void queryWaitingStatus()
    {
        // Joins the keys with commas, for example k1, k2, k3 becomes "k1,k2,k3"; with an empty
        // waitList no request is sent.
        if (waitList.size() > 0)
        {
            SpannableStringBuilder ssb = new SpannableStringBuilder();
            for (int i = 0; i < waitList.size(); i++)
            {
                ssb.append(waitList.get(i).getFileKey());
                if (i < waitList.size() - 1)
                {
                    ssb.append(",");
                }
            }
            checkUploadStatus(ssb.toString());
        }
    }
    
    /**
     * Runs on the handler thread after each finished transfer or failed key request. The slot is
     * freed first so the next queued item can start even when this one failed. A -1 item stays in
     * uploadList where startAllPending can retry it; a status 4 item goes to the front of
     * completedList and a status 3 item to the end of waitList.
     */
    private void onUploadEnded(UploadInfo uploadInfo)
    {
        if (activeUploads.get(uploadInfo.getFileKey()) != null)
        {
            activeUploads.remove(uploadInfo.getFileKey());
            if (activeUploads.size() < MAX_UPLOAD_NUM)
            {
                for (int i = 0; i < uploadList.size(); i++)
                {
                    if (uploadList.get(i).getUploadStatus() == 1)
                    {
                        enqueue(uploadList.get(i));
                        break;
                    }
                }
            }
        }
        if (uploadInfo.getUploadStatus() == -1)
        {
            notifyStateChanged();
            saveUpload(uploadInfo);
            return;
        }
        
        if (uploadList.indexOf(uploadInfo) >= 0)
        {
            uploadList.remove(uploadInfo);
        }
        if (uploadInfo.getUploadStatus() == 4)
        {
            completedList.add(0, uploadInfo);
        }
        if (uploadInfo.getUploadStatus() == 3)
        {
            waitList.add(uploadInfo);
        }
        notifyStateChanged();
        saveUpload(uploadInfo);
    }
    
    /**
     * One runnable is posted per listener, so callbacks run on the handler thread even when this
     * is called from an OSS thread.
     */
    private void notifyStateChanged()
    {
        for (final UploadListener listener : listeners)
        {
            handler.post(new Runnable()
            {
                
                @Override
                public void run()
                {
                    listener.onUploadStateChange();
                }
            });
        }
    }
    
    /**
     * The row is built when the background task runs, so it holds the item's state at that moment,
     * not at the call; rows are upserted by the current file key.
     */
    private void saveUpload(final UploadInfo uploadInfo)
    {
        new BackgroundTask()
        {
            @Override
            protected Object doInBackground()
            {
                UploadDao uploadDao = new UploadDao();
                uploadDao.saveOrUpdate(DatabaseMapper.toContentValues(uploadInfo), uploadInfo.getFileKey());
                return null;
            }
        }.execute();
    }
    
    /**
     * Takes a slot or queues the item while it still has its "custom-" key, saves it, then asks
     * the server for an object key using the file name.
     */
    private void registerUpload(final UploadInfo uploadInfo)
    {
        if (activeUploads.size() >= MAX_UPLOAD_NUM)
        {
            uploadInfo.setUploadStatus(1);// 设置为排队状态
        }
        else
        {
            uploadInfo.setUploadStatus(0);
            activeUploads.put(uploadInfo.getFileKey(), uploadInfo);
        }
        notifyStateChanged();
        saveUpload(uploadInfo);
        
        PostUploadNameData postUploadNameData = new PostUploadNameData();
        postUploadNameData.name = new File(uploadInfo.getFilePath()).getName();
        postUploadNameData.toParams();
        RequestApi.getInstance().postUploadObjectKey(postUploadNameData, new BaseRequest.BaseResponseListener<PostUploadNameData.PostUploadNameResponse>()
        {
            @Override
            public void onResponse(BaseRequestData request, int errorCode, String errorMsg, BaseResponse<PostUploadNameData.PostUploadNameResponse> response)
            {
                if (0 == errorCode)
                {
                    // The row under the temporary key is deleted before the key changes, so the
                    // next save under the server key leaves no stale row.
                    new UploadDao().deleteByFileKey(uploadInfo.getFileKey());
                    if (uploadList.indexOf(uploadInfo) >= 0)
                    {
                        // An item paused or removed while the key request was pending is not
                        // started and keeps its "custom-" key, so a later enqueue asks for a key
                        // again.
                        if (uploadInfo.getUploadStatus() == 0)
                        {
                            activeUploads.remove(uploadInfo.getFileKey());
                            uploadInfo.setFileKey(response.data.key);
                            activeUploads.put(uploadInfo.getFileKey(), uploadInfo);
                            uploadInfo.setUploadStatus(0);
                            // performUpload is called directly here, so this callback's thread
                            // waits until the transfer ends, and the notify and save that follow
                            // run only afterwards.
                            performUpload(uploadInfo);
                            
                            notifyStateChanged();
                            saveUpload(uploadInfo);
                        }
                        else if (uploadInfo.getUploadStatus() == 1)
                        {
                            // When every slot is taken, the item keeps its "custom-" key; once
                            // promoted, enqueue sends it back through this method for a new key.
                            if (activeUploads.size() >= MAX_UPLOAD_NUM)
                            {
                                uploadInfo.setFileKey(uploadInfo.getFileKey());
                                saveUpload(uploadInfo);
                            }
                            else
                            {
                                // 如果正在上传数少于规定数量，自行上传
                                activeUploads.remove(uploadInfo.getFileKey());
                                uploadInfo.setFileKey(response.data.key);
                                activeUploads.put(uploadInfo.getFileKey(), uploadInfo);
                                uploadInfo.setUploadStatus(0);
                                activeUploads.put(uploadInfo.getFileKey(), uploadInfo);
                                performUpload(uploadInfo);
                                
                                notifyStateChanged();
                                saveUpload(uploadInfo);
                            }
                            
                        }
                    }
                    uploadInfo.setFileKey(uploadInfo.getFileKey());
                }
                else
                {
                    // A failed key request marks the item -1 and frees its slot through
                    // onUploadEnded; the item stays in uploadList.
                    uploadInfo.setUploadStatus(-1);
                    UploadManager.this.onUploadEnded(uploadInfo);
                }
            }
        });
    }
    
    private void performUpload(final UploadInfo uploadInfo)
    {
        // While the OSS credentials are expired, the item is handed to OssUploadManager and no
        // transfer starts; the calling thread returns at once.
        if (OssUploadManager.getInstance().isAuthExpired())
        {
            OssUploadManager.getInstance().addUpload(uploadInfo);
            return;
        }
        uploadInfo.startUpload(0);
        PutObjectRequest put = new PutObjectRequest(OssUploadManager.getInstance().getBucketName(), uploadInfo.getFileKey(), uploadInfo.getFilePath());
        HashMap<String, String> callbackParam = new HashMap<String, String>();
        callbackParam.put("callbackUrl", OssUploadManager.getInstance().getCallbackUrl());
        callbackParam.put("callbackHost", OssUploadManager.getInstance().getCallbackHost());
        callbackParam.put("callbackBodyType", "application/json");
        // OSS fills the ${...} placeholders when it calls the callback URL after the upload;
        // x:name and x:dirId come from the callback variables set below.
        callbackParam.put("callbackBody", "{\"mimeType\":${mimeType},\"size\":${size},\"object\":${object},\"etag\":${etag},\"name\":${x:name},\"dirId\":${x:dirId}}");
        put.setCallbackParam(callbackParam);
        HashMap<String, String> callbackVars = new HashMap<String, String>();
        callbackVars.put("x:name", uploadInfo.getFileName());
        callbackVars.put("x:dirId", String.valueOf(uploadInfo.getDirId()));
        put.setCallbackVars(callbackVars);
        
        put.setProgressCallback(new OSSProgressCallback()
        {
            @Override
            public void onProgress(Object request, long currentSize, long totalSize)
            {
                PutObjectRequest request2 = (PutObjectRequest) request;
                reportProgress(request2, currentSize, totalSize);
            }
            
            public void reportProgress(PutObjectRequest request, long currentSize, long totalSize)
            {
                // Progress is taken only while the item is at status 0 and at most once every 200
                // ms. Example: with the last update at 1000 ms, an event at 1150 ms is dropped
                // (150 ms) and one at 1250 ms is applied (250 ms); each applied update is also
                // saved.
                if (uploadInfo.getUploadStatus() == 0)
                {
                    if (System.currentTimeMillis() - uploadInfo.getLastUpdateTime() > 200)
                    {
                        uploadInfo.setLastUpdateTime(System.currentTimeMillis());
                        uploadInfo.setCurrentSize(currentSize);
                        uploadInfo.setSize(totalSize);
                        uploadInfo.updateProgress(currentSize);
                        for (final UploadListener listener : listeners)
                        {
                            handler.post(new Runnable()
                            {
                                
                                @Override
                                public void run()
                                {
                                    listener.onUploadProgressChange(uploadInfo);
                                }
                            });
                        }
                        saveUpload(uploadInfo);
                    }
                }
            }
        });
        final OSSAsyncTask<?> task = OssUploadManager.getInstance().getOssClient().asyncPutObject(put, new OSSCompletedCallback<PutObjectRequest, PutObjectResult>()
        {
            
            @Override
            public void onSuccess(PutObjectRequest request, PutObjectResult result)
            {
                handleSuccess(request, result);
                
            }
            
            public void handleSuccess(PutObjectRequest request, PutObjectResult result)
            {
                // Pause, delete and cancel set a non-zero status, so a success that arrives after
                // them is ignored.
                if (uploadInfo.getUploadStatus() != 0)
                {
                    return;
                }
                uploadInfo.endUpload(uploadInfo.getSize());

                // Audio and video wait at status 3 until the server confirms them through
                // markFinished or polling; every other type finishes at 4.
                if ("audio".equalsIgnoreCase(uploadInfo.getFileType()) || "video".equalsIgnoreCase(uploadInfo.getFileType()))
                { // 如果是音频和视频先变为待验证成功状态
                    uploadInfo.setUploadStatus(3);
                }
                else
                {// 其他成功状态的话
                    uploadInfo.setUploadStatus(4);
                }
                saveUpload(uploadInfo);
                
                // The list and map changes are posted to the handler thread, and onUploadSuccess
                // is called there right after onUploadEnded.
                handler.post(new Runnable()
                {
                    
                    @Override
                    public void run()
                    {
                        uploadTasks.remove(uploadInfo.getFileKey());
                        onUploadEnded(uploadInfo);
                        for (final UploadListener listener : listeners)
                        {
                            listener.onUploadSuccess();
                        }
                    }
                });
            }
            
            @Override
            public void onFailure(PutObjectRequest request, ClientException clientExcepion, ServiceException serviceException)
            {
                handleFailure(request, clientExcepion, serviceException);
            }
            
            public void handleFailure(PutObjectRequest request, ClientException clientExcepion, ServiceException serviceException)
            {
                if (uploadInfo.getUploadStatus() != 0)
                {
                    return;
                }
                uploadInfo.endUpload(uploadInfo.getCurrentSize());
                Log.e("PanUploadManager", "failure:");
                // Request exception
                if (clientExcepion != null)
                {
                    Log.e("PanUploadManager", clientExcepion.toString());
                    clientExcepion.printStackTrace();
                }
                if (serviceException != null)
                {
                    Log.e("PanUploadManager", serviceException.toString());
                    serviceException.printStackTrace();
                }
                if (uploadInfo.getUploadStatus() != 2)
                {
                    uploadInfo.setUploadStatus(-1);
                    handler.post(new Runnable()
                    {
                        @Override
                        public void run()
                        {
                            uploadTasks.remove(uploadInfo.getFileKey());
                            onUploadEnded(uploadInfo);
                            notifyStateChanged();
                        }
                    });
                    
                    saveUpload(uploadInfo);
                }
            }
        });
        // The task is recorded on the handler thread so uploadTasks changes only there; if the
        // item was paused before this runs, the pause could not find the task, so it is cancelled
        // here.
        handler.post(new Runnable()
        {
            @Override
            public void run()
            {
                if (uploadInfo.getUploadStatus() == 0)
                {
                    uploadTasks.put(uploadInfo.getFileKey(), task);
                }
                else if (uploadInfo.getUploadStatus() == 2)
                {
                    task.cancel();
                }
            }
        });
        // Blocks the caller until the OSS task completes or is cancelled, which is why enqueue and
        // resumeWaiting call this on new threads.
        task.waitUntilFinished();
    }
    
    public int getTotalCount()
    {
        // Counts unfinished and unconfirmed items; completedList is not included.
        return uploadList.size() + waitList.size();
    }
    
    public boolean hasActiveUploads()
    {
        return activeUploads.size() > 0;
    }
    
    @Override
    public void onNetworkChanged(boolean isConnect)
    {
        
    }
    
    @Override
    public void onWifiToMobile()
    {
        
    }
    
    @Override
    public void onNetworkDisconnected()
    {
        
    }
    
    @Override
    public void onMobileToWifi()
    {
        
    }
    
    /**
     * onUploadStateChange and onUploadProgressChange are posted to the handler thread;
     * onUploadSuccess is called from inside a runnable already running there.
     */
    public interface UploadListener
    {
        void onUploadSuccess();
        
        void onUploadProgressChange(UploadInfo uploadInfo);
        
        void onUploadStateChange();
    }
}
