/*
 * Prints a fixed line on receiving a result, then one line per status code followed by the label.
 * There are separate texts for 0, for 128 and for any other code. A failed request prints one
 * fixed line.
 */
package unnamed;

import ir.alletix.service.NCenter;

public class RequestStatusListener implements ResultListener {

    final NCenter service;
    private final String label;

    public RequestStatusListener(NCenter service, String label) {
        this.service = service;
        this.label = label;
    }

    @Override
    public final void onResult(RequestResult result) {
        System.err.println("نتیجه دریافت شد");
        // A result with codes {0, 128} prints the accepted line and then the rejected line.
        for (int code : result.getStatusCodes()) {
            switch (code) {
                case 0:
                    System.err.println("درخواست قبول شد " + label);
                    break;
                case 128:
                    System.err.println("درخواست رد شد " + label);
                    break;
                default:
                    System.err.println("وضعیت نا مشخص! " + label);
            }
        }
    }

    @Override
    public void onFailure(RequestResult result, Throwable t) {
        System.err.println("متاسفانه درخواست انجام نشد.");
    }
}
