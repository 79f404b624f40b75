package app.logging;

import android.content.Context;

import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Turns the MQTT client's (Paho's) own logging on or off.
 */
public class LogConfig {

    public static void setDebugOn(boolean debugOn) {
        Logger.getLogger("org.eclipse.paho.client.mqttv3").setLevel(debugOn ? Level.ALL : Level.OFF);
    }

    public static void setUseLogging(String useLogging, Context context) {
        setDebugOn("Y".equalsIgnoreCase(useLogging));
    }
}
