package client;

/**
 * A message that arrived on a UPNS topic.
 */
public class PushMessage {
    private final byte[] payload;

    public PushMessage(byte[] payload) {
        this.payload = payload;
    }

    public byte[] getPayload() {
        return payload;
    }
}
