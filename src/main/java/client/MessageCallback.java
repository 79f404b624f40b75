/*
 * Events a UPNS client reports; messageArrived has a second form that also passes an upncId.
 */
package client;

/**
 * Events of a UPNS (MQTT) connection.
 */
public interface MessageCallback {
    void connectionLost(Throwable cause);

    void deliveryComplete(DeliveryToken token);

    void pingResponse();

    void messageArrived(PushTopic topic, PushMessage message);

    void messageArrived(PushTopic topic, PushMessage message, String upncId);
}
