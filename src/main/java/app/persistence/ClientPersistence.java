package app.persistence;

import org.eclipse.paho.client.mqttv3.persist.MemoryPersistence;

/**
 * Keeps the in-flight MQTT messages of a UPNS connection in memory.
 */
public class ClientPersistence extends MemoryPersistence {
}
