/*
 * Keeps one shared client per process that starts and binds the NCenter service and relays tag,
 * alias, event, unregister and message calls to the bound remoteService. init stores the alias and
 * secure flag in the SECURE_DB preferences and then calls startService. startService starts, binds
 * or restarts depending on whether a service of this package is running and on connectionStarted.
 * Tag, alias and unregister calls first check isServiceRunning and report failure by log; the
 * other relays catch only RemoteException. getDeviceID derives a SHA-1 identifier from several
 * hardware sources and caches it in the same preferences.
 */
package ir.alletix.service;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Messenger;
import android.os.RemoteException;
import android.support.v4.app.ActivityCompat;
import android.telephony.TelephonyManager;
import android.util.Log;

import ir.alletix.PermissionActivity;
import ir.alletix.entities.AlletixMessage;

import java.io.UnsupportedEncodingException;
import java.net.NetworkInterface;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Collections;
import java.util.List;

import unnamed.CloudInterfaceImpl;
import unnamed.CloudServiceConnection;
import unnamed.IncomingHandler;
import unnamed.NCenterCallbackStub;
import unnamed.NCenterService;
import unnamed.SubscribeDispatcher;

/**
 * Client entry point: starts and binds the NCenter service and forwards
 * tag, alias, event and message requests to it.
 */
public class AlletixCloudService {
    public static final String ERROR_SERVICE_NOT_AVAILABLE = "SERVICE_NOT_AVAILABLE";
    public static final String ERROR_MAIN_THREAD = "MAIN_THREAD";
    public static final String MESSAGE_TYPE_SEND_ERROR = "send_error";
    public static final String MESSAGE_TYPE_DELETED = "deleted_messages";
    public static final String MESSAGE_TYPE_MESSAGE = "gcm";
    public static final String SERVICE_CLASSNAME = "ir.alletix.service.NCenter";
    /**
     * Two callback registries: addListener and removeListener act on listeners, the Async variants
     * on asyncListeners; this class only adds and removes callbacks.
     */
    public final SubscribeDispatcher asyncListeners = new SubscribeDispatcher();
    public final SubscribeDispatcher listeners = new SubscribeDispatcher();
    /**
     * These are static but accessed through this. getInstallId loads its value lazily from
     * SECURE_DB and getAlias reads it anew, each while holding the instance lock.
     */
    private static String alias = null;
    private static String installId = null;
    private static AlletixCloudService instance;
    private static Context context;
    ServiceConnection serviceConnection;
    /**
     * Dereferenced directly by every relay method, so it must be assigned before any of them is
     * called.
     */
    public NCenterService remoteService;
    public NCenterCallbackStub cloudInterface;
    /**
     * startService reads this to decide whether a running service gets remoteService.start()
     * instead of a new bind.
     */
    public boolean connectionStarted = false;
    public Messenger messenger;

    // Do not use this constuctor
    private AlletixCloudService(Context context) {
        // The connection callbacks, the remote callback stub and the message handler are each
        // built around this instance.
        serviceConnection = new CloudServiceConnection(this);
        cloudInterface = new CloudInterfaceImpl(this);
        this.messenger = new Messenger(new IncomingHandler(this));
        this.context = context;
    }

    /**
     * Matches when a running service's process name is a substring of this package name, e.g.
     * process "com.app" for package "com.app"; any service in that process counts, not only
     * NCenter.
     */
    private boolean isServiceRunning() {
        ActivityManager manager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        for (ActivityManager.RunningServiceInfo service : manager.getRunningServices(Integer.MAX_VALUE)) {
            if (context.getPackageName().contains(service.process)) {
                return true;
            }
        }
        return false;
    }

    private String getWifiMacAddress() {

        WifiManager wifiMan = (WifiManager) context.getSystemService(
                Context.WIFI_SERVICE);
        WifiInfo wifiInfo = wifiMan.getConnectionInfo();
        String macAddress = wifiInfo.getMacAddress();
        // The fixed value checked here is treated as no address and yields null; otherwise colons
        // are removed, so "AA:BB:CC:DD:EE:FF" becomes "AABBCCDDEEFF".
        if (macAddress.contains("02:00:00:00:00:00")) {
            return null;
        } else {
            return macAddress.replace(":", "");
        }
    }

