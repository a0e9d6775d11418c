/*
 * Shows the videos downloaded for one album in a list and plays them in a fullscreen player. The
 * album id comes from the fragment arguments, and a background task reads the matching downloads
 * into downloadInfos before the list is filled. playMode picks what the player shows: 1 is a local
 * download, 2 is an entry in a video course's list and 3 is an audio course; loadCurrentVideo
 * rebuilds the player for whichever mode is set. Network replies reach the main flow as handler
 * messages: 100 and 101 open playlist dialogs, -100 is the fallback for a failed detail request,
 * and 200 and 201 replay after a play auth arrives. Edit mode, selection and deletion work on the
 * adapter's items, and each deletion runs in its own DeleteVideoTask.
 */
package com.welrovex.danke.fragment;

import android.app.Activity;
import android.os.Bundle;
import android.os.Message;
import android.support.annotation.Nullable;
import android.util.LongSparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.AdapterView.OnItemLongClickListener;
import android.widget.ListView;

import com.welrovex.danke.R;
import com.welrovex.danke.activity.DownLoadedActivity;
import com.welrovex.danke.adapter.AudioDownloadedAdapter;
import com.welrovex.danke.base.BaseActivity;
import com.welrovex.danke.bean.UpdateCompleteBean;
import com.welrovex.danke.bean.VideoDownloadInfo;
import com.welrovex.danke.bean.VideoPlayerSettingBean;
import com.welrovex.danke.database.VideoDownloadDao;
import com.welrovex.danke.global.CoursePlaylistDialog;
import com.welrovex.danke.global.DeleteConfirmDialog;
import com.welrovex.danke.global.ShareHelper;
import com.welrovex.danke.global.UserSessionManager;
import com.welrovex.danke.global.VideoDetailPlaylistDialog;
import com.welrovex.danke.global.VideoPlaylistDialog;
import com.welrovex.danke.manager.RequestApi;
import com.welrovex.danke.manager.VideoDownloadManager;
import com.welrovex.danke.net.BaseRequest;
import com.welrovex.danke.net.BaseRequestData;
import com.welrovex.danke.net.BaseResponse;
import com.welrovex.danke.net.BaseResponseData;
import com.welrovex.danke.net.data.GetVideoAudioDetailData;
import com.welrovex.danke.net.data.GetVideoAudioDetailData.AudioVideoCourse;
import com.welrovex.danke.net.data.GetVideoAudioDetailData.CourseGroup;
import com.welrovex.danke.net.data.GetVideoAudioDetailData.GetVideoAudioDetailResponse;
import com.welrovex.danke.net.data.GetVideoContentData;
import com.welrovex.danke.net.data.GetVideoDetailData;
import com.welrovex.danke.net.data.GetVideoDetailData.VideoDetail;
import com.welrovex.danke.net.data.GetVideoDetailData.VideoDetail.ListBean;
import com.welrovex.danke.net.data.GetVideoPlayAuthRequest;
import com.welrovex.danke.net.data.GetVideoPlayAuthRequest.GetVideoPlayAuthResponse;
import com.welrovex.danke.util.CommonUtils;
import com.welrovex.danke.util.DatabaseMapper;
import com.welrovex.danke.widget.EmptyView;
import com.welrovex.danke.widget.alivideo.AliDemandVideoPlayer;
import com.welrovex.danke.widget.alivideo.AliVideoFullController;
import com.welrovex.danke.widget.alivideo.NoOpVideoListener;
import com.welrovex.danke.widget.alivideo.listener.PlayerCompletionListener;
import com.welrovex.danke.widget.alivideo.listener.SelectWorkListener;
import com.welrovex.jdxkcompoents.utils.EmptyUtils;
import com.welrovex.jdxkcompoents.utils.T;
import com.common.async.task.BackgroundTask;
import com.sensorsdata.analytics.android.sdk.SensorsDataAutoTrackHelper;
import com.sensorsdata.analytics.android.sdk.SensorsDataInstrumented;

import java.io.File;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

/**
 * The list, edit-mode and delete hooks (onListLoaded, updateEditMode, selectAll, remove,
 * deleteItem, isEmpty) override BaseDownloadedFragment, which also supplies listView, emptyView,
 * handler, listener and activity.
 */
public class DownloadedVideoFragment extends BaseDownloadedFragment {
    /**
     * Holds the player for the whole fragment; every mode works on the instance returned by
     * player.getCurrentPlayer(), not on this field directly.
     */
    private AliDemandVideoPlayer player;
	/**
	 * Read from the "albumId" argument in onCreateView, then used by the background load to pick
	 * which downloads to list.
	 */
	private long albumId;

	private AudioDownloadedAdapter adapter;

	/**
	 * Replaced wholesale by loadDownloadsAsync rather than filled in place. Mode 1 uses it to find
	 * the next download after the current one.
	 */
	public ArrayList<VideoDownloadInfo> downloadInfos = new ArrayList<VideoDownloadInfo>();// 下载的视频信息集合

