/*
 * After a request returns, broadcasts an untagged event carrying the tag to this app without
 * looking at the result's status codes. Failures are ignored entirely.
 */
package unnamed;

import android.app.PendingIntent;
import android.content.Intent;

import ir.alletix.service.AlletixBaseIntentService;
import ir.alletix.service.NCenter;

public class TagBroadcastListener implements ResultListener {

    final NCenter service;
    private final String actionPrefix;
    private final int tag;

    public TagBroadcastListener(NCenter service, String actionPrefix, int tag) {
        this.service = service;
        this.actionPrefix = actionPrefix;
        this.tag = tag;
    }

    @Override
    public final void onResult(RequestResult result) {
        // The action is the prefix plus ".REGISTRATION". The tagging and alias listeners use the
        // same action, and the event type tells the broadcasts apart.
        Intent intent = new Intent(actionPrefix + "." + "REGISTRATION");
        intent.setPackage(service.getApplicationContext().getPackageName());
        intent.putExtra(AlletixBaseIntentService.TAG, tag);
        intent.putExtra(AlletixBaseIntentService.TYPE, AlletixBaseIntentService.TYPE_UN_TAGGED);
        // With FLAG_ONE_SHOT the pending intent can be sent once, and the event type doubles as
        // the request code.
        PendingIntent pi = PendingIntent.getBroadcast(service, AlletixBaseIntentService.TYPE_UN_TAGGED, intent, PendingIntent.FLAG_ONE_SHOT);
        try {
            // Perform the operation associated with our pending intent
            pi.send(service, AlletixBaseIntentService.TYPE_UN_TAGGED, intent);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onFailure(RequestResult result, Throwable t) {
    }
}
