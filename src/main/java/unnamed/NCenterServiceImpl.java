package unnamed;

import ir.alletix.entities.AlletixMessage;
import ir.alletix.service.NCenter;

/**
 * Binder entry point that forwards remote calls to the NCenter service.
 */
public class NCenterServiceImpl extends NCenterServiceStub {

    /**
     * A remote call arrives on a Binder thread, one from this process on its caller's thread, often
     * the main one; start and connect hand their network work to the service's starter.
     */
    final NCenter service;

    public NCenterServiceImpl(NCenter ref) {
        this.service = ref;
    }

    @Override
    public final void start() {
        service.starter.execute(service::start);
    }

    @Override
    public void setState(int state) {
        // Exceptions are caught here so they are not returned to the remote caller.
        try {
            service.subscribeGroup(state);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public final void setTagValue(int tag, String value) {
        try {
            service.subscribeMessageGroup(tag, value);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void setCallback(NCenterCallback call) {
        // Keeps a single callback; a later call replaces the earlier one.
        service.callbacks = call;
    }

    @Override
    public void setSession(String session) {
        try {
            service.subscribeTopic(session);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void subscribe(String first, String second) {
        service.sendStatus(first, second);
    }

    @Override
    public void sendMessage(String to, String sid, String body) {
        AlletixMessage msg = new AlletixMessage();
        msg.receiver = to;
        msg.data = body;
        msg.session = sid;
        service.sendMessage(msg);
    }

    @Override
    public void stop() {
        // Disconnects before stopping the service.
        service.disconnect();
        service.stopSelf();
    }

    @Override
    public void unsubscribe(String first) {
        service.subscribeChannel(first);
    }

    @Override
    public void connect() {
        service.starter.execute(service::unregisterDevice);
    }

    @Override
    public void setAlias(String val) {
        service.unsubscribeChannel(val);
    }

    @Override
    public void setTags(String val) {
        service.subscribeRawTopic(val);
    }

    @Override
    public void removeTag(String val) {
        service.unsubscribeTopic(val);
    }
}
