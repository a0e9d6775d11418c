/*
 * Shows an album's videos as a horizontal one-row strip and picks the starting video from the
 * purchase flag, the free flags and the album's marked index. Selecting a video stores its
 * position in the adapter's index, scrolls to it and requests that video's content from the
 * server. When the response arrives, its play auth and ads are copied onto the album's list item
 * and message 200 is posted to the handler. The handler then rebuilds the PPT pager and passes the
 * item to the host activity. Every context cast assumes the host is VideoDetailActivity.
 */
package com.welrovex.danke.fragment;

import android.os.Bundle;
import android.os.Message;
import android.support.annotation.Nullable;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.GridLayoutManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.welrovex.danke.R;
import com.welrovex.danke.activity.VideoDetailActivity;
import com.welrovex.danke.adapter.PagerAdapter;
import com.welrovex.danke.adapter.StudyVideoAdapter;
import com.welrovex.danke.callback.MessageHandlerCallback;
import com.welrovex.danke.base.AdapterCallbacks;
import com.welrovex.danke.base.BaseFragment;
import com.welrovex.danke.bean.UpdateCompleteBean;
import com.welrovex.danke.manager.RequestApi;
import com.welrovex.danke.global.HandlerHolder;
import com.welrovex.danke.net.BaseRequest;
import com.welrovex.danke.net.BaseRequestData;
import com.welrovex.danke.net.BaseResponse;
import com.welrovex.danke.net.BaseResponseData;
import com.welrovex.danke.net.data.GetVideoContentData;
import com.welrovex.danke.net.data.GetVideoDetailData;
import com.welrovex.danke.net.data.GetVideoDetailData.VideoDetail;
import com.welrovex.danke.widget.BetterRecyclerView;
import com.welrovex.jdxkcompoents.utils.EmptyUtils;
import com.welrovex.jdxkcompoents.utils.T;

import java.util.ArrayList;

public class VideoItemsFragment extends BaseFragment implements MessageHandlerCallback {

    private LinearLayout fvi_ll_ppt_root;
    private LinearLayout fvi_ll_content_root;
    private ViewPager vp_ppt;
    private BetterRecyclerView brv_video;
    public StudyVideoAdapter studyVideoAdapter;
    private GetVideoDetailData.VideoDetail videoAlbumBean;

    private TextView tv_ppt_count;

