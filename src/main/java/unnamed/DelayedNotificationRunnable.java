/*
 * Meant to run on its own thread. It waits one second, takes the service's wake lock, holds it for
 * four seconds and then releases it, printing the error message if anything throws.
 */
package unnamed;

import ir.alletix.service.NCenter;

public class DelayedNotificationRunnable implements Runnable {

    final NCenter service;

    public DelayedNotificationRunnable(NCenter service) {
        this.service = service;
    }

    @Override
    public void run() {
        try {
            Thread.sleep(1000);
            service.acquireWakeLock();
            Thread.sleep(4000);
            service.releaseWakeLock();
        } catch (Exception e) {
            System.err.println("Alletix Error: show notification. possible overfollow push ");
            System.err.println(e.getMessage());
        }
    }
}
