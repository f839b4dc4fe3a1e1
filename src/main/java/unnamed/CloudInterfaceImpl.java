/*
 * Receives NCenter's three notifications as a binder callback and builds the matching value
 * object. The object goes first to the synchronous listeners on the calling thread. It is then
 * posted through the service's messenger, where IncomingHandler hands it to the async listeners on
 * the main thread. Both listener sets get the same object instance.
 */
package unnamed;

import android.os.Message;
import android.os.RemoteException;

import ir.alletix.entities.AlletixMessage;
import ir.alletix.entities.PresenceEventResult;
import ir.alletix.entities.UserEvent;
import ir.alletix.service.AlletixCloudService;

/**
 * Turns NCenter's calls into the app's values: the listeners hear them on the calling thread, the
 * async listeners through the messenger on the main thread.
 */
public class CloudInterfaceImpl extends NCenterCallbackStub {

    final AlletixCloudService service;

    public CloudInterfaceImpl(AlletixCloudService service) {
        this.service = service;
    }

    @Override
    public void notifyMessage(String uuid, String sender, String data, long timetoken) {
        AlletixMessage message = new AlletixMessage();
        message.uuid = uuid;
        message.sender = sender;
        message.data = data;
        message.timetoken = timetoken;
        service.listeners.dispatchMessage(message);
        post(IncomingHandler.MESSAGE, message);
    }

    @Override
    public void notifyEvent(int type, String data, String uuid, long time) {
        // The numeric type is turned into text for PresenceEventResult, e.g. type 3 becomes "3".
        PresenceEventResult presence = new PresenceEventResult(String.valueOf(type), data, uuid, time);
        service.listeners.dispatchPresence(presence);
        post(IncomingHandler.PRESENCE, presence);
    }

    @Override
    public void notifyPresence(String uuid, String channel, String data, String source, long time) {
        UserEvent status = new UserEvent();
        status.uuid = uuid;
        status.channel = channel;
        status.data = data;
        status.source = source;
        status.time = time;
        service.listeners.dispatchStatus(status);
        post(IncomingHandler.STATUS, status);
    }

    /**
     * Message.obtain takes a pooled Message: what selects IncomingHandler's branch, and obj
     * carries the value. A failed send is only printed, so the sync listeners have already been
     * told while the async ones never are.
     */
    private void post(int what, Object value) {
        try {
            service.messenger.send(Message.obtain(null, what, value));
        } catch (RemoteException e) {
            e.printStackTrace();
        }
    }
}
