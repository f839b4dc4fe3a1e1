/*
 * Test double for the app side. Each callback appends a short fixed-format line to the static
 * events list, which the test thread can read to see which broadcasts reached the app and in what
 * order.
 */
package ir.alletix;

import android.content.Context;
import android.content.Intent;

import ir.alletix.service.AlletixBaseIntentService;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * The test app's own AlletixBaseIntentService subclass: writes down each callback it gets.
 */
public class AppService extends AlletixBaseIntentService {

    /**
     * Static and copy-on-write, since each delivered intent may run a new instance while reading
     * happens on another thread.
     */
    public static final List<String> events = new CopyOnWriteArrayList<>();

    @Override
    public void onRegistered(Context context, String registrationId) {
        events.add("registered " + registrationId);
    }

    @Override
    public void onReady(Context context) {
        events.add("ready");
    }

    @Override
    public void onError(Context context, int type, String message) {
        // Keeps only the code and drops the message, e.g. "error 1" for ErrorCodes.CONNECT_ERROR.
        events.add("error " + type);
    }

    @Override
    public void onTagged(Context context, Integer tag) {
        events.add("tagged " + tag);
    }

    @Override
    public void onRemovedTag(Context context, Integer tag) {
        // Written as "untagged", unlike PushService's "tag removed".
        events.add("untagged " + tag);
    }

    @Override
    public void onAliasChanged(Context context, String alias) {
        events.add("alias " + alias);
    }

    @Override
    public void onUnregistered(Context context) {
        events.add("unregistered");
    }

    @Override
    public void onMessage(Context context, Intent intent) {
        // Both the Bundle and the PushObject sit under MESSSAGE; the entry joins message UID,
        // title and body with single spaces.
        PushObject push = intent.getBundleExtra(MESSSAGE).getParcelable(MESSSAGE);
        events.add("push " + push.getMessageUID() + " " + push.getTitle() + " " + push.getBody());
    }
}
