package unnamed;

import android.os.IInterface;
import android.os.RemoteException;

/**
 * Callback interface delivered over Binder by NCenterCallbackStub and its proxy.
 */
public interface NCenterCallback extends IInterface {

    void notifyEvent(int type, String error_cause, String id, long event_id) throws RemoteException;

    void notifyMessage(String data, String sender, String channel, long counter) throws RemoteException;

    void notifyPresence(String channel, String sender, String status, String status2, long presence) throws RemoteException;
}
