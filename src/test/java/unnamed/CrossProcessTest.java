/*
 * Robolectric tests check that the NCenter service and callback binder stubs carry every call,
 * with its arguments, through a Parcel, and that PushObject survives a Parcel round trip. The
 * binder tests wrap a local stub with remote(), so asInterface has to return the proxy class
 * rather than the stub. Calls through that proxy are written by the proxy and read back by the
 * stub's own transaction dispatch. Each received call is recorded as a string in the shared calls
 * list, and the test compares that list, in order, with the expected one.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.os.Binder;
import android.os.IBinder;
import android.os.Parcel;

import ir.alletix.PushObject;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class CrossProcessTest {

    /**
     * Both the service stub's anonymous methods and RecordingCallback append here. JUnit creates a
     * new test instance for each test method, so entries never carry over between tests.
     */
    private final List<String> calls = new ArrayList<>();

    /**
     * A binder as another process sees it: no local interface, every call goes through a Parcel.
     */
    private static IBinder remote(Binder stub) {
        // This Binder never calls attachInterface, so queryLocalInterface finds nothing and
        // asInterface must build a proxy. onTransact only hands the same code and Parcels to
        // stub.transact, which makes the stub unmarshal exactly what the proxy marshalled.
        return new Binder() {
            @Override
            protected boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws android.os.RemoteException {
                return stub.transact(code, data, reply, flags);
            }
        };
    }

    /**
     * Each notification is formatted with all its arguments in declaration order. A swapped,
     * dropped or mistyped argument therefore shows up as a different string. The class is an inner
     * class so that it can reach calls.
     */
    private class RecordingCallback extends NCenterCallbackStub {
        @Override
        public void notifyEvent(int type, String data, String uuid, long time) {
            calls.add("event " + type + " " + data + " " + uuid + " " + time);
        }

        @Override
        public void notifyMessage(String uuid, String sender, String data, long timetoken) {
            calls.add("message " + uuid + " " + sender + " " + data + " " + timetoken);
        }

        @Override
        public void notifyPresence(String uuid, String channel, String data, String source, long time) {
            calls.add("presence " + uuid + " " + channel + " " + data + " " + source + " " + time);
        }
    }

    @Test
    public void everyServiceCallArrivesWithItsArguments() throws Exception {
        NCenterCallbackStub callback = new RecordingCallback();
        // setCallback receives an object rather than text, so it is kept apart from calls and
        // checked by identity instead.
        List<Object> callbacks = new ArrayList<>();
        NCenterServiceStub stub = new NCenterServiceStub() {
            public void unregisterDevice() { calls.add("unregisterDevice"); }
            public void unregisterFromUserEvents(String tag) { calls.add("unregisterFromUserEvents " + tag); }
            public void sendMessage(String to, String session, String data) { calls.add("sendMessage " + to + " " + session + " " + data); }
            public void unregisterFromDevicePresenceEvents(String installId) { calls.add("unregisterFromDevicePresenceEvents " + installId); }
            public void setCallback(NCenterCallback cb) { callbacks.add(cb); }
            public void changeAlias(String alias) { calls.add("changeAlias " + alias); }
            public void removeTag(int tag) { calls.add("removeTag " + tag); }
            public void addTag(int tag, String value) { calls.add("addTag " + tag + " " + value); }
            public void registerToUserEvents(String tag) { calls.add("registerToUserEvents " + tag); }
            public void start() { calls.add("start"); }
            public void stop() { calls.add("stop"); }
            public void sendUserEvent(String category, String context) { calls.add("sendUserEvent " + category + " " + context); }
            public void registerToDevicePresenceEvents(String installId) { calls.add("registerToDevicePresenceEvents " + installId); }
        };
        // If asInterface returned the stub itself, calls would skip the Parcel entirely; the next
        // assertion rules that out.
        NCenterService proxy = NCenterServiceStub.asInterface(remote(stub));
        assertTrue(proxy instanceof NCenterServiceProxy);

        // setCallback is left out of calls, so the expected list starts at start and then follows
        // this call sequence one to one.
        proxy.setCallback(callback);
        proxy.start();
        proxy.stop();
        proxy.changeAlias("bob");
        proxy.unregisterDevice();
        proxy.addTag(3, "gold");
        proxy.removeTag(4);
        proxy.sendMessage("to", "sid", "body");
        proxy.registerToDevicePresenceEvents("dev");
        proxy.unregisterFromDevicePresenceEvents("dev2");
        proxy.registerToUserEvents("news");
        proxy.unregisterFromUserEvents("news2");
        proxy.sendUserEvent("cat", "ctx");

        // The callback crosses the Parcel as a binder, and assertSame requires the stub side to
        // receive this very object, not a wrapper.
        assertSame(callback, callbacks.get(0));
        assertEquals(Arrays.asList("start", "stop", "changeAlias bob", "unregisterDevice", "addTag 3 gold", "removeTag 4",
                "sendMessage to sid body", "registerToDevicePresenceEvents dev", "unregisterFromDevicePresenceEvents dev2",
                "registerToUserEvents news", "unregisterFromUserEvents news2", "sendUserEvent cat ctx"), calls);
    }

    @Test
    public void everyCallbackCallArrivesWithItsArguments() throws Exception {
        NCenterCallback proxy = NCenterCallbackStub.asInterface(remote(new RecordingCallback()));
        assertTrue(proxy instanceof NCenterCallbackProxy);

        proxy.notifyMessage("uid", "sender", "body", 5L);
        // The third argument fills the uuid slot of notifyEvent. Only its position is checked, so
        // "source" appears third in the recorded string.
        proxy.notifyEvent(2, "data", "source", 6L);
        proxy.notifyPresence("uid", "target", "data", "source", 7L);

        // For example, notifyMessage("uid", "sender", "body", 5L) is recorded as "message uid
        // sender body 5", because the long is concatenated without a suffix.
        assertEquals(Arrays.asList("message uid sender body 5", "event 2 data source 6",
                "presence uid target data source 7"), calls);
    }

    @Test
    public void pushObjectComesBackThroughItsCreator() {
        Parcel parcel = Parcel.obtain();
        new PushObject("uid", "title", "body").writeToParcel(parcel, 0);
        // Writing leaves the data position at the end of the parcel. Without this rewind,
        // createFromParcel would start reading past the written fields.
        parcel.setDataPosition(0);
        PushObject back = (PushObject) PushObject.CREATOR.createFromParcel(parcel);
        // All three getters must return what the constructor received, which proves the creator
        // reads the fields in the order writeToParcel wrote them.
        assertEquals("uid", back.getMessageUID());
        assertEquals("title", back.getTitle());
        assertEquals("body", back.getBody());
    }
}
