/*
 * Base fragment for a live chat room's message list: messages arrive from the NIM chat-room
 * service, and the list is shifted around the soft keyboard. onCreateView builds the adapter, the
 * list hooks and the keyboard helper. onViewCreated then reads roomId, account and startTime from
 * the arguments and creates the messages list that onDataDone and onLoadSuccess later hand to the
 * adapter. startReceivingMessages registers an observer that passes each incoming batch to the
 * subclass's onMessagesReceived, and onDestroy unregisters it. Keyboard callbacks,
 * lockScroll/unlockScroll and list scrolling together decide when the animated unread button
 * shows: it is hidden while the keyboard is up and cleared once the last message is on screen.
 */
package com.welrovex.danke.fragment;

import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Message;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AbsListView;
import android.widget.TextView;

import com.welrovex.danke.R;
import com.welrovex.danke.adapter.LiveChatAdapter;
import com.welrovex.danke.activity.AliLiveActivity;
import com.welrovex.danke.base.BaseLoadListFragment;
import com.welrovex.danke.callback.ChatMessageListener;
import com.welrovex.danke.util.CommonUtils;
import com.welrovex.danke.other.KeyboardHelper;
import com.welrovex.danke.widget.CustomRefreshLayout;
import com.welrovex.danke.widget.refreshHeader.JdxkRefreshHeader;
import com.welrovex.danke.widget.refreshHeader.PullDownLoadeHeader;
import com.welrovex.jdxkcompoents.utils.EmptyUtils;
import com.welrovex.jdxkcompoents.widget.RoundCornerDrawable;
import com.welrovex.jdxkcompoents.widget.ShaderDrawable;
import com.github.florent37.expectanim.ExpectAnim;
import com.github.florent37.expectanim.core.Expectations;
import com.github.florent37.expectanim.listener.AnimationEndListener;
import com.github.florent37.expectanim.listener.AnimationStartListener;
import com.netease.nimlib.sdk.NIMClient;
import com.netease.nimlib.sdk.Observer;
import com.netease.nimlib.sdk.chatroom.ChatRoomServiceObserver;
import com.netease.nimlib.sdk.chatroom.model.ChatRoomMessage;
import com.sensorsdata.analytics.android.sdk.SensorsDataAutoTrackHelper;
import com.sensorsdata.analytics.android.sdk.SensorsDataInstrumented;

import java.util.ArrayList;
import java.util.List;

public abstract class BaseAliLiveChatFragment extends BaseLoadListFragment implements KeyboardHelper.KeyboardListener {
    public String roomId, account;
    public long startTime;
    public ArrayList<ChatRoomMessage> messages;
    public LiveChatAdapter messageAdapter;
    public ChatMessageListener chatController;
    public TextView unreadView;
    public View emptyView;
    /**
     * Whether unread messages wait below the visible area. This class only reads it, to show the
     * button again, and clears it when the list reaches the bottom.
     */
    public boolean unreadPending = false;
    private ExpectAnim showAnim, hideAnim;
    private KeyboardHelper presenter;
    /**
     * Last height reported by onKeyboardShown, in pixels. The list is shifted up by this amount
     * when the keyboard opens or the scroll is locked, and shifted back on close or unlock.
     */
    private int keyboardHeight = 0;
    /**
     * Time of the last keyboard close in ms, or 0 if the keyboard has opened since.
     * dispatchListViewOnScroll ignores reaching the bottom for 1000 ms after a close.
     */
    private long keyboardClosedTime = 0;
    public boolean keyboardVisible = false;
    /**
     * While true, onKeyboardClosed leaves the list where it is, and unlockScroll does the shift
     * back instead.
     */
    public boolean scrollLocked = false;
    public boolean loadPending = false;

    public abstract void appendMessage(ChatRoomMessage message);

    public abstract void onLoadFinished(boolean refresh, int historyNum);

    public abstract void onLoadFinishedWithData(boolean refresh, int historyNum, List<ChatRoomMessage> msg_list);

    public abstract void loadHistory(boolean refresh);

    public abstract void onMessagesReceived(List<ChatRoomMessage> messages);

    /**
     * Registered and unregistered through observeMessages. It holds no state and forwards each
     * batch unchanged to the subclass.
     */
    private Observer<List<ChatRoomMessage>> messageObserver = new Observer<List<ChatRoomMessage>>() {
        @Override
        public void onEvent(List<ChatRoomMessage> messages) {
            onMessagesReceived(messages);
        }
    };

    /**
     * Uses account from the arguments, so call it after onViewCreated. The account goes to the
     * adapter's setSelfAccount before the observer is registered, so the first batch already sees
     * it.
     */
    public void startReceivingMessages() {
        if (messageAdapter != null)
            messageAdapter.setSelfAccount(account);
        observeMessages(true);
    }

    public void refreshAdapter() {
        messageAdapter.notifyDataSetChanged();
    }

