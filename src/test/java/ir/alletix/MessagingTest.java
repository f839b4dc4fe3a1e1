/*
 * Checks messaging from end to end between the device, which init registers as "alice", and a
 * second MQTT client that acts as the app's back end. start() attaches an intercept handler that
 * records every publish the broker sees, registers the device, and connects the back end with the
 * regid and token that PushServer returns. Tests publish MessagePack packets onto the device's
 * topics. They then wait through Device.await for AppService events, Recorder entries,
 * notifications, or acks decoded from the recorded publishes. stop() detaches the handler, because
 * the broker is shared by every test in the JVM.
 */
package ir.alletix;

import static ir.alletix.Device.APP_KEY;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;

import io.moquette.interception.AbstractInterceptHandler;
import io.moquette.interception.messages.InterceptPublishMessage;
import io.netty.buffer.ByteBufUtil;

import ir.alletix.entities.AlletixMessage;
import ir.alletix.entities.DataMessageBuffer;
import ir.alletix.entities.EventSource;
import ir.alletix.entities.MessageAckPacket;
import ir.alletix.entities.MessageAcks;
import ir.alletix.entities.Packet;
import ir.alletix.entities.PresenceEventResult;
import ir.alletix.entities.PushMessageBuffer;
import ir.alletix.entities.StatusMessage;
import ir.alletix.entities.UserEvent;
import ir.alletix.service.SubscribeCallback;

import java.io.IOException;
import java.util.AbstractMap.SimpleEntry;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.stream.Collectors;

import org.eclipse.paho.client.mqttv3.MqttClient;
import org.eclipse.paho.client.mqttv3.MqttConnectOptions;
import org.eclipse.paho.client.mqttv3.persist.MemoryPersistence;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.msgpack.MessagePack;
import org.robolectric.RobolectricTestRunner;

/**
 * The message jobs: the device registered as "alice", and the app's back end, a second client
 * registered at the stand-in, that pushes packets and hears what is sent to it.
 */
@RunWith(RobolectricTestRunner.class)
public class MessagingTest {

    /**
     * Writes the packets the back end pushes and decodes recorded payloads by class; publishedOn
     * depends on decoding failing for the wrong class.
     */
    private final MessagePack serializer = new MessagePack();
    /** Every publish the stand-in's broker sees: topic and payload. */
    private final List<Map.Entry<String, byte[]>> published = new CopyOnWriteArrayList<>();
    /**
     * The broker calls onPublish on its own threads, which is why the record is a
     * CopyOnWriteArrayList that the test thread can read while it grows.
     */
    private final AbstractInterceptHandler observer = new AbstractInterceptHandler() {
        @Override
        public String getID() {
            return "observer";
        }

        @Override
        public void onSessionLoopError(Throwable error) {
        }

        @Override
        public void onPublish(InterceptPublishMessage msg) {
            // getBytes copies the readable bytes into a new array without moving the buffer's
            // reader index; super is then called so the broker's handling goes on.
            published.add(new SimpleEntry<>(msg.getTopicName(), ByteBufUtil.getBytes(msg.getPayload())));
            super.onPublish(msg);
        }
    };
    /**
     * Added only after "ready", so it hears nothing from before registration finished.
     */
    private final Recorder listener = new Recorder();
    @Rule
    public final Device device = new Device();
    /**
     * The installation id read from prefs; it is the root of the device's topics and its MQTT
     * client id.
     */
    private String id;
    private String backEndId;
    private MqttClient backEnd;

    /** A SubscribeCallback that writes down what it hears. */
    static class Recorder implements SubscribeCallback {
        /**
         * Copy-on-write lets a test call contains or stream the list while callbacks add to it.
         */
        final List<String> heard = new CopyOnWriteArrayList<>();

        @Override
        public void message(AlletixMessage m) {
            // For example, a data message with uid d1 and timestamp 9 from the back end becomes
            // "message d1 <backEndId> hello 9".
            heard.add("message " + m.uuid + " " + m.sender + " " + m.data + " " + m.timetoken);
        }

        @Override
        public void presence(PresenceEventResult p) {
            heard.add("presence " + p.getEvent() + " " + p.getUuid() + " " + p.getUserMetadata() + " " + p.getTimestamp());
        }

        @Override
        public void status(UserEvent s) {
            // Fields are written in a different order from StatusMessage's constructor:
            // StatusMessage("s1", APP_KEY, "src", "dst", 6L, "away") is expected as "status s1 dst
            // away src 6".
            heard.add("status " + s.uuid + " " + s.channel + " " + s.data + " " + s.source + " " + s.time);
        }
    }

