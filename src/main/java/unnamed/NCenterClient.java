/*
 * The contract the service uses for the push connection. Each request returns a RequestResult to
 * wait on or listen to. Connection events go to the listener given to setCallback, and failures
 * surface as AlletixProtoException.
 */
package unnamed;

import ir.alletix.abrinproto.AlletixProtoException;

import org.eclipse.paho.client.mqttv3.MqttMessage;

/**
 * The connection to the push server.
 */
public interface NCenterClient {

    RequestResult connect(ConnectOptions options, Object userContext, ResultListener listener) throws AlletixProtoException;

    /**
     * subscribe and unsubscribe take no listener; a caller can still attach one later through
     * RequestResult.setListener.
     */
    RequestResult subscribe(String topic, int qos, Object userContext) throws AlletixProtoException;

    RequestResult unsubscribe(String topic, Object userContext) throws AlletixProtoException;

    /**
     * Returns once the message is sent.
     */
    RequestResult publish(String topic, MqttMessage payload, Object userContext, ResultListener listener) throws AlletixProtoException;

    /**
     * Returns at once.
     */
    RequestResult publishAsync(String topic, MqttMessage payload, Object userContext, ResultListener listener) throws AlletixProtoException;

    void setCallback(NCenterEventListener listener);

    boolean isConnected();

    void disconnect() throws AlletixProtoException;
}
