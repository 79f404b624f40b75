/*
 * Static labels that name and version the MQTT client build, each wrapped in square brackets.
 */
package morpheus.mqtt;

public class BuildInfo {

    public static String NAME = "[ MORPHEUS_MQTT_CLIENT ]";
    public static String VERSION = "[ 1.0.0.15 ]";
    public static String DATE = "[ 2023.02.20 ]";
}