    @Before
    public void start() throws Exception {
        // The handler is attached before init, so publishes made while registering are recorded
        // too.
        Device.server.broker.addInterceptHandler(observer);
        device.cloud().init("alice");
        device.await("ready");
        // Read only after "ready"; RegistrationTest reads it at the same point.
        id = device.prefs().getString("INSTALLATION_ID", null);
        device.cloud().addListener(listener);

        // The JSON carries "regid" and "token"; the regid is both the MQTT client id and the user
        // name, and the token is the password.
        JSONObject registration = new JSONObject(Device.server.register(Map.of("app", APP_KEY, "appname", "ir.alletix")));
        backEndId = registration.getString("regid");
        backEnd = new MqttClient("tcp://127.0.0.1:4240", backEndId, new MemoryPersistence());
        MqttConnectOptions options = new MqttConnectOptions();
        options.setUserName(backEndId);
        options.setPassword(registration.getString("token").toCharArray());
        backEnd.connect(options);
    }

    @After
    public void stop() throws Exception {
        backEnd.disconnect();
        // Without this, every later test's broker would keep adding to this instance's list.
        Device.server.broker.removeInterceptHandler(observer);
    }

    private String topic(String name) {
        // For example, alias "bob" gives "/<id>/testappkey01/bob".
        return "/" + id + "/" + APP_KEY + "/" + name;
    }

    /**
     * The call must return true, and the AppService event "alias <name>" must arrive before the
     * topic is returned, so pushes go to a topic the device already listens on.
     */
    private String changeAlias(String alias) throws Exception {
        assertTrue(device.cloud().changeAlias(alias));
        device.await("alias " + alias);
        return topic(alias);
    }

    private void push(String topic, Packet packet) throws Exception {
        // QoS 0 and not retained, so a push reaches only clients subscribed at that moment.
        backEnd.publish(topic, serializer.write(packet), 0, false);
    }

    private static PushMessageBuffer pushMessage(String uid, String metadata) {
        return new PushMessageBuffer("item", uid, null, "Title", "Body", "back end", "back end", 1, 0, 0, metadata);
    }

    /** Every packet of that type published on the topic so far. */
    private <T> List<T> publishedOn(String topic, Class<T> type) {
        // Decodes every recorded payload again on each call. A payload that fails to decode as the
        // type is skipped, so several packet types can share one topic.
        List<T> found = new ArrayList<>();
        for (Map.Entry<String, byte[]> p : published) {
            try {
                if (p.getKey().equals(topic)) {
                    found.add(serializer.read(p.getValue(), type));
                }
            } catch (IOException | RuntimeException notThatType) {
                // another packet on the same topic
            }
        }
        return found;
    }

    /** The first packet of that type published on the topic. */
    private <T> T awaitPublished(String topic, Class<T> type) throws Exception {
        device.await(() -> !publishedOn(topic, type).isEmpty(), type.getSimpleName() + " on " + topic);
        // Read a second time because await only answers whether the condition held.
        return publishedOn(topic, type).get(0);
    }

    /** Waits until each of the packets was acked on the topic. */
    private void awaitAcked(String topic, String... msgids) throws Exception {
        // Joins the msgids of every MessageAcks on the topic. It passes once each requested id is
        // among them, however the acks are batched; for example, acks [p4, p4b] then [p4c, p4d,
        // p4e] cover all five ids.
        device.await(() -> publishedOn(topic, MessageAcks.class).stream()
                .flatMap(acks -> acks.getPackets().stream()).map(MessageAckPacket::getMsgid)
                .collect(Collectors.toList()).containsAll(List.of(msgids)),
                "acks of " + List.of(msgids) + " on " + topic);
    }

    private void awaitHeard(Recorder recorder, String value) throws Exception {
        device.await(() -> recorder.heard.contains(value), value);
    }

    private Notification awaitNotification() throws Exception {
        NotificationManager manager = (NotificationManager) device.app.getSystemService(Context.NOTIFICATION_SERVICE);
        device.await(() -> shadowOf(manager).size() > 0, "notification");
        Notification notification = shadowOf(manager).getNotification(0);
        // Cancelling lets the next call wait for a new notification instead of getting this one
        // again at index 0.
        manager.cancelAll();
        return notification;
    }

