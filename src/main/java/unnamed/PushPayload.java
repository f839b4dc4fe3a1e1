package unnamed;

import org.eclipse.paho.client.mqttv3.MqttMessage;

/**
 * One message on the push connection.
 */
public class PushPayload extends MqttMessage {

    public PushPayload(byte[] payload) {
        super(payload);
    }
}
