package app.mqtt;

import morpheus.mqtt.MessageException;

import org.eclipse.paho.client.mqttv3.MqttException;

/**
 * A failed MQTT call of MqttConnection, with Paho's reason code.
 */
public class ConnectionException extends MessageException {
    private final int reasonCode;

    public ConnectionException(MqttException cause) {
        super(cause.getMessage(), cause);
        reasonCode = cause.getReasonCode();
    }

    public int getReasonCode() {
        return reasonCode;
    }
}
