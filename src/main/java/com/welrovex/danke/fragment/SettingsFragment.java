/*
 * Shows the "mine" page: cached profile details, study stats, badges for new versions and unread
 * messages, and entries to account-related screens. onCreateView binds the views, attaches the
 * click and pull-to-refresh listeners, fills the page from the "last_login" preferences and
 * registers a broadcast receiver. A signed-in user also triggers a profile fetch. Its listener
 * saves the response and posts to the handler. handleMessage then redraws from the preferences, so
 * the screen always shows stored values rather than the response itself. Broadcasts about user
 * changes, new versions and message counts redraw the matching parts until onDestroy unregisters
 * the receiver.
 */
package com.welrovex.danke.fragment;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.annotation.Nullable;
import android.support.v4.content.ContextCompat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.welrovex.danke.R;
import com.welrovex.danke.activity.CollectListActivity;
import com.welrovex.danke.activity.CouponActivity;
import com.welrovex.danke.activity.DownLoadedManagerActivity;
import com.welrovex.danke.activity.ExchangeActivity;
import com.welrovex.danke.activity.FeedbackActivity;
import com.welrovex.danke.activity.LessonIncomeActivity;
import com.welrovex.danke.activity.LoginFirstActivity;
import com.welrovex.danke.activity.MyMessageActivity;
import com.welrovex.danke.activity.OrderListActivity;
import com.welrovex.danke.activity.SettingsActivity;
import com.welrovex.danke.activity.StudyRecordActivity;
import com.welrovex.danke.activity.UserInfoActivity;
import com.welrovex.danke.base.BaseFragment;
import com.welrovex.danke.callback.MessageHandlerCallback;
import com.welrovex.danke.global.HandlerHolder;
import com.welrovex.danke.global.UserSessionManager;
import com.welrovex.danke.manager.RequestApi;
import com.welrovex.danke.net.BaseRequest;
import com.welrovex.danke.net.BaseRequestData;
import com.welrovex.danke.net.BaseResponse;
import com.welrovex.danke.net.data.DoLoginData;
import com.welrovex.danke.net.data.GetStudentProfile;
import com.welrovex.danke.receiver.SupportBroadcastReceiver;
import com.welrovex.danke.util.CommonUtils;
import com.welrovex.danke.util.DateUtils;
import com.welrovex.danke.util.SharedPrefsStore;
import com.welrovex.danke.widget.selectRound.CircleImageView;
import com.welrovex.jdxkcompoents.utils.EmptyUtils;
import com.welrovex.jdxkcompoents.utils.T;
import com.welrovex.jdxkcompoents.widget.ShaderDrawable;
import com.bumptech.glide.Glide;
import com.bumptech.glide.RequestBuilder;
import com.scwang.smartrefresh.layout.SmartRefreshLayout;
import com.scwang.smartrefresh.layout.api.RefreshLayout;
import com.scwang.smartrefresh.layout.listener.OnRefreshListener;
import com.sensorsdata.analytics.android.sdk.SensorsDataAPI;
import com.sensorsdata.analytics.android.sdk.SensorsDataAutoTrackHelper;
import com.sensorsdata.analytics.android.sdk.SensorsDataInstrumented;
import com.umeng.analytics.MobclickAgent;

public class SettingsFragment extends BaseFragment implements View.OnClickListener, MessageHandlerCallback, SupportBroadcastReceiver.ReceiverCallback {

    /**
     * handleMessage checks only for LOGIND_SUCCESS; GET_PROFILE_ERROR and any other code fall into
     * the error-toast branch.
     */
    private static final int LOGIND_SUCCESS = 1002;
    private static final int GET_PROFILE_ERROR = 1003;