    @Test
    public void aPushShowsAsANotificationAndIsAcked() throws Exception {
        String alias = changeAlias("bob");
        // Showtype 1 with a pushicon and an activity: the title, the body, the "pushicon" drawable
        // and a content intent for PermissionActivity are expected.
        push(alias, pushMessage("p1", "{\"showtype\":1,\"pushicon\":\"pushicon\",\"activity\":\"ir.alletix.PermissionActivity\"}"));
        Notification shown = awaitNotification();
        assertEquals("Title", shown.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("Body", shown.extras.getString(Notification.EXTRA_TEXT));
        assertEquals(device.app.getResources().getIdentifier("pushicon", "drawable", "ir.alletix"), shown.icon);
        assertEquals(PermissionActivity.class.getName(),
                shadowOf(shown.contentIntent).getSavedIntent().getComponent().getClassName());
        // Acks for pushes are published on "/<id>", carrying the push's uid and the device's id.
        MessageAcks ack = awaitPublished("/" + id, MessageAcks.class);
        assertEquals("p1", ack.getPackets().get(0).getMsgid());
        assertEquals(id, ack.getPackets().get(0).getUserid());

        // With no metadata the icon is the ic_notification drawable, as it also is for an unknown
        // pushicon in the next test.
        push(alias, pushMessage("p2", null));
        assertEquals(device.app.getResources().getIdentifier("ic_notification", "drawable", "ir.alletix"),
                awaitNotification().icon);
    }

    @Test
    public void pushMetadataDefaultsToANotificationWithTheLibraryIcon() throws Exception {
        push(changeAlias("bob"), pushMessage("p3", "{\"pushicon\":\"missing\"}"));
        assertEquals(device.app.getResources().getIdentifier("ic_notification", "drawable", "ir.alletix"),
                awaitNotification().icon);
    }

    /** Pushes that arrive back to back are each handled and acked. */
    @Test
    public void pushesOfShowtype2GoToTheApp() throws Exception {
        String alias = changeAlias("bob");
        // All five are published before any is awaited, so they arrive back to back.
        String[] uids = {"p4", "p4b", "p4c", "p4d", "p4e"};
        for (String uid : uids) {
            push(alias, pushMessage(uid, "{\"showtype\":2}"));
        }
        for (String uid : uids) {
            device.await("push " + uid + " Title Body");
        }
        awaitAcked("/" + id, uids);
    }

    @Test
    public void aDataMessageReachesTheListenersAndIsAcked() throws Exception {
        Recorder async = new Recorder();
        Recorder removed = new Recorder();
        device.cloud().addListenerAsync(async);
        device.cloud().addListener(removed);
        // A listener added and then removed must hear nothing, which is checked after the others
        // heard every message.
        device.cloud().removeListener(removed);
        String alias = changeAlias("bob");
        DataMessageBuffer data = new DataMessageBuffer(0, "item", "d1", id, "hello", backEndId, backEndId, 1, null);
        // The timestamp 9 comes back as timetoken in the heard string.
        data.setTimestamp(9L);
        String[] uids = {"d1", "d2", "d3", "d4"};
        for (String uid : uids) {
            // One buffer is reused: each publish is written at push time, so it carries the uid
            // set just before.
            data.setUid(uid);
            push(alias, data);
        }
        for (String uid : uids) {
            String heard = "message " + uid + " " + backEndId + " hello 9";
            awaitHeard(listener, heard);
            awaitHeard(async, heard);
        }
        assertTrue(removed.heard.isEmpty());
        // Acks for data messages come on the alias topic, while push acks come on "/<id>".
        awaitAcked(alias, uids);
    }

    /** A disconnect while packets keep arriving is no lost connection: nothing reconnects. */
    @Test
    public void aDisconnectWhilePacketsArriveStaysDisconnected() throws Exception {
        String alias = changeAlias("bob");
        AtomicBoolean flooding = new AtomicBoolean(true);
        // Publishes with no pause until the flag is cleared; an exception ends only this thread.
        Thread flood = new Thread(() -> {
            for (int n = 0; flooding.get(); n++) {
                try {
                    push(alias, new DataMessageBuffer(0, "item", "f" + n, id, "hello", backEndId, backEndId, 1, null));
                } catch (Exception e) {
                    throw new IllegalStateException(e);
                }
            }
        });
        flood.start();
        // Waiting for more than 50 messages means the disconnect happens while packets are still
        // arriving.
        device.await(() -> listener.heard.size() > 50, "a flood of data messages");
        device.nCenter.get().disconnect();
        // Packets keep coming for 2 s after the disconnect, which gives any reconnect time to
        // show.
        Thread.sleep(2000);
        flooding.set(false);
        flood.join();
        assertEquals(0, device.nCenter.get().retryDelay);
        // The device's MQTT client id is its installation id, so its absence means no reconnect
        // happened.
        assertFalse(Device.server.broker.listConnectedClients().stream().anyMatch(c -> c.getClientID().equals(id)));
    }

    @Test
    public void sendDataPublishesToTheReceiver() throws Exception {
        List<DataMessageBuffer> received = new CopyOnWriteArrayList<>();
        backEnd.subscribe("/" + backEndId + "/#", (topic, message) ->
                received.add(serializer.read(message.getPayload(), DataMessageBuffer.class)));
        AlletixMessage tooShort = new AlletixMessage();
        tooShort.receiver = "short";
        tooShort.data = "lost";
        // Sent first with the receiver "short"; the test expects nothing ever published under
        // "/short".
        device.cloud().sendData(tooShort);
        AlletixMessage message = new AlletixMessage();
        message.receiver = backEndId;
        // The session comes back as the received buffer's msgItemId.
        message.session = "s1";
        message.data = "hi";
        device.cloud().sendData(message);
        device.await(() -> !received.isEmpty(), "data message");
        assertEquals(id, received.get(0).getFrom());
        assertEquals("hi", received.get(0).getBody());
        assertEquals("s1", received.get(0).getMsgItemId());
        assertFalse(published.stream().anyMatch(p -> p.getKey().startsWith("/short")));
    }

    @Test
    public void anEventReachesPresence() throws Exception {
        // EVENT_PRESENCE from "src" with timestamp 5 and data "joined" is expected as "presence 1
        // src joined 5".
        push(changeAlias("bob"), new EventSource(EventSource.EVENT_PRESENCE, "e1", APP_KEY, "src", "dst", 5L, "joined"));
        awaitHeard(listener, "presence 1 src joined 5");
    }

    @Test
    public void aStatusReachesStatus() throws Exception {
        push(changeAlias("bob"), new StatusMessage("s1", APP_KEY, "src", "dst", 6L, "away"));
        awaitHeard(listener, "status s1 dst away src 6");
    }

    @Test
    public void sendUserEventPublishesAStatus() throws Exception {
        device.cloud().sendUserEvent("category", "context");
        // The status goes to "/<id>/<APP_KEY>", with the device as source, the category as target
        // and the context as data.
        StatusMessage status = awaitPublished("/" + id + "/" + APP_KEY, StatusMessage.class);
        assertEquals(id, status.getSourceUID());
        assertEquals("category", status.getTargetUID());
        assertEquals("context", status.getData());
        assertEquals(APP_KEY, status.getAppuid());
    }

    @Test
    public void aTagIsAddedAndRemoved() throws Exception {
        // Level 0 and a blank tag are refused; level 3 with "gold" is accepted, and its topic
        // joins level, tag and the init name: "3/gold/alice".
        assertFalse(device.cloud().addTag(0, "gold"));
        assertFalse(device.cloud().addTag(3, " "));
        assertTrue(device.cloud().addTag(3, "gold"));
        device.await("tagged 3");
        push(topic("3/gold/alice"), pushMessage("p5", "{\"showtype\":2}"));
        device.await("push p5 Title Body");
        assertTrue(device.cloud().removeTag(3));
        device.await("untagged 3");
    }

    @Test
    public void theAliasChanges() throws Exception {
        String alias = changeAlias("bob");
        assertEquals("bob", device.cloud().getAlias());
        push(alias, pushMessage("p6", "{\"showtype\":2}"));
        device.await("push p6 Title Body");
    }

    @Test
    public void anUnknownPacketTypeIsPassedOver() throws Exception {
        String alias = changeAlias("bob");
        push(alias, new Packet((byte) 9));
        push(alias, pushMessage("p7", "{\"showtype\":2}"));
        device.await("push p7 Title Body");
    }

    /**
     * Subscriptions are answered in order: once a later alias is changed, the channel's request
     * before it was answered.
     */
    private void channelJob(Runnable register, Runnable unregister, String channel, Packet packet, String heard)
            throws Exception {
        // Registers on the channel, then changes the alias to bob; because answers come in order,
        // "alias bob" means the channel subscription is done. After unregistering, the change to
        // carol plays the same part for the unsubscribe. p8 is pushed on bob's topic after the
        // second channel packet, so hearing p8 gives that packet time to be dropped before the
        // count of exactly one.
        register.run();
        String alias = changeAlias("bob");
        push(topic(channel), packet);
        awaitHeard(listener, heard);
        unregister.run();
        changeAlias("carol");
        push(topic(channel), packet);
        push(alias, pushMessage("p8", "{\"showtype\":2}"));
        device.await("push p8 Title Body");
        assertEquals(1, listener.heard.stream().filter(heard::equals).count());
    }

    @Test
    public void userEventChannelsAreJoinedAndLeft() throws Exception {
        channelJob(() -> device.cloud().registerToUserEvents("news"),
                () -> device.cloud().unregisterFromUserEvents("news"), "news",
                new EventSource(EventSource.EVENT_CHANNEL_JOIN, "e2", APP_KEY, "src", "news", 7L, null),
                "presence 2 src null 7");
    }

    @Test
    public void devicePresenceChannelsAreJoinedAndLeft() throws Exception {
        // The channel is the back end's id, and its status toward the device is expected with the
        // device's id as channel.
        channelJob(() -> device.cloud().registerToDevicePresenceEvents(backEndId),
                () -> device.cloud().unregisterFromDevicePresenceEvents(backEndId), backEndId,
                new StatusMessage("s2", APP_KEY, backEndId, id, 8L, "online"),
                "status s2 " + id + " online " + backEndId + " 8");
    }
}
