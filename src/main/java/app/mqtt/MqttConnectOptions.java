package app.mqtt;

/**
 * Paho's connect options, plus the ping-answer wait the UPNS settings carry.
 */
public class MqttConnectOptions extends org.eclipse.paho.client.mqttv3.MqttConnectOptions {
    private int keepAliveWaitSecs;

    public void setKeepAliveWaitSecs(int keepAliveWaitSecs) {
        this.keepAliveWaitSecs = keepAliveWaitSecs;
    }

    public int getKeepAliveWaitSecs() {
        return keepAliveWaitSecs;
    }
}
