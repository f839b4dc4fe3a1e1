/*
 * Receives intents on this service's worker thread, reads the integer TYPE extra and turns it into
 * one call to a matching empty hook. Subclasses override these hooks to react to registration,
 * messages, tags, alias changes and errors. Payload extras are read per type and passed as plain
 * arguments. After the switch, the wakeful intent is completed whatever the type was.
 */
package ir.alletix.service;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

public class AlletixBaseIntentService extends IntentService {

    public static final String TAG = "tag";
    /**
     * Key of the message bundle, used both when reading the incoming intent and when filling the
     * intent handed to onMessage.
     */
    public static final String MESSSAGE = "notify";
    public static final String DATA = "data";
    public static final String PUSH_TYPE = "push_type";
    public static final String ERROR = "error";
    public static final String REGISTER_ID = "register_id";
    public static final String UNREGISTER_ID = "unregister_id";
    public static final String TYPE = "type";
    public static final String ERROR_CAUSE = "error_cause";
    public static final String REGISTER_TOKEN = "token";

    /**
     * Values of the TYPE extra; DELETED_MESSAGE, RECOVERABLE_ERROR and REGISTER_REQUEST have no
     * case in onHandleIntent, so intents carrying them reach only the wake-lock release and
     * onDeletedMessages is never called from here.
     */
    public static final int TYPE_REGISTER = 1;
    public static final int TYPE_UNREGISTER = 2;
    public static final int TYPE_MESSAGE = 3;
    public static final int TYPE_ERROR = 4;
    public static final int TYPE_DELETED_MESSAGE = 5;
    public static final int TYPE_RECOVERABLE_ERROR = 6;
    public static final int TYPE_REGISTER_REQUEST = 7;
    public static final int TYPE_INITIATED = 8;
    public static final int TYPE_READY = 17;
    public static final int TYPE_TAGGED = 16;
    public static final int TYPE_ALIAS_CHANGED = 19;
    public static final int TYPE_UN_TAGGED = 18;

    /**
     * The system instantiates services through a no-argument constructor, so this one supplies the
     * fixed worker-thread name.
     */
    public AlletixBaseIntentService() {
        this("NCloudService");
    }

    public AlletixBaseIntentService(String name) {
        super(name);
    }

    public void onAliasChanged(Context context, String alias) {

    }

    public void onDeletedMessages(Context context, int total) {

    }

    public void onError(Context context, int type, String message) {

    }

    public void onInitiated(Context context) {

    }

    public void onMessage(Context context, Intent intent) {

    }

    public void onReady(Context context) {

    }

    public void onRegistered(Context context, String registrationId) {


    }

    public void onRemovedTag(Context context, Integer tag) {


    }

    public void onTagged(Context context, Integer tag) {


    }

    public void onUnregistered(Context context) {

    }

    @Override
    public void onHandleIntent(Intent intent) {

        // An absent TYPE reads as 0, which matches no case.
        switch (intent.getExtras().getInt(TYPE)) {
            case TYPE_ERROR:
                onError(this, intent.getExtras().getInt(ERROR), intent.getExtras().getString(ERROR_CAUSE));
                break;
            case TYPE_MESSAGE:
                // Only the message bundle is copied into a fresh Intent, so the hook sees it under
                // the same key and none of the incoming intent's other extras.
                Intent notify = new Intent();
                notify.putExtra(MESSSAGE, intent.getExtras().getBundle(MESSSAGE));
                onMessage(this, notify);
                break;
            case TYPE_REGISTER:
                String registrationId = intent.getExtras().getString(REGISTER_ID);
                Log.i(Constants.ALLETIX_LOGGER_TAG, "App registered with id " + registrationId);
                onRegistered(this, registrationId);
                break;
            case TYPE_UNREGISTER:
                // The shared client is stopped before the hook runs, which unbinds and stops
                // NCenter.
                AlletixCloudService.getInstance(this).stopService();
                onUnregistered(this);
                break;
            case TYPE_INITIATED:
                onInitiated(this);
                break;
            case TYPE_READY:
                onReady(this);
                break;
            case TYPE_TAGGED:
                // The tag is read as an int and boxed to Integer; an absent tag arrives as 0.
                onTagged(this, intent.getExtras().getInt(TAG));
                break;
            case TYPE_UN_TAGGED:
                onRemovedTag(this, intent.getExtras().getInt(TAG));
                break;
            case TYPE_ALIAS_CHANGED:
                onAliasChanged(this, intent.getExtras().getString(DATA));
                break;
        }
        // Release the power lock
        AlletixBroadcastReceiver.completeWakefulIntent(intent);
    }
}
