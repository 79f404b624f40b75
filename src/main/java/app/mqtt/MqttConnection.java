/*
 * Wraps one Paho MqttAsyncClient so that callers get blocking connect, subscribe and disconnect
 * calls, and see ConnectionException where Paho throws MqttException. setCallback turns Paho's
 * callbacks into MessageCallback calls carrying PushTopic, PushMessage and DeliveryToken. It also
 * records the id and QoS of each arriving message, which pubAck later hands back to Paho.
 * sendNotifyAll reports a successful ping through the stored callback, so setCallback must run
 * first for pingResponse to reach anyone. disconnect closes the client after disconnecting,
 * including when it finds the client already disconnected.
 */
package app.mqtt;

import app.persistence.ClientPersistence;
import client.DeliveryToken;
import client.MessageCallback;
import client.PushMessage;
import client.PushTopic;

import org.eclipse.paho.client.mqttv3.IMqttActionListener;
import org.eclipse.paho.client.mqttv3.IMqttDeliveryToken;
import org.eclipse.paho.client.mqttv3.IMqttToken;
import org.eclipse.paho.client.mqttv3.MqttAsyncClient;
import org.eclipse.paho.client.mqttv3.MqttCallback;
import org.eclipse.paho.client.mqttv3.MqttException;
import org.eclipse.paho.client.mqttv3.MqttMessage;

/**
 * A UPNS connection: Paho's MQTT client for one broker URI and client id. With manual acks a
 * message is acknowledged only by pubAck, which acknowledges the last one that arrived.
 */
public class MqttConnection {
    /**
     * Created once in the constructor; every operation here goes through it, and disconnect closes
     * it.
     */
    private final MqttAsyncClient client;
    /**
     * Kept so that the ping listener in sendNotifyAll can report to it; while it is null, ping
     * answers are dropped.
     */
    private MessageCallback callback;
    /**
     * Id and QoS of the latest message seen by messageArrived; pubAck passes exactly these to
     * Paho, so a second arrival before pubAck replaces the first one's values.
     */
    private int lastMessageId;
    private int lastQos;

    public MqttConnection(String uri, String clientId, ClientPersistence persistence) throws ConnectionException {
        // Defaults to automatic acknowledgement, so Paho acks each message itself once
        // messageArrived returns.
        this(uri, clientId, persistence, false);
    }

    public MqttConnection(String uri, String clientId, ClientPersistence persistence, boolean manualAck) throws ConnectionException {
        try {
            // A failure here is rethrown as ConnectionException, so no object exists with the
            // final client field unset.
            client = new MqttAsyncClient(uri, clientId, persistence);
        } catch (MqttException e) {
            throw new ConnectionException(e);
        }
        // With true, Paho holds back the acknowledgement of QoS 1 and 2 messages until
        // messageArrivedComplete is called, which here only pubAck does.
        client.setManualAcks(manualAck);
    }

    public void setCallback(final MessageCallback messageCallback) {
        callback = messageCallback;
        client.setCallback(new MqttCallback() {
            @Override
            public void connectionLost(Throwable cause) {
                messageCallback.connectionLost(cause);
            }

            @Override
            public void messageArrived(String topic, MqttMessage message) {
                // Recorded before the callback runs, so that a pubAck issued from inside
                // messageArrived acknowledges this message.
                lastMessageId = message.getId();
                lastQos = message.getQos();
                messageCallback.messageArrived(new PushTopic(topic), new PushMessage(message.getPayload()));
            }

            @Override
            public void deliveryComplete(IMqttDeliveryToken token) {
                messageCallback.deliveryComplete(new DeliveryToken(token.getMessageId()));
            }
        });
    }

    public void connect(MqttConnectOptions options) throws ConnectionException {
        try {
            // waitForCompletion blocks until the broker answers or the attempt fails; a failure
            // surfaces as MqttException here.
            client.connect(options).waitForCompletion();
        } catch (MqttException e) {
            throw new ConnectionException(e);
        }
    }

    public boolean isConnected() {
        return client.isConnected();
    }

    public void subscribe(String topic, int qos) throws ConnectionException {
        try {
            // Returns only after the broker has confirmed the subscription.
            client.subscribe(topic, qos).waitForCompletion();
        } catch (MqttException e) {
            throw new ConnectionException(e);
        }
    }

    public void disconnect(final int quiesceTimeout) throws ConnectionException {
        try {
            // close runs only after disconnect has completed.
            client.disconnect(quiesceTimeout).waitForCompletion();
            client.close();
        } catch (MqttException e) {
            // The client still holds its resources when it is already disconnected, so it is
            // closed and the call returns normally.
            if (e.getReasonCode() == MqttException.REASON_CODE_CLIENT_ALREADY_DISCONNECTED) {
                try {
                    client.close();
                } catch (MqttException closeFailed) {
                    throw new ConnectionException(closeFailed);
                }
                return;
            }
            // Every other reason except a disconnect refused on the callback thread is passed on
            // as a failure.
            if (e.getReasonCode() != MqttException.REASON_CODE_CLIENT_DISCONNECT_PROHIBITED) {
                throw new ConnectionException(e);
            }
            // asked from this connection's own message callback (a system message), which Paho's
            // disconnect would wait for: it runs once the callback has returned
            new Thread(new Runnable() {
                @Override
                public void run() {
                    try {
                        // The caller has already returned by the time this runs, so a normal
                        // return from disconnect does not mean the client is closed yet.
                        client.disconnect(quiesceTimeout).waitForCompletion();
                        client.close();
                    } catch (MqttException ignored) {
                        // the broker has gone already
                    }
                }
            }).start();
        }
    }

    public void pubAck(String pushSeqId) throws ConnectionException {
        try {
            // Acknowledges whichever message messageArrived recorded last; before any arrival both
            // values are still 0.
            client.messageArrivedComplete(lastMessageId, lastQos);
        } catch (MqttException e) {
            throw new ConnectionException(e);
        }
    }

    /**
     * Pings the broker now; the answer is reported as pingResponse.
     */
    public void sendNotifyAll() throws ConnectionException {
        try {
            // Sends a ping at once instead of waiting for the keep-alive timer; Paho calls
            // onSuccess when the broker's answer arrives.
            client.checkPing(null, new IMqttActionListener() {
                @Override
                public void onSuccess(IMqttToken token) {
                    if (callback != null) {
                        callback.pingResponse();
                    }
                }

                @Override
                public void onFailure(IMqttToken token, Throwable exception) {
                }
            });
        } catch (MqttException e) {
            throw new ConnectionException(e);
        }
    }
}