    private ImageView iv_ppt_pre;
    private ImageView iv_ppt_next;
    /**
     * The content request in flight, if any; it is destroyed before a new one replaces it.
     */
    private BaseRequest<BaseResponseData> videoContent;
    private GetVideoContentData getVideoContentData;
    /**
     * Whether the latest selection came from the user; handleMessage forwards it to the activity
     * once the content arrives.
     */
    private boolean isFromUser;
    private boolean isTry;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle arguments = getArguments();
        // The arguments must hold a "videoAlbumBean" entry, because onViewCreated reads its list
        // and flags without a null check.
        videoAlbumBean = (GetVideoDetailData.VideoDetail) arguments
                .getSerializable("videoAlbumBean");
        // One request-data object is reused, and videoPlayLogic overwrites its id and index for
        // every request.
        getVideoContentData = new GetVideoContentData();
        isTry = arguments.getBoolean("isTry");
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container,
            @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_video_items, null);
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        vp_ppt = (ViewPager) view.findViewById(R.id.vp_ppt);
        brv_video = (BetterRecyclerView) view.findViewById(R.id.brv_video);
        tv_ppt_count = (TextView) view.findViewById(R.id.tv_ppt_count);
        iv_ppt_pre = (ImageView) view.findViewById(R.id.iv_ppt_pre);
        iv_ppt_next = (ImageView) view.findViewById(R.id.iv_ppt_next);
        fvi_ll_ppt_root = (LinearLayout) view.findViewById(R.id.fvi_ll_ppt_root);
        fvi_ll_content_root = (LinearLayout) view.findViewById(R.id.fvi_ll_content_root);
        // In try mode a spacer footer is appended below the content.
        if (isTry) {
            addSpaceFooter();
        }
        // One row with horizontal orientation makes the grid a single horizontally scrolling
        // strip.
        GridLayoutManager layoutManger = new GridLayoutManager(getActivity(), 1,
                GridLayoutManager.HORIZONTAL, false);
        brv_video.setLayoutManager(layoutManger);
        studyVideoAdapter = new StudyVideoAdapter(0, videoAlbumBean.hasBought);
        brv_video.setAdapter(studyVideoAdapter);
        studyVideoAdapter.setItemClickListener(new AdapterCallbacks.ItemClickListener() {
            @Override
            public void onItemClick(int position, long id) {
                // Ignores clicks on positions outside 0 to count-1.
                if (position >= 0 && position <= studyVideoAdapter.getCount() - 1) {
                    updatePosition(position, true);
                }
            }
        });
        studyVideoAdapter.setData(videoAlbumBean.list);
        // Must run before the selection below, which reads the free and non-free index lists.
        filterData();
        // The two lists together hold every valid index, so for a bought album the marked index is
        // used whenever it is in range and 0 otherwise.
        if (videoAlbumBean.hasBought) {
            if (isNoFreeList.contains(videoAlbumBean.markedIndex)) {
                updatePosition(videoAlbumBean.markedIndex, false);
            } else {
                if (isFreeList.contains(videoAlbumBean.markedIndex)) {
                    updatePosition(videoAlbumBean.markedIndex, false);
                } else {
                    updatePosition(0, false);
                }
            }
        } else {
            // Without a purchase, the marked index is used only if it is free; otherwise the first
            // free one. Example: free indices [2, 5] and marked index 4 gives 2.
            if (isFreeList.size() > 0) {
                if (isFreeList.contains(videoAlbumBean.markedIndex)) {
                    updatePosition(videoAlbumBean.markedIndex, false);
                } else {
                    updatePosition(isFreeList.get(0), false);
                }
            } else {
                // With no free video and no purchase, the PPT area is hidden and the activity
                // shows its top cover.
                VideoDetail.ListBean item = videoAlbumBean.list.get(0);
                fvi_ll_ppt_root.setVisibility(View.GONE);
                ((VideoDetailActivity) context).updateTopCover(true);
            }
        }
    }

    private void addSpaceFooter() {
        // The footer is added after the content root's existing children.
        View footer = View.inflate(context, R.layout.study_audio_fragment_space_footer, null);
        fvi_ll_content_root.addView(footer);
    }

    /**
     * Does nothing when the position is already selected. A video is opened only if the album is
     * bought or that video is free. Otherwise a user tap gets a short toast, and a programmatic
     * call shows the activity's top cover.
     */
    public void updatePosition(final int position, boolean isFromUser) {
        if (position != studyVideoAdapter.index) {
            this.isFromUser = isFromUser;
            VideoDetail.ListBean listBean = studyVideoAdapter.getItem(position);
            if (videoAlbumBean.hasBought || listBean.isFreeIndex) {
                if (!isFromUser) {
                    ((VideoDetailActivity) context).updateTopCover(false);
                }
                // Posting defers the smooth scroll to the view's message queue instead of starting
                // it inside the current call.
                brv_video.post(new Runnable() {
                    @Override
                    public void run() {
                        brv_video.smoothScrollToPosition(position);
                    }
                });
                // The index must be set before videoPlayLogic, which reads it for the request and
                // again in the response.
                studyVideoAdapter.setIndex(position);
                videoPlayLogic();
            } else {
                if (isFromUser) {
                    T.showShort(context, "请先购买视频课");
                } else {
                    ((VideoDetailActivity) context).updateTopCover(true);
                }
            }
        }
    }

    /**
     * Requests playback content for the selected index. The previous request is destroyed first,
     * and the new one is registered through addRequest.
     */
    private void videoPlayLogic() {
        getVideoContentData.videoId = videoAlbumBean.id;
        getVideoContentData.index = studyVideoAdapter.index;

        if (EmptyUtils.isNotEmpty(videoContent)) {
            videoContent.destory();
        }
        videoContent = RequestApi.getInstance().getVideoContent(getVideoContentData,
                new BaseRequest.BaseResponseListener<VideoDetail.ListBean>() {
                    @Override
                    public void onResponse(BaseRequestData request, int errorCode,
                            String errorMessage,
                            BaseResponse<VideoDetail.ListBean> response) {
                        if (errorCode == 0) {
                            VideoDetail.ListBean detail = response.data;
                            // Reads the adapter index as it is when the response arrives, not as
                            // it was when the request was sent.
                            int index = studyVideoAdapter.index;
                            VideoDetail.ListBean item = videoAlbumBean.list.get(index);
                            if (EmptyUtils.isNotEmpty(item)) {
                                item.playAuth = detail.playAuth;
                                item.ads = detail.ads;
                                // Hands off to handleMessage through the weak handler instead of
                                // updating the views here.
                                mHandler.sendEmptyMessage(200);
                            }
                        }
                    }
                }
        );
        addRequest(videoContent);
    }


    private void updateDesc() {
        int index = studyVideoAdapter.index;
        VideoDetail.ListBean item = videoAlbumBean.list.get(index);
    }

    /**
     * The indices of free and non-free videos, filled only by filterData.
     */
    private ArrayList<Integer> isFreeList = new ArrayList<>();
    private ArrayList<Integer> isNoFreeList = new ArrayList<>();

    /**
     * Appends without clearing, so each call adds every index again.
     */
    private void filterData() {
        for (int i = 0; i < videoAlbumBean.list.size(); i++) {
            if (videoAlbumBean.list.get(i).isFreeIndex) {
                isFreeList.add(i);
            } else {
                isNoFreeList.add(i);
            }
        }
    }

    /**
     * Builds one VideoPPTFragment per PPT entry of the current video and installs a new pager
     * adapter each time. The page listener and the arrow buttons capture this video's index and
     * PPT list, and an empty list hides the PPT area.
     */
    private void updatePPT() {
        final int index = studyVideoAdapter.index;
        final VideoDetail.ListBean item = videoAlbumBean.list.get(index);
        int size = item.ppt.size();
        if (size > 0) {
            ArrayList<BaseFragment> fragmentList = new ArrayList<>();
            fvi_ll_ppt_root.setVisibility(View.VISIBLE);
            for (int i = 0; i < size; i++) {
                VideoPPTFragment fragment = VideoPPTFragment.createVideoPPTFragment(
                        item.ppt.get(i));
                fragmentList.add(fragment);
            }
            PagerAdapter<BaseFragment> pagerAdapter = new PagerAdapter<>(
                    getChildFragmentManager(), fragmentList);
            vp_ppt.setAdapter(pagerAdapter);
            vp_ppt.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
                @Override
                public void onPageScrolled(int position, float positionOffset,
                        int positionOffsetPixels) {

                }

                @Override
                public void onPageSelected(int position) {
                    updatePPTCountText(index, position, item.ppt.size());
                }

                @Override
                public void onPageScrollStateChanged(int state) {

                }
            });
            iv_ppt_pre.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Clamps at the first page. Example: current page 0 gives -1, which becomes 0.
                    int position = vp_ppt.getCurrentItem() - 1;
                    position = position <= 0 ? 0 : position;
                    vp_ppt.setCurrentItem(position);
                }
            });
            iv_ppt_next.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    int position = vp_ppt.getCurrentItem() + 1;
                    // Clamps at the last page. Example: size 3 and current page 2 gives 3, which
                    // becomes 2.
                    position = position >= size ? (size - 1) : position;
                    vp_ppt.setCurrentItem(position);
                }
            });

            vp_ppt.setCurrentItem(0);
            // setCurrentItem(0) may not fire onPageSelected when page 0 is already current, so the
            // text is set directly here.
            updatePPTCountText(index, vp_ppt.getCurrentItem(), item.ppt.size());
        } else {
            fvi_ll_ppt_root.setVisibility(View.GONE);
        }
    }

    private void updatePPTCountText(int index, int position, int size) {
        // Both numbers are shown 1-based. Example: index 0, position 1 and size 4 give
        // "第1节PPT（2/4）".
        tv_ppt_count.setText("第" + (index + 1) + "节PPT（" + (position + 1) + "/" + size + "）");
    }

    /**
     * Reports whether the current video is the last one, and if not, whether the next one is free.
     * Example: count 5 and index 4 give next 5 ≥ 5, so isLastIndex is true and nextIsFree keeps
     * its default.
     */
    public UpdateCompleteBean updateCompleteUi() {
        UpdateCompleteBean updateCompleteBean = new UpdateCompleteBean();
        int nextIndex = studyVideoAdapter.index + 1;
        if (nextIndex >= studyVideoAdapter.getCount()) {
            updateCompleteBean.isLastIndex = true;
        } else {
            updateCompleteBean.isLastIndex = false;
            VideoDetail.ListBean item = studyVideoAdapter.getItem(nextIndex);
            updateCompleteBean.nextIsFree = item.isFreeIndex;
        }
        return updateCompleteBean;
    }

    /**
     * Passes true, so a locked next video shows the purchase toast instead of the cover.
     */
    public void goToNext() {
        updatePosition(studyVideoAdapter.index + 1, true);
    }

    /**
     * Replaces the album and re-syncs the adapter's purchase flag and data. The free and non-free
     * lists are not rebuilt here. With no selection yet (index -1), the first video is selected;
     * otherwise the activity is told about the current item.
     */
    public void updateHasBought(VideoDetail videoAlbumBean) {
        this.videoAlbumBean = videoAlbumBean;
        studyVideoAdapter.hasBought = this.videoAlbumBean.hasBought;
        studyVideoAdapter.setData(this.videoAlbumBean.list);
        if (studyVideoAdapter.index == -1) {
            updatePosition(0, false);
        } else {
            ((VideoDetailActivity) context).updateHasBought(
                    studyVideoAdapter.getItem(studyVideoAdapter.index));
        }
    }

    /**
     * Delivers messages back to handleMessage on this fragment through a WeakHandler holder.
     */
    private HandlerHolder.WeakHandler mHandler = new HandlerHolder
            .WeakHandler(this);

    @Override
    public void handleMessage(Message msg) {
        // Only message 200, the content-loaded signal, is handled.
        switch (msg.what) {
            case 200:
                updateDesc();
                updatePPT();
                int index = studyVideoAdapter.index;
                VideoDetail.ListBean item = videoAlbumBean.list.get(index);
                ((VideoDetailActivity) context).updateListBean(item, isFromUser, index);
                break;
        }
    }

    /**
     * The adapter exists only after onViewCreated, so earlier calls are skipped.
     */
    public void notifyDataChange() {
        if (studyVideoAdapter != null) {
            studyVideoAdapter.notifyDataSetChanged();
        }
    }
}
