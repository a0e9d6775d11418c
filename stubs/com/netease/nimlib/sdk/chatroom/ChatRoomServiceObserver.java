// Stand-in for the NetEase NIM SDK's ChatRoomServiceObserver (com.netease.nimlib.sdk.chatroom, no
// usable build served): own code, written from the project's callers. Observers register and
// unregister; they hear, on the main thread, each message that this process's rooms keep.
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

    /** Hands the messages a room delivers to every observer registered; on the main thread. */
    void deliver(List<ChatRoomMessage> messages) {
        // Hears the client's own sends too, unlike the NIM SDK, whose receive observers get only
        // other members' messages.
        for (Observer<List<ChatRoomMessage>> observer : messageObservers) {
            observer.onEvent(messages);
        }
    }
}
