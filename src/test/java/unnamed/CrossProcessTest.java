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

    private final List<String> calls = new ArrayList<>();

    /**
     * A binder as another process sees it: no local interface, every call goes through a Parcel.
     */
    private static IBinder remote(Binder stub) {
        return new Binder() {
            @Override
            protected boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws android.os.RemoteException {
                return stub.transact(code, data, reply, flags);
            }
        };
    }

    private class RecordingCallback extends NCenterCallbackStub {
        @Override
        public void notifyEvent(int type, String cause, String id, long eventId) {
            calls.add("event " + type + " " + cause + " " + id + " " + eventId);
        }

        @Override
        public void notifyMessage(String data, String sender, String channel, long counter) {
            calls.add("message " + data + " " + sender + " " + channel + " " + counter);
        }

        @Override
        public void notifyPresence(String channel, String sender, String status, String status2, long presence) {
            calls.add("presence " + channel + " " + sender + " " + status + " " + status2 + " " + presence);
        }
    }

    @Test
    public void everyServiceCallArrivesWithItsArguments() throws Exception {
        NCenterCallbackStub callback = new RecordingCallback();
        List<Object> callbacks = new ArrayList<>();
        NCenterServiceStub stub = new NCenterServiceStub() {
            public void connect() { calls.add("connect"); }
            public void removeTag(String topic) { calls.add("removeTag " + topic); }
            public void sendMessage(String to, String session, String data) { calls.add("sendMessage " + to + " " + session + " " + data); }
            public void setAlias(String alias) { calls.add("setAlias " + alias); }
            public void setCallback(NCenterCallback cb) { callbacks.add(cb); }
            public void setSession(String custom) { calls.add("setSession " + custom); }
            public void setState(int value) { calls.add("setState " + value); }
            public void setTagValue(int value, String tag) { calls.add("setTagValue " + value + " " + tag); }
            public void setTags(String tag) { calls.add("setTags " + tag); }
            public void start() { calls.add("start"); }
            public void stop() { calls.add("stop"); }
            public void subscribe(String tag, String chatId) { calls.add("subscribe " + tag + " " + chatId); }
            public void unsubscribe(String chatId) { calls.add("unsubscribe " + chatId); }
        };
        NCenterService proxy = NCenterServiceStub.asInterface(remote(stub));
        assertTrue(proxy instanceof NCenterServiceProxy);

        proxy.setCallback(callback);
        proxy.start();
        proxy.stop();
        proxy.setSession("bob");
        proxy.connect();
        proxy.setTagValue(3, "gold");
        proxy.setState(4);
        proxy.sendMessage("to", "sid", "body");
        proxy.unsubscribe("dev");
        proxy.setAlias("dev2");
        proxy.setTags("news");
        proxy.removeTag("news2");
        proxy.subscribe("cat", "ctx");

        assertSame(callback, callbacks.get(0));
        assertEquals(Arrays.asList("start", "stop", "setSession bob", "connect", "setTagValue 3 gold", "setState 4",
                "sendMessage to sid body", "unsubscribe dev", "setAlias dev2", "setTags news", "removeTag news2",
                "subscribe cat ctx"), calls);
    }

    @Test
    public void everyCallbackCallArrivesWithItsArguments() throws Exception {
        NCenterCallback proxy = NCenterCallbackStub.asInterface(remote(new RecordingCallback()));
        assertTrue(proxy instanceof NCenterCallbackProxy);

        proxy.notifyMessage("uid", "sender", "body", 5L);
        proxy.notifyEvent(2, "data", "source", 6L);
        proxy.notifyPresence("uid", "target", "data", "source", 7L);

        assertEquals(Arrays.asList("message uid sender body 5", "event 2 data source 6",
                "presence uid target data source 7"), calls);
    }

    @Test
    public void pushObjectComesBackThroughItsCreator() {
        Parcel parcel = Parcel.obtain();
        new PushObject("uid", "title", "body").writeToParcel(parcel, 0);
        parcel.setDataPosition(0);
        PushObject back = (PushObject) PushObject.CREATOR.createFromParcel(parcel);
        assertEquals("uid", back.getMessageUID());
        assertEquals("title", back.getTitle());
        assertEquals("body", back.getBody());
    }
}
