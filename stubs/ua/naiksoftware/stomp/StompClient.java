// Stand-in for the STOMP client (ua.naiksoftware.stomp, not served by a registry): own code, written
// from the project's callers; it speaks STOMP over its own small WebSocket client.
package ua.naiksoftware.stomp;

import java.io.IOException;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import io.reactivex.Flowable;
import io.reactivex.functions.Action;
import io.reactivex.functions.Consumer;
import io.reactivex.functions.Predicate;
import io.reactivex.processors.FlowableProcessor;
import io.reactivex.processors.PublishProcessor;
import org.reactivestreams.Subscription;
import ua.naiksoftware.stomp.dto.LifecycleEvent;
import ua.naiksoftware.stomp.dto.StompHeader;
import ua.naiksoftware.stomp.dto.StompMessage;

/**
 * Connects to the address given (WebSocket, then STOMP CONNECT with the headers given) and hands
 * on what it receives: lifecycle events, and MESSAGE frames to the subscribers of their destination.
 */
public class StompClient {
    private final String uri;
    private final Map<String, String> handshakeHeaders;
    private final FlowableProcessor<LifecycleEvent> lifecycle = PublishProcessor.<LifecycleEvent>create().toSerialized();
    private final FlowableProcessor<StompMessage> messages = PublishProcessor.<StompMessage>create().toSerialized();
    /** destination -> subscription id, for the topics someone listens to */
    private final Map<String, String> topics = new HashMap<>();
    private int nextId;
    private volatile WebSocketConnection connection;
    private volatile boolean stompConnected;

    StompClient(String uri, Map<String, String> handshakeHeaders) {
        this.uri = uri;
        this.handshakeHeaders = handshakeHeaders;
    }

    public Flowable<LifecycleEvent> lifecycle() {
        return lifecycle.onBackpressureBuffer();
    }

    public Flowable<StompMessage> topic(final String destination) {
        return messages.filter(new Predicate<StompMessage>() {
            @Override
            public boolean test(StompMessage m) {
                return destination.equals(m.findHeader("destination"));
            }
        }).doOnSubscribe(new Consumer<Subscription>() {
            @Override
            public void accept(Subscription s) {
                addTopic(destination);
            }
        }).doOnCancel(new Action() {
            @Override
            public void run() {
                removeTopic(destination);
            }
        }).onBackpressureBuffer();
    }

    /** Opens the connection on a worker thread; events arrive through lifecycle(). */
    public void connect(final List<StompHeader> headers) {
        if (connection != null) {
            return;
        }
        final WebSocketConnection ws = new WebSocketConnection();
        connection = ws;
        new Thread(new Runnable() {
            @Override
            public void run() {
                runConnection(ws, headers);
            }
        }, "stomp-client").start();
    }

    private void runConnection(WebSocketConnection ws, List<StompHeader> headers) {
        try {
            ws.open(uri, handshakeHeaders);
            lifecycle.onNext(new LifecycleEvent(LifecycleEvent.Type.OPENED));
            Map<String, String> connect = new LinkedHashMap<>();
            connect.put("accept-version", "1.1,1.2");
            connect.put("heart-beat", "0,0");
            if (headers != null) {
                for (StompHeader h : headers) {
                    connect.put(h.getKey(), h.getValue());
                }
            }
            ws.sendText(frame("CONNECT", connect, ""));
            String text;
            while ((text = ws.receive()) != null) {
                for (String part : text.split("\u0000")) {
                    StompMessage m = parse(part);
                    if (m != null) {
                        handle(ws, m);
                    }
                }
            }
        } catch (IOException e) {
            if (connection == ws) {
                lifecycle.onNext(new LifecycleEvent(LifecycleEvent.Type.ERROR, e));
            }
        } finally {
            ws.close();
            stompConnected = false;
            if (connection == ws) {
                connection = null;
            }
            lifecycle.onNext(new LifecycleEvent(LifecycleEvent.Type.CLOSED));
        }
    }

    private void handle(WebSocketConnection ws, StompMessage m) throws IOException {
        if ("CONNECTED".equals(m.getCommand())) {
            stompConnected = true;
            synchronized (topics) {
                for (Map.Entry<String, String> t : topics.entrySet()) {
                    sendSubscribe(ws, t.getKey(), t.getValue());
                }
            }
        } else if ("MESSAGE".equals(m.getCommand())) {
            messages.onNext(m);
        } else if ("ERROR".equals(m.getCommand())) {
            lifecycle.onNext(new LifecycleEvent(LifecycleEvent.Type.ERROR,
                    new IOException("STOMP error: " + m.findHeader("message") + " " + m.getPayload())));
        }
    }

    private void addTopic(String destination) {
        String id;
        synchronized (topics) {
            if (topics.containsKey(destination)) {
                return;
            }
            id = String.valueOf(nextId++);
            topics.put(destination, id);
        }
        WebSocketConnection ws = connection;
        if (ws != null && stompConnected) {
            try {
                sendSubscribe(ws, destination, id);
            } catch (IOException e) {
                lifecycle.onNext(new LifecycleEvent(LifecycleEvent.Type.ERROR, e));
            }
        }
    }

    private void removeTopic(String destination) {
        String id;
        synchronized (topics) {
            id = topics.remove(destination);
        }
        WebSocketConnection ws = connection;
        if (id != null && ws != null && stompConnected) {
            Map<String, String> h = new LinkedHashMap<>();
            h.put("id", id);
            try {
                ws.sendText(frame("UNSUBSCRIBE", h, ""));
            } catch (IOException ignored) {
                // the connection is going away
            }
        }
    }

    private static void sendSubscribe(WebSocketConnection ws, String destination, String id) throws IOException {
        Map<String, String> h = new LinkedHashMap<>();
        h.put("id", id);
        h.put("destination", destination);
        ws.sendText(frame("SUBSCRIBE", h, ""));
    }

    public void disconnect() {
        final WebSocketConnection ws = connection;
        connection = null;
        stompConnected = false;
        if (ws != null) {
            new Thread(new Runnable() {
                @Override
                public void run() {
                    try {
                        ws.sendText(frame("DISCONNECT", new LinkedHashMap<String, String>(), ""));
                    } catch (IOException ignored) {
                        // closing anyway
                    }
                    ws.close();
                }
            }, "stomp-disconnect").start();
        }
    }

    private static String frame(String command, Map<String, String> headers, String body) {
        StringBuilder sb = new StringBuilder(command).append('\n');
        for (Map.Entry<String, String> h : headers.entrySet()) {
            sb.append(h.getKey()).append(':').append(h.getValue()).append('\n');
        }
        return sb.append('\n').append(body).append('\u0000').toString();
    }

    /** Parses one frame; null for a heart-beat (blank) part. */
    private static StompMessage parse(String text) {
        String t = text;
        while (t.startsWith("\n") || t.startsWith("\r\n")) {
            t = t.substring(t.charAt(0) == '\r' ? 2 : 1);
        }
        if (t.isEmpty()) {
            return null;
        }
        int headerEnd = t.indexOf("\n\n");
        String head = headerEnd < 0 ? t : t.substring(0, headerEnd);
        String body = headerEnd < 0 ? "" : t.substring(headerEnd + 2);
        String[] lines = head.split("\r?\n");
        Map<String, String> headers = new HashMap<>();
        for (int i = 1; i < lines.length; i++) {
            int colon = lines[i].indexOf(':');
            if (colon > 0 && !headers.containsKey(lines[i].substring(0, colon))) {
                headers.put(lines[i].substring(0, colon), lines[i].substring(colon + 1));
            }
        }
        return new StompMessage(lines[0].trim(), headers, body);
    }
}
