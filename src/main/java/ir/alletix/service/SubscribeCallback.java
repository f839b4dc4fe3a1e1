/*
 * One method per kind of value CloudInterfaceImpl builds from NCenter's notifications. A listener
 * hears them on the calling thread, or on the main thread when added async.
 */
package ir.alletix.service;

import ir.alletix.entities.AlletixMessage;
import ir.alletix.entities.PresenceEventResult;
import ir.alletix.entities.UserEvent;

/**
 * What an app hands to addListener or addListenerAsync to hear of messages, events and statuses.
 */
public interface SubscribeCallback {

    void message(AlletixMessage message);

    void presence(PresenceEventResult presence);

    void status(UserEvent status);
}
