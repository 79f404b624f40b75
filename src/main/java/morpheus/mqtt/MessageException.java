/*
 * Adds no fields or behaviour to MessageIdException, and each constructor passes its arguments
 * unchanged to the matching parent constructor.
 */
package morpheus.mqtt;

public class MessageException extends MessageIdException {

    public MessageException() {
        super();
    }

    public MessageException(long msgId, Object[] inserts) {
        super(msgId, inserts);
    }

    public MessageException(long msgId, Object[] inserts, Throwable cause) {
        super(msgId, inserts, cause);
    }

    public MessageException(String message, Throwable cause) {
        super(message, cause);
    }
}
