/*
 * Acts as Paho's action listener for one request and as the caller's handle to it. Paho's
 * onSuccess or onFailure calls finish, which records the token, the failure and done under the
 * lock. It then tells the current listener outside the lock. A listener set afterwards through
 * setListener is told at once, so it hears the outcome whether it was set before or after
 * completion. Waiting goes straight to Paho's token.
 */
package unnamed;

import ir.alletix.abrinproto.AlletixProtoException;
import ir.alletix.abrinproto.AlletixProtoSecurityException;

import org.eclipse.paho.client.mqttv3.IMqttActionListener;
import org.eclipse.paho.client.mqttv3.IMqttToken;
import org.eclipse.paho.client.mqttv3.MqttException;
import org.eclipse.paho.client.mqttv3.MqttSecurityException;

/**
 * The outcome of one request to the push server.
 */
public class RequestResult implements IMqttActionListener {

    private IMqttToken token;
    private ResultListener listener;
    /**
     * Set only by finish and never reset, so a finished result stays finished.
     */
    private boolean done;
    /**
     * Null both after success and before completion; done tells the two apart.
     */
    private Throwable failure;

    RequestResult(ResultListener listener) {
        this.listener = listener;
    }

    /**
     * Refused credentials become the security exception, any other failure the plain one.
     */
    static AlletixProtoException failure(Throwable t) {
        return t instanceof MqttSecurityException ? new AlletixProtoSecurityException(t) : new AlletixProtoException(t);
    }

    synchronized void setToken(IMqttToken token) {
        this.token = token;
    }

    /**
     * A subscription's granted codes: 0 accepted, 128 refused.
     */
    public synchronized int[] getStatusCodes() {
        // Reads from the token; request stores it before handing the result out, so callers of
        // NCenterClientImpl always find one.
        return token.getGrantedQos();
    }

    /**
     * The request's topics.
     */
    public synchronized String[] getTopics() {
        return token.getTopics();
    }

    /**
     * A request that has already finished is reported at once.
     */
    public void setListener(ResultListener listener) {
        // Only the swap and the done check hold the lock, so listener code never runs while the
        // lock is held.
        synchronized (this) {
            this.listener = listener;
            if (!done) {
                return;
            }
        }
        report(listener);
    }

    public void waitForCompletion() throws AlletixProtoException {
        try {
            // Paho's own wait; a failure surfaces as MqttException and is converted by failure().
            token.waitForCompletion();
        } catch (MqttException e) {
            throw failure(e);
        }
    }

    @Override
    public void onSuccess(IMqttToken asyncActionToken) {
        finish(asyncActionToken, null);
    }

    @Override
    public void onFailure(IMqttToken asyncActionToken, Throwable exception) {
        finish(asyncActionToken, exception);
    }

    private void finish(IMqttToken token, Throwable failure) {
        ResultListener current;
        synchronized (this) {
            // The token from Paho replaces whatever setToken stored, which also covers a
            // completion that arrives before setToken.
            this.token = token;
            this.failure = failure;
            this.done = true;
            // Read under the same lock as done, so a listener set concurrently is told once: by
            // this finish, or by setListener after seeing done.
            current = listener;
        }
        report(current);
    }

    private void report(ResultListener listener) {
        if (listener == null) {
            return;
        }
        // failure picks the branch: onResult on success, otherwise onFailure with Paho's
        // exception.
        if (failure == null) {
            listener.onResult(this);
        } else {
            listener.onFailure(this, failure);
        }
    }
}
