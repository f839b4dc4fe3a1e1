/*
 * Paho MqttConnectOptions, with the library's conventions for protocol version numbers and timeout
 * units.
 */
package unnamed;

import org.eclipse.paho.client.mqttv3.MqttConnectOptions;

/**
 * Options of the push connection.
 */
public class ConnectOptions extends MqttConnectOptions {

    /**
     * Version 1 of the push protocol runs over MQTT 3.1.1.
     */
    public void setVersion(int version) {
        setMqttVersion(version == 1 ? MQTT_VERSION_3_1_1 : MQTT_VERSION_DEFAULT);
    }

    /**
     * Takes milliseconds, as the library's other timeouts do.
     */
    @Override
    public void setConnectionTimeout(int millis) {
        // Integer division truncates: 30000 becomes 30 seconds, and 2500 becomes 2.
        super.setConnectionTimeout(millis / 1000);
    }
}
