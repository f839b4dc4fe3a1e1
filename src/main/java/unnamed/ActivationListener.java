/*
 * Prints a fixed success line and then each topic of the result, one per line, to standard error.
 * On failure it prints one fixed line and ignores both arguments.
 */
package unnamed;

import ir.alletix.service.NCenter;

/**
 * Logs the request's topics when an activation request succeeds.
 */
public class ActivationListener implements ResultListener {

    final NCenter service;

    public ActivationListener(NCenter service) {
        this.service = service;
    }

    @Override
    public final void onResult(RequestResult result) {
        System.err.println("فعالیت ثبت شد");
        for (String topic : result.getTopics()) {
            System.err.println(topic);
        }
    }

    @Override
    public void onFailure(RequestResult result, Throwable t) {
        System.err.println("متاسفانه درخواست انجام نشد.");
    }
}
