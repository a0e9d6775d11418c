/*
 * Shows one book's course list with a header (cover image, VIP expiry state, invite prompt) and a
 * share footer, and reports to the host when the page is ready. onCreateView builds the list,
 * reads the album id and starts loadBookContent; a successful response stores bookContent and
 * sends message 0 to the handler, and handleMessage then fills the adapter, updates the header,
 * loads the cover and calls the OnReadyListener. A broadcast receiver, registered in onViewCreated
 * and unregistered in onDestroy, triggers loadVipInfo, which replaces bookContent.vip and redraws
 * only the header. The scroll listener reports a header fade progress to statusListener and the
 * fling direction to a hosting PlayerWindowActivity.
 */
package com.welrovex.danke.fragment;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.welrovex.danke.R;
import com.welrovex.danke.activity.BookDetailActivity;
import com.welrovex.danke.activity.RechargeBookVipActivity;
import com.welrovex.danke.activity.ShareReadBookActivity;
import com.welrovex.danke.adapter.BookCourseAdapter;
import com.welrovex.danke.base.BaseFragment;
import com.welrovex.danke.base.PlayerWindowActivity;
import com.welrovex.danke.bean.BookVip;
import com.welrovex.danke.callback.MessageHandlerCallback;
import com.welrovex.danke.global.HandlerHolder;
import com.welrovex.danke.manager.RequestApi;
import com.welrovex.danke.net.BaseRequest;
import com.welrovex.danke.net.BaseRequestData;
import com.welrovex.danke.net.BaseResponse;
import com.welrovex.danke.net.data.GetBookContentData;
import com.welrovex.danke.net.data.GetMyBookVipData;
import com.welrovex.danke.util.AnalyticsTracker;
import com.welrovex.danke.util.CommonUtils;
import com.welrovex.danke.widget.DynamicImageView;
import com.welrovex.jdxkcompoents.utils.EmptyUtils;
import com.welrovex.jdxkcompoents.widget.RoundCornerDrawable;
import com.bumptech.glide.Glide;
import com.bumptech.glide.load.DataSource;
import com.bumptech.glide.load.engine.GlideException;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.target.Target;
import com.sensorsdata.analytics.android.sdk.SensorsDataAutoTrackHelper;
import com.sensorsdata.analytics.android.sdk.SensorsDataInstrumented;

import java.io.Serializable;
import java.text.SimpleDateFormat;
import java.util.Date;

public class BookDetailFragment extends BaseFragment implements MessageHandlerCallback {

    /**
     * Captured only once, the first time onScroll finds a child, and reused afterwards; its top
     * becomes scrollOffset.
     */
    private View firstItemView;
    private int scrollOffset;
    private BookCourseAdapter adapter;
    /**
     * Null until the first successful content response, so click handlers and trackPageStart check
     * it before use.
     */
    private GetBookContentData.GetBookContentResponse bookContent;
    private long albumId;
    private ListView listView;
    private DynamicImageView coverImage;
    private TextView expiryText, inviteText;
    private View headerView;

    private ScrollStatusListener statusListener;
    /**
     * Built with this fragment as its MessageHandlerCallback; loadBookContent sends message 0 here
     * and loadVipInfo posts header updates through it.
     */
    private final Handler handler = new HandlerHolder.WeakHandler(this);
    private final RefreshBoughtReceiver boughtReceiver = new RefreshBoughtReceiver();
    private BookDetailActivity.OnReadyListener callback;

    /**
     * Set by trackPageStart and never cleared. With it, the book visit is tracked by whichever of
     * trackPageStart and the content response happens second: content first means trackPageStart
     * tracks, page start first means handleMessage tracks.
     */
    private boolean resumed = false;

    /**
     * The id is stored under "albumId", the key onCreateView reads back.
     */
    public static BookDetailFragment newInstance(long bookId) {
        BookDetailFragment fragment = new BookDetailFragment();
        Bundle bundle = new Bundle();
        bundle.putLong("albumId", bookId);
        fragment.setArguments(bundle);
        return fragment;
    }

