/*
 * Prints one fixed line to standard error when a register request succeeds and another when it
 * fails; the result, the throwable and the service are never used.
 */
package unnamed;

import ir.alletix.service.NCenter;

public class RegisterListener implements ResultListener {

    final NCenter service;

    public RegisterListener(NCenter service) {
        this.service = service;
    }

    @Override
    public final void onResult(RequestResult result) {
        System.err.println("رویداد ثبت شد");
    }

    @Override
    public void onFailure(RequestResult result, Throwable t) {
        System.err.println("متاسفانه درخواست انجام نشد.");
    }
}
