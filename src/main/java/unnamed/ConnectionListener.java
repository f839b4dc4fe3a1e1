/*
 * Paho's ping sender, driven by AlarmManager. Paho calls init with its ClientComms, then start.
 * start registers this receiver for an action of its own and sets the first alarm one keep-alive
 * interval ahead. Each schedule re-arms the same PendingIntent. When the alarm fires, onReceive
 * calls checkForActivity, where Paho sends a ping if one is due and asks for the next schedule.
 */
package unnamed;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import ir.alletix.service.NCenter;

import org.eclipse.paho.client.mqttv3.MqttPingSender;
import org.eclipse.paho.client.mqttv3.internal.ClientComms;

/**
 * Keeps the push connection alive: the service's AlarmManager wakes it when a ping is due.
 */
public class ConnectionListener extends BroadcastReceiver implements MqttPingSender {

    final NCenter service;
    private final String action;
    private ClientComms comms;
    private PendingIntent alarm;

    public ConnectionListener(NCenter service) {
        this.service = service;
        // The identity hash gives each instance its own action name, so separate instances
        // normally register for separate alarms.
        this.action = "ir.alletix.PING." + System.identityHashCode(this);
    }

    @Override
    public void init(ClientComms comms) {
        this.comms = comms;
    }

    @Override
    public synchronized void start() {
        service.registerReceiver(this, new IntentFilter(action));
        // Request code 0 with FLAG_UPDATE_CURRENT yields the same PendingIntent for this action,
        // so stop's cancel matches the alarm that schedule sets.
        alarm = PendingIntent.getBroadcast(service, 0,
                new Intent(action).setPackage(service.getPackageName()), PendingIntent.FLAG_UPDATE_CURRENT);
        schedule(comms.getKeepAlive());
    }

    /**
     * Safe to call more than once: the service and the client both stop it.
     */
    @Override
    public synchronized void stop() {
        // alarm doubles as the started flag: null before start and after stop, which keeps
        // unregisterReceiver from running twice.
        if (alarm != null) {
            ((AlarmManager) service.getSystemService(Context.ALARM_SERVICE)).cancel(alarm);
            service.unregisterReceiver(this);
            alarm = null;
        }
    }

    @Override
    public synchronized void schedule(long delayInMilliseconds) {
        // Before start or after stop there is no PendingIntent, so a late schedule from Paho is
        // ignored. RTC_WAKEUP wakes the device at that wall-clock time, and set replaces any
        // earlier alarm with the same PendingIntent.
        if (alarm != null) {
            ((AlarmManager) service.getSystemService(Context.ALARM_SERVICE)).set(AlarmManager.RTC_WAKEUP,
                    System.currentTimeMillis() + delayInMilliseconds, alarm);
        }
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        // Runs on the main thread, as a receiver registered without a handler does.
        comms.checkForActivity();
    }
}