    @Override
    public void handleMessage(Message msg) {
        // msg.what is not checked; bookContent is non-null here because the only sender sets it
        // just before sending.
        adapter.setBookItems(bookContent.list, bookContent.title);

        if (resumed) {
            AnalyticsTracker.trackVisitBook("书籍", bookContent.title, null);
        }
        updateExpiryView();

        // Every branch ends in onReady: after Glide succeeds or fails, or at once when the
        // activity is gone. Returning false from both Glide callbacks keeps Glide's own handling,
        // so the loaded image is still set into coverImage.
        if (CommonUtils.isActivityAlive(activity)) {
            Glide.with(activity).load(bookContent.backgroundUrl).listener(new RequestListener<Drawable>() {
                @Override
                public boolean onLoadFailed(@Nullable GlideException e, Object model, Target<Drawable> target, boolean isFirstResource) {
                    if (callback != null) {
                        callback.onReady();
                    }
                    return false;
                }

                @Override
                public boolean onResourceReady(Drawable resource, Object model, Target<Drawable> target, DataSource dataSource, boolean isFirstResource) {
                    if (callback != null) {
                        callback.onReady();
                    }
                    return false;
                }
            }).into(coverImage);
        } else {
            if (callback != null) {
                callback.onReady();
            }
        }
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // Inflated without a parent, so the root's layout params come from the host.
        View view = inflater.inflate(R.layout.fragment_book_detail, null);

        listView = (ListView) view.findViewById(R.id.fbd_list);
        // Must come after listView is assigned, since it adds the header and footer to it before
        // setAdapter is called.
        createHeaderView();
        adapter = new BookCourseAdapter();
        listView.setAdapter(adapter);

        listView.setOnScrollListener(new AbsListView.OnScrollListener() {
            // Position and top of the first visible row, recorded whenever scrolling goes idle; a
            // fling is compared against them.
            int firstVisiblePosition;
            int firstVisibleTop;

            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
                if (scrollState == SCROLL_STATE_IDLE) {
                    firstVisiblePosition = listView.getFirstVisiblePosition();
                    if (listView.getChildCount() > 0) {
                        firstVisibleTop = listView.getChildAt(0).getTop();
                    }
                } else if (scrollState == AbsListView.OnScrollListener.SCROLL_STATE_FLING) {
                    // A larger first position, or the same position with a smaller top, means the
                    // content moved up: idle at position 3 with top -40 and a fling at position 3
                    // with top -120 gives onScrollUp. The mirrored test gives onScrollDown; equal
                    // values call neither.
                    if (listView.getFirstVisiblePosition() > this.firstVisiblePosition
                            || (listView.getFirstVisiblePosition() == this.firstVisiblePosition
                            && listView.getChildAt(0) != null
                            && listView.getChildAt(0).getTop() < this.firstVisibleTop)) {
                        if (getActivity() instanceof PlayerWindowActivity) {
                            ((PlayerWindowActivity) getActivity()).onScrollUp();
                        }
                    } else if (listView.getFirstVisiblePosition() < this.firstVisiblePosition
                            || (listView.getFirstVisiblePosition() == this.firstVisiblePosition
                            && listView.getChildAt(0) != null
                            && listView.getChildAt(0).getTop() > this.firstVisibleTop)) {
                        if (getActivity() instanceof PlayerWindowActivity) {
                            ((PlayerWindowActivity) getActivity()).onScrollDown();
                        }
                    }
                }
            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                if (firstItemView == null) {
                    firstItemView = view.getChildAt(0);
                }
                if (firstItemView != null) {
                    scrollOffset = firstItemView.getTop();
                }
                // Progress is the offset as a percentage of 50 dp. If 50 dp is 100 px, a top of
                // -30 gives 30 (dark status), -80 gives 80 (light status), and -150 gives 150,
                // which only reports 100 and leaves the status unchanged. Values passed on always
                // stay in 0..100.
                int progress = Math.abs(scrollOffset) * 100 / CommonUtils.dpToPx(50.0F);
                if (progress <= 100) {
                    if (statusListener != null) {
                        statusListener.setprogress(progress);
                    }
                    if (progress > 50) {
                        if (statusListener != null) {
                            statusListener.setStatusLight();
                        }
                    } else {
                        if (statusListener != null) {
                            statusListener.setStatusDark();
                        }
                    }
                } else {
                    if (statusListener != null) {
                        statusListener.setprogress(100);
                    }
                }
            }
        });

