/*
 * Handles the outcome of a tagging request code by code. A code of 0 broadcasts a tagged event
 * carrying the tag to this app. A code of 128, or any other code, prints a line ending in the
 * error label. A failed request prints a fixed line and sends nothing.
 */
package unnamed;

import android.app.PendingIntent;
import android.content.Intent;

import ir.alletix.service.AlletixBaseIntentService;
import ir.alletix.service.NCenter;

public class TaggingListener implements ResultListener {

    final NCenter service;
    private final String actionPrefix;
    private final int tag;
    private final String errorLabel;

    public TaggingListener(NCenter service, String actionPrefix, int tag, String errorLabel) {
        this.service = service;
        this.actionPrefix = actionPrefix;
        this.tag = tag;
        this.errorLabel = errorLabel;
    }

    @Override
    public final void onResult(RequestResult result) {
        System.err.println("TAGGING");
        int[] codes = result.getStatusCodes();
        // Each 0 in the array sends its own broadcast, so codes {0, 128} send one broadcast and
        // print one line.
        for (int code : codes) {
            switch (code) {
                case 0:
                    Intent intent = new Intent(actionPrefix + "." + "REGISTRATION");
                    // Restricting the intent to this app's package keeps other apps from receiving
                    // the tag.
                    intent.setPackage(service.getApplicationContext().getPackageName());
                    intent.putExtra(AlletixBaseIntentService.TAG, tag);
                    intent.putExtra(AlletixBaseIntentService.TYPE, AlletixBaseIntentService.TYPE_TAGGED);
                    // FLAG_ONE_SHOT allows a single send. The request code is the tagged event
                    // type, the same value passed again to send.
                    PendingIntent pi = PendingIntent.getBroadcast(service, AlletixBaseIntentService.TYPE_TAGGED, intent,
                            PendingIntent.FLAG_ONE_SHOT);
                    try {
                        // Perform the operation associated with our pending intent
                        pi.send(service, AlletixBaseIntentService.TYPE_TAGGED, intent);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    break;
                case 128:
                    System.err.println("NOT SUCCESS FULL " + errorLabel);
                    break;
                default:
                    System.err.println("UNKNOWN " + errorLabel);
            }
        }
        // Topics are logged whatever the status codes were.
        for (String topic : result.getTopics()) {
            System.err.println(topic);
        }
    }

    @Override
    public void onFailure(RequestResult result, Throwable t) {
        System.err.println("Fail TAGGED");
    }
}
