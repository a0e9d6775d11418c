/*
 * Chat room callbacks to check the first message and to load message history.
 */
package com.welrovex.danke.callback;

import com.netease.nimlib.sdk.chatroom.model.ChatRoomMessage;

public interface ChatMessageListener {
    void checkFirstMessage(ChatRoomMessage message);

    void loadMsgHistory(boolean scrollToEnd, int firstVisibleItem);
}