    /**
     * Moves the content up by keyboardHeight while keeping the same first visible row. With the
     * first child's top at -20 px and a 600 px keyboard, the new offset is -620. Needs
     * onCreateView to have run, because unreadView is used without a null check.
     */
    public void lockScroll() {
        scrollLocked = true;
        if (listView != null) {
            if (listView.getChildCount() > 0) {
                listView.setSelectionFromTop(listView.getFirstVisiblePosition(), -keyboardHeight + listView.getChildAt(0).getTop());
            }
        }
        if (unreadView.getVisibility() == View.VISIBLE) {
            hideUnreadButton();
        }
    }


    /**
     * Reverses lockScroll: the offset becomes -|top + keyboardHeight|, so a top of -620 with a 600
     * px keyboard goes back to -20. Because of the absolute value the result is never positive.
     */
    public void unlockScroll() {
        scrollLocked = false;
        if (listView != null) {
            if (listView.getChildCount() > 0) {
                listView.setSelectionFromTop(listView.getFirstVisiblePosition(), -Math.abs(listView.getChildAt(0).getTop() + keyboardHeight));
            }
        }
        if (unreadPending) {
            showUnreadButton();
        }
    }

    /**
     * Stores the new height and clears keyboardClosedTime, then applies the same upward shift as
     * lockScroll. The unread button is hidden while the keyboard is up.
     */
    @Override
    public void onKeyboardShown(int keyboardHeight) {
        this.keyboardHeight = keyboardHeight;
        keyboardClosedTime = 0;
        keyboardVisible = true;
        if (listView != null) {
            if (listView.getChildCount() > 0) {
                listView.setSelectionFromTop(listView.getFirstVisiblePosition(), -keyboardHeight + listView.getChildAt(0).getTop());
            }
        }
        if (unreadView.getVisibility() == View.VISIBLE) {
            hideUnreadButton();
        }
    }

