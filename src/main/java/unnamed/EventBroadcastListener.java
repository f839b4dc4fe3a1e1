/*
 * Turns the result of a connection request into a broadcast inside the app. Success resets the
 * service's retry delay to 0 and sends a ready event. Failure sends an error event carrying the
 * connect error code and a fixed text cause. Both paths print and swallow any exception, so a
 * failing broadcast never reaches the caller.
 */
package unnamed;

import android.app.PendingIntent;
import android.content.Intent;

import ir.alletix.service.AlletixBaseIntentService;
import ir.alletix.service.Constants;
import ir.alletix.service.ErrorCodes;
import ir.alletix.service.NCenter;

public class EventBroadcastListener implements ResultListener {

    final NCenter service;

    public EventBroadcastListener(NCenter service) {
        this.service = service;
    }

    @Override
    public void onResult(RequestResult result) {
        try {
            // The delay is cleared before the broadcast is built, so the reset holds even if
            // building or sending the broadcast fails.
            service.retryDelay = 0;
            // The action is the preference stored under the package name, then a dot, then the
            // event action constant.
            Intent intent = new Intent(service.prefs.getString(service.getPackageName(), null) + "." + Constants.ACTION_EVENT);
            intent.setPackage(service.getApplicationContext().getPackageName());
            intent.putExtra(AlletixBaseIntentService.TYPE, AlletixBaseIntentService.TYPE_READY);
            PendingIntent pi = PendingIntent.getBroadcast(service, AlletixBaseIntentService.TYPE_READY, intent,
                    PendingIntent.FLAG_ONE_SHOT);
            try {
                pi.send(service, AlletixBaseIntentService.TYPE_READY, intent);
            } catch (Exception e) {
                e.printStackTrace();
            }

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onFailure(RequestResult result, Throwable t) {
        try {
            Intent intent = new Intent(service.prefs.getString(service.getApplicationContext().getPackageName(), null) + "." + Constants.ACTION_EVENT);
            intent.setPackage(service.getApplicationContext().getPackageName());
            intent.putExtra(AlletixBaseIntentService.TYPE, AlletixBaseIntentService.TYPE_ERROR);
            intent.putExtra(AlletixBaseIntentService.ERROR, ErrorCodes.CONNECT_ERROR);
            intent.putExtra(AlletixBaseIntentService.ERROR_CAUSE, "اتصال به ابرین برقرار نشد. ممکن است مشکل مربوط به اتصال اینترنت باشد.");
            // FLAG_ONE_SHOT lets this pending intent be sent only once, and the request code is
            // the event type.
            PendingIntent pi = PendingIntent.getBroadcast(service, AlletixBaseIntentService.TYPE_ERROR, intent,
                    PendingIntent.FLAG_ONE_SHOT);
            try {
                pi.send(service, AlletixBaseIntentService.TYPE_ERROR, intent);
            } catch (Exception e) {
                e.printStackTrace();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
