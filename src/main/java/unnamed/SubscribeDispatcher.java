/*
 * Passes each message, presence event or user status to every registered callback in the order
 * they were added. Each callback runs inside its own try, so one that throws is logged and the
 * rest still receive the event.
 */
package unnamed;

import ir.alletix.entities.AlletixMessage;
import ir.alletix.entities.PresenceEventResult;
import ir.alletix.entities.UserEvent;
import ir.alletix.service.SubscribeCallback;

import java.util.ArrayList;
import java.util.List;

public class SubscribeDispatcher {

    /**
     * Duplicates are allowed, so a callback added twice is called twice, and remove drops only its
     * first occurrence.
     */
    private final List<SubscribeCallback> callbacks = new ArrayList<>();

    public void dispatchMessage(AlletixMessage msg) {
        for (SubscribeCallback cb : callbacks) {
            try {
                cb.message(msg);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    public void dispatchPresence(PresenceEventResult p) {
        for (SubscribeCallback cb : callbacks) {
            try {
                cb.presence(p);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    public void dispatchStatus(UserEvent s) {
        for (SubscribeCallback cb : callbacks) {
            try {
                cb.status(s);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    public void addCallback(SubscribeCallback cb) {
        callbacks.add(cb);
    }

    public void removeCallback(SubscribeCallback cb) {
        callbacks.remove(cb);
    }
}