    /**
     * 1 plays a downloaded file (currentDownload), 2 plays a video course entry (videoDetail and
     * currentListBean), 3 plays an audio course (audioDetail and currentCourse). Any other value
     * makes loadCurrentVideo do nothing.
     */
    private int playMode = 1;// 不同模式的播放器
    // 视频课参数
    private VideoDownloadInfo currentDownload;
    /**
     * Set only by mode 1's getCompleteBean; onPlayNext plays whatever value was stored there last.
     */
    private VideoDownloadInfo nextDownload;
    // 音频课参数
    private AudioVideoCourse currentCourse;// 音频课
    private GetVideoAudioDetailResponse audioDetail;// 音频课详情
    /**
     * Set by mode 3's getCompleteBean from the flattened course list, then read by onPlayNext.
     */
    private AudioVideoCourse nextAudioCourse;// 下一节音频课
    // 视频详情课参数
    public VideoDetail videoDetail;
    /**
     * The entry that mode 2 is playing. requestVideoContent writes its playAuth before the player
     * is rebuilt.
     */
    private ListBean currentListBean;
    private ListBean nextListBean;
    /**
     * Position of nextListBean in videoDetail.list. It is sent with the content request so the
     * server returns the matching entry.
     */
    private int nextIndex;

    /**
     * Keeps only the latest content request; an earlier one is destroyed before it is replaced.
     */
    private BaseRequest<BaseResponseData> videoContentRequest;
    /**
     * Same single-request rule as videoContentRequest, used for audio course play auth.
     */
    private BaseRequest<BaseResponseData> playAuthRequest;

    // 缓存视频详情
    private final LongSparseArray<VideoDetail> videoDetailCache = new LongSparseArray<>();
    /**
     * Both caches keep detail responses for the life of the fragment. When a playlist is opened a
     * second time for the same id, the dialog is shown straight from memory without a network
     * call.
     */
    private final LongSparseArray<GetVideoAudioDetailResponse> audioDetailCache = new LongSparseArray<>();

	/**
	 * The only place the "albumId" argument is set. onCreateView reads it, so creating the
	 * fragment any other way leaves getArguments() null.
	 */
	public static DownloadedVideoFragment newInstance(long albumId) {
		DownloadedVideoFragment fragment = new DownloadedVideoFragment();
		Bundle bundle = new Bundle();
		bundle.putLong("albumId", albumId);
		fragment.setArguments(bundle);
		return fragment;
	}

    /**
     * 用已加载的下载数据刷新列表
     */
	@Override
	public void onListLoaded() {
        // An empty or null list shows empty-view state 5; otherwise state 2 is shown once the
        // adapter holds the items.
        if (EmptyUtils.isEmpty(downloadInfos)) {
            emptyView.setState(5);
        } else {
            // The adapter takes the items, then the listener learns the current edit state so the
            // host's edit controls match it.
            adapter.replaceAllItems(downloadInfos);
            if (listener != null) {
                listener.onUpdateEdit(adapter.editMode);
            }
            emptyView.setState(2);
        }
        // onDataUpdate fires in both branches, so the host is told even when the album has nothing
        // left.
        if (listener != null) {
            listener.onDataUpdate();
        }
        // Storage figures are refreshed after every load, because downloads may have changed since
        // the last one.
        downLoadedActivity.updateStorageInfo();
    }

