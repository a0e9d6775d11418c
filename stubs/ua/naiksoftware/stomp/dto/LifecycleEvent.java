// Stand-in for the STOMP client (ua.naiksoftware.stomp, not served by a registry): own code, written
// from the project's callers; it speaks STOMP over its own small WebSocket client.
package ua.naiksoftware.stomp.dto;

public class LifecycleEvent {
    public enum Type {
        /**
         * This stub's client never emits FAILED_SERVER_HEARTBEAT, since it negotiates heart-beat
         * 0,0.
         */
        OPENED, CLOSED, ERROR, FAILED_SERVER_HEARTBEAT
    }

    private final Type type;
    private final Exception exception;

    public LifecycleEvent(Type type) {
        this(type, null);
    }

    public LifecycleEvent(Type type, Exception exception) {
        this.type = type;
        this.exception = exception;
    }

    public Type getType() {
        return type;
    }

    public Exception getException() {
        return exception;
    }
}
