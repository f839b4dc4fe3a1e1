/*
 * Copies the incoming intent with its action and extras, limits it to this app's package and
 * starts it as a service while holding a wake lock. With no component set, the start goes to the
 * app's service that declares the action.
 */
package ir.alletix.service;

import android.content.Context;
import android.content.Intent;
import android.support.v4.content.WakefulBroadcastReceiver;

/**
 * Hands each broadcast of NCenter, with its extras, to the app's own AlletixBaseIntentService
 * subclass, which declares the same actions; onHandleIntent releases the wake lock.
 */
public class AlletixBroadcastReceiver extends WakefulBroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        startWakefulService(context, new Intent(intent).setPackage(context.getPackageName()));
    }
}
