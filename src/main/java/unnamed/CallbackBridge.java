package unnamed;

import ir.alletix.service.NCenter;

/**
 * Forwards connection events to NCenter, one call at a time per bridge.
 */
public class CallbackBridge implements NCenterEventListener {

    final NCenter service;

    public CallbackBridge(NCenter ref) {
        this.service = ref;
    }

    @Override
    public void onEvent(PushEvent event) {
        // Locks on this bridge only, so calls through the same bridge never overlap.
        synchronized (this) {
            service.handleEvent(event);
        }
    }

    @Override
    public void onMessage(String tag, PushPayload payload) {
        synchronized (this) {
            service.handleIncoming(tag, payload);
        }
    }

    @Override
    public void onError(Throwable err) {
        synchronized (this) {
            // Connection errors take the same lock as events and messages.
            service.onConnectionError(err);
        }
    }
}