    protected static String bytesToHex(byte[] bytes) {
        final char[] hexArray = "0123456789ABCDEF".toCharArray();

        char[] hexChars = new char[bytes.length * 2];

        for (int j = 0; j < bytes.length; j++) {
            // Masking makes the byte unsigned so both nibble indices stay within 0 to 15; e.g.
            // byte -1 gives v=255 and "FF", and byte 10 gives "0A".
            int v = bytes[j] & 0xFF;
            hexChars[j * 2] = hexArray[v >>> 4];
            hexChars[j * 2 + 1] = hexArray[v & 0x0F];
        }

        return new String(hexChars);
    }


    /**
     * Returns the single shared instance, creating it on first use.
     *
     * @return instance of service
     */
    public static AlletixCloudService getInstance(Context context) {

        // Only the first caller's context is kept, in a static field; later calls return the
        // existing instance whatever context they pass.
        if (instance == null)
            instance = new AlletixCloudService(context);
        return instance;

    }

    public void addListener(SubscribeCallback listener) {
        listeners.addCallback(listener);
    }

    public void addListenerAsync(SubscribeCallback cb) {
        asyncListeners.addCallback(cb);
    }

    public boolean addTag(int tag, String value) {
        try {

            // The tag must be positive and the value needs at least two characters after trimming,
            // so "a" is rejected and "ab" accepted. An exception from the remote call also falls
            // through to the error log and false.
            if (isServiceRunning() && tag > 0 && value != null && value.trim().length() > 1) {

                this.remoteService.addTag(tag, value);
                Log.i(Constants.ALLETIX_LOGGER_TAG, "Tagged: " + value);
                return true;
            }
        } catch (Exception ex) {

            ex.printStackTrace();

        }
        Log.e(Constants.ALLETIX_LOGGER_TAG, "امکان تگ شدن وجود ندارد: " + value + " از راه اندازی صحیح ابرین مطمئن شوید و پارامتر های ورودی را با مستندات ارائه شده چک کنید.");
        return false;
    }

    public boolean changeAlias(String alias) {
        try {
            // Same length rule as addTag; the alias field is not updated here, and getAlias picks
            // up the stored value later.
            if (isServiceRunning() && alias != null && alias.trim().length() > 1) {
                this.remoteService.changeAlias(alias);
                Log.i(Constants.ALLETIX_LOGGER_TAG, "Alias Change: " + alias);
                return true;
            }
        } catch (Exception ex) {
            ex.printStackTrace();

        }
        Log.e(Constants.ALLETIX_LOGGER_TAG, "امکان ثبت وجود ندارد: " + alias + " از راه اندازی صحیح ابرین مطمئن شوید و پارامتر های ورودی را با مستندات ارائه شده چک کنید.");
        return false;
    }

    public String getAlias() {
        synchronized (this) {
            // Read each time: NCenter stores a changed alias once the server accepts it.
            SharedPreferences securedb = context.getSharedPreferences(Constants.SECURE_DB, Context.MODE_PRIVATE);
            try {
                // Overwrites the static field on every call and returns null when nothing is
                // stored.
                this.alias = securedb.getString(Constants.DEVICE_ALIAS, null);
            } catch (Exception e) {

                throw new RuntimeException(e);
            }
            return this.alias;
        }
    }

