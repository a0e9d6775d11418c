/*
 * Shows live chatroom messages from the chat SDK in the list inherited from the base fragment,
 * keeping only messages that are neither notifications nor tips. Live messages are appended at the
 * end. History pages fetched through chatController are inserted at the top until a message older
 * than startTime appears. loadPending, unreadPending and the shared messages list are fields of
 * the base class. Load results are reported to the base handler with codes 101, 105 or 102.
 */
package com.welrovex.danke.fragment;

import android.view.View;

import com.netease.nimlib.sdk.chatroom.model.ChatRoomMessage;
import com.netease.nimlib.sdk.msg.constant.MsgTypeEnum;

import java.util.List;

/**
 * @see BaseAliLiveChatFragment
 */
public class AliLiveChatFragment extends BaseAliLiveChatFragment {

  @Override
  public void appendMessage(
      ChatRoomMessage message) {
    messages.add(message);
    messageAdapter.setMessages(messages);
    // The message was appended locally and the list jumps to its end, so nothing unread is waiting
    // below.
    unreadPending = false;
    listView.setSelection(messages.size()+1);
    if (emptyView.getVisibility() == View.VISIBLE) {
      emptyView.setVisibility(View.GONE);
    }
  }

  @Override
  public void onMessagesReceived(List<ChatRoomMessage> newMessages) {
    // This is computed before anything is added, so it tells whether the user was already on the
    // last row. For example, with 10 messages and last visible position 9, it is true.
    boolean isBottom = listView.getLastVisiblePosition() == messages.size() - 1;
    boolean hasPeeker = false;
    int newSize = 0;
    for (ChatRoomMessage newMessage : newMessages) {
      if (newMessage.getMsgType() != MsgTypeEnum.notification && newMessage.getMsgType()
          != MsgTypeEnum.tip) {
        // A message is appended only if it is strictly newer than the current last one, so repeats
        // and messages with an equal or older time are dropped.
        if (messages.size() <= 0 || newMessage.getTime() > messages.get(messages.size() - 1)
            .getTime()) {
          messages.add(newMessage);
          newSize++;
          // The unread prompt is only wanted for messages from other accounts that were actually
          // appended.
          if (!account.equals(newMessage.getFromAccount())) {
            hasPeeker = true;
          }
        }
      }
      // This runs for every received message, including notifications and tips that were filtered
      // out.
      chatController.checkFirstMessage(newMessage);
    }
    messageAdapter.setMessages(messages);
    // A user who was at the bottom follows the new rows. Otherwise the unread state is set, but
    // the button is only shown while the keyboard is hidden.
    if (isBottom) {
      listView.setSelection(messageAdapter.getCount());
    } else if (hasPeeker && newSize > 0) {
      if (!keyboardVisible) {
        showUnreadButton();
      }
      unreadPending = true;
    }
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
      // Paging stops at the first message older than startTime. Accepted messages go to index 0,
      // so a batch ordered newest-first ends up oldest-first above the existing rows.
      if (message.getTime() < startTime) {
        stopTry = true;
        break;
      }
      if (message.getMsgType() != MsgTypeEnum.notification && message.getMsgType()
          != MsgTypeEnum.tip) {
        messages.add(0, message);
        newSize++;
      }
      chatController.checkFirstMessage(message);
    }
    loadPending = false;
    // Suppose a non-empty page held only notifications and tips and passed the cutoff, for example
    // 20 tips. Then another page is requested through the handler. A page with displayable rows
    // and no cutoff sends 101. An empty page, or one that hit the cutoff, sends 105.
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
    // The 50 ms delay lets the adapter update before the list is moved to the last row.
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
    // This is the load callback that carries no data: the guard is released and 102 is reported.
    loadPending = false;
    handler.sendEmptyMessage(102);
  }
}
