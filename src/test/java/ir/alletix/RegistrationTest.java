/*
 * Checks registration and connection through the shared Device rule: init with or without an alias
 * or TLS, a start that must wait, unregistering, the phone-state permission flow, server refusals,
 * and a dropped connection. registered() waits for "ready", reads INSTALLATION_ID, and waits for
 * "registered <id>". Tests check the prefs, the server's registrations map and NCenter's fields.
 * Where a test changes the shared server, it puts the value back.
 */
package ir.alletix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;

import java.lang.reflect.Field;

import org.eclipse.paho.client.mqttv3.MqttAsyncClient;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class RegistrationTest {

    @Rule
    public final Device device = new Device();

    private String registered() throws Exception {
        device.await("ready");
        String regid = device.prefs().getString("INSTALLATION_ID", null);
        device.await("registered " + regid);
        return regid;
    }

    /**
     * Looks only at the field declared on the owner's own runtime class, not at superclasses.
     */
    private static Object field(Object owner, String name) throws Exception {
        Field field = owner.getClass().getDeclaredField(name);
        field.setAccessible(true);
        return field.get(owner);
    }

    @Test
    public void initRegistersAndConnects() throws Exception {
        device.cloud().init("alice");
        String regid = registered();
        // The first event since before() cleared the list must be the registration.
        assertEquals(AppService.events.get(0), "registered " + regid);
        assertEquals(Device.server.registrations.get(regid).token, device.prefs().getString("TOKEN", null));
        assertEquals("alice", Device.server.registrations.get(regid).alias);
    }

    @Test
    public void secureInitConnectsOverTls() throws Exception {
        device.cloud().init(true);
        registered();
        // NCenter's "client" field holds an object whose own "client" field is the Paho
        // MqttAsyncClient.
        MqttAsyncClient client = (MqttAsyncClient) field(field(device.nCenter.get(), "client"), "client");
        assertEquals("ssl://127.0.0.1:4241", client.getServerURI());
        assertTrue(client.isConnected());
    }

    /** The system calls onStartCommand on the main thread: a start that must wait waits elsewhere. */
    @Test
    public void aStartThatMustWaitLeavesTheMainThreadFree() throws Exception {
        // With a 3000 ms retry delay, onStartCommand, called here directly, must return in under
        // 2000 ms; registration then finishes while registered() steps.
        device.nCenter.get().retryDelay = 3000;
        long begun = System.currentTimeMillis();
        device.nCenter.get().onStartCommand(new Intent(), 0, 1);
        assertTrue(System.currentTimeMillis() - begun < 2000);
        registered();
    }

    @Test
    public void unregisterForgetsTheDevice() throws Exception {
        device.cloud().init();
        String regid = registered();
        device.cloud().unregisterDevice();
        device.await("unregistered");
        assertNull(Device.server.registrations.get(regid));
        assertNull(device.prefs().getString("INSTALLATION_ID", null));
        assertNull(device.prefs().getString("TOKEN", null));
        // Stopping happens after the events, so it is awaited rather than checked once.
        device.await(() -> shadowOf(device.nCenter.get()).isStoppedBySelf(), "NCenter stopping itself");
    }

    @Test
    public void registrationWaitsForThePhoneStatePermission() throws Exception {
        shadowOf(device.app).denyPermissions(Manifest.permission.READ_PHONE_STATE);
        device.cloud().init("alice");
        // Waits until NCenter is not running and an activity was started; peek leaves the intent
        // for getNextStartedActivity below.
        device.await(() -> !device.running && shadowOf(device.app).peekNextStartedActivity() != null, "the permission asked");
        Intent asked = shadowOf(device.app).getNextStartedActivity();
        assertEquals(PermissionActivity.class.getName(), asked.getComponent().getClassName());
        assertNull(device.prefs().getString("INSTALLATION_ID", null));

        PermissionActivity activity = Robolectric.buildActivity(PermissionActivity.class, asked).setup().get();
        shadowOf(device.app).grantPermissions(Manifest.permission.READ_PHONE_STATE);
        // Granting, then delivering the result to the activity, resumes registration with the
        // alias given to init.
        activity.onRequestPermissionsResult(1, new String[]{Manifest.permission.READ_PHONE_STATE},
                new int[]{PackageManager.PERMISSION_GRANTED});
        String regid = registered();
        assertEquals("alice", Device.server.registrations.get(regid).alias);
        assertTrue(activity.isFinishing());
    }

    @Test
    public void anAppKeyTheServerDoesNotKnowIsAnError() throws Exception {
        // The server is shared, so the key is put back in finally even when the test fails.
        Device.server.apps.remove(Device.APP_KEY);
        try {
            device.cloud().init();
            device.await("error 3");
            assertNull(device.prefs().getString("INSTALLATION_ID", null));
        } finally {
            Device.server.apps.put(Device.APP_KEY, "ir.alletix");
        }
    }

    @Test
    public void aRefusedTokenIsAnErrorAndCleared() throws Exception {
        // Stores an installation id and the token "refused"; init is expected to end in "error 1"
        // and clear the token.
        device.prefs().edit().putString("INSTALLATION_ID", "0123456789abcdef0123456789abcdef")
                .putString("TOKEN", "refused").putString("ir.alletix", Device.APP_KEY).commit();
        device.cloud().init();
        device.await("error 1");
        // The token may be cleared after the event, so this polls up to 100 times 20 ms, that is 2
        // s.
        for (int i = 0; i < 100 && device.prefs().getString("TOKEN", null) != null; i++) {
            Thread.sleep(20);
        }
        assertNull(device.prefs().getString("TOKEN", null));
    }

    @Test
    public void aDroppedConnectionComesBack() throws Exception {
        device.cloud().init();
        String regid = registered();
        // Cleared so the "ready" awaited next can only come from the reconnect after the drop.
        AppService.events.clear();
        // drop returns true only for a connection it found and cut.
        assertTrue(Device.server.drop(regid));
        device.await("ready");
    }
}
