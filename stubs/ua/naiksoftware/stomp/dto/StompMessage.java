// Stand-in for the STOMP client (ua.naiksoftware.stomp, not served by a registry): own code, written
// from the project's callers; it speaks STOMP over its own small WebSocket client.
package ua.naiksoftware.stomp.dto;

import java.util.Map;

/** A received STOMP frame: command, headers and body. */
public class StompMessage {
    private final String command;
    private final Map<String, String> headers;
    private final String payload;

    /**
     * This stub takes headers as a Map, where the library takes a List<StompHeader>.
     */
    public StompMessage(String command, Map<String, String> headers, String payload) {
        this.command = command;
        this.headers = headers;
        this.payload = payload;
    }

    public String getCommand() {
        return command;
    }

    public String findHeader(String key) {
        return headers.get(key);
    }

    public String getPayload() {
        return payload;
    }
}
