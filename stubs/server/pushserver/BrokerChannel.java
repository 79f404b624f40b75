package pushserver;

import java.nio.charset.StandardCharsets;
import java.util.UUID;

import org.eclipse.paho.client.mqttv3.MqttClient;
import org.eclipse.paho.client.mqttv3.MqttConnectOptions;
import org.eclipse.paho.client.mqttv3.MqttException;
import org.eclipse.paho.client.mqttv3.persist.MemoryPersistence;

/**
 * Part of the push server replacement (PushServer): its UPNS delivery, which the real push server
 * does through its own MQTT broker. Each message (or a "#SYSMSG_..." system message) is published
 * with QoS 1 to the device's topic, its PSID, on the broker the devices were told to connect to.
 */
public final class BrokerChannel implements PushServer.Channel {

    private final MqttClient client;

    public BrokerChannel(String host, int port) throws MqttException {
        client = new MqttClient("tcp://" + host + ":" + port, "push-server-" + UUID.randomUUID().toString().substring(0, 8), new MemoryPersistence());
        MqttConnectOptions options = new MqttConnectOptions();
        options.setKeepAliveInterval(0);
        client.connect(options);
    }

    @Override
    public void deliver(String psid, String payload) {
        try {
            client.publish(psid, payload.getBytes(StandardCharsets.UTF_8), 1, false);
        } catch (MqttException e) {
            throw new IllegalStateException("broker refused the message for " + psid, e);
        }
    }

    public void close() {
        try {
            client.disconnectForcibly(0, 1000);
            client.close();
        } catch (MqttException e) {
            // the broker is gone already
        }
    }
}
