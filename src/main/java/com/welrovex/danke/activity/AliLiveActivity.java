/*
 * Runs one live lesson screen. It fetches the lesson's address data, then either plays a recorded
 * video in the on-demand player or streams the first m3u8 URL in the live player, and builds the
 * speaker, discussion and optional PPT tabs. On the live path it logs into the NIM client, enters
 * the chat room, checks whether the current user is a manager, pulls history and lets the chat
 * fragments receive messages; managers can send text, images and course cards. Chat fragments call
 * back through checkFirstMessage and loadMsgHistory. Back navigation and player requests move
 * playback into picture-in-picture, where a broadcast receiver turns the remote actions into play
 * toggles.
 */
package com.welrovex.danke.activity;

import android.app.Activity;
import android.app.PendingIntent;
import android.app.PictureInPictureParams;
import android.app.RemoteAction;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.PixelFormat;
import android.graphics.drawable.Icon;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Rational;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.welrovex.danke.R;
import com.welrovex.danke.adapter.FragmentListPagerAdapter;
import com.welrovex.danke.base.BaseActivity;
import com.welrovex.danke.base.BaseFragment;
import com.welrovex.danke.bean.UpdateCompleteBean;
import com.welrovex.danke.bean.VideoPlayerSettingBean;
import com.welrovex.danke.callback.ChatMessageListener;
import com.welrovex.danke.callback.MessageHandlerCallback;
import com.welrovex.danke.fragment.AliLiveChatFragment;
import com.welrovex.danke.fragment.AliLiveChatHistoryFragment;
import com.welrovex.danke.fragment.AliLiveManagerChatFragment;
import com.welrovex.danke.fragment.AliLiveManagerChatHistoryFragment;
import com.welrovex.danke.fragment.AliLivePptFragment;
import com.welrovex.danke.fragment.BaseAliLiveChatFragment;
import com.welrovex.danke.global.HandlerHolder;
import com.welrovex.danke.global.LiveManagerCancelDialog;
import com.welrovex.danke.global.MyApplication;
import com.welrovex.danke.global.UserSessionManager;
import com.welrovex.danke.im.CourseAttachment;
import com.welrovex.danke.manager.RequestApi;
import com.welrovex.danke.net.BaseRequest;
import com.welrovex.danke.net.BaseRequestData;
import com.welrovex.danke.net.BaseResponse;
import com.welrovex.danke.net.data.DoLiveSearchData;
import com.welrovex.danke.net.data.GetLiveAddressData;
import com.welrovex.danke.net.data.GetLiveManagerData;
import com.welrovex.danke.net.data.GetStudyRecordUploadData;
import com.welrovex.danke.net.data.GetVideoDetailData;
import com.welrovex.danke.other.KeyboardHelper;
import com.welrovex.danke.receiver.SupportBroadcastReceiver;
import com.welrovex.danke.util.AnalyticsTracker;
import com.welrovex.danke.util.CommonUtils;
import com.welrovex.danke.util.DateUtils;
import com.welrovex.danke.util.HtmlLinkUtils;
import com.welrovex.danke.util.SharedPrefsStore;
import com.welrovex.danke.util.SoftKeyboardResizer;
import com.welrovex.danke.util.StatusBarUtils;
import com.welrovex.danke.widget.AliLiveVideoPlayer;
import com.welrovex.danke.widget.BusinessView;
import com.welrovex.danke.widget.EmptyView;
import com.welrovex.danke.widget.alivideo.AliDemandVideoPlayer;
import com.welrovex.danke.widget.alivideo.AliVideoFullController;
import com.welrovex.danke.widget.alivideo.NoOpVideoListener;
import com.welrovex.danke.widget.alivideo.listener.PiPListener;
import com.welrovex.danke.widget.alivideo.listener.PlayerCompletionListener;
import com.welrovex.danke.widget.tabscroll.PagerSlidingTabStrip;
import com.welrovex.jdxkcompoents.utils.EmptyUtils;
import com.welrovex.jdxkcompoents.utils.NotchUtil;
import com.welrovex.jdxkcompoents.widget.RoundCornerDrawable;
import com.google.devtools.build.android.desugar.runtime.ThrowableExtension;
import com.netease.nimlib.sdk.NIMClient;
import com.netease.nimlib.sdk.RequestCallback;
import com.netease.nimlib.sdk.auth.AuthService;
import com.netease.nimlib.sdk.auth.LoginInfo;
import com.netease.nimlib.sdk.chatroom.ChatRoomMessageBuilder;
import com.netease.nimlib.sdk.chatroom.ChatRoomService;
import com.netease.nimlib.sdk.chatroom.model.ChatRoomMessage;
import com.netease.nimlib.sdk.chatroom.model.EnterChatRoomData;
import com.netease.nimlib.sdk.chatroom.model.EnterChatRoomResultData;
import com.netease.nimlib.sdk.msg.constant.MsgStatusEnum;
import com.netease.nimlib.sdk.msg.constant.MsgTypeEnum;
import com.netease.nimlib.sdk.msg.model.QueryDirectionEnum;
import com.sensorsdata.analytics.android.sdk.SensorsDataAPI;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

