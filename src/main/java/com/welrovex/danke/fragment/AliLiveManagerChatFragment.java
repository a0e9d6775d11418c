/*
 * Shows live chatroom messages in the base fragment's shared list, but only those whose remote
 * extension has showInSpeaker equal to 1. Live messages are appended at the end. History pages
 * from chatController are inserted at the top until a message older than startTime appears.
 * loadPending and unreadPending come from the base class. Load results go to the base handler as
 * codes 101, 105 or 102.
 */
package com.welrovex.danke.fragment;

import android.view.View;

import com.netease.nimlib.sdk.chatroom.model.ChatRoomMessage;

import java.util.List;

/**
 * 聊天的fragment实现，只显示showInSpeaker标记的发言
 *
 * @see BaseAliLiveChatFragment
 */
public class AliLiveManagerChatFragment extends BaseAliLiveChatFragment {

  @Override
  public void appendMessage(
      ChatRoomMessage message) {
    // 只追加需要展示的消息
    if(isShownInSpeaker(message)){
      messages.add(message);
      messageAdapter.setMessages(messages);
      unreadPending = false;
      listView.setSelection(messages.size()+1);
      if (emptyView.getVisibility() == View.VISIBLE) {
        emptyView.setVisibility(View.GONE);
      }
    }
  }

  @Override
  public void onMessagesReceived(List<ChatRoomMessage> newMessages) {
    // This is computed before adding, so it reflects whether the last row was visible before these
    // arrivals.
    boolean isBottom = listView.getLastVisiblePosition() == messages.size() - 1;
    boolean hasPeeker = false;
    int newSize = 0;
    for (ChatRoomMessage newMessage : newMessages) {
      if(isShownInSpeaker(newMessage)){
        // Only messages strictly newer than the current last one are appended. Equal or older
        // times are ignored.
        if (messages.size() <= 0 || newMessage.getTime() > messages.get(messages.size() - 1)
            .getTime()) {
          messages.add(newMessage);
          newSize++;
          if (!account.equals(newMessage.getFromAccount())) {
            hasPeeker = true;
          }
        }
      }
    }
    messageAdapter.setMessages(messages);
    // Unlike the unfiltered chat, the list only scrolls when at least one message passed the
    // filter.
    if (isBottom && newSize > 0) {
      listView.setSelection(messageAdapter.getCount());
    } else if (hasPeeker && newSize > 0) {
      if (!keyboardVisible) {
        showUnreadButton();
      }
      unreadPending = true;
    }
  }

  /** 返回消息扩展字段showInSpeaker是否为1 */
  private boolean isShownInSpeaker(ChatRoomMessage message){
    // The value must be an Integer. A Long or a String "1" in the extension fails the check.
    return message.getRemoteExtension()!=null
        &&message.getRemoteExtension().get("showInSpeaker")!=null
        && message.getRemoteExtension().get("showInSpeaker") instanceof Integer
        && (Integer)message.getRemoteExtension().get("showInSpeaker")==1;
  }

  @Override
  public void loadHistory(boolean fromTop) {
    if (loadPending) {
      //一次只能拉一次历史
      return;
    }
    chatController.loadMsgHistory(fromTop, 0);
  }

  @Override
  public void onLoadFinishedWithData(final boolean fromTop, int status,
      List<ChatRoomMessage> data) {
    int newSize = 0;
    boolean stopTry = false;
    for (ChatRoomMessage message : data) {
      // Messages older than startTime end paging. Accepted messages are prepended, so a
      // newest-first batch keeps the list oldest-first.
      if (message.getTime() < startTime) {
        stopTry = true;
        break;
      }
      if(isShownInSpeaker(message)){
        messages.add(0, message);
        newSize++;
      }
    }
    loadPending = false;
    // If a non-empty page has no showInSpeaker message and no cutoff, another page is fetched.
    // Otherwise 101 is sent when more may follow, and 105 when the page was empty or cut off.
    if (data.size()>0 && newSize <= 0 && !stopTry) {
      handler.post(new Runnable() {
        @Override
        public void run() {
          loadHistory(fromTop);
        }
      });
    } else if (!(data.size() == 0 || stopTry)) {
      handler.sendEmptyMessage(101);
    } else {
      handler.sendEmptyMessage(105);
    }
    // Delayed by 50 ms so the list moves to the last row after the adapter has refreshed.
    if (fromTop) {
      handler.postDelayed(new Runnable() {
        @Override
        public void run() {
          listView.setSelection(messages.size()-1);
        }
      }, 50);
    }
  }

  @Override
  public void onLoadFinished(boolean fromTop, int status) {
    // A load that ends without data releases the guard and reports 102.
    loadPending = false;
    handler.sendEmptyMessage(102);
  }
}
