// Stand-in for the Getui push SDK (com.igexin.sdk, not served by a registry): own code, written from
// the project's callers. No push service runs, so no client id is issued and no message arrives.
package com.igexin.sdk.message;

/** A pass-through message: its payload bytes. */
public class GTTransmitMessage {
    private final byte[] payload;

    public GTTransmitMessage(byte[] payload) {
        this.payload = payload;
    }

    public byte[] getPayload() {
        return payload;
    }
}
