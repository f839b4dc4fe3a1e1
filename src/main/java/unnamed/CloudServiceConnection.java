/*
 * Passed when binding NCenter. On connect, it wraps the binder, hands NCenter the service's
 * callback and marks the connection started. On disconnect, it clears both.
 */
package unnamed;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.os.RemoteException;

import ir.alletix.service.AlletixCloudService;

/**
 * Joins AlletixCloudService to the bound NCenter and hands NCenter its callback.
 */
public class CloudServiceConnection implements ServiceConnection {

    final AlletixCloudService service;

    public CloudServiceConnection(AlletixCloudService service) {
        this.service = service;
    }

    @Override
    public void onServiceConnected(ComponentName name, IBinder binder) {
        service.remoteService = NCenterServiceStub.asInterface(binder);
        try {
            // If setCallback fails, the error is only printed and connectionStarted is still set
            // to true.
            service.remoteService.setCallback(service.cloudInterface);
        } catch (RemoteException e) {
            e.printStackTrace();
        }
        service.connectionStarted = true;
    }

    @Override
    public void onServiceDisconnected(ComponentName name) {
        // Cleared so that later calls see no remote service until the system connects again and
        // onServiceConnected runs anew.
        service.remoteService = null;
        service.connectionStarted = false;
    }
}
