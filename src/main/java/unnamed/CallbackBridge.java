/*
 * Forwards delivery events, incoming messages and connection errors to the service. Each call
 * holds this bridge's lock, so no two of them run on the service at once through the same bridge.
 */
package unnamed;

import ir.alletix.service.NCenter;

import org.eclipse.paho.client.mqttv3.IMqttDeliveryToken;
import org.eclipse.paho.client.mqttv3.MqttMessage;

public class CallbackBridge implements NCenterEventListener {

    final NCenter service;

    public CallbackBridge(NCenter service) {
        this.service = service;
    }

    @Override
    public void onEvent(IMqttDeliveryToken token) {
        synchronized (this) {
            service.handleEvent(token);
        }
    }

    @Override
    public void onMessage(String topic, MqttMessage payload) {
        synchronized (this) {
            service.handleIncoming(topic, payload);
        }
    }

    @Override
    public void onError(Throwable err) {
        synchronized (this) {
            service.onConnectionError(err);
        }
    }
}