public class AliLiveActivity extends BaseActivity implements ViewPager.OnPageChangeListener, MessageHandlerCallback, ChatMessageListener,
        KeyboardHelper.KeyboardListener {
    private PagerSlidingTabStrip tabStrip;
    private ViewPager viewPager;
    private ArrayList<String> tabTitles;
    private ArrayList<Fragment> fragments;
    private EmptyView emptyView;
    private AliDemandVideoPlayer demandVideoPlayer;
    private AliLiveVideoPlayer liveVideoPlayer;

    private long liveId;
    /**
     * Zero-based day index taken from the intent, defaulting to 0. It is sent with the address,
     * manager-history and study-record requests. actionToAliLiveActivity reports it to analytics
     * as index + 1.
     */
    private int liveIndex;
    private String albumTitle;
    private String courseTitle;
    private RoundCornerDrawable sendActiveBackground;
    private RoundCornerDrawable sendInactiveBackground;
    private EditText messageInput;
    private TextView sendButton;
    private ImageView moreImage;
    private ImageView showInSpeakerImage;
    private TextView showInSpeakerText;
    private FrameLayout liveFrame;
    private FrameLayout videoContainer;
    private LinearLayout inputLayout;
    private LinearLayout showInSpeakerLayout;
    private LinearLayout moreLayout;
    private BusinessView businessView;
    /**
     * Mirrors the last value passed to onPictureInPictureModeChanged, and resetPipState clears it.
     * While it is set, player completion, error and stop callbacks finish the activity,
     * updatePipActions publishes actions, and onStop may finish the screen.
     */
    private boolean inPip;
    /**
     * Only the on-demand player's onAutoComplete sets this. The onPlayStopped that follows then
     * skips finishing in PiP, and every onPlayStopped clears the flag again.
     */
    private boolean pendingFinish;
    /**
     * Created lazily by startFloatWindow just before the first entry into PiP. updatePipActions
     * reads it only while inPip is set, and inPip is only set after such an entry.
     */
    private PictureInPictureParams.Builder pipParamsBuilder;
    /**
     * Registered when PiP starts and unregistered and nulled when PiP ends or in resetPipState, so
     * it is non-null only while a registration is live.
     */
    private SupportBroadcastReceiver mediaControlReceiver;

    /**
     * Stays null until loadLiveAddress gets a response with requestId 0. setupPlayersAndTabs, the
     * senders, login, enterChatRoom and loadMsgHistory dereference it without a check, so they
     * must run only after it is stored. onPageSelected and the keyboard callbacks test it first.
     */
    private GetLiveAddressData.LiveAddressResponse liveAddress;
    /**
     * The entry of the live's manager list whose userId equals the stored login uid, or null. When
     * non-null, sent messages carry the admin extension, and the more button, the speaker option
     * and the input on tab 0 are shown.
     */
    private GetLiveManagerData.LiveManager manager;

    private KeyboardHelper keyboardHelper;

    /**
     * Starts the screen with extras that onCreate reads back under the same keys, including the
     * "coureseTitle" spelling, so both sides must change together. After the launch it tracks a
     * learnCourse event whose day is index + 1; index 0 gives day 1. A JSON or tracking exception
     * is printed and does not undo the launch.
     */
    public static void actionToAliLiveActivity(final Context context, final long liveId, final int index, String albumTitle, final String courseTitle) {
        Intent intent = new Intent(context, AliLiveActivity.class);
        intent.putExtra("id", liveId);
        intent.putExtra("index", index);
        intent.putExtra("albumTitle", albumTitle);
        intent.putExtra("coureseTitle", courseTitle);
        context.startActivity(intent);
        try {
            JSONObject jsonObject = new JSONObject();
            jsonObject.put("liveId", liveId);
            jsonObject.put("day", (index + 1));
            jsonObject.put("liveName", courseTitle);
            SensorsDataAPI.sharedInstance().track("learnCourse", jsonObject);
        } catch (Exception e) {
            ThrowableExtension.printStackTrace(e);
        }
    }

    /**
     * Returns true only when the yyyy-MM-dd string has the same calendar year and day of year as
     * DateUtils.getCorrectedTime(). A different year returns false even when the day of year
     * matches. A string that fails to parse lands in the catch, which prints the stack trace and
     * returns false.
     */
    public static boolean IsToday(final String day) {
        try {
            Calendar todayCal = Calendar.getInstance();
            todayCal.setTime(new Date(DateUtils.getCorrectedTime()));
            Calendar dayCal = Calendar.getInstance();
            dayCal.setTime(new SimpleDateFormat("yyyy-MM-dd", Locale.CHINA).parse(day));
            if (dayCal.get(Calendar.YEAR) == todayCal.get(Calendar.YEAR)) {
                int diffDay = dayCal.get(Calendar.DAY_OF_YEAR) - todayCal.get(Calendar.DAY_OF_YEAR);
                if (diffDay == 0) {
                    return true;
                }
            }
        } catch (Exception e) {
            ThrowableExtension.printStackTrace(e);
        }
        return false;
    }

    @Override
    public void handleMessage(final Message msg) {
        if (msg.what == 0) {
            emptyView.setState(2);
            setupPlayersAndTabs();
        } else {
            emptyView.setState(4);
        }
    }

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        getWindow().setFormat(PixelFormat.TRANSLUCENT);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_ali_live);

        SoftKeyboardResizer.install(this);

        touchHideKeyboard = false;

        liveVideoPlayer = (AliLiveVideoPlayer) findViewById(R.id.ali_videoview);
        demandVideoPlayer = (AliDemandVideoPlayer) findViewById(R.id.aal_vodview);
        liveFrame = (FrameLayout) findViewById(R.id.aal_frame_live);
        videoContainer = (FrameLayout) findViewById(R.id.video_container);
        // Sizes the video area to the full screen width and a 16:9 height; a width of 1080 gives a
        // height of about 607. onPictureInPictureModeChanged restores this same size when PiP
        // ends.
        LinearLayout.LayoutParams layoutParamsTemp = (LinearLayout.LayoutParams) videoContainer.getLayoutParams();
        layoutParamsTemp.width = CommonUtils.getScreenSize()[0];
        layoutParamsTemp.height = (int) (CommonUtils.getScreenSize()[0] * 9 / 16 + 0.5f);
        videoContainer.setLayoutParams(layoutParamsTemp);

        tabStrip = (PagerSlidingTabStrip) findViewById(R.id.aal_tab);
        viewPager = (ViewPager) findViewById(R.id.aal_pager);
        tabStrip.selectedTabTextColor = Color.parseColor("#FFAF0A");
        tabStrip.tabTextColor = Color.parseColor("#2e374d");
        // Missing extras fall back to -1 for the id and 0 for the index, and these values go into
        // the requests unchanged.
        liveId = getIntent().getLongExtra("id", -1);
        liveIndex = getIntent().getIntExtra("index", 0);
        albumTitle = getIntent().getStringExtra("albumTitle");
        courseTitle = getIntent().getStringExtra("coureseTitle");

        // Starts the lessonStudyTime timer. onDestroy reports lesson study time through
        // AnalyticsTracker.trackLessonStudyTime.
        SensorsDataAPI.sharedInstance().trackTimerBegin("lessonStudyTime");
        tabTitles = new ArrayList<String>();
        fragments = new ArrayList<Fragment>();
        showInSpeakerText = (TextView) findViewById(R.id.aal_tv_show_in_speaker);
        showInSpeakerImage = (ImageView) findViewById(R.id.aal_iv_show_in_speaker);
        moreImage = (ImageView) findViewById(R.id.aal_iv_more);
        inputLayout = (LinearLayout) findViewById(R.id.aal_ll_input);
        showInSpeakerLayout = (LinearLayout) findViewById(R.id.aal_ll_show_in_speaker);
        moreLayout = (LinearLayout) findViewById(R.id.aal_ll_more);
        businessView = (BusinessView) findViewById(R.id.aal_businessview);
        messageInput = (EditText) findViewById(R.id.aal_et_input);
        RoundCornerDrawable background = new RoundCornerDrawable(Color.parseColor("#F3F5F7"));
        messageInput.setBackground(background);

        sendInactiveBackground = new RoundCornerDrawable(Color.parseColor("#C7CAD0"));
        sendActiveBackground = new RoundCornerDrawable(Color.parseColor("#FFAF0A"));
        sendButton = (TextView) findViewById(R.id.aal_tv_send);
        sendButton.setBackground(sendInactiveBackground);
        // After each edit, empty text hides the send button and shows the more button only when a
        // manager was found. Any text hides the more button and shows the send button with the
        // active background.
        messageInput.addTextChangedListener(new TextWatcher() {
            // Keeps the range reported by the latest onTextChanged so that afterTextChanged can
            // pass it on to applyEmojiSpans.
            private int start;
            private int count;

            @Override
            public void onTextChanged(final CharSequence s, final int start, final int before, final int count) {
                this.start = start;
                this.count = count;
            }

            @Override
            public void beforeTextChanged(final CharSequence s, final int start, final int count, final int after) {
            }

            @Override
            public void afterTextChanged(final Editable s) {
                if (messageInput.getText() == null || messageInput.getText().length() <= 0) {
                    if (manager != null) {
                        moreImage.setVisibility(View.VISIBLE);
                    }
                    sendButton.setVisibility(View.GONE);
                    sendButton.setBackground(sendInactiveBackground);
                } else {
                    moreImage.setVisibility(View.GONE);
                    sendButton.setVisibility(View.VISIBLE);
                    sendButton.setBackground(sendActiveBackground);
                }
                HtmlLinkUtils.applyEmojiSpans(AliLiveActivity.this, s, start, count);
            }
        });
        // Taps do nothing until enterChatRoom succeeds and sets inChatRoom, and empty input is
        // ignored. Clearing the input after sending runs the TextWatcher again, which restores the
        // idle button state.
        sendButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View v) {
                if (!inChatRoom) {
                    return;
                }
                if (messageInput.getText() != null && messageInput.getText().toString().length() > 0) {
                    sendTextMessage(messageInput.getText().toString());
                    messageInput.setText("");
                }
            }
        });

        // Closing the panel unlocks chat scrolling. Opening it locks scrolling, asks the keyboard
        // to hide, and makes the panel visible 50 ms later through handler.
        moreImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View v) {
                if (moreLayout.getVisibility() == View.VISIBLE) {
                    moreLayout.setVisibility(View.GONE);
                    unlockChatScroll();
                } else {
                    lockChatScroll();
                    InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                    imm.hideSoftInputFromWindow(viewPager.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
                    handler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            moreLayout.setVisibility(View.VISIBLE);
                        }
                    }, 50);
                }
            }
        });

        // Shared by the label and the checkbox. It toggles showInSpeaker, which sendTextMessage
        // reads and which the picker and search screens receive as their starting value. Turning
        // it off also shows the cancel dialog.
        View.OnClickListener showInSpeakerListener = new View.OnClickListener() {
            @Override
            public void onClick(final View v) {
                if (showInSpeaker) {
                    showInSpeaker = false;
                    showInSpeakerImage.setImageResource(R.drawable.pay_check_false);
                    showInSpeakerImage.setAlpha(0.3f);
                    showInSpeakerText.setTextColor(Color.parseColor("#999999"));
                    new LiveManagerCancelDialog(AliLiveActivity.this).showCancelDialog();
                } else {
                    showInSpeaker = true;
                    showInSpeakerImage.setAlpha(1.0f);
                    showInSpeakerText.setTextColor(getResources().getColor(R.color.selected));
                    showInSpeakerImage.setImageResource(R.drawable.pay_check_true);
                }
            }
        };
        showInSpeakerText.setOnClickListener(showInSpeakerListener);
        showInSpeakerImage.setOnClickListener(showInSpeakerListener);

        findViewById(R.id.aal_ll_image).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View view) {
                // The picker's result comes back to onActivityResult under request code 2001 with
                // the selected paths and a liveSyn flag.
                PhotoPickerActivity.actionToStartPhotoPickerActivity(AliLiveActivity.this, false, true, 9, 1, false, 2001, 0, 1, showInSpeaker);
                moreLayout.setVisibility(View.GONE);
                unlockChatScroll();
            }
        });

        // All three search buttons use request code 1000 and differ only in the type and title
        // extras, so onActivityResult handles their results the same way.
        findViewById(R.id.aal_ll_course).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View v) {
                Intent intent = new Intent(AliLiveActivity.this, LiveSearchActivity.class);
                intent.putExtra("type", "ALBUM");
                intent.putExtra("title", "课程");
                intent.putExtra("showInSpeaker", showInSpeaker);
                startActivityForResult(intent, 1000);
                moreLayout.setVisibility(View.GONE);
                unlockChatScroll();
            }
        });

        findViewById(R.id.aal_ll_book).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View v) {
                Intent intent = new Intent(AliLiveActivity.this, LiveSearchActivity.class);
                intent.putExtra("type", "BOOK");
                intent.putExtra("title", "听好书");
                intent.putExtra("showInSpeaker", showInSpeaker);
                startActivityForResult(intent, 1000);
                moreLayout.setVisibility(View.GONE);
                unlockChatScroll();
            }
        });

        findViewById(R.id.aal_ll_recommend).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View v) {
                Intent intent = new Intent(AliLiveActivity.this, LiveSearchActivity.class);
                intent.putExtra("type", "REC");
                intent.putExtra("title", "推荐页");
                intent.putExtra("showInSpeaker", showInSpeaker);
                startActivityForResult(intent, 1000);
                moreLayout.setVisibility(View.GONE);
                unlockChatScroll();
            }
        });

        // The empty view wraps the whole content view and is put in state 3 before the first load.
        // Its refresh button runs loadLiveAddress again, which also uploads another study record.
        emptyView = new EmptyView(this);
        emptyView.wrapView(findViewById(android.R.id.content));
        emptyView.setEmptyViewClickListener(new EmptyView.OnEmptyViewClickListener() {
            @Override
            public void onEmptyClick(final View view) {
                if (view.getId() == R.id.empty_ll_refresh_layout) {
                    loadLiveAddress();
                }
            }
        });
        emptyView.setState(3);
        loadLiveAddress();

        // Keyboard visibility changes are reported to onKeyboardShown and onKeyboardClosed.
        keyboardHelper = new KeyboardHelper(this);
        keyboardHelper.setKeyboardListener(this);
    }

    @Override
    public boolean dispatchTouchEvent(final MotionEvent ev) {
        // Every finger release anywhere on the screen closes the more panel before the event
        // reaches any view, and dispatch then continues as normal.
        if (ev.getAction() == MotionEvent.ACTION_UP) {
            if (moreLayout.getVisibility() == View.VISIBLE) {
                moreLayout.setVisibility(View.GONE);
                unlockChatScroll();
            }
        }
        return super.dispatchTouchEvent(ev);
    }


    /**
     * Uploads a LIVE study record for this live and index. loadLiveAddress calls it on every run,
     * whatever the address request's outcome.
     */
    private void uploadLiveStudyRecord() {
        GetStudyRecordUploadData requestData = new GetStudyRecordUploadData();
        requestData.targetType = "LIVE";
        requestData.liveId = liveId;
        requestData.indexId = liveIndex;
        UserSessionManager.getInstance().uploadStudyRecord(requestData);
    }

    /**
     * These types filter what pullMessageHistoryExType returns in loadMsgHistory.
     */
    private final MsgTypeEnum[] supportedMsgTypes = new MsgTypeEnum[]{
            MsgTypeEnum.text,
            MsgTypeEnum.image,
            MsgTypeEnum.audio,
            MsgTypeEnum.custom,
            MsgTypeEnum.file,
            MsgTypeEnum.location,
            MsgTypeEnum.robot,
            MsgTypeEnum.custom
    };

    /**
     * Only a response with requestId 0 stores the data and signals handler. Any other response
     * leaves the screen as it is, and the refresh button can start a new attempt. The request is
     * registered through addRequest.
     */
    private void loadLiveAddress() {
        GetLiveAddressData requestData = new GetLiveAddressData();
        requestData.index = liveIndex;
        requestData.liveId = liveId;
        addRequest(RequestApi.getInstance().getLiveAddress(requestData, new BaseRequest.BaseResponseListener<GetLiveAddressData.LiveAddressResponse>() {
            @Override
            public void onResponse(final BaseRequestData requestData, final int requestId, final String message, final BaseResponse<GetLiveAddressData.LiveAddressResponse> baseResponse) {
                if (requestId == 0) {
                    liveAddress = baseResponse.data;
                    handler.sendEmptyMessage(0);
                }
            }
        }));
        uploadLiveStudyRecord();
    }

    /**
     * Builds a custom message carrying a CourseAttachment for the chosen item, addressed to the
     * room id as a string. The send, local append and tab switch follow the same steps as
     * sendTextMessage, but the flag comes from the parameter.
     */
    private void sendCourseMessage(DoLiveSearchData.SearchItem searchItem, boolean showInSpeaker){
        final ChatRoomMessage message = ChatRoomMessageBuilder.createChatRoomCustomMessage(liveAddress.roomid + "", new CourseAttachment(searchItem));
        // Only managers attach an extension: isAdmin 1 and adminName, plus showInSpeaker 1 when
        // the flag is set. Other users send no extension at all.
        if (manager != null) {
            HashMap<String, Object> hashMap = new HashMap<>();
            hashMap.put("isAdmin", 1);
            hashMap.put("adminName", manager.name);
            if (showInSpeaker) {
                hashMap.put("showInSpeaker", 1);
            }
            message.setRemoteExtension(hashMap);
        }

        // Each outcome only sets the status of a message that is already shown and then refreshes
        // every chat adapter so that it redraws.
        NIMClient.getService(ChatRoomService.class).sendMessage(message, false).setCallback(new RequestCallback<Void>() {
            @Override
            public void onSuccess(final Void aVoid) {
                message.setStatus(MsgStatusEnum.success);
                refreshChatAdapters();
            }

            @Override
            public void onFailed(final int i) {
                message.setStatus(MsgStatusEnum.fail);
                refreshChatAdapters();
            }

            @Override
            public void onException(final Throwable throwable) {
                message.setStatus(MsgStatusEnum.fail);
                refreshChatAdapters();
            }
        });

        // The message is appended to each chat fragment before the server answers. A manager
        // sending with showInSpeaker off while on tab 0 is then moved to tab 1, the discussion
        // tab.
        addMessageToChat(message);
        if (manager != null && !showInSpeaker && viewPager.getCurrentItem() == 0) {
            viewPager.setCurrentItem(1);
        }
    }
    /**
     * Hides the keyboard first. Unlike the course and image senders, it reads the showInSpeaker
     * field rather than taking a parameter.
     */
    private void sendTextMessage(final String content) {
        InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(viewPager.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);

        final ChatRoomMessage message = ChatRoomMessageBuilder.createChatRoomTextMessage(liveAddress.roomid + "", content);
        if (manager != null) {
            HashMap<String, Object> hashMap = new HashMap<>();
            hashMap.put("isAdmin", 1);
            hashMap.put("adminName", manager.name);
            if (showInSpeaker) {
                hashMap.put("showInSpeaker", 1);
            }
            message.setRemoteExtension(hashMap);
        }

        NIMClient.getService(ChatRoomService.class).sendMessage(message, false).setCallback(new RequestCallback<Void>() {
            @Override
            public void onSuccess(final Void aVoid) {
                message.setStatus(MsgStatusEnum.success);
                refreshChatAdapters();
            }

            @Override
            public void onFailed(final int i) {
                message.setStatus(MsgStatusEnum.fail);
                refreshChatAdapters();
            }

            @Override
            public void onException(final Throwable throwable) {
                message.setStatus(MsgStatusEnum.fail);
                refreshChatAdapters();
            }
        });
        addMessageToChat(message);
        if (manager != null && !showInSpeaker && viewPager.getCurrentItem() == 0) {
            viewPager.setCurrentItem(1);
        }
    }

    /**
     * Wraps the path in a File and builds an image message for the room. The file is not checked
     * here. The extension, send callbacks, local append and tab switch match sendTextMessage.
     */
    private void sendImageMessage(final String path, boolean showInSpeaker) {
        File file = new File(path);
        final ChatRoomMessage message = ChatRoomMessageBuilder.createChatRoomImageMessage(liveAddress.roomid + "", file, "");
        if (manager != null) {
            HashMap<String, Object> hashMap = new HashMap<>();
            hashMap.put("isAdmin", 1);
            hashMap.put("adminName", manager.name);
            if (showInSpeaker) {
                hashMap.put("showInSpeaker", 1);
            }
            message.setRemoteExtension(hashMap);
        }

        NIMClient.getService(ChatRoomService.class).sendMessage(message, false).setCallback(new RequestCallback<Void>() {
            @Override
            public void onSuccess(final Void aVoid) {
                message.setStatus(MsgStatusEnum.success);
                refreshChatAdapters();
            }

            @Override
            public void onFailed(final int i) {
                message.setStatus(MsgStatusEnum.fail);
                refreshChatAdapters();
            }

            @Override
            public void onException(final Throwable throwable) {
                message.setStatus(MsgStatusEnum.fail);
                refreshChatAdapters();
            }
        });

        addMessageToChat(message);
        if (manager != null && !showInSpeaker && viewPager.getCurrentItem() == 0) {
            viewPager.setCurrentItem(1);
        }
    }

    /**
     * Only BaseAliLiveChatFragment instances receive the message, so the PPT page is skipped. The
     * refresh, lock, unlock and history helpers filter the same way.
     */
    private void addMessageToChat(ChatRoomMessage message){
        for (Fragment f : fragments) {
            if (f instanceof BaseAliLiveChatFragment) {
                ((BaseAliLiveChatFragment) f).appendMessage(message);
            }
        }
    }

    private void refreshChatAdapters() {
        for (Fragment f : fragments) {
            if (f instanceof BaseAliLiveChatFragment) {
                ((BaseAliLiveChatFragment) f).refreshAdapter();
            }
        }
    }

    /**
     * Reloads history from scratch, then calls startReceivingMessages on every chat fragment.
     */
    private void reloadHistoryAndStartReceiving() {
        // loadMsgHistory only starts an asynchronous pull, so startReceivingMessages runs before
        // the history arrives.
        loadMsgHistory(true, 0);
        for (Fragment f : fragments) {
            if (f instanceof BaseAliLiveChatFragment) {
                ((BaseAliLiveChatFragment) f).startReceivingMessages();
            }
        }
    }

    /**
     * Called when the more panel opens. The unlock calls match each place where the panel closes
     * or the keyboard appears.
     */
    private void lockChatScroll() {
        for (Fragment f : fragments) {
            if (f instanceof BaseAliLiveChatFragment) {
                ((BaseAliLiveChatFragment) f).lockScroll();
            }
        }
    }

    private void unlockChatScroll() {
        for (Fragment f : fragments) {
            if (f instanceof BaseAliLiveChatFragment) {
                ((BaseAliLiveChatFragment) f).unlockScroll();
            }
        }
    }

    /**
     * Runs once liveAddress is stored. A non-empty videoId selects the on-demand player and hides
     * the live frame; otherwise the live frame streams the address's first m3u8 URL.
     */
    private void setupPlayersAndTabs() {
        GetVideoDetailData.VideoDetail.ListBean ListBean = new GetVideoDetailData.VideoDetail.ListBean();
        if (!TextUtils.isEmpty(liveAddress.videoId)) {
            ListBean.isPlayUrlMode = false;
            liveFrame.setVisibility(View.GONE);
            demandVideoPlayer.setVisibility(View.VISIBLE);
            // The audio URL is picked from playUrls by findMp3Url, and haveAudioFile is true only
            // when one is found.
            ListBean.targetUrl = CommonUtils.findMp3Url(liveAddress.playUrls);
            ListBean.videoId = liveAddress.videoId;
            ListBean.playAuth = liveAddress.playAuth;
            VideoPlayerSettingBean videoPlayerSettingBean = new VideoPlayerSettingBean();
            videoPlayerSettingBean.url = liveAddress.topUrl;
            videoPlayerSettingBean.cover = liveAddress.coverUrl;
            videoPlayerSettingBean.haveAudioFile = EmptyUtils.isNotEmpty(ListBean.targetUrl);
            videoPlayerSettingBean.isTouchWiget = true;
            videoPlayerSettingBean.isTouchWigetFull = true;
            videoPlayerSettingBean.showShare = false;
            CommonUtils.applyPlayerSetting(demandVideoPlayer, videoPlayerSettingBean);
            demandVideoPlayer.setUpVideo(ListBean, true);
            // Only onComplete acts: it finishes the screen when playback completes in PiP.
            // getCompleteBean returns null and the other hooks do nothing.
            demandVideoPlayer.setAliUpdateCompleteUiListener(new PlayerCompletionListener() {
                @Override
                public void onBuyClick() {
                }

                @Override
                public UpdateCompleteBean getCompleteBean() {
                    return null;
                }

                @Override
                public void onShareClick() {

                }

                @Override
                public void onPlayNext() {

                }

                @Override
                public void onComplete() {
                    if (inPip) {
                        finish();
                    }
                }
            });

            demandVideoPlayer.setAliPiPListener(new PiPListener() {
                @Override
                public void onRequestPiP() {
                    startFloatWindow();
                }
            });
            // Each playback event reports play-time starts and stops to analytics. onPrepared
            // reports that the live has started.
            demandVideoPlayer.setVideoAllCallBack(new NoOpVideoListener() {

                @Override
                public void onPrepared(GetVideoDetailData.VideoDetail.ListBean item, Object... objects) {
                    super.onPrepared(item, objects);
                    onVideoStarted();
                }

                @Override
                public void onClickResume(GetVideoDetailData.VideoDetail.ListBean item, Object... objects) {
                    super.onClickResume(item, objects);
                    AnalyticsTracker.trackVideoPlayTime(true, "直播", albumTitle, courseTitle);
                }

                @Override
                public void onClickResumeFullscreen(GetVideoDetailData.VideoDetail.ListBean item, Object... objects) {
                    super.onClickResumeFullscreen(item, objects);
                    AnalyticsTracker.trackVideoPlayTime(true, "直播", albumTitle, courseTitle);
                }

                @Override
                public void onClickPause(GetVideoDetailData.VideoDetail.ListBean item, Object... objects) {
                    AnalyticsTracker.trackVideoPlayTime(false, "直播", albumTitle, courseTitle);
                }

                @Override
                public void onClickPauseFullscreen(GetVideoDetailData.VideoDetail.ListBean item, Object... objects) {
                    AnalyticsTracker.trackVideoPlayTime(false, "直播", albumTitle, courseTitle);
                }

                @Override
                public void onAutoComplete(GetVideoDetailData.VideoDetail.ListBean item, Object... objects) {
                    // Sets pendingFinish. For example, when the video ends in PiP, this sets the
                    // flag to true, and the onPlayStopped that follows sees it, skips finish() and
                    // resets it to false.
                    AnalyticsTracker.trackVideoPlayTime(false, "直播", albumTitle, courseTitle);
                    AnalyticsTracker.trackVideoEnd("直播", albumTitle, courseTitle);
                    pendingFinish = true;
                }

                @Override
                public void onPlayError(GetVideoDetailData.VideoDetail.ListBean item, Object... objects) {
                    AnalyticsTracker.trackVideoPlayTime(false, "直播", albumTitle, courseTitle);
                    if (inPip) {
                        finish();
                    }
                }

                @Override
                public void onPlayStopped(GetVideoDetailData.VideoDetail.ListBean item, Object... objects) {
                    super.onPlayStopped(item, objects);
                    AnalyticsTracker.trackVideoPlayTime(false, "直播", albumTitle, courseTitle);
                    if (inPip && !pendingFinish) {
                        finish();
                    }
                    pendingFinish = false;
                }

                @Override
                public void onStateChanged(GetVideoDetailData.VideoDetail.ListBean item, Object... objects) {
                    super.onStateChanged(item, objects);
                    updatePipActions();
                }

                @Override
                public void onSeek(GetVideoDetailData.VideoDetail.ListBean item, Object... objects) {
                    super.onSeek(item, objects);
                    // objects[1] is the current position and objects[2] the target, and both must
                    // be Integer for these casts. With current 30 and target 45 the label is 快进; a
                    // target of 30 or less gives 回退.
                    int currentTime = (Integer) objects[1];
                    int nextPosition = (Integer) objects[2];
                    AnalyticsTracker.trackVideoFastForward("直播", albumTitle, courseTitle, currentTime, nextPosition > currentTime ? "快进" : "回退");
                }

                @Override
                public void onSeekFullscreen(GetVideoDetailData.VideoDetail.ListBean item, Object... objects) {
                    super.onSeekFullscreen(item, objects);
                    int currentTime = (Integer) objects[1];
                    int nextPosition = (Integer) objects[2];
                    AnalyticsTracker.trackVideoFastForward("直播", albumTitle, courseTitle, currentTime, nextPosition > currentTime ? "快进" : "回退");
                }

                @Override
                public void onClickStartIcon(GetVideoDetailData.VideoDetail.ListBean item, Object... objects) {
                    super.onClickStartIcon(item, objects);
                    AnalyticsTracker.trackVideoPlayTime(true, "直播", albumTitle, courseTitle);
                    AnalyticsTracker.trackVideoPlay("直播", albumTitle, courseTitle);
                }
            });
        } else {
            ListBean.isPlayUrlMode = true;
            liveFrame.setVisibility(View.VISIBLE);
            demandVideoPlayer.setVisibility(View.GONE);
            ListBean.title = liveAddress.title;
            // m3u8Urls must hold at least one entry because only the first is read.
            // togglePlay(false) starts the stream right after setup.
            ListBean.targetUrl = liveAddress.m3u8Urls[0];
            liveVideoPlayer.setUpVideo(ListBean, false);
            liveVideoPlayer.setAliPiPListener(new PiPListener() {
                @Override
                public void onRequestPiP() {
                    startFloatWindow();
                }
            });

            liveVideoPlayer.setVideoAllCallBack(new NoOpVideoListener() {

                @Override
                public void onPrepared(GetVideoDetailData.VideoDetail.ListBean item, Object... objects) {
                    super.onPrepared(item, objects);
                    onVideoStarted();
                }

                @Override
                public void onPlayError(GetVideoDetailData.VideoDetail.ListBean item, Object... objects) {
                    super.onPlayError(item, objects);
                    if (inPip) {
                        finish();
                    }
                }

                @Override
                public void onPlayStopped(GetVideoDetailData.VideoDetail.ListBean item, Object... objects) {
                    super.onPlayStopped(item, objects);
                    // Only the on-demand player's onAutoComplete sets pendingFinish, so on this
                    // path a stop while in PiP finishes the screen.
                    if (inPip && !pendingFinish) {
                        finish();
                    }
                    pendingFinish = false;
                }

                @Override
                public void onStateChanged(GetVideoDetailData.VideoDetail.ListBean item, Object... objects) {
                    super.onStateChanged(item, objects);
                    updatePipActions();
                }
            });
            liveVideoPlayer.togglePlay(false);
        }

        // Both lists are rebuilt from scratch. Their order is fixed: index 0 is the manager chat,
        // index 1 the general chat and index 2 the optional PPT page, and onPageSelected relies on
        // this order.
        if (!tabTitles.isEmpty()) {
            tabTitles.clear();
        }
        if (!fragments.isEmpty()) {
            fragments.clear();
        }
        // Live chat needs an empty videoId and either a current time no later than endTime or an
        // endTime that falls today. If endTime passed earlier today, IsToday still returns true
        // and the live path is used. If endTime passed yesterday, the replay path is used. A
        // non-empty videoId always leads to replay.
        if (TextUtils.isEmpty(liveAddress.videoId) &&
                (DateUtils.getCorrectedTime() <= liveAddress.endTime ||
                        IsToday(new SimpleDateFormat("yyyy-MM-dd").format(new Date(liveAddress.endTime))))) { // 直播
            // Live chat fragments get the account, room id, shifted start time and ads, and
            // setChatController lets them call checkFirstMessage and loadMsgHistory. login() then
            // starts the login, room entry, manager lookup and history chain.
            Bundle managerChatBundle = new Bundle();
            managerChatBundle.putString("account", liveAddress.neteaseImAccount + "");
            managerChatBundle.putString("roomId", liveAddress.roomid + "");
            // ten minutes before the start time
            managerChatBundle.putLong("startTime", liveAddress.startTime - 600000L);
            managerChatBundle.putSerializable("ads", liveAddress.ads);
            AliLiveManagerChatFragment managerChatFragment = new AliLiveManagerChatFragment();
            managerChatFragment.setArguments(managerChatBundle);
            managerChatFragment.setChatController(this);
            fragments.add(managerChatFragment);
            Bundle chatBundle = new Bundle();
            chatBundle.putString("account", liveAddress.neteaseImAccount + "");
            chatBundle.putString("roomId", liveAddress.roomid + "");
            chatBundle.putLong("startTime", liveAddress.startTime - 600000L);
            chatBundle.putSerializable("ads", liveAddress.ads);
            AliLiveChatFragment chatFragment = new AliLiveChatFragment();
            chatFragment.setArguments(chatBundle);
            chatFragment.setChatController(this);
            fragments.add(chatFragment);
            login();
        } else {  // 看回放
            // Replay fragments get liveId and index instead of a room id and have no controller.
            // login is not called here, so inChatRoom stays false and the send button ignores
            // taps.
            Bundle managerHistoryBundle = new Bundle();
            managerHistoryBundle.putLong("liveId", liveId);
            managerHistoryBundle.putInt("index", liveIndex);
            managerHistoryBundle.putString("account", liveAddress.neteaseImAccount + "");
            managerHistoryBundle.putLong("startTime", liveAddress.startTime - 600000L);
            managerHistoryBundle.putSerializable("ads", liveAddress.ads);
            AliLiveManagerChatHistoryFragment managerChatFragment = new AliLiveManagerChatHistoryFragment();
            managerChatFragment.setArguments(managerHistoryBundle);
            fragments.add(managerChatFragment);

            Bundle chatHistoryBundle = new Bundle();
            chatHistoryBundle.putLong("liveId", liveId);
            chatHistoryBundle.putInt("index", liveIndex);
            chatHistoryBundle.putString("account", liveAddress.neteaseImAccount + "");
            chatHistoryBundle.putLong("startTime", liveAddress.startTime - 600000L);
            chatHistoryBundle.putSerializable("ads", liveAddress.ads);
            AliLiveChatHistoryFragment chatHistoryFragment = new AliLiveChatHistoryFragment();
            chatHistoryFragment.setArguments(chatHistoryBundle);
            fragments.add(chatHistoryFragment);
        }

        businessView.setDataBean(liveAddress.ads);

        // Two titles are always added. The PPT tab and its fragment are added only for a non-null,
        // non-empty ppt array. The offscreen limit of min(size, 3) is 2 or 3, and either keeps
        // every page alive, since a pager with 3 pages needs a limit of at least 2.
        boolean haveppt = liveAddress.ppt != null && liveAddress.ppt.length > 0;
        tabStrip.setVisibility(View.VISIBLE);
        tabTitles.add("主讲");
        tabTitles.add("互动讨论");
        if (haveppt) {
            tabTitles.add("PPT");
            fragments.add(AliLivePptFragment.newInstance(liveAddress.ppt));
        }
        FragmentListPagerAdapter<Fragment> pagerAdapter = new FragmentListPagerAdapter<Fragment>(getSupportFragmentManager(), fragments);
        pagerAdapter.setTitleList(tabTitles);
        viewPager.setOffscreenPageLimit(Math.min(fragments.size(), 3));
        viewPager.setAdapter(pagerAdapter);
        tabStrip.setViewPager(viewPager);
        viewPager.addOnPageChangeListener(this);

    }

    /**
     * Called after the room is entered. A successful response first resets manager to null and
     * then scans the list for the stored uid, which defaults to -1; the first match wins. The
     * views are shown only when a match is found and are not hidden here.
     */
    private void loadLiveManager() {
        GetLiveManagerData requestData = new GetLiveManagerData();
        requestData.liveId = liveId;
        RequestApi.getInstance().getLiveManager(requestData, new BaseRequest.BaseResponseListener<GetLiveManagerData.LiveManagerResponse>() {
            @Override
            public void onResponse(final BaseRequestData requestData, final int requestId, final String message, final BaseResponse<GetLiveManagerData.LiveManagerResponse> baseResponse) {
                if (requestId == 0 && baseResponse != null && baseResponse.data != null) {
                    manager = null;
                    if (baseResponse.data.list != null && baseResponse.data.list.size() > 0) {
                        long userId = SharedPrefsStore.getInstance().getLong("last_login", "uid", -1L);
                        for (GetLiveManagerData.LiveManager m : baseResponse.data.list) {
                            if (userId == m.userId) {
                                manager = m;
                                break;
                            }
                        }
                    }
                    if (manager != null) {
                        // The input row and the more button are made visible through handler
                        // rather than directly inside the callback.
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                inputLayout.setVisibility(View.VISIBLE);
                                moreImage.setVisibility(View.VISIBLE);
                            }
                        });
                    }
                }
            }
        });
    }

    /**
     * Login failures retry every 2 s with no limit while the activity is not destroyed. Success
     * continues into enterChatRoom. It is called only on the live-chat path, and onDestroy removes
     * loginRetry.
     */
    public void login() {
        // The IM account number is turned into a string for LoginInfo and paired with the token
        // from the same response. Success moves straight on to enterChatRoom.
        LoginInfo info = new LoginInfo(TextUtils.concat(liveAddress.neteaseImAccount + "").toString(), liveAddress.neteaseImToken);
        NIMClient.getService(AuthService.class).login(info).setCallback(new RequestCallback() {
            @Override
            public void onSuccess(Object param) {
                enterChatRoom();
            }

            @Override
            public void onFailed(int code) {
                if (!isDestroyed()) {
                    handler.postDelayed(loginRetry, 2000);
                }
            }

            @Override
            public void onException(Throwable exception) {
                ThrowableExtension.printStackTrace(exception);
                if (!isDestroyed()) {
                    handler.postDelayed(loginRetry, 2000);
                }
            }
        });
    }

    /**
     * Entering the room sets inChatRoom, which enables the send button. Only then is the manager
     * looked up and history reloaded. Failures retry every 2 s with no limit until onDestroy
     * removes enterRetry; a failure that answers after onDestroy posts no retry.
     */
    private void enterChatRoom() {
        EnterChatRoomData data = new EnterChatRoomData(liveAddress.roomid + "");
        NIMClient.getService(ChatRoomService.class).enterChatRoomEx(data, 1).setCallback(new RequestCallback<EnterChatRoomResultData>() {
            @Override
            public void onSuccess(EnterChatRoomResultData param) {
                // inChatRoom is set before the manager lookup and the history pull, so sending
                // works even if either of those fails.
                inChatRoom = true;
                loadLiveManager();
                reloadHistoryAndStartReceiving();
            }

            @Override
            public void onFailed(int code) {
                if (!isDestroyed()) {
                    handler.postDelayed(enterRetry, 2000);
                }
            }

            @Override
            public void onException(Throwable exception) {
                ThrowableExtension.printStackTrace(exception);
                if (!isDestroyed()) {
                    handler.postDelayed(enterRetry, 2000);
                }
            }
        });
    }

    /**
     * Both players' onPrepared call this. It broadcasts a live-mark refresh and sends a START mark
     * for this live and index.
     */
    private void onVideoStarted() {
        sendLiveMarkBroadcast(liveId, liveIndex);
        AliVideoFullController.sendLiveMark(liveId, liveIndex, "START");
    }

    /**
     * Sent through the application context with the refreshlivemark action, carrying the liveId
     * and index extras.
     */
    private void sendLiveMarkBroadcast(long liveId, int index) {
        Intent intent = new Intent();
        intent.setAction("com.welrovex.danke.refreshlivemark");
        intent.putExtra("liveId", liveId);
        intent.putExtra("index", index);
        MyApplication.getInstance().sendBroadcast(intent);
    }

    @Override
    public void onPageScrolled(final int position, final float positionOffset, final int positionOffsetPixels) {
        tabStrip.onPageScrolled(position, positionOffset, positionOffsetPixels);
    }

    @Override
    public void onPageScrollStateChanged(final int state) {
        tabStrip.onPageScrollStateChanged(state);
    }

    @Override
    public void onPageSelected(int position) {
        tabStrip.onPageSelected(position);
        ((BaseFragment) fragments.get(position)).trackPageStart();
        if (position == 0) {
            if(EmptyUtils.isNotEmpty(liveAddress) && EmptyUtils.isNotEmpty(liveAddress.ads) && !businessView.isClosed()){
                businessView.setVisibility(View.VISIBLE);
            }
            if (manager != null) {
                inputLayout.setVisibility(View.VISIBLE);
            } else {
                inputLayout.setVisibility(View.GONE);
            }
        } else if (position == 1) {
            if(EmptyUtils.isNotEmpty(liveAddress) && EmptyUtils.isNotEmpty(liveAddress.ads) && !businessView.isClosed()){
                businessView.setVisibility(View.VISIBLE);
            }
            if(liveAddress != null && !TextUtils.isEmpty(liveAddress.videoId)){
                inputLayout.setVisibility(View.GONE);
            } else {
                inputLayout.setVisibility(View.VISIBLE);
            }
        } else if (position == 2) {
            businessView.setVisibility(View.GONE);
            inputLayout.setVisibility(View.GONE);
        }
    }

    @Override
    public void initStatusBar() {
        // Screens without a notch get a transparent status bar; notched screens get a black one.
        if(!NotchUtil.isNotch(this)){
            StatusBarUtils.setTransparent(this);
        }else{
            StatusBarUtils.setColor(this, "#000000");
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Resumes whichever player is visible after 100 ms. If neither is shown, nothing happens.
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                if (liveVideoPlayer.isShown()) {
                    AliLiveVideoPlayer videoPlayer = (AliLiveVideoPlayer) liveVideoPlayer.getCurrentPlayer();
                    videoPlayer.resumeVideo();
                } else if (demandVideoPlayer.isShown()) {
                    AliDemandVideoPlayer liveVideoPlayer = (AliDemandVideoPlayer) demandVideoPlayer.getCurrentPlayer();
                    liveVideoPlayer.resumeVideo();
                }
            }
        }, 100);
    }

    @Override
    protected void onStop() {
        // Pauses the visible player. If inPip is still set while the activity is no longer in PiP
        // mode, the screen finishes.
        super.onStop();
        if (liveVideoPlayer.isShown()) {
            AliLiveVideoPlayer videoPlayer = (AliLiveVideoPlayer) liveVideoPlayer.getCurrentPlayer();
            videoPlayer.pauseVideo(false);
        } else if (demandVideoPlayer.isShown()) {
            AliDemandVideoPlayer liveVideoPlayer = (AliDemandVideoPlayer) demandVideoPlayer.getCurrentPlayer();
            liveVideoPlayer.pauseVideo(false);
        }

        if (CommonUtils.isPictureInPictureSupported() && inPip && !isInPictureInPictureMode()) {
            finish();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Tracks a live content visit on every resume, not only the first one.
        AnalyticsTracker.trackVisitLiveContent(albumTitle, courseTitle);
    }

    @Override
    public void onBackPressed() {
        // The order matters: leave fullscreen first, then close the more panel, and only then try
        // PiP, which falls back to the default back action.
        if (AliVideoFullController.exitFullscreenIfShowing(this)) return;

        if (moreLayout.getVisibility() == View.VISIBLE) {
            moreLayout.setVisibility(View.GONE);
            unlockChatScroll();
            return;
        }
        startFloatWindow();
    }

    /**
     * Does nothing outside PiP. Only the on-demand player gets an action: states 1 to 3 get a
     * pause action with code 2, and any other state gets a play action with code 1. The different
     * request codes keep the two PendingIntents apart. For the live player, an empty list replaces
     * any earlier actions.
     */
    private void updatePipActions() {
        if (!inPip) {
            return;
        }
        List<RemoteAction> remoteActions = new ArrayList<RemoteAction>();
        if (!liveVideoPlayer.isShown() && demandVideoPlayer.isShown()) {
            AliDemandVideoPlayer liveVideoPlayer = (AliDemandVideoPlayer) demandVideoPlayer.getCurrentPlayer();
            int currentState = liveVideoPlayer.getCurrentState();
            // states 1, 2 and 3 count as playing
            if (3 == currentState ||
                    2 == currentState ||
                    1 == currentState) {
                int code = 2;
                PendingIntent pauseIntent = PendingIntent.getBroadcast(this, code, new Intent("media_control").putExtra("control_type", code), 0);
                Icon pauseIcon = Icon.createWithResource(this, R.drawable.ic_action_pause);
                remoteActions.add(new RemoteAction(pauseIcon, "暂停", "暂停", pauseIntent));
            } else {
                int code = 1;
                PendingIntent playIntent = PendingIntent.getBroadcast(this, code, new Intent("media_control").putExtra("control_type", code), 0);
                Icon playIcon = Icon.createWithResource(this, R.drawable.ic_action_play_arrow);
                remoteActions.add(new RemoteAction(playIcon, "播放", "播放", playIntent));
            }
        }
        pipParamsBuilder.setActions(remoteActions);
        setPictureInPictureParams(pipParamsBuilder.build());
    }

    /**
     * Reached from back presses and from the players' PiP requests. PiP is entered at 16:9 only
     * when it is supported and the visible player exists and is playing; the on-demand player must
     * also not be in audio mode. Otherwise the default back action runs. If neither player is
     * shown, nothing happens.
     */
    public void startFloatWindow() {
        if (liveVideoPlayer.isShown()) {
            AliLiveVideoPlayer liveVideoPlayer = (AliLiveVideoPlayer) this.liveVideoPlayer.getCurrentPlayer();
            if (CommonUtils.isPictureInPictureSupported() && EmptyUtils.isNotEmpty(liveVideoPlayer) && liveVideoPlayer.isInPlayingState()) {
                Rational aspectRatio = new Rational(16, 9);
                if (EmptyUtils.isEmpty(pipParamsBuilder)) {
                    pipParamsBuilder = new PictureInPictureParams.Builder();
                }
                pipParamsBuilder.setAspectRatio(aspectRatio).build();
                enterPictureInPictureMode(pipParamsBuilder.build());
            } else {
                super.onBackPressed();
            }
        } else if (demandVideoPlayer.isShown()) {
            AliDemandVideoPlayer liveVideoPlayer = (AliDemandVideoPlayer) demandVideoPlayer.getCurrentPlayer();
            if (CommonUtils.isPictureInPictureSupported() && EmptyUtils.isNotEmpty(liveVideoPlayer) && liveVideoPlayer.isInPlayingState() && !liveVideoPlayer.isAudioMode()) {
                Rational aspectRatio = new Rational(16, 9);
                if (EmptyUtils.isEmpty(pipParamsBuilder)) {
                    pipParamsBuilder = new PictureInPictureParams.Builder();
                }
                pipParamsBuilder.setAspectRatio(aspectRatio).build();
                enterPictureInPictureMode(pipParamsBuilder.build());
            } else {
                super.onBackPressed();
            }
        }
    }

    @Override
    public void onPictureInPictureModeChanged(final boolean isInPictureInPictureMode, final Configuration newConfig) {
        super.onPictureInPictureModeChanged(isInPictureInPictureMode, newConfig);
        inPip = isInPictureInPictureMode;
        updatePipActions();
        LinearLayout.LayoutParams layoutParamsTemp = (LinearLayout.LayoutParams) videoContainer.getLayoutParams();
        if (liveVideoPlayer.isShown()) {
            AliLiveVideoPlayer liveVideoPlayer = (AliLiveVideoPlayer) this.liveVideoPlayer.getCurrentPlayer();
            if (EmptyUtils.isNotEmpty(liveVideoPlayer)) {
                liveVideoPlayer.setInPictureInPictureMode(isInPictureInPictureMode);
            }
        } else if (demandVideoPlayer.isShown()) {
            AliDemandVideoPlayer liveVideoPlayer = (AliDemandVideoPlayer) demandVideoPlayer.getCurrentPlayer();
            if (EmptyUtils.isNotEmpty(liveVideoPlayer)) {
                liveVideoPlayer.setInPictureInPictureMode(isInPictureInPictureMode);
            }
        }
        if (isInPictureInPictureMode) {
            layoutParamsTemp.width = ViewGroup.LayoutParams.MATCH_PARENT;
            layoutParamsTemp.height = ViewGroup.LayoutParams.MATCH_PARENT;
            hidePlayerWindow(false);
            mediaControlReceiver = new SupportBroadcastReceiver();
            mediaControlReceiver.setCallback(new SupportBroadcastReceiver.ReceiverCallback() {
                @Override
                public void onReceive(Context context, Intent intent) throws JSONException {
                    if (intent != null && "media_control".equals(intent.getAction())) {
                        // Codes 1 and 2 both call togglePlay(false) on the visible player, and the
                        // action shown at the time decides which code arrives. A missing extra
                        // reads as 0 and is ignored.
                        switch (intent.getIntExtra("control_type", 0)) {
                            case 1: {
                                if (liveVideoPlayer.isShown()) {
                                    AliLiveVideoPlayer liveVideoPlayer = (AliLiveVideoPlayer) AliLiveActivity.this.liveVideoPlayer.getCurrentPlayer();
                                    liveVideoPlayer.togglePlay(false);
                                } else if (demandVideoPlayer.isShown()) {
                                    AliDemandVideoPlayer liveVideoPlayer = (AliDemandVideoPlayer) AliLiveActivity.this.demandVideoPlayer.getCurrentPlayer();
                                    liveVideoPlayer.togglePlay(false);
                                }
                            }
                            break;
                            case 2: {
                                if (liveVideoPlayer.isShown()) {
                                    AliLiveVideoPlayer liveVideoPlayer = (AliLiveVideoPlayer) AliLiveActivity.this.liveVideoPlayer.getCurrentPlayer();
                                    liveVideoPlayer.togglePlay(false);
                                } else if (demandVideoPlayer.isShown()) {
                                    AliDemandVideoPlayer liveVideoPlayer = (AliDemandVideoPlayer) AliLiveActivity.this.demandVideoPlayer.getCurrentPlayer();
                                    liveVideoPlayer.togglePlay(false);
                                }
                            }
                            break;
                        }
                    }
                }
            });
            IntentFilter intentFilter = new IntentFilter();
            intentFilter.addAction("media_control");
            registerReceiver(mediaControlReceiver, intentFilter);
        } else {
            layoutParamsTemp.width = CommonUtils.getScreenSize()[0];
            layoutParamsTemp.height = (int) (CommonUtils.getScreenSize()[0] * 9 / 16 + 0.5f);
            if (mediaControlReceiver != null) {
                unregisterReceiver(mediaControlReceiver);
                mediaControlReceiver = null;
            }
        }
        videoContainer.setLayoutParams(layoutParamsTemp);
    }

    /**
     * Called from onDestroy so that a receiver still registered from PiP is removed and inPip is
     * cleared.
     */
    private void resetPipState() {
        inPip = false;
        if (mediaControlReceiver != null) {
            unregisterReceiver(mediaControlReceiver);
            mediaControlReceiver = null;
        }
    }

    @Override
    protected void onDestroy() {
        // Removing both retry runnables stops any login or room-entry retry that is still queued.
        // The visible player is released only if its player was created.
        super.onDestroy();

        resetPipState();
        AnalyticsTracker.trackLessonStudyTime("直播", albumTitle, courseTitle, "普通课");
        handler.removeCallbacks(loginRetry);
        handler.removeCallbacks(enterRetry);
        if (liveVideoPlayer.isShown()) {
            AliLiveVideoPlayer liveVideoPlayer = (AliLiveVideoPlayer) this.liveVideoPlayer.getCurrentPlayer();
            if (liveVideoPlayer.isPlayerCreated()) {
                liveVideoPlayer.releasePlayer();
            }
        } else if (demandVideoPlayer.isShown()) {
            AliDemandVideoPlayer liveVideoPlayer = (AliDemandVideoPlayer) demandVideoPlayer.getCurrentPlayer();
            if (liveVideoPlayer.isPlayerCreated()) {
                liveVideoPlayer.releasePlayer();
            }
        }
    }

    /**
     * Field initialisers run when the object is built, before onCreate, so handler and both retry
     * runnables exist for every lifecycle method even though they are declared down here.
     */
    private final Handler handler = new HandlerHolder.WeakHandler(this);
    private final Runnable loginRetry = new Runnable() {
        @Override
        public void run() {
            login();
        }
    };
    private final Runnable enterRetry = new Runnable() {
        @Override
        public void run() {
            enterChatRoom();
        }
    };
    /**
     * Only a successful enterChatRoom sets this. The send button checks it before sending
     * anything.
     */
    private boolean inChatRoom = false;
    /**
     * The option starts on, and onActivityResult may overwrite it with the choice returned from
     * the picker or search screen.
     */
    private boolean showInSpeaker = true;

    @Override
    public void checkFirstMessage(ChatRoomMessage message) {
        if (firstMessage == null || message.getTime() < firstMessage.getTime()) {
            firstMessage = message;
        }
    }

    private ChatRoomMessage firstMessage;
    private boolean loadingHistory;
    @Override
    public void loadMsgHistory(final boolean reload, final int orientation) {
        if (loadingHistory) {
            return;
        }
        loadingHistory = true;
        long fromtime = System.currentTimeMillis();
        if (firstMessage != null) {
            fromtime = firstMessage.getTime();
        }
        NIMClient.getService(ChatRoomService.class).pullMessageHistoryExType(liveAddress.roomid + "", fromtime, 100, QueryDirectionEnum.QUERY_OLD, supportedMsgTypes).setCallback(new RequestCallback<List<ChatRoomMessage>>() {
            @Override
            public void onSuccess(final List<ChatRoomMessage> list) {
                loadingHistory = false;
                for (Fragment f : fragments) {
                    if (f instanceof BaseAliLiveChatFragment) {
                        ((BaseAliLiveChatFragment) f).onLoadFinishedWithData(reload, orientation, list);
                    }
                }
            }

            @Override
            public void onFailed(final int i) {
                loadingHistory = false;
                for (Fragment f : fragments) {
                    if (f instanceof BaseAliLiveChatFragment) {
                        ((BaseAliLiveChatFragment) f).onLoadFinished(reload, orientation);
                    }
                }
            }

            @Override
            public void onException(final Throwable throwable) {
                ThrowableExtension.printStackTrace(throwable);
                loadingHistory = false;
                for (Fragment f : fragments) {
                    if (f instanceof BaseAliLiveChatFragment) {
                        ((BaseAliLiveChatFragment) f).onLoadFinished(reload, orientation);
                    }
                }
            }
        });
    }

    @Override
    public void onKeyboardShown(final int height) {
        moreLayout.getLayoutParams().height = height;
        moreLayout.setVisibility(View.GONE);
        unlockChatScroll();
        if (manager != null) {
            showInSpeakerLayout.setVisibility(View.VISIBLE);
        }
        if(EmptyUtils.isEmpty(liveAddress) || EmptyUtils.isEmpty(liveAddress.ads)){
            return;
        }
        businessView.setVisibility(View.GONE);
    }

    @Override
    public void onKeyboardClosed() {
        showInSpeakerLayout.setVisibility(View.GONE);
        if(EmptyUtils.isEmpty(liveAddress) || EmptyUtils.isEmpty(liveAddress.ads)){
            return;
        }
        if(!businessView.isClosed()){
            businessView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Request code 1000 covers all three search screens. Each selected course is sent, with
     * showInSpeaker defaulting to true. Request code 2001 is the photo picker: each path is sent,
     * with "liveSyn" defaulting to false. The showInSpeaker field and the checkbox image take the
     * returned choice; the label colour stays as it was.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // The search branch sends each returned course in order with one shared flag, and the same
        // flag is then kept for later text messages.
        if(requestCode == 1000 && resultCode == Activity.RESULT_OK){
            if(data.getSerializableExtra("courses") != null) {
                ArrayList<DoLiveSearchData.SearchItem> searchItems = (ArrayList<DoLiveSearchData.SearchItem>) data.getSerializableExtra("courses");
                boolean showInSpeaker = data.getBooleanExtra("showInSpeaker", true);
                for (DoLiveSearchData.SearchItem item : searchItems){
                    sendCourseMessage(item, showInSpeaker);
                }
                this.showInSpeaker = showInSpeaker;
                if (showInSpeaker) {
                    showInSpeakerImage.setAlpha(1.0f);
                    showInSpeakerImage.setImageResource(R.drawable.pay_check_true);
                } else {
                    showInSpeakerImage.setImageResource(R.drawable.pay_check_false);
                    showInSpeakerImage.setAlpha(0.3f);
                }
            }
        } else if(requestCode == 2001 && resultCode == Activity.RESULT_OK) {
            // The picker branch checks for null data. An empty list sends nothing but still stores
            // the returned liveSyn flag and updates the checkbox.
            if(data != null && data.getStringArrayListExtra("selects")!= null) {
                ArrayList<String> imagePath = data.getStringArrayListExtra("selects");
                boolean showInSpeaker = data.getBooleanExtra("liveSyn", false);

                for(String path : imagePath) {
                    sendImageMessage(path, showInSpeaker);
                }

                this.showInSpeaker = showInSpeaker;
                if (showInSpeaker) {
                    showInSpeakerImage.setAlpha(1.0f);
                    showInSpeakerImage.setImageResource(R.drawable.pay_check_true);
                } else {
                    showInSpeakerImage.setImageResource(R.drawable.pay_check_false);
                    showInSpeakerImage.setAlpha(0.3f);
                }
            }
        }
    }
}
