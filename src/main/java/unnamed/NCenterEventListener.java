/*
 * NCenterClientImpl calls onEvent and onMessage on its own incoming thread and onError on Paho's
 * callback thread.
 */
package unnamed;

import org.eclipse.paho.client.mqttv3.IMqttDeliveryToken;
import org.eclipse.paho.client.mqttv3.MqttMessage;

/**
 * Told of what happens on the connection: a finished delivery, an arrived message, a lost
 * connection.
 */
public interface NCenterEventListener {

    void onEvent(IMqttDeliveryToken token);

    void onMessage(String topic, MqttMessage payload);

    void onError(Throwable err);
}