	@Nullable
	@Override
	public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
		// The host must be a DownLoadedActivity; this cast fails for any other host.
		downLoadedActivity = (DownLoadedActivity) activity;
        // Assumes the fragment was created by newInstance; otherwise getArguments() is null.
        albumId = getArguments().getLong("albumId");
        emptyContentView = inflater.inflate(R.layout.fragment_downloaded, null);
		listView = (ListView) emptyContentView.findViewById(R.id.listview);
		return emptyContentView;
	}

	@Override
	public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
        // Created here rather than in the field initializer because it needs the attached
        // activity.
        player = new AliDemandVideoPlayer(activity);
		adapter = new AudioDownloadedAdapter();
		listView.setAdapter(adapter);

		listView.setOnItemClickListener(new OnItemClickListener() {
			@Override
			@SensorsDataInstrumented
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// Positions from the ListView count header views, so they are shifted to adapter
				// indexes. For example, with one header, a tap at position 3 selects adapter item
				// 2.
				int realPosition = position - listView.getHeaderViewsCount();
				// Taps on headers or footers fall outside the adapter range. They are still
				// reported to the analytics helper before returning, as the normal path also does.
				if (realPosition < 0 || realPosition > adapter.getCount() - 1) {
					SensorsDataAutoTrackHelper.trackListView(parent, view, position);
					return;
				}
				final VideoDownloadInfo downloadInfo = (VideoDownloadInfo) adapter.getItem(realPosition);
				// In edit mode a tap only toggles the item's check box; playback happens only
				// outside edit mode.
				if (adapter.editMode) {
					downloadInfo.setChecked(!downloadInfo.isChecked());
					adapter.notifyDataSetChanged();
					// Checking the last unchecked item tells the activity that everything is
					// selected. Unchecking any item always tells it that the selection is no
					// longer complete.
					if (downloadInfo.isChecked()) {
						boolean allIsChecked = true;
						for (VideoDownloadInfo item : adapter.getItems()) {
							if (!item.isChecked()) {
								allIsChecked = false;
								break;
							}
						}
						// allIsChecked stays true only if the loop found no unchecked item. For
						// example, with three items, checking the third while the other two are
						// already checked makes it true.
						if (allIsChecked) {
							((DownLoadedActivity) getActivity()).onSelectAll();
						}
					} else {
						((DownLoadedActivity) getActivity()).onDisSelectAll();
					}
				} else {
                    playDownloadedVideo(downloadInfo);
                }
                // Reported at the end of every handled tap, matching the early-return path above.
                SensorsDataAutoTrackHelper.trackListView(parent, view, position);
            }
        });

		listView.setOnItemLongClickListener(new OnItemLongClickListener() {
			@Override
			public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
				// Same header offset and bounds check as the click listener.
				int realPosition = position - listView.getHeaderViewsCount();
				if (realPosition < 0 || realPosition > adapter.getCount() - 1) {
					return false;
				}
				// Outside edit mode a long press asks whether to delete the pressed item.
				// Returning true consumes the press, so it does not also count as a tap that
				// starts playback.
				if (!adapter.editMode) {
					DeleteConfirmDialog dialog = new DeleteConfirmDialog((Activity) getActivity(), adapter.getItem(realPosition));
					dialog.show();
					return true;
				}
				// In edit mode the press is not consumed, so the list can still treat it as an
				// ordinary tap that toggles the check.
				return false;
			}
		});

		// Started before emptyView is created below. onListLoaded uses emptyView once the loaded
		// list comes back through the handler.
		loadDownloadsAsync();

		// Empty type 7 is passed to EmptyView, which wraps the ad_fl_empty container from the
		// layout.
		emptyView = new EmptyView(getActivity());
		emptyView.emptyType = 7;
		emptyView.wrapView(view.findViewById(R.id.ad_fl_empty));
	}

    /**
     * 点击播放已下载的视频课程
     *
     * @param downloadInfo
     */
    public void playDownloadedVideo(VideoDownloadInfo downloadInfo) {
        // Entry point for mode 1. Resetting playMode here means a tap always plays the local file,
        // even after a course entry was playing.
        currentDownload = downloadInfo;
        playMode = 1;
        loadCurrentVideo();
    }

    /**
     * Rebuilds the player from scratch for the current playMode. It sets the course data, the
     * event callbacks, the completion and playlist hooks, and then enters fullscreen. It runs
     * again for every new item, and also from handler messages 200 and 201 once a play auth has
     * arrived. Each call replaces the player's earlier listeners, so the callbacks always refer to
     * the current mode's fields.
     */
    public void loadCurrentVideo() {
        if (playMode == 1) {
            if (EmptyUtils.isEmpty(currentDownload)) {
                return;
            }
            // A bare ListBean is built from the download record, because the player's setup takes
            // a ListBean even for local files.
            ListBean data = new ListBean();
            data.targetUrl = currentDownload.getAudioModeUrl();
            data.videoId = currentDownload.getVideoId();
            // Every mode configures the player's current instance, not the field directly.
            final AliDemandVideoPlayer jcVideo = (AliDemandVideoPlayer) player.getCurrentPlayer();

            VideoPlayerSettingBean setting = new VideoPlayerSettingBean();
            setting.url = currentDownload.getCoverUrl();
            setting.cover = currentDownload.getShareUrl();
            // The audio-file flag is true only when the download has a non-empty audio-mode URL.
            setting.haveAudioFile = EmptyUtils.isNotEmpty(data.targetUrl);
            setting.isTouchWiget = true;
            setting.isTouchWigetFull = true;
            CommonUtils.applyPlayerSetting(jcVideo, setting);
            // setUpCourse runs only after applyPlayerSetting, so the new settings are in place
            // before the course is loaded.
            jcVideo.setUpCourse(data, true);

            // When the file is prepared, the download is marked as watched and stored. The record
            // is keyed by video id, album id, group index and course index.
            jcVideo.setVideoAllCallBack(new NoOpVideoListener() {
                @Override
                public void onPrepared(ListBean listBean, Object... objects) {
                    super.onPrepared(listBean, objects);
                    currentDownload.setHasMarked(true);
                    VideoDownloadDao.getInstance().saveOrUpdate(
                            DatabaseMapper.toContentValues(currentDownload),
                            currentDownload.getVideoId(),
                            currentDownload.getAlbumId(),
                            currentDownload.getGroupIndex(),
                            currentDownload.getCourseIndex());
                }

                @Override
                public void onQuitFullscreen(ListBean listBean, Object... objects) {
                    super.onQuitFullscreen(listBean, objects);
                    // Leaving fullscreen turns off audio mode and releases the fullscreen
                    // controller; the three modes do the same here.
                    jcVideo.audioMode = false;
                    AliVideoFullController.release();
                }
            });

            // getCompleteBean decides whether a "next" item exists and remembers it for
            // onPlayNext.
            jcVideo.setAliUpdateCompleteUiListener(new PlayerCompletionListener() {
                @Override
                public UpdateCompleteBean getCompleteBean() {
                    UpdateCompleteBean bean = new UpdateCompleteBean();
                    bean.isHasBought = true;
                    // Next is the item after the current one in download order. With three
                    // downloads and the current one at index 2, index becomes 3 and the bean is
                    // marked last. If the current item is not in the list, indexOf gives -1 and
                    // the next item is the first download.
                    int index = downloadInfos.indexOf(currentDownload) + 1;
                    if (index >= downloadInfos.size()) {
                        bean.isLastIndex = true;
                    } else {
                        nextDownload = downloadInfos.get(index);
                        bean.isLastIndex = false;
                    }
                    return bean;
                }

                @Override
                public void onBuyClick() {
                }

                // Relies on getCompleteBean having stored nextDownload first.
                @Override
                public void onPlayNext() {
                    if (EmptyUtils.isNotEmpty(nextDownload)) {
                        playDownloadedVideo(nextDownload);
                    }
                }

                @Override
                public void onShareClick() {
                    // Only album types 5 and 10 open the share popup; both branches pass the same
                    // download fields, and any other type does nothing.
                    int updateType = currentDownload.getAlbumType();
                    if (updateType == 5) {
                        showShareDialog(updateType, currentDownload.getShareUrl(), currentDownload.getShareTitle(),
                                currentDownload.getAlbumId(), currentDownload.getShareDesc(), currentDownload.getAlbumTitle(),
                                currentDownload.getTitle());
                    } else if (updateType == 10) {
                        showShareDialog(updateType, currentDownload.getShareUrl(), currentDownload.getShareTitle(),
                                currentDownload.getAlbumId(), currentDownload.getShareDesc(), currentDownload.getAlbumTitle(),
                                currentDownload.getTitle());
                    }
                }

                @Override
                public void onComplete() {
                }
            });

            // The playlist button picks the detail loader by album type, 5 for video and 10 for
            // audio; other types open nothing. Closing the playlist dismisses all three playlist
            // dialogs.
            jcVideo.setAliSelectWorkListener(new SelectWorkListener() {
                @Override
                public void showPlaylist() {
                    // The album id is used as the lookup key for either detail cache.
                    int type = currentDownload.getAlbumType();
                    if (type == 5) {
                        loadVideoDetail(currentDownload.getAlbumId());
                    } else if (type == 10) {
                        loadAudioDetail(currentDownload.getAlbumId());
                    }
                }

                @Override
                public void dismissPlaylist() {
                    runBatchAction();
                }

                @Override
                public boolean isPlaylistShowing() {
                    return isBatchActionPending();
                }
            });

            // Auto-rotate is switched off before entering fullscreen, and fullscreen is only
            // started if the player is not already in it.
            jcVideo.setAutoRotate(false);
            if (!jcVideo.isFullscreen()) {
                jcVideo.startFullscreen(activity, true, true, true);
            }
        } else if (playMode == 2) {
            // Mode 2 needs both the course detail and the chosen entry; playVideoIndex sets the
            // entry and requestVideoContent supplies its play auth.
            if (EmptyUtils.isEmpty(videoDetail) || EmptyUtils.isEmpty(currentListBean)) {
                return;
            }
            // The entry's target URL is taken from the MP3 found among its play URLs, so the audio
            // flag below follows that result.
            final String mp3Url = CommonUtils.findMp3Url(currentListBean.playUrls);
            currentListBean.targetUrl = mp3Url;

            AliDemandVideoPlayer jcVideo = (AliDemandVideoPlayer) player.getCurrentPlayer();
            VideoPlayerSettingBean setting = new VideoPlayerSettingBean();
            setting.url = videoDetail.topUrl;
            setting.cover = videoDetail.coverUrl;
            setting.haveAudioFile = EmptyUtils.isNotEmpty(mp3Url);
            setting.isTouchWiget = true;
            setting.isTouchWigetFull = true;
            CommonUtils.applyPlayerSetting(jcVideo, setting);
            jcVideo.setUpCourse(currentListBean, true);

            jcVideo.setAliUpdateCompleteUiListener(new PlayerCompletionListener() {
                @Override
                public UpdateCompleteBean getCompleteBean() {
                    UpdateCompleteBean bean = new UpdateCompleteBean();
                    bean.isHasBought = true;
                    // The next entry is the following element of videoDetail.list; nextIndex is
                    // kept so the content request can ask for that position.
                    int index = videoDetail.list.indexOf(currentListBean);
                    nextIndex = index + 1;
                    if (nextIndex >= videoDetail.list.size()) {
                        bean.isLastIndex = true;
                    } else {
                        nextListBean = videoDetail.list.get(nextIndex);
                        // Unless the course is bought, a next entry that is not free counts as the
                        // end. For example, an unbought course whose next entry has isFreeIndex
                        // false gets isLastIndex true.
                        bean.isLastIndex = !videoDetail.hasBought && !nextListBean.isFreeIndex;
                    }
                    return bean;
                }

                @Override
                public void onBuyClick() {
                }

                @Override
                public void onPlayNext() {
                    if (EmptyUtils.isNotEmpty(nextListBean)) {
                        playVideoIndex(nextListBean, nextIndex);
                    }
                }

                @Override
                public void onShareClick() {
                    showShareDialog(5, videoDetail.coverUrl, videoDetail.shareTitle, videoDetail.id,
                            videoDetail.shareDesc, videoDetail.title, currentListBean == null ? "" : currentListBean.title);
                }

                @Override
                public void onComplete() {
                }
            });

            // On prepare, the entry is marked and a START mark is sent with its position in the
            // list. The mark is skipped when the entry is no longer in the list (indexOf -1).
            jcVideo.setVideoAllCallBack(new NoOpVideoListener() {
                @Override
                public void onPrepared(ListBean listBean, Object... objects) {
                    super.onPrepared(listBean, objects);
                    currentListBean.hasMarked = true;
                    int index = videoDetail.list.indexOf(currentListBean);
                    // Guards against sending -1 as the index.
                    if (index != -1) {
                        AliVideoFullController.sendVideoMark(videoDetail.id, index, "START");
                    }
                }

                @Override
                public void onQuitFullscreen(ListBean listBean, Object... objects) {
                    super.onQuitFullscreen(listBean, objects);
                    jcVideo.audioMode = false;
                    AliVideoFullController.release();
                }
            });

            // Mode 2 always reloads the detail for the course being played, which the cache
            // usually serves.
            jcVideo.setAliSelectWorkListener(new SelectWorkListener() {
                @Override
                public void showPlaylist() {
                    loadVideoDetail(videoDetail.id);
                }

                @Override
                public void dismissPlaylist() {
                    runBatchAction();
                }

                @Override
                public boolean isPlaylistShowing() {
                    return isBatchActionPending();
                }
            });

            jcVideo.setAutoRotate(false);
            if (!jcVideo.isFullscreen()) {
                jcVideo.startFullscreen(activity, true, true, true);
            }
        } else if (playMode == 3) {
            // Mode 3 needs both the album detail and the chosen course; the course's playAuth
            // comes from requestAudioPlayAuth.
            if (EmptyUtils.isEmpty(audioDetail) || EmptyUtils.isEmpty(currentCourse)) {
                return;
            }
            // Built from the course's audio URL, play auth and video id, so the player gets
            // everything it needs from this object.
            ListBean data = new ListBean();
            data.targetUrl = currentCourse.audio.url;
            data.playAuth = currentCourse.playAuth;
            data.videoId = currentCourse.videoId;
            AliDemandVideoPlayer jcVideo = (AliDemandVideoPlayer) player.getCurrentPlayer();

            VideoPlayerSettingBean setting = new VideoPlayerSettingBean();
            setting.url = audioDetail.coverUrl;
            setting.cover = audioDetail.shareUrl;
            setting.haveAudioFile = EmptyUtils.isNotEmpty(data.targetUrl);
            setting.isTouchWiget = true;
            setting.isTouchWigetFull = true;
            CommonUtils.applyPlayerSetting(jcVideo, setting);
            jcVideo.setUpCourse(data, true);

            jcVideo.setAliUpdateCompleteUiListener(new PlayerCompletionListener() {
                @Override
                public UpdateCompleteBean getCompleteBean() {
                    UpdateCompleteBean bean = new UpdateCompleteBean();
                    bean.isHasBought = true;
                    // Courses from all groups are flattened in group order, so the next course may
                    // be the first one of the following group.
                    List<AudioVideoCourse> courses = getAudioCourses();
                    int index = courses.indexOf(currentCourse) + 1;
                    if (index >= courses.size()) {
                        bean.isLastIndex = true;
                    } else {
                        nextAudioCourse = courses.get(index);
                        // A locked next course counts as the end of what can be played.
                        bean.isLastIndex = nextAudioCourse.isLocked;
                    }
                    return bean;
                }

                @Override
                public void onBuyClick() {
                }

                @Override
                public void onPlayNext() {
                    if (EmptyUtils.isNotEmpty(nextAudioCourse)) {
                        playAudioCourse(nextAudioCourse);
                    }
                }

                @Override
                public void onShareClick() {
                    showShareDialog(10, audioDetail.shareUrl, audioDetail.shareTitle, audioDetail.id,
                            audioDetail.shareDesc, audioDetail.title, currentCourse == null ? "" : currentCourse.title);
                }

                @Override
                public void onComplete() {
                }
            });

            jcVideo.setVideoAllCallBack(new NoOpVideoListener() {
                @Override
                public void onPrepared(ListBean listBean, Object... objects) {
                    super.onPrepared(listBean, objects);
                    currentCourse.hasMarked = true;
                    // Marks the course and posts a START mark for its id once playback is
                    // prepared.
                    UserSessionManager.getInstance().postLaoYuMixedMark(currentCourse.id, "START");
                }

                @Override
                public void onQuitFullscreen(ListBean listBean, Object... objects) {
                    super.onQuitFullscreen(listBean, objects);
                    jcVideo.audioMode = false;
                    AliVideoFullController.release();
                }
            });

            jcVideo.setAliSelectWorkListener(new SelectWorkListener() {
                @Override
                public void showPlaylist() {
                    loadAudioDetail(audioDetail.id);
                }

                @Override
                public void dismissPlaylist() {
                    runBatchAction();
                }

                @Override
                public boolean isPlaylistShowing() {
                    return isBatchActionPending();
                }
            });

            jcVideo.setAutoRotate(false);
            if (!jcVideo.isFullscreen()) {
                jcVideo.startFullscreen(activity, true, true, true);
            }
        }
    }

    /**
     * True if any of the three playlist dialogs is showing; the playlist listeners of all modes
     * report this value.
     */
    private boolean isBatchActionPending() {
        return VideoPlaylistDialog.isShowing() || VideoDetailPlaylistDialog.isShowing() || CoursePlaylistDialog.isShowing();
    }

    /**
     * Dismisses all three dialogs, whichever one is open, so closing works in every mode.
     */
    private void runBatchAction() {
        VideoPlaylistDialog.dismiss();
        VideoDetailPlaylistDialog.dismiss();
        CoursePlaylistDialog.dismiss();
    }

    /**
     * Builds a new ShareHelper for each share. The activity must be a BaseActivity.
     */
    private void showShareDialog(int albumType, String shareUrl, String shareTitle, long albumId, String shareDesc, String title, String videoTitle) {
        ShareHelper shareHelper = new ShareHelper((BaseActivity) activity, albumType, shareUrl, shareTitle, albumId, shareDesc, title, videoTitle);
        shareHelper.showSharePopup();
    }

    /**
     * Shows a cancelable loading popup first; handleMessage dismisses it once a dialog opens. A
     * cached detail sends 100 at once, and only a cache miss goes to the network.
     */
    private void loadVideoDetail(final long videoId) {
        ((BaseActivity) activity).commonPopUp.showLoadingCancelable(true);
        // LongSparseArray.get returns null for an unknown key, which EmptyUtils treats as empty
        // and so leads to the request branch.
        VideoDetail detail = videoDetailCache.get(videoId);
        if (EmptyUtils.isNotEmpty(detail)) {
            videoDetail = detail;
            handler.sendEmptyMessage(100);
        } else {
            GetVideoDetailData chooseData = new GetVideoDetailData();
            chooseData.videoId = videoId;
            BaseRequest<BaseResponseData> request = RequestApi.getInstance().getVideoDetail(chooseData, new BaseRequest.BaseResponseListener<VideoDetail>() {
                @Override
                public void onResponse(BaseRequestData requestData, int errNo, String errStr, BaseResponse<VideoDetail> data) {
                    if (errNo == 0) {
                        videoDetail = data.data;
                        // Only successful responses are cached, so a failed lookup is retried next
                        // time.
                        videoDetailCache.put(videoId, videoDetail);
                        handler.sendEmptyMessage(100);
                    } else {
                        // On failure the generic playlist dialog is shown instead of the course
                        // playlist.
                        handler.sendEmptyMessage(-100);
                    }
                }
            });
            addRequest(request);
        }
    }

    /**
     * Works like loadVideoDetail but for audio albums; it fills audioDetail and sends 101 on
     * success.
     */
    private void loadAudioDetail(final long albumId) {
        ((BaseActivity) activity).commonPopUp.showLoadingCancelable(true);
        // Cached separately from video details, so the same id can exist in both maps.
        GetVideoAudioDetailResponse detail = audioDetailCache.get(albumId);
        if (EmptyUtils.isNotEmpty(detail)) {
            audioDetail = detail;
            handler.sendEmptyMessage(101);
        } else {
            GetVideoAudioDetailData data = new GetVideoAudioDetailData();
            data.albumId = albumId;
            BaseRequest<BaseResponseData> getListRequest = RequestApi.getInstance().getVideoAudioDetail(data, new
                    BaseRequest.BaseResponseListener<GetVideoAudioDetailResponse>() {
                        @Override
                        public void onResponse(BaseRequestData requestData, int errNo, String errStr, BaseResponse<GetVideoAudioDetailResponse> data) {
                            if (errNo == 0) {
                                audioDetail = data.data;
                                audioDetailCache.put(albumId, audioDetail);
                                handler.sendEmptyMessage(101);
                            } else {
                                handler.sendEmptyMessage(-100);
                            }
                        }
                    });
            addRequest(getListRequest);
        }
    }

    /**
     * Called after the base class has handled the message. -100, 100 and 101 open playlist dialogs
     * and dismiss the loading popup. 200 and 201 rebuild the player once a play auth has arrived,
     * and any other code is left to the base class.
     */
    @Override
    public void handleMessage(Message msg) {
        super.handleMessage(msg);
        switch (msg.what) {
            // Fallback for either failed detail request: the plain playlist dialog tied to the
            // current player.
            case -100:
                new VideoPlaylistDialog(downLoadedActivity, (AliDemandVideoPlayer) player.getCurrentPlayer()).show();
                ((BaseActivity) activity).commonPopUp.dismiss();
                break;
            case 100:
                // The course playlist only opens when a detail is present; the bought flag decides
                // how its entries are shown.
                if (EmptyUtils.isEmpty(videoDetail)) {
                    return;
                }
                new VideoDetailPlaylistDialog(downLoadedActivity, (AliDemandVideoPlayer) player.getCurrentPlayer(), videoDetail.hasBought).show();
                ((BaseActivity) activity).commonPopUp.dismiss();
                break;
            case 101:
                if (EmptyUtils.isEmpty(audioDetail)) {
                    return;
                }
                CoursePlaylistDialog dialog = new CoursePlaylistDialog(downLoadedActivity, (AliDemandVideoPlayer) player.getCurrentPlayer());
                dialog.show();
                ((BaseActivity) activity).commonPopUp.dismiss();
                break;
            // 200 comes from requestVideoContent and 201 from requestAudioPlayAuth. Both simply
            // replay, because loadCurrentVideo reads playMode to know what to build.
            case 200:
                loadCurrentVideo();
                break;
            case 201:
                loadCurrentVideo();
                break;
            default:
                break;
        }
    }

    /**
     * Returns a new list on each call. It is empty when no audio detail has been loaded.
     */
    public List<AudioVideoCourse> getAudioCourses() {
        ArrayList<AudioVideoCourse> courses = new ArrayList<>();
        if (EmptyUtils.isNotEmpty(audioDetail)) {
            ArrayList<CourseGroup> groups = audioDetail.groups;
            // Groups are kept in order, so a course's position here is its position across the
            // whole album.
            for (int i = 0; i < groups.size(); i++) {
                CourseGroup g = groups.get(i);
                courses.addAll(g.courses);
            }
        }
        return courses;
    }

    /**
     * Needs audioDetail, because the play-auth request uses its id. Playback starts only after the
     * auth reply arrives as message 201.
     */
    public void playAudioCourse(AudioVideoCourse course) {
        if (EmptyUtils.isEmpty(audioDetail)) {
            return;
        }
        currentCourse = course;
        playMode = 3;
        // The player is not rebuilt here; a failed auth request leaves the previous playback as it
        // is.
        requestAudioPlayAuth();
    }

    /**
     * Fetches the play auth for currentCourse in the current album. On success it stores the auth
     * on the course and sends 201.
     */
    private void requestAudioPlayAuth() {
        if (EmptyUtils.isEmpty(currentCourse)) {
            return;
        }
        GetVideoPlayAuthRequest data = new GetVideoPlayAuthRequest();
        data.albumId = audioDetail.id;
        data.videoId = currentCourse.videoId;
        // Any earlier auth request is destroyed first, so only the newest course's reply updates
        // playback.
        if (EmptyUtils.isNotEmpty(playAuthRequest)) {
            playAuthRequest.destory();
        }
        playAuthRequest = RequestApi.getInstance().getAudioMixedPlayAuth(data, new BaseRequest.BaseResponseListener<GetVideoPlayAuthResponse>() {
            @Override
            public void onResponse(BaseRequestData requestData, int errNo, String errStr, BaseResponse<GetVideoPlayAuthResponse> data) {
                // A non-zero errNo sends no message, so nothing new is played.
                if (errNo == 0) {
                    currentCourse.playAuth = data.data.playAuth;
                    handler.sendEmptyMessage(201);
                }
            }
        });
        addRequest(playAuthRequest);
    }

    /**
     * Pauses only when this activity's fullscreen player is showing.
     */
    @Override
    public void onPause() {
        super.onPause();
        if (AliVideoFullController.isFullscreenShowing(activity)) {
            AliDemandVideoPlayer jcvd = (AliDemandVideoPlayer) player.getCurrentPlayer();
            jcvd.pauseVideo(false);
        }
    }

    /**
     * The resume path mirrors onPause: playback resumes only if the fullscreen player is still
     * showing.
     */
    @Override
    public void onResume() {
        super.onResume();
        if (AliVideoFullController.isFullscreenShowing(activity)) {
            AliDemandVideoPlayer jcvd = (AliDemandVideoPlayer) player.getCurrentPlayer();
            jcvd.resumeVideo();
        }
    }

    /**
     * Plays one entry of videoDetail. Bought courses allow any entry, unbought ones only entries
     * marked free; otherwise it shows a short toast asking the user to buy and returns.
     */
    public void playVideoIndex(ListBean bean, final int index) {
        if (EmptyUtils.isEmpty(videoDetail)) {
            return;
        }
        // For example, hasBought false and isFreeIndex false gives false, so playback does not
        // start.
        boolean playBean = videoDetail.hasBought ? true : bean.isFreeIndex;
        if (!playBean) {
            T.showShort(activity, "请先购买视频课");
            return;
        }

        // The entry and mode are set before the request, so the reply's playAuth goes to this
        // entry.
        currentListBean = bean;
        playMode = 2;
        requestVideoContent(index);
    }

    /**
     * Asks the server for the content at index in videoDetail. On success it copies only the
     * returned playAuth onto currentListBean and sends 200.
     */
    private void requestVideoContent(final int index) {
        if (EmptyUtils.isEmpty(currentListBean)) {
            return;
        }

        GetVideoContentData data = new GetVideoContentData();
        data.videoId = videoDetail.id;
        data.index = index;
        // Destroys the previous content request before replacing it, so the field tracks one
        // request at a time.
        if (EmptyUtils.isNotEmpty(videoContentRequest)) {
            videoContentRequest.destory();
        }
        videoContentRequest = RequestApi.getInstance().getVideoContent(data, new BaseRequest.BaseResponseListener<ListBean>() {
            @Override
            public void onResponse(BaseRequestData requestData, int errNo, String errStr, BaseResponse<ListBean> data) {
                // Errors send no message, so the player is not rebuilt.
                if (errNo == 0) {
                    ListBean data1 = data.data;
                    currentListBean.playAuth = data1.playAuth;
                    handler.sendEmptyMessage(200);
                }
            }
        });

        addRequest(videoContentRequest);
    }

    /**
     * Stored in requestTask from the base class. Once downloadInfos is replaced it sends 1010;
     * this class's handleMessage passes that code to the base class without handling it.
     */
    private void loadDownloadsAsync() {
        requestTask = new BackgroundTask() {
            @Override
            protected Object doInBackground() {
                return loadDownloads();
            }

            protected Void loadDownloads() {
                // downloadInfos is replaced with the new list, never changed in place.
                downloadInfos = VideoDownloadManager.getInstance().getDownloadsByAlbum(albumId);
                handler.sendEmptyMessage(1010);
                return null;
            }
        };
        requestTask.execute();
	}

	/**
	 * Toggles edit mode and redraws, then tells the listener the new state.
	 */
	@Override
	public void updateEditMode() {
		// Checks are cleared only when leaving edit mode, so entering it again starts with nothing
		// selected.
		if (adapter.editMode) {
			for (int position = 0; position < adapter.getCount(); ++position) {
				adapter.getItem(position).setChecked(false);
			}
		}
		// Flipped after the checks are cleared, so the redraw below shows both changes at once.
		adapter.editMode = !adapter.editMode;
		adapter.notifyDataSetChanged();
		if (listener != null) {
			listener.onUpdateEdit(adapter.editMode);
		}
	}

    /**
     * updateEditMode toggles, so it is called only when edit mode is on; this call can only turn
     * edit mode off.
     */
    public void exitEditModeIfActive() {
        if (!adapter.editMode) {
            return;
        }
        updateEditMode();
    }

	/**
	 * Checks every adapter item, then redraws once.
	 */
	@Override
	public void selectAll() {
		for (int position = 0; position < adapter.getCount(); ++position) {
			adapter.getItem(position).setChecked(true);
		}
		adapter.notifyDataSetChanged();
	}

	/**
	 * Clears every check, then redraws once.
	 */
	@Override
	public void disSelectAll() {
		for (int position = 0; position < adapter.getCount(); ++position) {
			adapter.getItem(position).setChecked(false);
		}
		adapter.notifyDataSetChanged();
	}

	/**
	 * Starts one DeleteVideoTask for each checked item; each task removes its own item when it
	 * finishes.
	 */
	@Override
	public void remove() {
		for (int position = 0; position < adapter.getCount(); ++position) {
			VideoDownloadInfo downloadInfo = (VideoDownloadInfo) adapter.getItem(position);
			// Unchecked items are left as they are.
			if (downloadInfo.isChecked()) {
				DeleteVideoTask task = new DeleteVideoTask(downloadInfo, this, adapter, downLoadedActivity);
				task.execute();
			}
		}
	}

	/**
	 * Returns true as soon as one checked item is found.
	 */
	@Override
	public boolean haveRemove() {
		for (int position = 0; position < adapter.getCount(); ++position) {
			VideoDownloadInfo info = (VideoDownloadInfo) adapter.getItem(position);
			if (info.isChecked()) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Deletes a single item, such as the one from the long-press confirm dialog; objects of any
	 * other type are ignored.
	 */
	@Override
	public void deleteItem(Object object) {
        // The pattern check is followed by a cast back to VideoDownloadInfo.
        if (object instanceof VideoDownloadInfo) {
            VideoDownloadInfo downloadInfo = (VideoDownloadInfo) object;
            DeleteVideoTask task = new DeleteVideoTask((VideoDownloadInfo) downloadInfo, this, adapter, downLoadedActivity);
            task.execute();
        }
	}

	/**
	 * A fragment whose view has not been created yet has no adapter, and counts as empty.
	 */
	@Override
	public boolean isEmpty() {
		// The adapter is only created in onViewCreated.
		if (adapter == null) {
			return true;
		}
		return EmptyUtils.isEmpty(adapter.getItems());
	}

	/**
	 * Deletes one download in two steps. doInBackground may delete the file, then onPostExecute
	 * removes the database record, the manager entry and the list item and updates the screen.
	 */
	private static class DeleteVideoTask extends BackgroundTask {
		private final VideoDownloadInfo videoInfo;
		private final DownloadedVideoFragment owner;
		private final AudioDownloadedAdapter adapter;
		/**
		 * The activity is held weakly; the storage update and refresh flag are skipped once it is
		 * gone.
		 */
		private final WeakReference<DownLoadedActivity> activityRef;

		public DeleteVideoTask(VideoDownloadInfo videoInfo, DownloadedVideoFragment owner, AudioDownloadedAdapter adapter, DownLoadedActivity activity) {
			this.videoInfo = videoInfo;
			this.owner = owner;
			this.adapter = adapter;
			activityRef = new WeakReference<DownLoadedActivity>(activity);
		}

		@Override
		protected Object doInBackground() {
			return deleteVideoFile();
		}

		/**
		 * The file may be shared by several records with the same video and quality, so it is
		 * deleted only when this is the last one.
		 */
		protected Void deleteVideoFile() {
			// The lock is on the class, so concurrent tasks cannot both count records and delete
			// the file at the same time.
			synchronized (DeleteVideoTask.class) {
				int count = VideoDownloadDao.getInstance().queryByVideoAndQuality(videoInfo.getVideoId(), videoInfo.getQuality());
				// For example, two records sharing one file give a count of 2, so the file stays
				// and only this record is removed later.
				if (count <= 1) {// 这个该删除文件id只有这一条记录了 才删除文件
					File file = new File(videoInfo.getFilePath());
					if (file.exists()) {
						file.delete();
					}
				}
			}
			return null;
		}

		/**
		 * Passes the result to onDeleteDone, where the record and list item are removed.
		 */
		@Override
		protected void onPostExecute(Object object) {
			onDeleteDone((Void) object);
		}

		/**
		 * Runs after the file step; the record is removed even when the file was kept for other
		 * records.
		 */
		protected void onDeleteDone(Void result) {
			super.onPostExecute(result);
			// The record is deleted by video id alone.
			VideoDownloadDao.getInstance().deleteByVideoId(videoInfo.getVideoId());
			VideoDownloadManager.getInstance().removeDownloadedVideo(videoInfo.getVideoId());
			adapter.removeItem(videoInfo);
			// When the last item is removed, the listener is told and empty-view state 5 is shown.
			if (EmptyUtils.isEmpty(adapter.getItems())) {
				if (owner.listener != null) {
					owner.listener.onDataUpdate();
				}
				owner.emptyView.setState(5);
			}
			// Edit mode is left after every deletion. The check inside exitEditModeIfActive stops
			// a second task from toggling it back on.
			owner.exitEditModeIfActive();
			// The activity is only updated if it still exists; the refresh flag tells the previous
			// screen to reload its list.
			if (EmptyUtils.isNotEmpty(activityRef.get())) {
				DownLoadedActivity activity = activityRef.get();
				activity.updateStorageInfo();
				activity.isNeedRefreshList = true;//通知上一个栈刷新界面
			}
			// Closes the confirm dialog, which a long-press delete may have opened.
			DeleteConfirmDialog.dismissDialog();
		}
	}
}
