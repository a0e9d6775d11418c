// Stand-in for the NetEase NIM SDK's ChatRoomService (com.netease.nimlib.sdk.chatroom, no usable
// build served): own code, written from the project's callers. No IM server: the rooms are this
// process's. The account signed in enters a room (made on first entry); a message sent into a room
// it is in is kept there, from that account at the message's time, and delivered to the observers
// registered here (the one client in the room, the sender included); history is pulled from the
// room's kept messages. Answers come through the callback on the main thread.
package com.netease.nimlib.sdk.chatroom;

import android.os.Handler;
import android.os.Looper;

import com.netease.nimlib.sdk.InvocationFuture;
import com.netease.nimlib.sdk.NIMClient;
import com.netease.nimlib.sdk.auth.AuthService;
import com.netease.nimlib.sdk.chatroom.model.ChatRoomMessage;
import com.netease.nimlib.sdk.chatroom.model.EnterChatRoomData;
import com.netease.nimlib.sdk.chatroom.model.EnterChatRoomResultData;
import com.netease.nimlib.sdk.msg.constant.MsgStatusEnum;
import com.netease.nimlib.sdk.msg.constant.MsgTypeEnum;
import com.netease.nimlib.sdk.msg.model.QueryDirectionEnum;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ChatRoomService {
    /** Each room's kept messages, oldest first. */
    private final Map<String, List<ChatRoomMessage>> rooms = new HashMap<>();
    /** For each room entered, the account that entered it. */
    private final Map<String, String> entered = new HashMap<>();

    public InvocationFuture<EnterChatRoomResultData> enterChatRoomEx(EnterChatRoomData data,
            int retryCount) {
        // retryCount is not read here; the NIM SDK uses it to retry entering the room.
        String account = NIMClient.getService(AuthService.class).signedIn();
        if (account == null) {
            return InvocationFuture.failed(InvocationFuture.CODE_FORBIDDEN);
        }
        if (!rooms.containsKey(data.getRoomId())) {
            rooms.put(data.getRoomId(), new ArrayList<ChatRoomMessage>());
        }
        entered.put(data.getRoomId(), account);
        return InvocationFuture.succeeded(new EnterChatRoomResultData());
    }

    public InvocationFuture<Void> sendMessage(final ChatRoomMessage message, boolean resend) {
        String account = NIMClient.getService(AuthService.class).signedIn();
        if (!inRoom(message.getSessionId())) {
            return InvocationFuture.failed(InvocationFuture.CODE_FORBIDDEN);
        }
        final ChatRoomMessage kept = new ChatRoomMessage(message, account);
        List<ChatRoomMessage> room = rooms.get(message.getSessionId());
        // Inserts the copy after the last message no newer than it, keeping the room oldest first
        // and equal times in send order: times 10, 30 plus a new 20 give 10, 20, 30.
        int at = room.size();
        while (at > 0 && room.get(at - 1).getTime() > kept.getTime()) {
            at--;
        }
        room.add(at, kept);
        // Before the callback, which the caller asks for after this returns.
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                message.setStatus(MsgStatusEnum.success);
                NIMClient.getService(ChatRoomServiceObserver.class)
                        .deliver(Collections.singletonList(kept));
            }
        });
        return InvocationFuture.succeeded(null);
    }

    /** The room's messages of the types asked from before startTime, newest first, up to limit. */
    public InvocationFuture<List<ChatRoomMessage>> pullMessageHistoryExType(String roomId,
            long startTime, int limit, QueryDirectionEnum direction, MsgTypeEnum[] msgTypes) {
        if (!inRoom(roomId)) {
            return InvocationFuture.failed(InvocationFuture.CODE_FORBIDDEN);
        }
        // QUERY_OLD, the one direction there is: back in time from startTime.
        List<MsgTypeEnum> types = Arrays.asList(msgTypes);
        List<ChatRoomMessage> room = rooms.get(roomId);
        List<ChatRoomMessage> page = new ArrayList<>();
        // direction is not read here; the NIM SDK also pulls forward in time with QUERY_NEW.
        for (int i = room.size() - 1; i >= 0 && page.size() < limit; i--) {
            ChatRoomMessage message = room.get(i);
            if (message.getTime() < startTime && types.contains(message.getMsgType())) {
                page.add(message);
            }
        }
        return InvocationFuture.succeeded(page);
    }

    private boolean inRoom(String roomId) {
        String account = NIMClient.getService(AuthService.class).signedIn();
        return account != null && account.equals(entered.get(roomId));
    }
}
