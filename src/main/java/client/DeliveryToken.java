package client;

/**
 * The message id of a delivered UPNS publish.
 */
public class DeliveryToken {
    private final int messageId;

    public DeliveryToken(int messageId) {
        this.messageId = messageId;
    }

    public int getMessageId() {
        return messageId;
    }
}