        // The id comes from newInstance and is read after the header is built; the footer's share
        // click reads albumId only when tapped.
        albumId = getArguments().getLong("albumId");
        adapter.setAlbumId(albumId);

        // Started after albumId is set because the request carries it.
        loadBookContent();

        return view;
    }

    @Override
    public void trackPageStart() {
        super.trackPageStart();
        resumed = true;
        if (bookContent != null) {
            AnalyticsTracker.trackVisitBook("书籍", bookContent.title, null);
        }
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        registerBoughtReceiver();
    }

    /**
     * Matches only the action that RefreshBoughtReceiver also checks.
     */
    private void registerBoughtReceiver() {
        IntentFilter filter = new IntentFilter();
        filter.addAction("com.welrovex.danke.refreshbought");
        getActivity().registerReceiver(boughtReceiver, filter);
    }

    private void unregisterBoughtReceiver() {
        getActivity().unregisterReceiver(boughtReceiver);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        unregisterBoughtReceiver();
    }

    private void createHeaderView() {
        headerView = LayoutInflater.from(getActivity()).inflate(R.layout.header_book_detail_list, null);
        expiryText = (TextView) headerView.findViewById(R.id.hbdl_tv_vip_expiry_date);
        coverImage = (DynamicImageView) headerView.findViewById(R.id.hbdl_iv_cover);
        RelativeLayout expiryLayout = (RelativeLayout) headerView.findViewById(R.id.hbdl_rl_expiry);
        RoundCornerDrawable drawable = new RoundCornerDrawable(Color.parseColor("#FFF76E"));
        drawable.setType(0);
        drawable.setStrokeWidth(1);
        drawable.setStrokeColor(Color.parseColor("#1A3B2F00"));
        drawable.setCorner(CommonUtils.dpToPx(8.0F));
        expiryLayout.setBackground(drawable);

        inviteText = (TextView) headerView.findViewById(R.id.hbdl_tv_vip_invite);

        headerView.findViewById(R.id.hbdl_tv_vip_renewal).setOnClickListener(new View.OnClickListener() {
            @SensorsDataInstrumented
            @Override
            public void onClick(View v) {
                // Does nothing until content has loaded; passes the current vip, which loadVipInfo
                // may have replaced.
                if (bookContent != null) {
                    RechargeBookVipActivity.actionToBookVipActivity(getActivity(), bookContent.vip);
                }
                SensorsDataAutoTrackHelper.trackViewOnClick(v);
            }
        });

        // The header sits at list position 0, so adapter items start at position 1.
        listView.addHeaderView(headerView);

        final View footer = LayoutInflater.from(getActivity()).inflate(R.layout.footer_book_detail_list, null);
        footer.findViewById(R.id.fbdl_tv_share).setOnClickListener(new View.OnClickListener() {
            @SensorsDataInstrumented
            @Override
            public void onClick(View v) {
                ShareReadBookActivity.startShareReadBookActivity(getActivity(), albumId);
                SensorsDataAutoTrackHelper.trackViewOnClick(v);
            }
        });
        listView.addFooterView(footer);
    }

    /**
     * Four states: vip null leaves the expiry views as they are; active without tips hides the
     * expiry box and shows the expiry date as yyyy-MM-dd; active with tips shows the box with the
     * tips text; expired shows the box with the expired message in a different color. expireDate
     * is used as epoch milliseconds by Date(long).
     */
    private void updateExpiryView() {
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd");
        if (bookContent.vip != null) {
            if (!bookContent.vip.hasExpired) {
                // Every non-null vip is passed to the adapter, whether expired or not.
                adapter.setVip(bookContent.vip);
                if (TextUtils.isEmpty(bookContent.vip.tips)) {
                    headerView.findViewById(R.id.hbdl_rl_expiry).setVisibility(View.GONE);
                    expiryText.setTextColor(Color.parseColor("#FF999999"));
                    expiryText.setText(format.format(new Date(bookContent.vip.expireDate)) + " 到期");
                } else {
                    headerView.findViewById(R.id.hbdl_rl_expiry).setVisibility(View.VISIBLE);
                    expiryText.setTextColor(Color.parseColor("#FF999999"));
                    expiryText.setText(bookContent.vip.tips);
                }
            } else {
                headerView.findViewById(R.id.hbdl_rl_expiry).setVisibility(View.VISIBLE);
                expiryText.setTextColor(Color.parseColor("#FFFF5A32"));
                expiryText.setText("会员已到期");
                adapter.setVip(bookContent.vip);
            }
        }

        // The invite prompt appears only when inviteVip grants at least one day; its click
        // listener is set again on each call.
        if (bookContent.vip != null && bookContent.vip.inviteVip != null && bookContent.vip.inviteVip.days > 0) {
            inviteText.setVisibility(View.VISIBLE);
            inviteText.setText("邀请好友，免费获得" + bookContent.vip.inviteVip.days + "天会员");
            inviteText.setOnClickListener(new View.OnClickListener() {
                @SensorsDataInstrumented
                @Override
                public void onClick(View v) {
                    AnalyticsTracker.trackVisitBookShare(bookContent.title, "到期提醒");
                    ShareReadBookActivity.startShareReadBookActivity(getActivity(), albumId);
                    SensorsDataAutoTrackHelper.trackViewOnClick(v);
                }
            });
        } else {
            inviteText.setVisibility(View.GONE);
        }
    }

    private void loadBookContent() {
        GetBookContentData data = new GetBookContentData();
        data.albumId = albumId;
        // A non-zero err leaves bookContent null, so handleMessage never runs and onReady is never
        // called.
        addRequest(RequestApi.getInstance().getBookContent(data, new BaseRequest.BaseResponseListener<GetBookContentData.GetBookContentResponse>() {
            @Override
            public void onResponse(BaseRequestData requestData, int err, String msg, BaseResponse<GetBookContentData.GetBookContentResponse> response) {
                if (err == 0) {
                    bookContent = response.data;
                    handler.sendEmptyMessage(0);
                }
            }
        }));
    }

    @Override
    public void onMusicMetaChanged() {
        super.onMusicMetaChanged();
        // Redraws rows only once the adapter exists.
        if (EmptyUtils.isNotEmpty(adapter)) {
            adapter.refresh();
        }
    }

    /**
     * Fetches the user's book VIP and applies it only if content has already loaded; otherwise the
     * response is dropped. The header update is posted through the handler rather than done inside
     * the response callback.
     */
    private void loadVipInfo() {

        addRequest(RequestApi.getInstance().getMyBookVip(new GetMyBookVipData(), new BaseRequest.BaseResponseListener<BookVip>() {
            @Override
            public void onResponse(BaseRequestData requestData, int err, String msg, final BaseResponse<BookVip> response) {
                if (err == 0 && response.data != null && bookContent != null) {
                    bookContent.vip = response.data;

                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            updateExpiryView();
                        }
                    });
                }
            }
        }));
    }

    /**
     * Reacts only to the refresh-bought action with a positive BOOKVIP extra; a missing extra
     * reads as -1 and is ignored.
     */
    private class RefreshBoughtReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            if ("com.welrovex.danke.refreshbought".equals(intent.getAction())) {
                long bookVipId = intent.getLongExtra("BOOKVIP", -1);
                if (bookVipId > 0) {
                    loadVipInfo();
                }
            }
        }
    }

    public void setCallback(BookDetailActivity.OnReadyListener callback) {
        this.callback = callback;
    }

    /**
     * Receives the header fade progress (0..100) and the light or dark status choice from the
     * list's onScroll.
     */
    public interface ScrollStatusListener extends Serializable {
        void setStatusDark();

        void setStatusLight();

        void setprogress(int progress);
    }

    @Override
    public void onBookVerifySuccess(long id) {
        super.onBookVerifySuccess(id);
        if (adapter != null) {
            adapter.notifyDataSetChanged();
        }
    }
}
