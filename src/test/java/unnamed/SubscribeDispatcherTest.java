/*
 * Checks that SubscribeDispatcher keeps delivering when one callback throws. The first registered
 * callback throws on every kind of event, yet the second must still receive the message, presence
 * and status objects in the order they were dispatched.
 */
package unnamed;

import static org.junit.Assert.assertEquals;

import ir.alletix.entities.AlletixMessage;
import ir.alletix.entities.PresenceEventResult;
import ir.alletix.entities.UserEvent;
import ir.alletix.service.SubscribeCallback;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;

public class SubscribeDispatcherTest {

    @Test
    public void aFailingCallbackDoesNotStopTheOthers() {
        List<Object> heard = new ArrayList<>();
        SubscribeDispatcher dispatcher = new SubscribeDispatcher();
        // This callback is registered first, so it fails before the recording one is reached. A
        // dispatcher that stopped at the first exception would leave heard empty.
        dispatcher.addCallback(new SubscribeCallback() {
            public void message(AlletixMessage message) { throw new IllegalStateException(); }
            public void presence(PresenceEventResult presence) { throw new IllegalStateException(); }
            public void status(UserEvent status) { throw new IllegalStateException(); }
        });
        dispatcher.addCallback(new SubscribeCallback() {
            public void message(AlletixMessage message) { heard.add(message); }
            public void presence(PresenceEventResult presence) { heard.add(presence); }
            public void status(UserEvent status) { heard.add(status); }
        });
        AlletixMessage message = new AlletixMessage();
        PresenceEventResult presence = new PresenceEventResult("1", null, "uid", 1L);
        UserEvent status = new UserEvent();
        dispatcher.dispatchMessage(message);
        dispatcher.dispatchPresence(presence);
        dispatcher.dispatchStatus(status);
        // heard must contain exactly these three objects, in dispatch order, with no duplicates
        // and no gaps.
        assertEquals(List.of(message, presence, status), heard);
    }
}
