// Stand-in for the STOMP client (ua.naiksoftware.stomp, not served by a registry): own code, written
// from the project's callers; it speaks STOMP over its own small WebSocket client.
package ua.naiksoftware.stomp.dto;

public class StompHeader {
    private final String key;
    private final String value;

    public StompHeader(String key, String value) {
        this.key = key;
        this.value = value;
    }

    public String getKey() {
        return key;
    }

    public String getValue() {
        return value;
    }
}
