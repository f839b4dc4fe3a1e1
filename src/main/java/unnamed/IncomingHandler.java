/*
 * Main-looper Handler that unpacks what CloudInterfaceImpl posts: what picks the dispatch method,
 * and obj is cast to the matching type.
 */
package unnamed;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import ir.alletix.entities.AlletixMessage;
import ir.alletix.entities.PresenceEventResult;
import ir.alletix.entities.UserEvent;
import ir.alletix.service.AlletixCloudService;

/**
 * Hands what CloudInterfaceImpl posts to the async listeners, on the main thread.
 */
public class IncomingHandler extends Handler {

    /**
     * Shared with CloudInterfaceImpl.post. Each code must stay paired with its obj type, or the
     * cast in handleMessage throws.
     */
    static final int MESSAGE = 1;
    static final int PRESENCE = 2;
    static final int STATUS = 3;

    final AlletixCloudService service;

    public IncomingHandler(AlletixCloudService service) {
        // Bound to the main looper whatever thread constructs it, so async listeners always run
        // there.
        super(Looper.getMainLooper());
        this.service = service;
    }

    @Override
    public void handleMessage(Message msg) {
        // A message with any other what is ignored.
        switch (msg.what) {
            case MESSAGE:
                service.asyncListeners.dispatchMessage((AlletixMessage) msg.obj);
                break;
            case PRESENCE:
                service.asyncListeners.dispatchPresence((PresenceEventResult) msg.obj);
                break;
            case STATUS:
                service.asyncListeners.dispatchStatus((UserEvent) msg.obj);
                break;
        }
    }
}
