// Stand-in for the NetEase NIM SDK's ChatRoomServiceObserver (com.netease.nimlib.sdk.chatroom, no
// usable build served): own code, written from the project's callers. Observers register and
// unregister; with no IM server no message arrives for them.
package com.netease.nimlib.sdk.chatroom;

import com.netease.nimlib.sdk.Observer;
import com.netease.nimlib.sdk.chatroom.model.ChatRoomMessage;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class ChatRoomServiceObserver {
    private final List<Observer<List<ChatRoomMessage>>> messageObservers =
            new CopyOnWriteArrayList<>();

    public void observeReceiveMessage(Observer<List<ChatRoomMessage>> observer, boolean register) {
        if (register) {
            if (!messageObservers.contains(observer)) {
                messageObservers.add(observer);
            }
        } else {
            messageObservers.remove(observer);
        }
    }
}
