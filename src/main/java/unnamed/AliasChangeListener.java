/*
 * Handles the outcome of an alias change request by checking each status code the result carries.
 * A code of 0 saves the new alias in the service's preferences and broadcasts it inside the app. A
 * code of 128, or any other code, only prints a line with the alias. A failed request prints one
 * fixed line.
 */
package unnamed;

import android.app.PendingIntent;
import android.content.Intent;

import ir.alletix.service.AlletixBaseIntentService;
import ir.alletix.service.Constants;
import ir.alletix.service.NCenter;

public class AliasChangeListener implements ResultListener {

    final NCenter service;
    private final String alias;
    private final String actionPrefix;

    public AliasChangeListener(NCenter service, String alias, String actionPrefix) {
        this.service = service;
        this.alias = alias;
        this.actionPrefix = actionPrefix;
    }

    @Override
    public final void onResult(RequestResult result) {
        // Each code is handled on its own, so a result with codes {0, 0} saves the alias twice and
        // sends two broadcasts.
        int[] codes = result.getStatusCodes();
        for (int code : codes) {
            switch (code) {
                case 0:
                    // commit writes the preference synchronously, so the alias is stored before
                    // the broadcast below goes out.
                    service.getPrefs().edit().putString(Constants.DEVICE_ALIAS, alias).commit();

                    Intent intent = new Intent(actionPrefix + "." + "REGISTRATION");
                    // Limiting the intent to this app's package keeps the broadcast from reaching
                    // other apps.
                    intent.setPackage(service.getApplicationContext().getPackageName());
                    intent.putExtra(AlletixBaseIntentService.DATA, alias);
                    intent.putExtra(AlletixBaseIntentService.TYPE, AlletixBaseIntentService.TYPE_ALIAS_CHANGED);
                    PendingIntent pi = PendingIntent.getBroadcast(service, AlletixBaseIntentService.TYPE_ALIAS_CHANGED, intent,
                            PendingIntent.FLAG_ONE_SHOT);
                    try {
                        // Perform the operation associated with our pending intent
                        pi.send(service, AlletixBaseIntentService.TYPE_ALIAS_CHANGED, intent);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    break;
                case 128:
                    System.err.println("درخواست تعویض شناسه رد شد: " + alias);
                    break;
                default:
                    System.err.println("UNKNOWN " + alias);
            }
        }
        // Topics are logged whatever the status codes were.
        for (String topic : result.getTopics()) {
            System.err.println(topic);
        }
    }

    @Override
    public void onFailure(RequestResult result, Throwable t) {
        System.err.println("Failed Alias Change Reuqest");
    }
}
