// Stand-in for the STOMP client (ua.naiksoftware.stomp, not served by a registry): own code, written
// from the project's callers; it speaks STOMP over its own small WebSocket client.
package ua.naiksoftware.stomp;

import java.util.Map;

public final class Stomp {
    /** Which WebSocket library to use; this stand-in always uses its own. */
    public enum ConnectionProvider {
        OKHTTP, JWS
    }

    private Stomp() {
    }

    public static StompClient over(ConnectionProvider provider, String uri, Map<String, String> connectHttpHeaders) {
        return new StompClient(uri, connectHttpHeaders);
    }
}
