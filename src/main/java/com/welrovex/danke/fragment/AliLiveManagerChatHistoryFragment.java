/*
 * Fetches a live room's admin chatroom messages from the server in a single request of up to 100.
 * It keeps only messages whose type is not notification or tip. Each message's JSON body must also
 * carry a nested JSON ext with isAdmin and showInSpeaker both equal to 1. Any successful response
 * ends loading with code 105, and a failure sends 102. The onLoadSuccess and onDataDone overrides
 * then push the kept messages into the adapter and toggle the empty view.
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
import com.welrovex.danke.bean.ChatroomMessageBody;
import com.welrovex.danke.bean.ChatroomMessageBody.ChatroomMessageExt;
import com.welrovex.danke.manager.RequestApi;
import com.welrovex.danke.net.BaseRequest;
import com.welrovex.danke.net.BaseRequestData;
import com.welrovex.danke.net.BaseResponse;
import com.welrovex.danke.net.data.ChatroomMessageData;
import com.welrovex.danke.net.data.ChatroomMessageData.ChatroomMessageResponse;
import com.welrovex.danke.net.data.ChatroomMessageData.ChatroomMessageResponse.ChatroomMessage;
import com.welrovex.danke.widget.refreshHeader.JdxkRefreshHeader;
import com.welrovex.jdxkcompoents.utils.JSONHelper;
import com.google.devtools.build.android.desugar.runtime.ThrowableExtension;

import java.util.ArrayList;

import org.json.JSONObject;

public class AliLiveManagerChatHistoryFragment extends BaseLoadListFragment {

  /**
   * Holds the kept admin messages in the order the response lists them.
   */
  private ArrayList<ChatroomMessage> messages;
  private ChatMessageAdapter messageAdapter;
  private View emptyView;
  private long liveId;
  private int index;
  private String account;
  private long startTime;
  private ChatroomMessageData requestData;
  /**
   * Set while a request is in flight, so a second loadHistory call returns at once.
   */
  private boolean loading = false;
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
    // Touching the list hides the soft keyboard. Returning false keeps normal list scrolling.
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
    // The fragment needs arguments. Missing numeric keys read as 0 and a missing account reads as
    // null.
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

    messageAdapter = new ChatMessageAdapter();
    messageAdapter.setAccount(account);
    listView.setAdapter(messageAdapter);
    // The only automatic request is made here, once the adapter is attached.
    loadHistory();
  }

  /**
   * Keeps the message with the larger timestamp. Ties keep the stored one.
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
    long time = startTime;
    if (lastMessage != null) {
      time = lastMessage.msgTimestamp;
    }
    // The timestamp is sent as -1 whatever startTime or lastMessage hold, so every call sends
    // identical parameters.
    requestData.timestamp = -1;
    addRequest(RequestApi.getInstance().getAdminChatroomMessages(requestData,
        new BaseRequest.BaseResponseListener<ChatroomMessageResponse>() {
          @Override
          public void onResponse(BaseRequestData basedata, int errorCode, String errorMessage,
              BaseResponse<ChatroomMessageResponse> retdata) {
            if (errorCode == 0 && retdata != null && retdata.data != null
                && retdata.data.messages != null) {
              for (ChatroomMessage message : retdata.data.messages) {
                if (!"NOTIFICATION".equals(message.msgType) && !"TIP".equals(message.msgType)) {
                  try {
                    // The body is a JSON string whose ext field is itself a JSON string, so it is
                    // parsed twice. Any parse exception is printed, and only that message is
                    // skipped.
                    ChatroomMessageBody body = JSONHelper.parseObject(
                        new JSONObject(message.body), ChatroomMessageBody.class);
                    // A body without ext, or with an empty ext, is dropped without parsing.
                    if(body.ext!=null && body.ext.length()>0){
                      ChatroomMessageExt ext = JSONHelper.parseObject(new JSONObject(body.ext),
                          ChatroomMessageExt.class);
                      // Both flags must equal 1. A message with showInSpeaker 1 but isAdmin 0 is
                      // not shown.
                      if(ext!=null && ext.isAdmin==1 && ext.showInSpeaker==1){
                        messages.add(message);
                      }
                    }
                  } catch (Exception e) {
                    ThrowableExtension.printStackTrace(e);
                  }
                }
                updateLastMessage(message);
              }
              // Success always sends 105, even for an empty result. onDataDone then shows the
              // empty view if nothing matched.
              handler.sendEmptyMessage(105);
            } else {
              // An error code or a missing body, data or message array is reported as 102.
              handler.sendEmptyMessage(102);
            }
            // The flag is cleared only after the whole response has been processed.
            loading = false;
          }
        }));
  }

  @Override
  public void onLoadSuccess(Message msg) {
    super.onLoadSuccess(msg);
    // Only hides the empty view when there are rows. It never shows it.
    messageAdapter.setMessages(messages);
    if (messages.size()>0) {
      emptyView.setVisibility(View.GONE);
    }
  }

  @Override
  public void onDataDone(Message msg) {
    super.onDataDone(msg);
    // Load-more stays off. The empty view's visibility follows whether any message was kept.
    refreshLayout.setEnableLoadMore(false);
    messageAdapter.setMessages(messages);
    if (messages.size() > 0) {
      emptyView.setVisibility(View.GONE);
    } else {
      emptyView.setVisibility(View.VISIBLE);
    }
  }
}