    @SuppressLint("NewApi")
    protected String getDeviceID() {
        synchronized (this) {

            // On API 21 and above without phone-state permission, it opens PermissionActivity,
            // stops the service and returns the literal "wait" instead of a hash.
            if (Build.VERSION.SDK_INT >= 21 && ActivityCompat.checkSelfPermission(context, Manifest.permission.READ_PHONE_STATE) != PackageManager.PERMISSION_GRANTED) {
                Intent i = new Intent(context, PermissionActivity.class);
                i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                context.startActivity(i);
                stopService();
                return "wait";
            }

            SharedPreferences securedb = context.getSharedPreferences(Constants.SECURE_DB, Context.MODE_PRIVATE);
            String serial = null;
            String deviceId = null;
            serial = securedb.getString(Constants.DEVICE, null);
            // A previously stored hash skips all lookups, so the identifier stays the same once
            // computed.
            if (serial != null) {
                return serial;
            }
            try {

                deviceId = ((TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE)).getDeviceId();
                // Identifiers containing "*" or "0000" are discarded so that the next source is
                // tried.
                if (deviceId.contains("*") || deviceId.contains("0000")) {
                    deviceId = null;
                }
            } catch (Exception ex) {
                ex.printStackTrace();
            }
            try {

                // Each fallback runs only while the candidate is null or shorter than 6
                // characters: serial, then Wi-Fi MAC, then ANDROID_ID.
                if (deviceId == null || deviceId.length() < 6)
                    deviceId = Build.SERIAL.trim();
            } catch (Exception e) {
                e.printStackTrace();
            }
            if (deviceId == null || deviceId.length() < 6) {
                try {
                    deviceId = getWifiMacAddress();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            if (deviceId == null || deviceId.length() < 6) {
                try {
                    deviceId = android.provider.Settings.Secure.getString(context.getContentResolver(), android.provider.Settings.Secure.ANDROID_ID);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            try {

                // Runs whatever the earlier result was: the first interface whose hardware address
                // is longer than 6 bytes and contains neither "*" nor "000000" replaces deviceId.
                List<NetworkInterface> interfaces = Collections.list(NetworkInterface.getNetworkInterfaces());
                for (NetworkInterface intf : interfaces) {
                    byte[] macArr = intf.getHardwareAddress();
                    if (macArr != null && macArr.length > 6) {
                        String deviceIdNw = new String(macArr);
                        if (deviceIdNw.contains("*") || deviceIdNw.contains("000000")) {
                            continue;
                        }
                        deviceId = deviceIdNw.replace(":", "");
                        break;
                    }
                }


            } catch (Exception ex) {
                ex.printStackTrace();

            }

            try {
                // Null, "unknown" in any letter case, or fewer than 5 characters yields "UNKNOWN",
                // which is not stored, so the lookup repeats on the next call.
                if (deviceId == null || deviceId.equalsIgnoreCase("unknown") || deviceId.length() < 5)
                    return "UNKNOWN";
                // The SHA-1 digest is 20 bytes, giving a 40-character uppercase hex string that is
                // committed to the preferences before being returned.
                MessageDigest digest = MessageDigest.getInstance("SHA-1");
                byte[] idBytes = deviceId.getBytes("UTF-8");
                digest.update(idBytes, 0, idBytes.length);
                serial = bytesToHex(digest.digest());
                securedb.edit().putString(Constants.DEVICE, serial).commit();
                return serial;
            } catch (NoSuchAlgorithmException e) {
                e.printStackTrace();

            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();

            } catch (Exception ex) {
                ex.printStackTrace();
            }
            // Reached only after an exception; serial is null here unless the hash was computed
            // before the failure.
            return serial;
        }
    }

    public String getInstallId() {
        synchronized (this) {
            // A null result is not cached, so the preferences are read again on each call until an
            // id has been stored.
            if (this.installId == null) {

                SharedPreferences securedb = context.getSharedPreferences(Constants.SECURE_DB, Context.MODE_PRIVATE);
                try {
                    this.installId = securedb.getString(Constants.INSTALLATION_ID, null);
                } catch (Exception e) {
                    throw new RuntimeException(e);
                }
            }
            return this.installId;
        }
    }

    public void init() {
        init(false, null);
    }

    public void init(String alias) {
        init(false, alias);
    }

    public void init(boolean secure) {
        init(secure, null);
    }

    public void init(boolean secure, String alias) {
        // On API 8 and below, the JVM is told to prefer IPv4 addresses.
        if (Build.VERSION.SDK_INT <= 8) {
            System.setProperty("java.net.preferIPv4Stack", "true");
            System.setProperty("java.net.preferIPv6Addresses", "false");
        }
        SharedPreferences securedb = context.getSharedPreferences(Constants.SECURE_DB, Context.MODE_PRIVATE);
        this.alias = alias;
        // Passing null for alias clears any stored alias, since SharedPreferences treats a null
        // string as a removal.
        securedb.edit().putString(Constants.DEVICE_ALIAS, alias).commit();
        securedb.edit().putBoolean(Constants.DEVICE_SECURE_CONN, secure).commit();
        // Both values are committed synchronously before startService runs.
        startService();
    }

    public void registerToDevicePresenceEvents(String installId) {
        try {
            // There is no running check here, so remoteService must already be bound; only
            // RemoteException is caught, as in the other event relays below.
            this.remoteService.registerToDevicePresenceEvents(installId);
        } catch (RemoteException e) {
            e.printStackTrace();
        }
    }

    public void registerToUserEvents(String tag) {
        try {
            this.remoteService.registerToUserEvents(tag);
        } catch (RemoteException e) {
            e.printStackTrace();
        }
    }

    public void removeListener(SubscribeCallback listener) {
        listeners.removeCallback(listener);
    }

    public void removeListenerAsync(SubscribeCallback cb) {
        asyncListeners.removeCallback(cb);
    }

    public boolean removeTag(int tag) {
        try {
            if (isServiceRunning() && tag > 0) {

                this.remoteService.removeTag(tag);
                Log.i(Constants.ALLETIX_LOGGER_TAG, "Un-Tagged: " + tag);
                return true;
            }
        } catch (Exception ex) {

            ex.printStackTrace();

        }
        Log.e(Constants.ALLETIX_LOGGER_TAG, "امکان حذف تگ وجود ندارد: " + tag + " از راه اندازی صحیح ابرین مطمئن شوید و پارامتر های ورودی را با مستندات ارائه شده چک کنید.");
        return false;
    }

    /**
     * Send a message or request to a device.
     * The message carries the receiver, the session and the data.
     *
     * @param message
     */
    public void sendData(AlletixMessage message) {
        try {

            // Forwards receiver, session and data unchanged, with the same precondition on
            // remoteService as the event relays.
            this.remoteService.sendMessage(message.receiver, message.session, message.data);
        } catch (RemoteException e) {
            e.printStackTrace();
        }
    }

    /**
     * Send a user event through the service
     *
     * @param category
     * @param context
     */
    public void sendUserEvent(String category, String context) {
        try {
            this.remoteService.sendUserEvent(category, context);
        } catch (RemoteException e) {
            e.printStackTrace();
        }
    }

    /**
     * Initiate the connection
     */
    protected void startConnection() {
        try {
            this.remoteService.start();
        } catch (RemoteException e) {
            e.printStackTrace();
        }
    }

    /**
     * Start the NCenter service and starts the connection stream
     */
    protected void startService() {

        try {

            // When not running, NCenter is started first and then bound through serviceConnection
            // with BIND_AUTO_CREATE.
            if (!isServiceRunning()) {
                Intent startIntent = new Intent(context, NCenter.class);
                startIntent.setAction(Constants.ACTION_NCENTER_SERVICE);
                context.startService(startIntent);

                Intent bindIntent = new Intent(context, NCenter.class);
                bindIntent.setAction(Constants.ACTION_NCENTER_SERVICE);
                context.bindService(bindIntent, serviceConnection, Context.BIND_AUTO_CREATE);
                return;
            }
            // When running and already connected, the remote side is asked to start again rather
            // than being bound once more.
            if (connectionStarted) {

                this.remoteService.start();
                return;
            }
        } catch (Exception e) {

            e.printStackTrace();
            return;
        }

        try {

            // When running but not connected, it only binds; failures here are ignored.
            Intent bindIntent = new Intent(context, NCenter.class);
            bindIntent.setAction(Constants.ACTION_NCENTER_SERVICE);
            context.bindService(bindIntent, serviceConnection, Context.BIND_AUTO_CREATE);
        } catch (Exception ex) {
        }
    }

    protected void stopService() {


        Log.i(Constants.ALLETIX_LOGGER_TAG, "Terminating alletix");
        // Each step has its own try, so a failed unbind does not stop the service stop or the
        // remote stop from being attempted.
        try {
            context.unbindService(serviceConnection);
        } catch (Exception e) {
            e.printStackTrace();
        }

        try {
            Intent stopIntent = new Intent(context, NCenter.class);
            stopIntent.setAction(Constants.ACTION_NCENTER_SERVICE);
            context.stopService(stopIntent);
        } catch (Exception e) {
            e.printStackTrace();
        }

        try {
            // If a service of this package is still listed after stopService, the remote side is
            // told to stop as well.
            if (isServiceRunning()) {
                remoteService.stop();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    /**
     * Asks the running service to remove this device's registration
     */
    public void unregisterDevice() {
        try {

            // Requires a running service and a stored installation id of at least two characters;
            // otherwise nothing is sent and nothing is logged.
            if (isServiceRunning() && getInstallId() != null && getInstallId().length() > 1) {
                this.remoteService.unregisterDevice();
                Log.i(Constants.ALLETIX_LOGGER_TAG, "Removing Device");
            }
        } catch (Exception ex) {

            ex.printStackTrace();

        }
    }


    public void unregisterFromDevicePresenceEvents(String installId) {
        try {
            this.remoteService.unregisterFromDevicePresenceEvents(installId);
        } catch (RemoteException e) {
            e.printStackTrace();
        }
    }

    public void unregisterFromUserEvents(String tag) {
        try {
            this.remoteService.unregisterFromUserEvents(tag);
        } catch (RemoteException e) {
            e.printStackTrace();
        }
    }

}