    private CircleImageView avatar;
    private TextView nameText;
    private LinearLayout rootLayout;
    private TextView editProfileText;
    private TextView studyDayText;
    private TextView studyHourText;
    private RelativeLayout boughtListLayout;
    private RelativeLayout contactLayout;
    private RelativeLayout settingLayout;
    private RelativeLayout couponLayout;
    private RelativeLayout exchangeLayout;
    private RelativeLayout downloadLayout;
    private RelativeLayout myMessageLayout;
    private RelativeLayout lessonIncomeLayout;
    /**
     * Holds the in-flight profile request so a new pull-to-refresh can cancel it before starting
     * another.
     */
    private BaseRequest profileRequest;
    private FrameLayout newVersionLayout;
    private RelativeLayout studyRecordLayout;
    private RelativeLayout collectListLayout;
    private SmartRefreshLayout refreshLayout;

    private SupportBroadcastReceiver receiver;
    private View shadowBottom;
    private TextView messageCountText;
    private View rootView;


    /**
     * Built with this fragment as its MessageHandlerCallback, so the profile listener's messages
     * arrive in handleMessage.
     */
    private final Handler handler = new HandlerHolder.WeakHandler(this);


    @Override
    public void handleMessage(Message msg) {
        // Ends the refresh animation for every message, success or error, so a failed fetch
        // doesn't leave the spinner running.
        refreshLayout.finishRefresh();
        if (msg.what == LOGIND_SUCCESS) {
            updateUserInfo();
        } else {
            String errormessage = (String) msg.obj;
            if (EmptyUtils.isNotEmpty(errormessage))
                T.showShort(getActivity(), errormessage);
        }
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.fragment_setting, null);
        // The order matters: initViews fills the fields that bindClickListeners, setupRefresh and
        // the receiver callbacks use, so it must run first.
        initViews();
        bindClickListeners();
        setupRefresh();
        registerUserReceiver();
        return rootView;
    }



    private void initViews() {
        avatar = rootView.findViewById(R.id.avatar);
        nameText = rootView.findViewById(R.id.name);
        editProfileText = rootView.findViewById(R.id.tv_edit_setting);
        studyDayText = rootView.findViewById(R.id.day);
        studyHourText = rootView.findViewById(R.id.hour);
        boughtListLayout = rootView.findViewById(R.id.layout_bought_list);
        contactLayout = rootView.findViewById(R.id.layout_contact);
        settingLayout = rootView.findViewById(R.id.layout_setting);
        couponLayout = rootView.findViewById(R.id.layout_coupon);
        exchangeLayout = rootView.findViewById(R.id.layout_exchange);
        downloadLayout = rootView.findViewById(R.id.layout_download);
        myMessageLayout = rootView.findViewById(R.id.layout_my_message);
        newVersionLayout = rootView.findViewById(R.id.layout_newversion);
        studyRecordLayout = rootView.findViewById(R.id.study_record_list);
        collectListLayout = rootView.findViewById(R.id.collect_list);
        refreshLayout = rootView.findViewById(R.id.ptr_frame);
        rootLayout = rootView.findViewById(R.id.fs_rl_root);
        messageCountText = rootView.findViewById(R.id.my_message_count);
        // Red rounded background for the unread-message count badge.
        messageCountText.setBackgroundDrawable(CommonUtils.createCornerDrawable("#FF0000", 50.0F));

        shadowBottom = rootView.findViewById(R.id.shadow_bottom);
        ShaderDrawable shaderDrawable = new ShaderDrawable(Color.parseColor("#0015213C"), Color.parseColor("#0615213C"), 0);
        shadowBottom.setBackgroundDrawable(shaderDrawable);
        lessonIncomeLayout = rootView.findViewById(R.id.layout_lesson_income);
    }

    private void bindClickListeners() {
        boughtListLayout.setOnClickListener(this);
        contactLayout.setOnClickListener(this);
        settingLayout.setOnClickListener(this);
        rootLayout.setOnClickListener(this);
        couponLayout.setOnClickListener(this);
        exchangeLayout.setOnClickListener(this);
        downloadLayout.setOnClickListener(this);
        myMessageLayout.setOnClickListener(this);
        studyRecordLayout.setOnClickListener(this);
        collectListLayout.setOnClickListener(this);
        lessonIncomeLayout.setOnClickListener(this);
        View testVideoButton = rootView.findViewById(R.id.test_video);
        // The test_video entry is shown only while the static hasActiveRequests flag is true at
        // view creation. Its click handler only records the click for tracking.
        if (UserSessionManager.hasActiveRequests) {
            testVideoButton.setVisibility(View.VISIBLE);
            testVideoButton.setOnClickListener(new View.OnClickListener() {
                @Override
                @SensorsDataInstrumented
                public void onClick(View view) {
                    SensorsDataAutoTrackHelper.trackViewOnClick(view);
                }
            });
        } else {
            testVideoButton.setVisibility(View.GONE);
        }
    }

    private void setupRefresh() {
        refreshLayout.setOnRefreshListener(new OnRefreshListener() {
            @Override
            public void onRefresh(RefreshLayout layout) {
                // Cancels and drops any earlier profile request, so at most one fetch started by
                // this fragment is pending at a time.
                if (profileRequest != null) {
                    profileRequest.cancelRequest();
                    profileRequest = null;
                }
                if (UserSessionManager.getInstance().isLoggedIn()) {
                    fetchUserProfile();
                } else {
                    // Guests have no profile to fetch, so the refresh stops right away.
                    refreshLayout.finishRefresh();
                }
            }
        });
        // Fills the badges and user area once at creation, so the page shows stored values before
        // any refresh.
        updateNewVersionBadge();
        updateMessageCount();
        refreshUserState();
    }

    /**
     * 刷新用户信息
     */
    private void refreshUserState() {
        // A signed-in user first sees the cached values at once, then gets a fresh fetch that
        // redraws on success. A guest only gets the guest view.
        if (UserSessionManager.getInstance().isLoggedIn()) {
            updateUserInfo();
            fetchUserProfile();
        } else {
            updateUserInfo();
        }
    }

    /**
     * 个人信息页
     */
    private void updateUserInfo() {
        // Guest view: placeholder stats, default avatar, a login prompt, and the lesson income
        // entry hidden.
        if (!UserSessionManager.getInstance().isLoggedIn()) {
            studyDayText.setText("暂无");
            studyHourText.setText("0小时");
            avatar.setImageResource(R.drawable.avatar_default);
            nameText.setText("游客");
            editProfileText.setText("点击登录/注册");
            editProfileText.setTextColor(ContextCompat.getColor(activity,R.color.selected));
            lessonIncomeLayout.setVisibility(View.GONE);
        } else {
            // Falls back to the stored phone number when no name is stored, or when the stored
            // name is empty.
            String name = SharedPrefsStore.getInstance().getString("last_login", "name", "");
            if (name == null || name.length() < 1) {
                name = SharedPrefsStore.getInstance().getString("last_login", "phone", "");
            }
            nameText.setText(name);

            String avatarurl = SharedPrefsStore.getInstance().getString("last_login", "avatar", "");

            ((RequestBuilder) Glide.with(activity).load(avatarurl).dontAnimate()).into(avatar);
            // An empty latest_study_time shows "暂无". Otherwise DateUtils.formatPublishTime turns
            // it into display text.
            String distanceTimeStr = SharedPrefsStore.getInstance().getString("last_login", "latest_study_time", "");
            if (distanceTimeStr != null && distanceTimeStr.length() > 0) {
                studyDayText.setText(DateUtils.formatPublishTime(distanceTimeStr));
            } else {
                studyDayText.setText("暂无");
            }
            // Defaults to "0", so a user with no stored hours sees "0小时".
            String hourStr = SharedPrefsStore.getInstance().getString("last_login", "total_study_hour", "0");
            studyHourText.setText(hourStr + "小时");
            editProfileText.setText("查看或编辑个人资料");
            editProfileText.setTextColor(Color.parseColor("#999999"));
            lessonIncomeLayout.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Unregisters the receiver that onCreateView registered, so the activity stops delivering
        // broadcasts to this fragment.
        unregisterUserReceiver();
    }

    private void updateNewVersionBadge() {
        // The default "0" is used when no newer version has been stored. The badge shows only when
        // compareVersion of the installed name against the stored name is negative.
        String versionStr = SharedPrefsStore.getInstance().getString("last_login", "new_version_name", "0");
        if (CommonUtils.compareVersion(CommonUtils.getVersionName(), versionStr) < 0) {
            newVersionLayout.setVisibility(View.VISIBLE);
        } else {
            newVersionLayout.setVisibility(View.GONE);
        }
    }

    private void updateMessageCount() {
        // A count of zero or less hides the badge; 3 shows "3".
        int messageCount = SharedPrefsStore.getInstance().getInt("last_login", "message_count", 0);
        if (messageCount <= 0) {
            messageCountText.setVisibility(View.GONE);
        } else {
            messageCountText.setText(String.valueOf(messageCount));
            messageCountText.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Stores the request in profileRequest so the refresh listener can cancel it, then hands it to
     * addRequest to run. On success the response is saved through saveLoginData, and
     * LOGIND_SUCCESS redraws from the stored values.
     */
    public void fetchUserProfile() {
        GetStudentProfile data = new GetStudentProfile();
        profileRequest = RequestApi.getInstance().getProfile(data, new BaseRequest.BaseResponseListener<DoLoginData.LoginData>() {
            @Override
            public void onResponse(BaseRequestData requestData, int ret, String message, BaseResponse<DoLoginData.LoginData> response) {
                if (ret == 0) {
                    UserSessionManager.getInstance().saveLoginData(response.data);
                    handler.sendEmptyMessage(LOGIND_SUCCESS);
                } else {
                    Message msg = handler.obtainMessage();
                    msg.what = GET_PROFILE_ERROR;
                    // Fills in an empty server message: the network error string when offline,
                    // otherwise "获取失败". This ensures the error toast has text.
                    if (message == null || message.length() < 1) {
                        if (!CommonUtils.isNetworkAvailable(getActivity())) {
                            message = getActivity().getResources().getString(R.string.net_work_error);
                        } else {
                            message = "获取失败";
                        }

                    }
                    msg.obj = message;
                    handler.sendMessage(msg);
                }
            }
        });
        addRequest(profileRequest);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);//更新人物信息
        // Runs for every request code and result, covering both the user info screen (1001) and
        // the settings screen (0xc9), and redraws the user area from the stored values.
        updateUserInfo();
    }

    private void registerUserReceiver() {
        // Reuses an existing receiver and always points its callback at this fragment before
        // registering.
        if (receiver == null) {
            receiver = new SupportBroadcastReceiver();
        }
        receiver.setCallback(this);
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("com.welrovex.danke.changeuser");
        intentFilter.addAction("com.welrovex.danke.hasnewversion");
        intentFilter.addAction("com.welrovex.danke.meeeagecountchange");
        // Registered on the host activity with the three actions that onReceive dispatches on.
        getActivity().registerReceiver(receiver, intentFilter);
    }

    private void unregisterUserReceiver() {
        if (receiver != null) {
            // Only unregisters when registerUserReceiver has created the receiver.
            getActivity().unregisterReceiver(receiver);
        }
    }

    @Override
    @SensorsDataInstrumented
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.collect_list:
                // Most entries follow this pattern: a signed-in user opens the target screen, and
                // a guest is sent to LoginFirstActivity. Feedback and settings open without a
                // login check.
                if (UserSessionManager.getInstance().isLoggedIn()) {
                    CollectListActivity.startCollectListActivity(activity);
                } else {
                    startActivity(new Intent(getActivity(), LoginFirstActivity.class));
                }
                break;
            case R.id.fs_rl_root:
                if (UserSessionManager.getInstance().isLoggedIn()) {
                    MobclickAgent.onEvent(getActivity(), "MyInfo_myinfo");
                    startActivityForResult(new Intent(getActivity(), UserInfoActivity.class), 1001);
                } else {
                    startActivity(new Intent(getActivity(), LoginFirstActivity.class));
                }
                break;
            case R.id.layout_bought_list:
                if (UserSessionManager.getInstance().isLoggedIn()) {
                    MobclickAgent.onEvent(getActivity(), "MyInfo_buyhistory");
                    startActivity(new Intent(getActivity(), OrderListActivity.class));
                } else {
                    startActivity(new Intent(getActivity(), LoginFirstActivity.class));
                }
                break;
            case R.id.layout_contact:
                MobclickAgent.onEvent(getActivity(), "MyInfo_feedback");
                Intent intent = new Intent(getActivity(), FeedbackActivity.class);
                // feedtype 1 is passed as an extra to FeedbackActivity.
                intent.putExtra("feedtype", 1);
                startActivity(intent);
                break;
            case R.id.layout_coupon:
                if (UserSessionManager.getInstance().isLoggedIn()) {
                    MobclickAgent.onEvent(getActivity(), "MyInfo_redeem");
                    startActivity(new Intent(getActivity(), CouponActivity.class));
                } else {
                    startActivity(new Intent(getActivity(), LoginFirstActivity.class));
                }
                break;
            case R.id.layout_download:
                if (UserSessionManager.getInstance().isLoggedIn()) {
                    MobclickAgent.onEvent(getActivity(), "MyInfo_redeem");
                    DownLoadedManagerActivity.startDownLoadedManagerActivity(activity);
                } else {
                    startActivity(new Intent(getActivity(), LoginFirstActivity.class));
                }
                break;
            case R.id.layout_exchange:
                if (UserSessionManager.getInstance().isLoggedIn()) {
                    MobclickAgent.onEvent(getActivity(), "MyInfo_redeem");
                    startActivity(new Intent(getActivity(), ExchangeActivity.class));
                } else {
                    startActivity(new Intent(getActivity(), LoginFirstActivity.class));
                }
                break;
            case R.id.layout_lesson_income:
                if (UserSessionManager.getInstance().isLoggedIn()) {
                    LessonIncomeActivity.startLessonIncomeActivity(activity);
                } else {
                    startActivity(new Intent(getActivity(), LoginFirstActivity.class));
                }
                break;
            case R.id.layout_my_message:
                if (UserSessionManager.getInstance().isLoggedIn()) {
                    MobclickAgent.onEvent(getActivity(), "MyInfo_buyhistory");
                    startActivity(new Intent(getActivity(), MyMessageActivity.class));
                    // Opening the message screen sets the stored unread count to zero and hides
                    // the badge right away.
                    SharedPrefsStore.getInstance().putInt("last_login", "message_count", 0);
                    updateMessageCount();
                } else {
                    startActivity(new Intent(getActivity(), LoginFirstActivity.class));
                }
                break;
            case R.id.layout_setting:
                startActivityForResult(new Intent(getActivity(), SettingsActivity.class), 0xc9);
                break;
            case R.id.study_record_list:
                if (UserSessionManager.getInstance().isLoggedIn()) {
                    MobclickAgent.onEvent(getActivity(), "MyInfo_redeem");
                    StudyRecordActivity.startStudyRecordActivity(activity);
                } else {
                    startActivity(new Intent(getActivity(), LoginFirstActivity.class));
                }
                break;
        }
        SensorsDataAutoTrackHelper.trackViewOnClick(view);
    }


    @Override
    public void onReceive(Context context, Intent intent) {
        // Action names are compared ignoring case. A user change reloads both the user area and
        // the message badge, because the count is stored per login.
        if ("com.welrovex.danke.hasnewversion".equalsIgnoreCase(intent.getAction())) {
            updateNewVersionBadge();
        } else if ("com.welrovex.danke.changeuser".equalsIgnoreCase(intent.getAction())) {
            refreshUserState();
            updateMessageCount();
        } else if ("com.welrovex.danke.meeeagecountchange".equalsIgnoreCase(intent.getAction())) {
            updateMessageCount();
        }
    }

    @Override
    public void trackPageStart() {
        super.trackPageStart();
        // Records the "visitMine" page event after the base class's page tracking.
        SensorsDataAPI.sharedInstance().track("visitMine");
    }
}
