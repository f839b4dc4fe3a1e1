/*
 * Checks how getDeviceID picks and keeps an id. The telephony id comes first: its SHA-1, in hex,
 * is stored as DEVICE_ID and returned from then on, even when the phone id changes. A refused
 * phone id falls back to Build.SERIAL. A serial of "unknown" gives "UNKNOWN", which is never
 * stored.
 */
package ir.alletix.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Build;
import android.telephony.TelephonyManager;

import ir.alletix.Device;

import java.security.MessageDigest;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class DeviceIdTest {

    @Rule
    public final Device device = new Device();

    private void setPhoneId(String id) {
        shadowOf((TelephonyManager) device.app.getSystemService(Context.TELEPHONY_SERVICE)).setDeviceId(id);
    }

    private static String sha1(String id) throws Exception {
        // Hashes the UTF-8 bytes and turns the digest into text with the service's own bytesToHex,
        // as getDeviceID is expected to.
        return AlletixCloudService.bytesToHex(MessageDigest.getInstance("SHA-1").digest(id.getBytes("UTF-8")));
    }

    @Test
    public void thePhoneIdComesFirstAndItsHashIsKept() throws Exception {
        setPhoneId("123456789012");
        String id = device.cloud().getDeviceID();
        assertEquals(sha1("123456789012"), id);
        assertEquals(id, device.prefs().getString("DEVICE_ID", null));
        // A new phone id after the first call still returns the stored hash.
        setPhoneId("987654321098");
        assertEquals(id, device.cloud().getDeviceID());
    }

    @Test
    public void aRefusedPhoneIdFallsToTheSerial() throws Exception {
        setPhoneId("350000000000");
        ReflectionHelpers.setStaticField(Build.class, "SERIAL", "SERIAL42");
        assertEquals(sha1("SERIAL42"), device.cloud().getDeviceID());
    }

    @Test
    public void anUnknownIdIsNotKept() {
        ReflectionHelpers.setStaticField(Build.class, "SERIAL", "unknown");
        assertEquals("UNKNOWN", device.cloud().getDeviceID());
        assertNull(device.prefs().getString("DEVICE_ID", null));
    }
}
