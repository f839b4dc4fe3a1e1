package unnamed;

import java.util.EventObject;

import org.eclipse.paho.client.mqttv3.IMqttDeliveryToken;

/**
 * A finished delivery; its source is the delivery's token.
 */
public class PushEvent extends EventObject {

    public PushEvent(IMqttDeliveryToken token) {
        super(token);
    }
}
