/*
 * Pages through a live room's chat history on the server, 100 messages per request. The first
 * request starts at startTime, and later ones continue from the newest timestamp seen so far. Each
 * response drops notifications and tips and stops at the first message older than startTime. If a
 * page has nothing to show, the fragment retries by itself. The outcome is then signalled with a
 * handler code. The onLoadSuccess and onDataDone overrides push the accumulated list into the
 * adapter and toggle the empty view.
 */
package com.welrovex.danke.fragment;

import android.content.Context;
import android.os.Bundle;
import android.os.Message;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;

import com.welrovex.danke.R;
import com.welrovex.danke.adapter.ChatMessageAdapter;
import com.welrovex.danke.base.BaseLoadListFragment;
import com.welrovex.danke.manager.RequestApi;
import com.welrovex.danke.net.BaseRequest;
import com.welrovex.danke.net.BaseRequestData;
import com.welrovex.danke.net.BaseResponse;
import com.welrovex.danke.net.data.ChatroomMessageData;
import com.welrovex.danke.net.data.ChatroomMessageData.ChatroomMessageResponse;
import com.welrovex.danke.net.data.ChatroomMessageData.ChatroomMessageResponse.ChatroomMessage;
import com.welrovex.danke.widget.refreshHeader.JdxkRefreshHeader;

import java.util.ArrayList;

public class AliLiveChatHistoryFragment extends BaseLoadListFragment {

  /**
   * Accumulates displayable messages in the order the server returns them, across all pages.
   */
  private ArrayList<ChatroomMessage> messages;
  private ChatMessageAdapter chatMessageAdapter;
  private View emptyView;
  private long liveId;
  private int index;
  private String account;
  /**
   * This is the lower time bound. It is the first request's timestamp, and any message older than
   * it ends paging.
   */
  private long startTime;
  private ChatroomMessageData requestData;
  /**
   * Guards against overlapping requests. It is set before a request is sent and cleared at the end
   * of its response handler.
   */
  private boolean loading = false;
  /**
   * Holds the newest message seen by timestamp, including filtered ones, and is used as the cursor
   * for the next request.
   */
  private ChatroomMessage lastMessage;
  @Nullable
  @Override
  public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container,
      @Nullable Bundle savedInstanceState) {
    rootView = inflater.inflate(R.layout.fragment_ali_live_chat, null);
    emptyView = rootView.findViewById(R.id.emptyview);
    initListView();
    refreshLayout.setEnableLoadMore(false);
    setLoadingView();
    // Touching the list hides the soft keyboard. Returning false leaves scrolling and clicks to
    // the list.
    listView.setOnTouchListener(new View.OnTouchListener() {
      @Override
      public boolean onTouch(View v, MotionEvent event) {
        InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(
            Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(v.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
        return false;
      }
    });
    return rootView;
  }

  @Override
  public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
    super.onViewCreated(view, savedInstanceState);
    // The fragment needs arguments. A missing long or int key reads as 0 and a missing account
    // reads as null.
    Bundle arguments = getArguments();
    liveId = arguments.getLong("liveId");
    index = arguments.getInt("index");
    account = arguments.getString("account");
    startTime = arguments.getLong("startTime");
    messages = new ArrayList<>();
    requestData = new ChatroomMessageData();
    requestData.count = 100;
    requestData.index = index;
    requestData.liveId = liveId;

    if (refreshLayout.getRefreshHeader() != null && refreshLayout.getRefreshHeader()
        instanceof JdxkRefreshHeader) {
      ((JdxkRefreshHeader) refreshLayout.getRefreshHeader()).setLoadMode(1);
    }

    chatMessageAdapter = new ChatMessageAdapter();
    chatMessageAdapter.setAccount(account);
    listView.setAdapter(chatMessageAdapter);
    // The first page is requested as soon as the view exists.
    loadHistory();
  }

  /**
   * Keeps the message with the larger timestamp. On a tie, the message already stored stays.
   */
  private void updateLastMessage(ChatroomMessage message) {
    if (lastMessage == null || message.msgTimestamp > lastMessage.msgTimestamp) {
      lastMessage = message;
    }
  }

  @Override
  public void onLoadMore() {
    super.onLoadMore();
    loadHistory();
  }

  private void loadHistory() {
    if (loading) {
      //一次只能拉一次历史
      return;
    }
    loading = true;
    // For example, with startTime 1000 and a previous page whose newest message was at 1500, this
    // request asks from 1500.
    long time = startTime;
    if (lastMessage != null) {
      time = lastMessage.msgTimestamp;
    }
    requestData.timestamp = time;
    addRequest(RequestApi.getInstance().getChatroomMessages(requestData,
        new BaseRequest.BaseResponseListener<ChatroomMessageResponse>() {
          @Override
          public void onResponse(BaseRequestData basedata, int errorCode, String errorMessage,
              BaseResponse<ChatroomMessageResponse> retdata) {
            if (errorCode == 0 && retdata != null && retdata.data != null
                && retdata.data.messages != null) {
              boolean stopTry = false;
              int newSize = 0;
              for (ChatroomMessage message : retdata.data.messages) {
                // The first message older than startTime ends this page and stops further paging.
                if (message.msgTimestamp < startTime) {
                  stopTry = true;
                  break;
                }
                if (!"NOTIFICATION".equals(message.msgType) && !"TIP".equals(message.msgType)) {
                  messages.add(message);
                  newSize++;
                }
                // This runs for filtered messages too, so a page made only of tips still moves the
                // cursor forward before the automatic retry below.
                updateLastMessage(message);
              }
              // An all-filtered page reruns the request. A normal page advances nextPage and sends
              // 101. An empty page, or one that hit the cutoff, sends 105.
              if (retdata.data.messages.length > 0 && newSize <= 0 && !stopTry) {
                handler.post(new Runnable() {
                  @Override
                  public void run() {
                    loadHistory();
                  }
                });
              } else if (!(retdata.data.messages.length == 0 || stopTry)) {
                nextPage++;
                handler.sendEmptyMessage(101);
              } else {
                handler.sendEmptyMessage(105);
              }
            } else {
              // An error code or a missing body, data or message array is reported as 102.
              handler.sendEmptyMessage(102);
            }
            // The flag is cleared last. A retry posted above that runs after this callback returns
            // can therefore pass the guard.
            loading = false;
          }
        }));
  }

  @Override
  public void onLoadSuccess(Message msg) {
    super.onLoadSuccess(msg);
    // This only hides the empty view. It is never shown here.
    chatMessageAdapter.setMessages(messages);
    if (messages.size()>0) {
      emptyView.setVisibility(View.GONE);
    }
  }

  @Override
  public void onDataDone(Message msg) {
    super.onDataDone(msg);
    // Load-more is turned off. The empty view is shown only when no message was kept.
    refreshLayout.setEnableLoadMore(false);
    chatMessageAdapter.setMessages(messages);
    if (messages.size() > 0) {
      emptyView.setVisibility(View.GONE);
    } else {
      emptyView.setVisibility(View.VISIBLE);
    }
  }
}
