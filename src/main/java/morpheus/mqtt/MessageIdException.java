/*
 * Exception that carries a numeric message id, an array of insert values and an optional cause
 * held in its own field. getCause is overridden to return that field, so a cause given here is
 * reported even though it never reaches Exception.
 */
package morpheus.mqtt;

public class MessageIdException extends Exception {
    protected long msgId = 0;
    protected Object[] inserts = null;
    protected Throwable cause = null;

    public MessageIdException() {
    }

    @Override
    public Throwable getCause() {
        return cause;
    }

    public Object[] getInserts() {
        return inserts;
    }

    public long getMsgId() {
        return msgId;
    }

    /**
     * Sets no detail message, so getMessage returns null for exceptions built this way.
     */
    public MessageIdException(long msgId, Object[] inserts) {
        this.msgId = msgId;
        this.inserts = inserts;
    }

    public MessageIdException(long msgId, Object[] inserts, Throwable cause) {
        this.msgId = msgId;
        this.inserts = inserts;
        this.cause = cause;
    }

    public MessageIdException(String message, Throwable cause) {
        super(message);
        this.cause = cause;
    }

}