    /**
     * Records the close time even when the scroll is locked, so the 1000 ms grace in
     * dispatchListViewOnScroll always counts from the latest close. The shift back and the pending
     * unread button follow only when the scroll is unlocked.
     */
    @Override
    public void onKeyboardClosed() {
        keyboardVisible = false;
        keyboardClosedTime = System.currentTimeMillis();
        if (scrollLocked) return;
        if (listView != null) {
            if (listView.getChildCount() > 0) {
                listView.setSelectionFromTop(listView.getFirstVisiblePosition(), -Math.abs(listView.getChildAt(0).getTop() + keyboardHeight));
            }
        }
        if (unreadPending) {
            showUnreadButton();
        }
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // Inflated with no parent, so no container supplies layout parameters for the root view.
        rootView = inflater.inflate(R.layout.fragment_ali_live_chat, null);
        View topShader = rootView.findViewById(R.id.falc_shader_top);
        View bottomShader = rootView.findViewById(R.id.falc_shader_bottom);
        ShaderDrawable top = new ShaderDrawable(Color.parseColor("#0715213C"), Color.TRANSPARENT, 0);
        ShaderDrawable bottom = new ShaderDrawable(Color.TRANSPARENT, Color.parseColor("#0715213C"), 0);
        topShader.setBackground(top);
        bottomShader.setBackground(bottom);
        unreadView = (TextView) rootView.findViewById(R.id.falc_tv_has_unread);
        RoundCornerDrawable unreadBackground = new RoundCornerDrawable(Color.parseColor("#E6FFFFFF"));
        unreadBackground.setStrokeColor(Color.parseColor("#1F15213C"));
        unreadBackground.setStrokeWidth(CommonUtils.dpToPx(1));
        unreadView.setBackgroundDrawable(unreadBackground);
        unreadView.setOnClickListener(new View.OnClickListener() {
            @Override
            @SensorsDataInstrumented
            public void onClick(View v) {
                // Jumps to the last adapter row. The button itself hides later, when
                // dispatchListViewOnScroll sees the last message on screen.
                listView.setSelection(messageAdapter.getCount() - 1);
                SensorsDataAutoTrackHelper.trackViewOnClick(v);
            }
        });
        emptyView = rootView.findViewById(R.id.emptyview);
        initListView();
        refreshLayout.setRefreshHeader(new PullDownLoadeHeader(inflater.getContext()));
        // Any touch on the list hides the soft keyboard. Returning false leaves the event to the
        // list, so it still scrolls.
        listView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
                imm.hideSoftInputFromWindow(v.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
                return false;
            }
        });
        // The adapter exists only from this point on, and refreshData tests it to tell whether the
        // view has been created.
        messageAdapter = new LiveChatAdapter();
        listView.setAdapter(messageAdapter);
        // The helper reports keyboard changes to onKeyboardShown and onKeyboardClosed until
        // onDestroy releases it.
        presenter = new KeyboardHelper(activity);
        presenter.setKeyboardListener(this);
        return rootView;
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Calls the parent's onDataDone directly rather than this class's override, which would
        // dereference messages before it is created below.
        super.onDataDone(new Message());
        Bundle data = this.getArguments();
        roomId = data.getString("roomId");
        account = data.getString("account");
        startTime = data.getLong("startTime");
        messages = new ArrayList<>();
        // Load mode 1 is set only when the current header is a JdxkRefreshHeader.
        if (refreshLayout.getRefreshHeader() != null && refreshLayout.getRefreshHeader() instanceof JdxkRefreshHeader) {
            ((JdxkRefreshHeader) refreshLayout.getRefreshHeader()).setLoadMode(1);
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Unregisters the observer even if startReceivingMessages was never called.
        observeMessages(false);
        presenter.release();
    }

    private void observeMessages(boolean register) {
        NIMClient.getService(ChatRoomServiceObserver.class).observeReceiveMessage(messageObserver, register);
    }

    @Override
    public void onLoadSuccess(Message msg) {
        super.onLoadSuccess(msg);
        // Counts the rows before the new list is applied, so the view can stay near the row that
        // was on top. With 20 rows before and 35 after, position 35 - 20 + 1 = 16 is placed 56 dp
        // from the top. The empty view is only ever hidden here, never shown.
        int frontMsgCount = messageAdapter.getCount();
        messageAdapter.setMessages(messages);
        listView.setSelectionFromTop(messageAdapter.getCount() - frontMsgCount + 1, CommonUtils.dpToPx(56));
        if (messages.size() > 0) {
            emptyView.setVisibility(View.GONE);
        }
    }

    /**
     * Called when loading is complete: pull-to-refresh is switched off, and the empty view shows
     * only when messages is empty.
     */
    @Override
    public void onDataDone(Message msg) {
        super.onDataDone(msg);
        refreshLayout.setEnableRefresh(false);
        messageAdapter.setMessages(messages);
        if (messages.size() > 0) {
            emptyView.setVisibility(View.GONE);
        } else {
            emptyView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Returns early while a show animation is running or the button is already visible, so
     * repeated calls never stack animations. The view becomes visible when the slide back to its
     * laid-out position starts.
     */
    public void showUnreadButton() {
        if ((EmptyUtils.isNotEmpty(showAnim) && showAnim.isPlaying()) || unreadView.getVisibility() == View.VISIBLE) {
            return;
        }
        showAnim = new ExpectAnim()
                .expect(unreadView)
                .toBe(Expectations.atItsOriginalPosition())
                .toAnimation()
                .setDuration(300)
                .addStartListener(new AnimationStartListener() {
                    @Override
                    public void onAnimationStarted(ExpectAnim expectAnim) {
                        unreadView.setVisibility(View.VISIBLE);
                    }
                })
                .start();
    }

    /**
     * Only a running hide animation blocks a new one, so a call on an already hidden button still
     * starts the slide below the content view. Visibility becomes GONE when the slide ends.
     */
    public void hideUnreadButton() {
        if (EmptyUtils.isNotEmpty(hideAnim) && hideAnim.isPlaying()) return;
        hideAnim = new ExpectAnim()
                .expect(unreadView)
                .toBe(Expectations.belowOf(activity.findViewById(android.R.id.content)))
                .toAnimation()
                .setDuration(300)
                .addEndListener(new AnimationEndListener() {
                    @Override
                    public void onAnimationEnd(ExpectAnim expectAnim) {
                        unreadView.setVisibility(View.GONE);
                    }
                })
                .start();
    }

    /**
     * Starts history loading without a pull: once row 0 sits exactly at the top, and refresh is
     * enabled and not already running, autoRefresh(0) fires. refreshLayout must be a
     * CustomRefreshLayout for the cast.
     */
    @Override
    public synchronized void dispatchListViewOnScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
        super.dispatchListViewOnScroll(view, firstVisibleItem, visibleItemCount, totalItemCount);
        View topView = view.getChildAt(0);
        if (firstVisibleItem == 0 && EmptyUtils.isNotEmpty(topView) && topView.getTop() == 0 && EmptyUtils.isNotEmpty(refreshLayout)
                && ((CustomRefreshLayout) refreshLayout).isRefreshEnabled()
                && refreshLayout.getState() != com.scwang.smartrefresh.layout.constant.RefreshState.Refreshing) {
            refreshLayout.autoRefresh(0);
        }
        // Treats the last message being on screen as read, unless the keyboard is up or closed
        // less than 1000 ms ago. With 10 messages the last visible position must reach 9; with
        // none the bound is -1.
        if (messages != null && listView.getLastVisiblePosition() >= messages.size() - 1 && !keyboardVisible &&
                (keyboardClosedTime == 0 || System.currentTimeMillis() - keyboardClosedTime > 1000)) {
            hideUnreadButton();
            unreadPending = false;
        }
    }

    @Override
    protected void refreshData() {
        // Before onCreateView the adapter is null. In that case no history loads; instead the host
        // activity, if it is an AliLiveActivity, is asked to log in.
        super.refreshData();
        if (messageAdapter != null)
            loadHistory(false);
        else if (getActivity() instanceof AliLiveActivity)
            ((AliLiveActivity) getActivity()).login();
    }

    public void setChatController(ChatMessageListener chatController) {
        this.chatController = chatController;
    }
}
