/*
 * Adapts Paho's MqttAsyncClient to NCenterClient. Every request creates a RequestResult, passes it
 * to Paho as the action listener and stores the returned token in it. Paho exceptions become
 * AlletixProtoException through RequestResult.failure. Arrived messages and delivery acks move
 * from Paho's callback thread to one daemon thread of this client, while a lost connection is
 * reported directly. disconnect ends the instance: it closes the Paho client and shuts that thread
 * down.
 */
package unnamed;

import ir.alletix.abrinproto.AlletixProtoException;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.eclipse.paho.client.mqttv3.IMqttDeliveryToken;
import org.eclipse.paho.client.mqttv3.IMqttToken;
import org.eclipse.paho.client.mqttv3.MqttAsyncClient;
import org.eclipse.paho.client.mqttv3.MqttCallback;
import org.eclipse.paho.client.mqttv3.MqttException;
import org.eclipse.paho.client.mqttv3.MqttMessage;
import org.eclipse.paho.client.mqttv3.persist.MemoryPersistence;

/**
 * NCenterClient over Paho's MqttAsyncClient.
 */
public class NCenterClientImpl implements NCenterClient {

    /**
     * Created once in the constructor and closed by disconnect, after which this instance cannot
     * connect again.
     */
    private final MqttAsyncClient client;
    /**
     * Arrived messages and delivered acks are handed on from a thread of their own: the listener
     * publishes acks and waits for them, which Paho's callback thread can't do, nor wait for the
     * listener while it does.
     */
    private final ExecutorService incoming = Executors.newSingleThreadExecutor(task -> {
        // A daemon thread, so a client that is never disconnected does not keep the JVM running.
        Thread thread = new Thread(task, "alletix-incoming");
        thread.setDaemon(true);
        return thread;
    });

    public NCenterClientImpl(String serverURI, String clientId, MemoryPersistence persistence,
                             ConnectionListener pingSender) throws AlletixProtoException {
        try {
            // The ping sender is handed to Paho here; Paho then calls its init, start and schedule
            // over the connection's life.
            client = new MqttAsyncClient(serverURI, clientId, persistence, pingSender);
        } catch (MqttException e) {
            throw RequestResult.failure(e);
        }
    }

    /** One Paho request, told to report to its RequestResult. */
    private interface Request {
        IMqttToken send(RequestResult result) throws MqttException;
    }

    /**
     * The RequestResult exists before Paho is called so that Paho can report to it. A request that
     * completes before setToken runs is still recorded, because finish stores the token itself.
     */
    private static RequestResult request(ResultListener listener, Request request) throws AlletixProtoException {
        RequestResult result = new RequestResult(listener);
        try {
            // setToken runs after send returns, so it and Paho's onSuccess or onFailure may store
            // the request's token in either order.
            result.setToken(request.send(result));
        } catch (MqttException e) {
            throw RequestResult.failure(e);
        }
        return result;
    }

    @Override
    public RequestResult connect(ConnectOptions options, Object userContext, ResultListener listener) throws AlletixProtoException {
        return request(listener, result -> client.connect(options, userContext, result));
    }

    @Override
    public RequestResult subscribe(String topic, int qos, Object userContext) throws AlletixProtoException {
        // A null listener: the outcome is seen only by waiting, or by a listener set later.
        return request(null, result -> client.subscribe(topic, qos, userContext, result));
    }

    @Override
    public RequestResult unsubscribe(String topic, Object userContext) throws AlletixProtoException {
        return request(null, result -> client.unsubscribe(topic, userContext, result));
    }

    @Override
    public RequestResult publish(String topic, MqttMessage payload, Object userContext, ResultListener listener) throws AlletixProtoException {
        // Blocks on the token; a failed delivery is thrown from waitForCompletion as
        // AlletixProtoException, and no result is returned.
        RequestResult result = publishAsync(topic, payload, userContext, listener);
        result.waitForCompletion();
        return result;
    }

    @Override
    public RequestResult publishAsync(String topic, MqttMessage payload, Object userContext, ResultListener listener) throws AlletixProtoException {
        return request(listener, result -> client.publish(topic, payload, userContext, result));
    }

    @Override
    public void setCallback(final NCenterEventListener listener) {
        client.setCallback(new MqttCallback() {
            @Override
            public void connectionLost(Throwable cause) {
                // Called directly on Paho's thread, not through incoming.
                listener.onError(cause);
            }

            @Override
            public void messageArrived(String topic, MqttMessage message) {
                // Queued behind any earlier arrival or ack, so the listener gets them one at a
                // time and in Paho's order.
                incoming.execute(() -> listener.onMessage(topic, message));
            }

            @Override
            public void deliveryComplete(IMqttDeliveryToken token) {
                incoming.execute(() -> listener.onEvent(token));
            }
        });
    }

    @Override
    public boolean isConnected() {
        return client.isConnected();
    }

    /**
     * Ends the connection and frees the client's threads.
     */
    @Override
    public void disconnect() throws AlletixProtoException {
        try {
            // A quiesce time of 0 gives outstanding work no grace period. The call is skipped when
            // not connected, since Paho throws on disconnecting a client that isn't connected.
            if (client.isConnected()) {
                client.disconnect(0).waitForCompletion();
            }
            // Reached whether or not a disconnect was needed, releasing Paho's resources.
            client.close();
        } catch (MqttException e) {
            throw RequestResult.failure(e);
        } finally {
            // only once Paho's callbacks have stopped: one refused would end the connection as lost
            incoming.shutdown();
        }
    }
}
