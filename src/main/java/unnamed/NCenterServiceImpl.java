/*
 * Passes each client call on the service's binder to the matching method of the service it wraps.
 * Most calls run on the caller's thread. The tag and alias calls print and swallow exceptions, so
 * a failure there is never reported back to the binder caller.
 */
package unnamed;

import ir.alletix.entities.AlletixMessage;
import ir.alletix.service.NCenter;

public class NCenterServiceImpl extends NCenterServiceStub {

    /**
     * A remote call arrives on a Binder thread, one from this process on its caller's thread, often
     * the main one; start and unregisterDevice hand their network work to the service's starter.
     */
    final NCenter service;

    public NCenterServiceImpl(NCenter service) {
        this.service = service;
    }

    @Override
    public final void start() {
        service.starter.execute(service::start);
    }

    @Override
    public void removeTag(int tag) {
        try {
            service.unsubscribeGroup(tag);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public final void addTag(int tag, String value) {
        try {
            service.subscribeMessageGroup(tag, value);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void setCallback(NCenterCallback callback) {
        // Only one callback is kept, so a later call replaces the earlier one; a null binder from
        // the stub stores null.
        service.callbacks = callback;
    }

    @Override
    public void changeAlias(String alias) {
        try {
            service.subscribeTopic(alias);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void sendUserEvent(String category, String context) {
        service.sendStatus(category, context);
    }

    @Override
    public void sendMessage(String to, String session, String body) {
        // Wraps the three arguments into a message: to becomes the receiver and body becomes the
        // data.
        AlletixMessage msg = new AlletixMessage();
        msg.receiver = to;
        msg.data = body;
        msg.session = session;
        service.sendMessage(msg);
    }

    @Override
    public void stop() {
        // The connection is dropped first, while the service object is still running.
        service.disconnect();
        service.stopSelf();
    }

    @Override
    public void registerToDevicePresenceEvents(String installId) {
        service.subscribeChannel(installId);
    }

    @Override
    public void unregisterDevice() {
        service.starter.execute(service::unregisterDevice);
    }

    @Override
    public void unregisterFromDevicePresenceEvents(String installId) {
        service.unsubscribeChannel(installId);
    }

    @Override
    public void registerToUserEvents(String tag) {
        // Registration uses the raw topic call, while removal below goes through unsubscribeTopic.
        service.subscribeRawTopic(tag);
    }

    @Override
    public void unregisterFromUserEvents(String tag) {
        service.unsubscribeTopic(tag);
    }
}
