package unnamed;

/**
 * Told of what happens on the connection: a finished delivery, an arrived message, a lost
 * connection.
 */
public interface NCenterEventListener {

    void onEvent(PushEvent event);

    void onMessage(String tag, PushPayload payload);

    void onError(Throwable err);
}
